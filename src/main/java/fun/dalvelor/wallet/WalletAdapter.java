/*
 * Adapter for the wallet history list. WalletActivity appends each page with addAll and empties
 * the list with clear, and both redraw at once. getView fills a recycled or new row with the
 * transaction id, remark, date, a two-decimal amount coloured by type, and a tax line that appears
 * only for positive tax.
 */
package fun.dalvelor.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fun.dalvelor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class WalletAdapter extends BaseAdapter
{
    /**
     * Rows in the order pages arrived; position indexes straight into this list.
     */
    private final List<Wallet> wallets = new ArrayList<>();
    private final Context context;

    WalletAdapter(Context context) {
        this.context = context;
    }

    public void addAll(List<Wallet> wallets) {
        this.wallets.addAll(wallets);
        notifyDataSetChanged();
    }

    public void clear() {
        this.wallets.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        View itemView = view;
        Holder holder;
        // New views cache their five text views in a Holder tag; recycled views reuse them.
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.adapter_wallet, new FrameLayout(context), false);
            holder = new Holder();
            holder.textViewTxnId = itemView.findViewById(R.id.textViewTxnId);
            holder.textViewAmount = itemView.findViewById(R.id.textViewAmount);
            holder.textViewRemark = itemView.findViewById(R.id.textViewRemark);
            holder.textViewTax = itemView.findViewById(R.id.textViewTax);
            holder.textViewDate = itemView.findViewById(R.id.textViewDate);
            itemView.setTag(holder);
        } else {
            holder = (Holder) itemView.getTag();
        }

        Wallet wallet = wallets.get(position);

        holder.textViewTxnId.setText(wallet.getTxnId());
        holder.textViewRemark.setText(wallet.getRemark());
        holder.textViewDate.setText(wallet.getDate());
        // Visibility is set on both branches because a recycled row may still show the tax line of
        // an earlier entry; tax 3 shows as TAX(PG+GST) : ₹3.00.
        if (wallet.getTax() > 0) {
            holder.textViewTax.setVisibility(View.VISIBLE);
            holder.textViewTax.setText(String.format(Locale.UK,"TAX(PG+GST) : \u20B9%.2f",wallet.getTax()));
        } else {
            holder.textViewTax.setVisibility(View.GONE);
        }
        holder.textViewAmount.setText(String.format(Locale.UK,"\u20B9%.2f",wallet.getAmount()));

        // Type 1 is green and any other value is red; the colour is reset every time for the same
        // recycling reason.
        if (wallet.getType() == 1) {
            holder.textViewAmount.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            holder.textViewAmount.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        return itemView;
    }

    @Override
    public int getCount() {
        return wallets.size();
    }

    @Override
    public Wallet getItem(int position) {
        return wallets.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    static class Holder {
        TextView textViewTxnId,textViewRemark,textViewTax,textViewDate,textViewAmount;
    }
}
