/*
 * Immutable withdrawal entry holding an id, detail text, date, amount and integer type, all set
 * once in the constructor and read through getters.
 */
package fun.dalvelor.wallet;

class Withdraw
{
    private final String id,detail,date;
    private final double amount;
    private final int type;

    Withdraw(String id, String detail, String date, double amount, int type)
    {
        this.id = id;
        this.detail = detail;
        this.date = date;
        this.amount = amount;
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }

    public String getDetail() {
        return detail;
    }

    public String getId() {
        return id;
    }

    String getDate() {
        return date;
    }

    int getType() {
        return type;
    }
}
