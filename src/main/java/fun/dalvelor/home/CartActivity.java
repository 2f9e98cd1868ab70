/*
 * Shows the user's cart with its total and delivery address, reloading everything from the "carts"
 * request each time the screen resumes. The reply arrives in onResponse under key 1, which builds
 * Product rows for a new CartAdapter, renders the address as HTML and enables payment only when an
 * address is present. Quantity changes from the adapter come back through onCartChange, which
 * sends them to the server and then recomputes totals with onRefreshCart.
 */
package fun.dalvelor.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.OnSoftProtocolListener;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartActivity extends AppCompatActivity implements OnSoftProtocolListener, CartAdapter.CartRefreshListener {
    private Button buttonProcessToPay;
    private Button buttonSelectAddress;
    private CartAdapter cartAdapter;
    private LinearLayout linearLayoutEmpty;
    private RecyclerView recyclerView;
    private TextView textViewAddress;
    private TextView textViewGrandTotal;
    private TextView textViewTotalExtraInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        // The cancelled result is set up front, and no code here sets another one.
        setResult(RESULT_CANCELED);
        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.recyclerView);
        linearLayoutEmpty = findViewById(R.id.linearLayoutEmpty);
        textViewTotalExtraInfo = findViewById(R.id.textViewTotalExtraInfo);
        textViewGrandTotal = findViewById(R.id.textViewGrandTotal);
        textViewAddress = findViewById(R.id.textViewAddress);
        buttonSelectAddress = findViewById(R.id.buttonSelectAddress);
        buttonProcessToPay = findViewById(R.id.buttonProcessToPay);
        // The address is chosen in AddressActivity. The cart receives no result from it and simply
        // reloads in onResume when the user comes back.
        buttonSelectAddress.setOnClickListener(v -> {
            Intent intent = new Intent(this, AddressActivity.class);
            startActivity(intent);
        });
        buttonProcessToPay.setOnClickListener(v -> {

        });
        findViewById(R.id.buttonContinueShopping).setOnClickListener(v -> onBackPressed());
    }

    // The cart list response arrives in onResponse with key 1
    @Override
    protected void onResume() {
        super.onResume();
        setTitle(R.string.cart);
        // Requesting in onResume rather than onCreate keeps the cart, totals and address current
        // after returning from AddressActivity.
        new SoftProtocol(this, 1, null, getString(R.string.please_wait)).start("carts");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResponse(String response, int key) {
        if (key == 1) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("status")) {
                    if (jsonObject.has("carts")) {
                        linearLayoutEmpty.setVisibility(View.GONE);
                        JSONArray jsonArray = jsonObject.getJSONArray("carts");
                        List<Product> products = new ArrayList<>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                            // Each cart entry becomes a Product built from token, name, photo,
                            // discount type, price, discount and quantity. Any missing field
                            // throws, and the empty panel is shown.
                            Product product = new Product(jsonObject1.getString("token"),
                                    jsonObject1.getString("name"), jsonObject1.getString("photo"),
                                    jsonObject1.getString("discount_type"), jsonObject1.getDouble("price"),
                                    jsonObject1.getDouble("discount"), jsonObject1.getLong("quantity"));
                            products.add(product);
                        }
                        cartAdapter = new CartAdapter(products, this, this);
                        recyclerView.setAdapter(cartAdapter);
                        // With a saved address the button reads Change and payment is enabled;
                        // without one it reads Select and payment stays disabled.
                        if (jsonObject.has("address")) {
                            buttonSelectAddress.setText(R.string.change);
                            JSONObject jsonObject1 = jsonObject.getJSONObject("address");
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("<b>Delivery Address</b> - <br>");
                            stringBuilder.append(jsonObject1.getString("address"));
                            // The landmark segment is appended only when non-empty, so an empty
                            // landmark adds nothing between the address and the name.
                            if (!jsonObject1.getString("landmark").equals("")) {
                                stringBuilder.append(", ")
                                        .append(getString(R.string.landmark))
                                        .append(" - ")
                                        .append(jsonObject1.getString("landmark"));
                            }
                            stringBuilder.append(", ").append(getString(R.string.name)).append(" - ").append(jsonObject1.getString("name"));
                            stringBuilder.append(", ").append(getString(R.string.number)).append(" - ").append(jsonObject1.getString("number"));
                            stringBuilder.append(", ").append(getString(R.string.type)).append(" - ");
                            // Address type 1 is shown as home, 2 as work and any other value as
                            // other, matching the address list.
                            stringBuilder.append(getString(jsonObject1.getInt("address_type") == 1 ? R.string.home : (jsonObject1.getInt("address_type") == 2 ? R.string.work : R.string.other)));
                            textViewAddress.setText(Utility.html(stringBuilder.toString()));
                            buttonProcessToPay.setEnabled(true);
                        } else {
                            textViewAddress.setText(Utility.html("<b>Delivery Address</b> - <font color='red'>Not Selected</font><br>"));
                            buttonProcessToPay.setEnabled(false);
                            buttonSelectAddress.setText(R.string.select);
                        }
                        // Totals are computed only after the new adapter is set, since
                        // onRefreshCart reads from it.
                        onRefreshCart();
                    } else {
                        linearLayoutEmpty.setVisibility(View.VISIBLE);
                    }
                } else {
                    linearLayoutEmpty.setVisibility(View.VISIBLE);
                    Utility.show(this, String.format("Error : %s", jsonObject.getString("message")));
                }
            } catch (Exception e) {
                linearLayoutEmpty.setVisibility(View.VISIBLE);
                Utility.show(this, e);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCartChange(Product product, int type) {
        Data data = new Data();
        data.put("token", product.getToken());
        data.put("type", type);
        new SoftProtocol(this, (response, apiKey) -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("status")) {
                    // Type 3 removes the product from the list. Any other type keeps it and takes
                    // the quantity the server reports, not a locally computed one.
                    if (type == 3) {
                        if (cartAdapter != null) {
                            cartAdapter.remove(product);
                        }
                    } else {
                        product.setQuantity(jsonObject.getInt("quantity"));
                    }
                    // The adapter is null if no cart reply has built one; then the product change
                    // is not shown and totals are not refreshed.
                    if (cartAdapter != null) {
                        cartAdapter.notifyDataSetChanged();
                        onRefreshCart();
                    }
                } else {
                    Utility.show(this, jsonObject.getString("message"));
                }
            } catch (Exception e) {
                Utility.show(this, e);
            }
        }, 1, data.toString(), getString(R.string.please_wait)).start("update-cart");
    }

    public void onRefreshCart() {
        // An empty cart shows the empty panel and a message but leaves the previous total and
        // title as they were.
        if (cartAdapter.getItemCount() == 0) {
            linearLayoutEmpty.setVisibility(View.VISIBLE);
            Utility.show(this, "Cart is empty");
        } else {
            double totalPayment = 0;
            for (int i = 0; i < cartAdapter.getItemCount(); i++) {
                Product product = cartAdapter.getProduct(i);
                // The total is the sum of discounted unit price times quantity; for example, 50.0
                // × 3 plus 20.0 × 1 gives 170.0, shown as "₹170.00".
                totalPayment += (product.getPriceAfterDiscount() * product.getQuantity());
            }
            textViewTotalExtraInfo.setVisibility(View.GONE);
            // Locale.UK fixes the decimal point and two decimals regardless of device locale. The
            // title appends the row count, for example "(2 Items)".
            textViewGrandTotal.setText(String.format(Locale.UK, "\u20b9%.2f", totalPayment));
            setTitle(String.format(Locale.UK, "%s(%d Items)", getString(R.string.cart), cartAdapter.getItemCount()));
        }
    }
}
