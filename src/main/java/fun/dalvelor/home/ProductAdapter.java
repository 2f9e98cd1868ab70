/*
 * Fills grid cells of the `adapter_product` layout from a list of products: name, final price,
 * optional discount with a struck-through original price, and a Glide-loaded image. Tapping a cell
 * starts the product detail screen with the product's token, through a launcher supplied by the
 * host. The host's result callback therefore runs when that screen closes. The list starts empty
 * and changes only through `clear` and `addAll`, both of which tell the attached view to redraw.
 */
package fun.dalvelor.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.Glide;

import fun.dalvelor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Product List Adapter
 */
public class ProductAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Every tap launches through this, so the host's result callback runs each time the detail
     * screen closes.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Owned by the adapter; `addAll` copies the given products into it, so later changes to the
     * caller's list do not reach it.
     */
    private final List<Product> products;

    public ProductAdapter(Context context, ActivityResultLauncher<Intent> activityResultLauncher) {
        products = new ArrayList<>();
        this.context = context;
        this.activityResultLauncher = activityResultLauncher;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Always 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder myViewHolder;
        // Holder pattern: each cell's child views are looked up once when it is inflated, kept in
        // its tag, and reused when the cell is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_product, parent, false);
            myViewHolder = new MyViewHolder();
            myViewHolder.textViewName = convertView.findViewById(R.id.textViewName);
            myViewHolder.imageView = convertView.findViewById(R.id.imageView);
            myViewHolder.textViewDiscount = convertView.findViewById(R.id.textViewDiscount);
            myViewHolder.textViewPrice = convertView.findViewById(R.id.textViewPrice);
            myViewHolder.textViewPriceAfterDiscount = convertView.findViewById(R.id.textViewPriceAfterDiscount);
            convertView.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) convertView.getTag();
        }
        final Product product = products.get(position);
        myViewHolder.textViewName.setText(product.getName());
        myViewHolder.textViewPriceAfterDiscount.setText(String.format(Locale.UK, "₹%.2f", product.getPriceAfterDiscount()));
        // Both branches set visibility, so a recycled cell never keeps the previous product's
        // discount display.
        if (product.getDiscount() > 0) {
            myViewHolder.textViewDiscount.setVisibility(View.VISIBLE);
            myViewHolder.textViewPrice.setVisibility(View.VISIBLE);
            if (product.getDiscountType().equals("AMOUNT")) {
                myViewHolder.textViewDiscount.setText(String.format(Locale.UK, "₹%.2f Off*", product.getDiscount()));
            } else {
                myViewHolder.textViewDiscount.setText(String.format(Locale.UK, "%.2f%% Off*", product.getDiscount()));
            }
            myViewHolder.textViewPrice.setText(String.format(Locale.UK, "₹%.2f", product.getPrice()));
            // The flag stays on a recycled cell; for products without a discount the else branch
            // hides the view rather than clearing the flag.
            myViewHolder.textViewPrice.setPaintFlags(myViewHolder.textViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            myViewHolder.textViewDiscount.setVisibility(View.GONE);
            myViewHolder.textViewPrice.setVisibility(View.GONE);
        }
        // If the image fails to load, the launcher icon is shown instead.
        Glide.with(context).load(product.getURL(context)).error(R.mipmap.ic_launcher).into(myViewHolder.imageView);
        // The listener is replaced on each bind, so a recycled cell opens the product now bound to
        // its position.
        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ProductActivity.class);
            intent.putExtra("general_key", product.getToken());
            activityResultLauncher.launch(intent);
        });
        return convertView;
    }

    /**
     * Clear product list
     */
    public void clear() {
        products.clear();
        notifyDataSetChanged();
    }

    /**
     * Add products to list
     */
    public void addAll(List<Product> products) {
        // Appends to the end with no duplicate check; `SearchFragment` clears the list first on
        // page 1.
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    /**
     * My ViewHolder
     */
    static class MyViewHolder {
        TextView textViewName, textViewDiscount, textViewPrice, textViewPriceAfterDiscount;
        ImageView imageView;
    }

}
