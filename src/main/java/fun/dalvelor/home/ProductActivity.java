/*
 * Shows one product's detail screen and lets the user add it to the cart or open the cart. The
 * product token arrives in the launching intent; on every resume `refresh` asks the server for
 * details, and `onResponse` (key 1) fills the fields, the image list and the cart count.
 * `setProduct` draws them and rebuilds the image pager. The add-to-cart button's tag records
 * whether the product is already in the cart, and `setProduct` sets it. The cart count feeds the
 * toolbar badge, which is redrawn through `invalidateOptionsMenu`.
 */
package fun.dalvelor.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.OnSoftProtocolListener;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;
import fun.dalvelor.core.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product Detail Activity
 */
public class ProductActivity extends AppCompatActivity implements OnSoftProtocolListener, ImagePagerAdapter.OnImageClick {
    /**
     * Rebuilt on every `setProduct` call; `showDots` reads its item count to draw one marker per
     * image.
     */
    private ImagePagerAdapter imagePagerAdapter;
    private ViewPager2 viewPager2;
    private TextView textViewDetail, textViewDetailHead, textViewDiscount, textViewIndicator, textViewPrice, textViewProductName, textViewPriceAfterDiscount;
    private Button buttonAddToCart;
    /**
     * Index 0 always holds the product photo, followed by the extra image URLs; the pager adapter
     * and `onClickImage` both use this list.
     */
    private List<String> images;
    private Product product;
    private String token;
    /**
     * Cart item count from the latest server reply; `onCreateOptionsMenu` shows it in the badge.
     */
    private int cart;
    /**
     * Out-of-stock flag from the detail reply, false when the field is absent; while set, the
     * button only shows a message.
     */
    private boolean oos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        // The result is never changed afterwards, so the caller always receives `RESULT_CANCELED`;
        // the launcher in `SearchFragment` refreshes the balance whatever the result.
        setResult(Activity.RESULT_CANCELED);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The badge shows 0 until the first detail reply arrives.
        cart = 0;
        // Without a product token there is nothing to load, so the activity closes.
        if (getIntent().hasExtra("general_key")) {
            token = getIntent().getStringExtra("general_key");
            viewPager2 = findViewById(R.id.viewPager2);
            textViewIndicator = findViewById(R.id.textViewIndicator);
            // Redraws the indicator on every scroll callback, so the filled marker follows the
            // user's swipe.
            viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    showDots();
                }
            });
            textViewProductName = findViewById(R.id.textViewProductName);
            textViewPriceAfterDiscount = findViewById(R.id.textViewPriceAfterDiscount);
            textViewPrice = findViewById(R.id.textViewPrice);
            textViewDiscount = findViewById(R.id.textViewDiscount);
            textViewDetail = findViewById(R.id.textViewDetail);
            textViewDetailHead = findViewById(R.id.textViewDetailHead);
            buttonAddToCart = findViewById(R.id.buttonAddToCart);
            // The button's tag acts as state: null means "not in cart" and sends an update
            // request, while any tag opens the cart screen.
            buttonAddToCart.setOnClickListener(v -> {
                if (oos) {
                    Utility.show(this, "Product Out of Stock");
                } else {
                    if (v.getTag() == null) {
                        Data data = new Data();
                        data.put("token", product.getToken());
                        data.put("type", 1);
                        // The reply to this request goes to the inline listener, which handles it
                        // separately from the detail reply.
                        new SoftProtocol(ProductActivity.this, (response, key) -> {
                            try {
                                JSONObject json = new JSONObject(response);
                                if (json.getBoolean("status")) {
                                    // On success the in-cart flag is set locally and `setProduct`
                                    // redraws the screen, which switches the button to "go to
                                    // cart" without fetching the details again.
                                    product.setInCart(true);
                                    cart = json.getInt("cart");
                                    invalidateOptionsMenu();
                                    setProduct();
                                    Utility.show(ProductActivity.this, "Successfully added in cart.");
                                } else {
                                    Utility.show(ProductActivity.this, json.getString("message"));
                                }
                            } catch (Exception e) {
                                Utility.show(ProductActivity.this, e);
                            }
                        }, 1, data.toString(), getString(R.string.please_wait)).start("update-cart");
                    } else {
                        Intent intent = new Intent(ProductActivity.this, CartActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Show indicator dots in image pager
     */
    private void showDots() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<font>");
        // Marks the current page with &#9673; and every other page with &#9675;. With three images
        // on page 1 the middle marker is the filled one.
        for (int i = 0; i < imagePagerAdapter.getItemCount(); i++) {
            if (i == viewPager2.getCurrentItem()) {
                stringBuilder.append(" &#9673; ");
            } else {
                stringBuilder.append(" &#9675; ");
            }
        }
        stringBuilder.append("</font>");
        textViewIndicator.setText(Utility.html(stringBuilder.toString().trim()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from the cart screen shows the current in-cart
        // state and count.
        refresh();
    }

    /**
     * Refresh product detail
     */
    private void refresh() {
        try {
            Data data = new Data();
            data.put("token", token);
            // Key 1 matches the only key that `onResponse` handles.
            new SoftProtocol(ProductActivity.this, 1, data.toString(), getString(R.string.please_wait)).start("get-product-detail");
        } catch (Exception e) {
            Utility.show(ProductActivity.this, e);
        }
    }

    /**
     * Response handler for soft protocol
     */
    @Override
    public void onResponse(String response, int key) {
        // Replies with any other key are ignored.
        if (key == 1) {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("status")) {
                    // The badge is redrawn because `invalidateOptionsMenu` makes
                    // `onCreateOptionsMenu` run again with the new count.
                    cart = json.getInt("cart");
                    invalidateOptionsMenu();
                    JSONObject productJson = json.getJSONObject("product");
                    // The server sends `in_cart` as a number: 1 becomes true and any other value
                    // becomes false.
                    product = new Product(
                            productJson.getString("token"),
                            productJson.getString("name"),
                            productJson.getString("photo"),
                            productJson.getString("discount_type"),
                            productJson.getDouble("price"),
                            productJson.getDouble("discount"),
                            productJson.getLong("quantity"),
                            productJson.getInt("in_cart") == 1);
                    oos = productJson.optBoolean("oos", false);
                    // The list is rebuilt on each reply: the main photo first, then each entry's
                    // `url` from `image`. For example, a photo plus two images gives three pager
                    // pages.
                    images = new ArrayList<>();
                    images.add(product.getPhoto());
                    if (json.has("image")) {
                        JSONArray imageArray = json.getJSONArray("image");
                        for (int j = 0; j < imageArray.length(); j++) {
                            JSONObject imageJson = imageArray.getJSONObject(j);
                            images.add(imageJson.getString("url"));
                        }
                    }
                    // `setProduct` needs `images` to be non-empty, so it runs only after the list
                    // has been built.
                    setProduct();
                    // The HTML detail is optional: without it, both the heading and the body are
                    // hidden.
                    if (json.has("detail")) {
                        textViewDetailHead.setVisibility(View.VISIBLE);
                        textViewDetail.setVisibility(View.VISIBLE);
                        textViewDetail.setText(Utility.html(json.getString("detail")));
                    } else {
                        textViewDetailHead.setVisibility(View.GONE);
                        textViewDetail.setVisibility(View.GONE);
                    }
                } else {
                    Utility.show(this, "Error : " + json.getString("message"));
                }
            } catch (Exception e) {
                Utility.show(this, e);
            }
        }
    }

    /**
     * Show the product details on screen
     */
    private void setProduct() {
        setTitle(product.getName());
        textViewProductName.setText(product.getName());
        // `Locale.UK` keeps "." as the decimal separator, so 1234.5 is shown as "₹1234.50".
        textViewPriceAfterDiscount.setText(String.format(Locale.UK, "₹%.2f", product.getPriceAfterDiscount()));
        // A discount of 0 or less hides both the discount label and the struck-through original
        // price.
        if (product.getDiscount() > 0) {
            textViewDiscount.setVisibility(View.VISIBLE);
            textViewPrice.setVisibility(View.VISIBLE);
            // "AMOUNT" shows the discount as rupees off; any other type is shown as a percentage,
            // so 15 becomes "15.00% Off*".
            if (product.getDiscountType().equals("AMOUNT")) {
                textViewDiscount.setText(String.format(Locale.UK, "₹%.2f Off*", product.getDiscount()));
            } else {
                textViewDiscount.setText(String.format(Locale.UK, "%.2f%% Off*", product.getDiscount()));
            }
            textViewPrice.setText(String.format(Locale.UK, "₹%.2f", product.getPrice()));
            // The strike-through flag is added to the existing paint flags rather than replacing
            // them.
            textViewPrice.setPaintFlags(textViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            textViewDiscount.setVisibility(View.GONE);
            textViewPrice.setVisibility(View.GONE);
        }
        buttonAddToCart.setEnabled(true);
        // The click listener in `onCreate` reads the tag set here.
        if (product.isInCart()) {
            buttonAddToCart.setTag(1);
            buttonAddToCart.setText(R.string.go_to_cart);
        } else {
            buttonAddToCart.setTag(null);
            buttonAddToCart.setText(R.string.add_to_cart);
        }
        // Replacing slot 0 keeps the photo first and leaves the extra images as they are; the list
        // must already hold at least one entry.
        images.remove(0);
        images.add(0, product.getPhoto());
        imagePagerAdapter = new ImagePagerAdapter(ProductActivity.this, this, images);
        viewPager2.setPageTransformer(new ZoomOutPageTransformer());
        viewPager2.setAdapter(imagePagerAdapter);
    }

    /**
     * Add cart badge menu item
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        // The click listener is placed on the item's action view, and it opens the cart.
        MenuItem itemCart = menu.findItem(R.id.itemCart);
        itemCart.setVisible(true);
        View actionViewCart = itemCart.getActionView();
        actionViewCart.setOnClickListener(v -> {
            Intent intent = new Intent(ProductActivity.this, CartActivity.class);
            startActivity(intent);
        });
        TextView textViewBadge = actionViewCart.findViewById(R.id.textViewBadge);
        // The count is capped at 99, so a cart of 150 items shows "99".
        textViewBadge.setText(String.valueOf(Math.min(cart, 99)));
        return true;
    }

    /**
     * Fullscreen view of product image on click
     */
    @Override
    public void onClickImage(int position) {
        Intent intent = new Intent(ProductActivity.this, FullSizeImageActivity.class);
        // The URLs are joined with commas and no leading separator, so ["a","b"] becomes "a,b";
        // `position` lets the full-size screen open on the tapped image.
        StringBuilder urls = new StringBuilder();
        for (String image : images) {
            if (!urls.toString().equals(""))
                urls.append(",");
            urls.append(image);
        }
        intent.putExtra("url", urls.toString());
        intent.putExtra("position", position);
        startActivity(intent);
    }

}
