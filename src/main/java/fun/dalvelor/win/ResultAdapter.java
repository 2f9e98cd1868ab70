/*
 * Feeds a ListView from an internal list of Result rows that only clear and addAll change, and
 * each of them calls notifyDataSetChanged so the list redraws. getView reuses recycled row views
 * and keeps their child views in a MyViewHolder stored as the view tag, so ids are looked up only
 * when a row is first inflated.
 */
package fun.dalvelor.win;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fun.dalvelor.R;

import java.util.ArrayList;
import java.util.List;

public class ResultAdapter extends BaseAdapter {
    private final List<Result> results = new ArrayList<>();

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Result getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder attached; otherwise the holder saved on that view is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_result, parent, false);
            holder = new MyViewHolder();
            holder.textViewPeriod = convertView.findViewById(R.id.textViewPeriod);
            holder.textViewWin = convertView.findViewById(R.id.textViewWin);
            holder.imageViewColor = convertView.findViewById(R.id.imageViewColor);
            holder.textViewNumber = convertView.findViewById(R.id.textViewNumber);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        final Result result = results.get(position);
        holder.textViewPeriod.setText(String.valueOf(result.getPeriod()));
        holder.textViewNumber.setText(String.valueOf(result.getNumber()));
        holder.textViewWin.setText(result.getWin());
        // Color.parseColor throws IllegalArgumentException for a string it cannot read; the parsed
        // int tints both the number text and the image.
        final int color = Color.parseColor(result.getColor());
        holder.textViewNumber.setTextColor(color);
        holder.imageViewColor.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        convertView.setOnClickListener(v -> {
        });
        return convertView;
    }

    public void clear() {
        results.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces, so callers that want a fresh list call clear first.
     */
    public void addAll(List<Result> results) {
        this.results.addAll(results);
        notifyDataSetChanged();
    }

    static class MyViewHolder {
        ImageView imageViewColor;
        TextView textViewNumber;
        TextView textViewPeriod;
        TextView textViewWin;
    }
}
