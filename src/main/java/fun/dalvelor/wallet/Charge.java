/*
 * One charge row holds a label and a percentage; with total set, the percentage is the sum of all
 * charges and the row shows what remains of the amount.
 */
package fun.dalvelor.wallet;

import java.text.DecimalFormat;

class Charge
{
    private final String name;
    private final double charge;
    private final boolean total;

    Charge(String name, double charge)
    {
        this.name = name;
        this.charge = charge;
        this.total = false;
    }

    Charge(String name, double charge, boolean total)
    {
        this.name = name;
        this.charge = charge;
        this.total = total;
    }

    public boolean isTotal() {
        return total;
    }

    public String getName() {
        return name;
    }

    /**
     * With amount 500, a row of 2 shows "- ₹ 10.00", and a total row of 3.5 shows "₹ 482.50", the
     * amount minus 3.5%.
     */
    public String getCharge(double amount, DecimalFormat df)
    {
        double a = (charge*amount)/100;
        return String.format("%s\u20B9 %s", total ? "" : "- " , df.format(total ? (amount - a) : a));
    }
}
