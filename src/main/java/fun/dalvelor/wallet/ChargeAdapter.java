/*
 * List adapter for the charge rows. It holds the rows, one DecimalFormat and the current amount,
 * and each getView asks the Charge to format itself against that amount. setAmount, clear and
 * addAll redraw the list at once; add only appends, so callers adding rows one by one must call
 * notifyDataSetChanged themselves.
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

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

class ChargeAdapter extends BaseAdapter
{
    private final List<Charge> charges = new ArrayList<>();
    private final Context context;
    /**
     * Amount typed by the user, 0 until setAmount is first called; every row's figure is computed
     * from it at draw time.
     */
    private double amount;
    private final DecimalFormat df;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
        notifyDataSetChanged();
    }

    ChargeAdapter(Context context){
        this.context = context;
        this.amount = 0;
        // Two fixed decimals rounded half up, so 12.5 shows as 12.50 and 0.125 as 0.13.
        this.df = new DecimalFormat("0.00");
        this.df.setRoundingMode(RoundingMode.HALF_UP);
    }

    public void addAll(List<Charge> charges) {
        this.charges.addAll(charges);
        notifyDataSetChanged();
    }

    public void clear() {
        this.charges.clear();
        notifyDataSetChanged();
    }

    public void add(Charge charge) {
        this.charges.add(charge);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        View itemView = view;
        Holder holder;
        // Rows are recycled: a new view stores its text views in a Holder tag, and a reused view
        // reads them back instead of searching again.
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.adapter_charge, new FrameLayout(context), false);
            holder = new Holder();
            holder.textViewName = itemView.findViewById(R.id.textViewName);
            holder.textViewCharge = itemView.findViewById(R.id.textViewCharge);
            itemView.setTag(holder);
        } else {
            holder = (Holder) itemView.getTag();
        }

        Charge charge = charges.get(position);

        holder.textViewName.setText(charge.getName());
        holder.textViewCharge.setText(charge.getCharge(amount, df));

        // Both branches set colours because a recycled view keeps the colours of the row it last
        // showed.
        if (charge.isTotal()) {
            holder.textViewName.setTextColor(ContextCompat.getColor(context, R.color.green));
            holder.textViewCharge.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            holder.textViewName.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.textViewCharge.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        return itemView;
    }

    @Override
    public int getCount() {
        return charges.size();
    }

    @Override
    public Charge getItem(int position) {
        return charges.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    static class Holder {
        TextView textViewName,textViewCharge;
    }
}
