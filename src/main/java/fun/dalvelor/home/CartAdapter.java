/*
 * Shows the cart's products in a RecyclerView list, one row per product, with name, unit price,
 * discount, quantity, line total and photo. The adapter holds the list it was given and redraws
 * every row after each remove, add or addAll. The adapter does not change quantities itself:
 * minus, plus and delete pass the tapped product and a numeric code to the CartRefreshListener,
 * leaving the caller to change the product or the list. Tapping the photo or the name opens
 * ProductActivity for that product's token.
 */
package fun.dalvelor.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import fun.dalvelor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.MyViewHolder> {

    /**
     * Callback for row actions, with type 1, 2 or 3 as listed on the method; when it fires, the
     * adapter has changed neither the product nor the list.
     */
    interface CartRefreshListener {
        void onCartChange(Product product, int type); // 1 add quantity 2 reduce quantity 3 remove from cart
    }

    private final Context context;
    private final CartRefreshListener cartRefreshListener;
    /**
     * The list is kept by reference, not copied, so the caller and the adapter share one backing
     * list; changes made to it elsewhere show up only after a notify call.
     */
    private final List<Product> products;

    CartAdapter(List<Product> products, Context context, CartRefreshListener cartRefreshListener) {
        this.products = products;
        this.context = context;
        this.cartRefreshListener = cartRefreshListener;
    }

    /**
     * Product has no equals override, so List.remove matches by reference: only the same instance
     * that is in the list is taken out, and a product that is not there leaves the list unchanged.
     * notifyDataSetChanged rebinds every row, not only the affected one.
     */
    void remove(Product product) {
        products.remove(product);
        notifyDataSetChanged();
    }

    void add(Product product) {
        products.add(product);
        notifyDataSetChanged();
    }

    void addAll(ArrayList<Product> all) {
        products.addAll(all);
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size - 1.
     */
    public Product getProduct(int position) {
        return products.get(position);
    }


    /**
     * Holds one row's views; a single onClick handles the five clickable views and tells them
     * apart by view id.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView textViewName, textViewPrice, textViewDiscount, textViewPriceAfterDiscount, textViewQuantity, textViewTotalPrice;
        private final ImageView imageViewMinus, imageViewProduct;

        MyViewHolder(View view) {
            super(view);

            textViewName = view.findViewById(R.id.textViewName);
            textViewPrice = view.findViewById(R.id.textViewPrice);
            textViewDiscount = view.findViewById(R.id.textViewDiscount);
            textViewPriceAfterDiscount = view.findViewById(R.id.textViewPriceAfterDiscount);
            textViewQuantity = view.findViewById(R.id.textViewQuantity);
            textViewTotalPrice = view.findViewById(R.id.textViewTotalPrice);
            imageViewMinus = view.findViewById(R.id.imageViewMinus);
            // Plus and delete are needed only to attach the listener, so they stay locals rather
            // than fields.
            ImageView imageViewPlus = view.findViewById(R.id.imageViewPlus);
            imageViewProduct = view.findViewById(R.id.imageViewProduct);
            Button buttonDelete = view.findViewById(R.id.buttonDelete);

            imageViewMinus.setOnClickListener(this);
            imageViewPlus.setOnClickListener(this);
            imageViewProduct.setOnClickListener(this);
            textViewName.setOnClickListener(this);
            buttonDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The position is read when the click happens, not when the row was bound, so it still
            // matches after earlier rows were added or removed. A tap before the next layout after a
            // change has no position and is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            Product product = products.get(getAdapterPosition());
            switch (v.getId()) {

                case R.id.buttonDelete:
                    // 3 means remove product from cart
                    cartRefreshListener.onCartChange(product, 3);
                    break;

                case R.id.imageViewMinus:
                    // 2 means reduce quantity
                    cartRefreshListener.onCartChange(product, 2);
                    break;

                case R.id.imageViewPlus:
                    // 1 means add quantity
                    cartRefreshListener.onCartChange(product, 1);
                    break;

                case R.id.imageViewProduct:
                case R.id.textViewName:

                    // The product's token travels under "general_key", which must match the key
                    // ProductActivity reads.
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("general_key", product.getToken());
                    context.startActivity(intent);
                    break;
            }
        }
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_cart,
                parent,
                false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        Product product = products.get(position);
        holder.textViewName.setText(product.getName());

        // The discounted price is always shown; the struck-through original and the discount label
        // appear only when discount is above zero. Both branches set visibility, because a
        // recycled row may still carry the other state from a previous product.
        holder.textViewPriceAfterDiscount.setText(String.format(Locale.UK, "₹%.2f", product.getPriceAfterDiscount()));
        if (product.getDiscount() > 0) {

            holder.textViewDiscount.setVisibility(View.VISIBLE);
            holder.textViewPrice.setVisibility(View.VISIBLE);
            // Any type other than "AMOUNT" is shown as a percentage, matching how
            // Product.getPriceAfterDiscount treats it: a discount of 15 prints "15.00% Off*",
            // where "%%" is the escaped percent sign.
            if (product.getDiscountType().equals("AMOUNT")) {
                holder.textViewDiscount.setText(String.format(Locale.UK, "₹%.2f Off*", product.getDiscount()));
            } else {
                holder.textViewDiscount.setText(String.format(Locale.UK, "%.2f%% Off*", product.getDiscount()));
            }

            holder.textViewPrice.setText(String.format(Locale.UK, "₹%.2f", product.getPrice()));
            holder.textViewPrice.setPaintFlags(holder.textViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {

            holder.textViewDiscount.setVisibility(View.GONE);
            holder.textViewPrice.setVisibility(View.GONE);
        }

        // At quantity 1 the minus button is greyed and disabled so it cannot be pressed. Any other
        // quantity re-enables it, which again matters for recycled rows.
        if (product.getQuantity() == 1) {

            holder.imageViewMinus.setColorFilter(ContextCompat.getColor(context, R.color.gray));
            holder.imageViewMinus.setEnabled(false);
        } else {

            holder.imageViewMinus.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
            holder.imageViewMinus.setEnabled(true);
        }

        holder.textViewQuantity.setText(String.format(Locale.UK, "%d", product.getQuantity()));
        // The line total is the unit price after discount times the quantity: a price of 200 with
        // a 10 percent discount and quantity 3 gives 180 × 3, shown as "₹540.00".
        holder.textViewTotalPrice.setText(String.format(Locale.UK, "₹%.2f", (product.getPriceAfterDiscount() * product.getQuantity())));

        // Glide cancels any earlier load into this ImageView when the row is rebound, and it shows
        // the launcher icon if the photo fails to load.
        Glide.with(context)
                .load(product.getURL(context))
                .error(R.mipmap.ic_launcher)
                .into(holder.imageViewProduct);
    }


    @Override
    public int getItemCount() {
        return products.size();
    }
}
