/*
 * Binds a list of Menu rows into a ListView. It reuses row views through a holder that caches each
 * view's children in the view's tag. Every bind sets a fresh click listener that captures the
 * row's Menu, so a reused view always reports the row it currently shows. Row ids are the Menus'
 * own ids.
 */
package fun.dalvelor.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fun.dalvelor.R;

import java.util.List;

/**
 * Menu rows with icon, title and detail. A tap hands the row's Menu to the listener.
 */
public class MenuAdapter extends BaseAdapter {
    /**
     * The list is held as passed in. A change to it shows only once the adapter is told its data
     * changed.
     */
    private final List<Menu> menus;
    private final OnMenuClickListener onMenuClickListener;
    private final Context context;

    public interface OnMenuClickListener {
        void onClickMenu(Menu menu);
    }

    public MenuAdapter(List<Menu> menus, OnMenuClickListener onMenuClickListener, Context context) {
        this.menus = menus;
        this.onMenuClickListener = onMenuClickListener;
        this.context = context;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Menu getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The Menu's id, not its position, becomes the row id.
        return menus.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder myViewHolder;
        // No view is available to reuse, so one is inflated and its three child views are cached
        // in a holder. Later binds of this view then skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_menu, parent, false);
            myViewHolder = new MyViewHolder();
            myViewHolder.imageView = convertView.findViewById(R.id.imageView);
            myViewHolder.textViewTitle = convertView.findViewById(R.id.textViewTitle);
            myViewHolder.textViewDetail = convertView.findViewById(R.id.textViewDetail);
            convertView.setTag(myViewHolder);
        } else {
            // This is a reused view, and its tag holds the holder created when it was inflated.
            myViewHolder = (MyViewHolder) convertView.getTag();
        }
        Menu menu = menus.get(position);
        myViewHolder.imageView.setImageResource(menu.getIcon());
        myViewHolder.textViewTitle.setText(menu.getTitle());
        myViewHolder.textViewDetail.setText(menu.getDetail());
        // The listener is set on every bind, replacing the one left from the row this view showed
        // before.
        convertView.setOnClickListener(v -> onMenuClickListener.onClickMenu(menu));
        return convertView;
    }

    /**
     * Caches a row view's children and is stored as that view's tag.
     */
    static class MyViewHolder {
        ImageView imageView;
        TextView textViewTitle, textViewDetail;
    }
}
