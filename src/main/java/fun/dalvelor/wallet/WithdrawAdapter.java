/*
 * Shows one withdraw history entry per row, with its detail, date, rupee amount and a coloured
 * status. Status code 1 means pending and shows a delete icon, 2 means success, and any other code
 * means rejected. Deleting asks for confirmation, then sends a "withdraw-delete" request with the
 * entry's id and, if the server reports success, removes that entry from the list. Rows are
 * recycled through a Holder stored in each view's tag.
 */
package fun.dalvelor.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class WithdrawAdapter extends BaseAdapter {
    /**
     * The only data source; addAll and clear change it and refresh the list.
     */
    private final List<Withdraw> withdraws;
    private final Context context;

    WithdrawAdapter(Context context) {
        withdraws = new ArrayList<>();
        this.context = context;
    }


    public void addAll(List<Withdraw> withdraws) {
        this.withdraws.addAll(withdraws);
        notifyDataSetChanged();
    }

    public void clear() {
        withdraws.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // A throwaway FrameLayout is given as parent so the row's layout parameters resolve,
            // and false keeps the row from being attached to it.
            view = layoutInflater.inflate(R.layout.adapter_withdraw, new FrameLayout(context), false);
            holder = new Holder();
            holder.imageViewDelete = view.findViewById(R.id.imageViewDelete);
            holder.textViewStatus = view.findViewById(R.id.textViewStatus);
            holder.textViewAmount = view.findViewById(R.id.textViewAmount);
            holder.textViewDetail = view.findViewById(R.id.textViewDetail);
            holder.textViewDate = view.findViewById(R.id.textViewDate);
            view.setTag(holder);
        } else {
            // Recycled rows still hold the previous entry's state, so every branch below sets the
            // status text, colour and icon visibility again.
            holder = (Holder) view.getTag();
        }
        Withdraw withdraw = withdraws.get(position);
        holder.textViewDetail.setText(withdraw.getDetail());
        holder.textViewDate.setText(withdraw.getDate());
        // For example, an amount of 1500 shows as "₹1500.00", and Locale.UK fixes the decimal
        // point.
        holder.textViewAmount.setText(String.format(Locale.UK, "₹%.2f", withdraw.getAmount()));
        if (withdraw.getType() == 1) {
            holder.imageViewDelete.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind, so the dialog always deletes the entry now
            // shown in this row; other statuses hide the icon, so an old listener cannot be
            // reached.
            holder.imageViewDelete.setOnClickListener(v -> new AlertDialog.Builder(context)
                    .setTitle(R.string.are_you_sure)
                    .setMessage(R.string.want_to_delete)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.delete, (dialog, which) -> {
                        Data data = new Data();
                        data.put("id", withdraw.getId());
                        new SoftProtocol(context, (response, apiKey) -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getBoolean throws if "status" is missing, which goes to the
                                // catch; the list is refreshed in either case.
                                if (jsonObject.getBoolean("status")) {
                                    // Removes the entry captured when the row was bound, using
                                    // List.remove(Object), so a row position that has moved since
                                    // then does not matter.
                                    withdraws.remove(withdraw);
                                }
                                Utility.show(context, jsonObject.optString("message"));
                            } catch (JSONException e) {
                                Utility.show(context, e);
                            }
                            notifyDataSetChanged();
                        }, 1, data.toString(), context.getString(R.string.please_wait))
                                .start("withdraw-delete");
                    })
                    .show());
            holder.textViewStatus.setText(R.string.pending);
            holder.textViewStatus.setTextColor(ContextCompat.getColor(context, R.color.yellow));
        } else if (withdraw.getType() == 2) {
            holder.imageViewDelete.setVisibility(View.GONE);
            holder.textViewStatus.setText(R.string.success);
            holder.textViewStatus.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            holder.imageViewDelete.setVisibility(View.GONE);
            holder.textViewStatus.setText(R.string.rejected);
            holder.textViewStatus.setTextColor(ContextCompat.getColor(context, R.color.red));
        }
        return view;
    }

    @Override
    public int getCount() {
        return withdraws.size();
    }

    @Override
    public Withdraw getItem(int position) {
        return withdraws.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class Holder {
        TextView textViewDetail, textViewDate, textViewAmount, textViewStatus;
        ImageView imageViewDelete;
    }
}
