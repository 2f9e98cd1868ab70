/*
 * Immutable transaction entry built from one wallet-details element; type holds that element's
 * status field, and WalletAdapter colours the amount green for 1 and red otherwise, and shows tax
 * only when it is above zero.
 */
package fun.dalvelor.wallet;

class Wallet
{
    private final String txnId,remark,date;
    private final double amount,tax;
    private final int type;

    Wallet(String txnId, String remark, String date, double amount, double tax, int type)
    {
        this.txnId = txnId;
        this.remark = remark;
        this.date = date;
        this.amount = amount;
        this.tax = tax;
        this.type = type;
    }

    public double getTax() {
        return tax;
    }

    public double getAmount() {
        return amount;
    }

    String getTxnId() {
        return txnId;
    }

    String getRemark() {
        return remark;
    }

    String getDate() {
        return date;
    }

    int getType() {
        return type;
    }
}
