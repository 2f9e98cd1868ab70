/*
 * Robolectric tests of the cart flow. They cover adding from the product screen, changing
 * quantities and deleting in the cart, and editing the addresses that feed the cart's delivery
 * line. Each test runs against the backend TestSupport starts, with a newly signed-in user. The
 * helpers read views from either an activity or a row view, wait for replies with
 * TestSupport.waitFor, and lay out a RecyclerView so its rows exist. Names, prices and stock
 * limits are those the backend serves for tokens such as p1, p18 and p19.
 */
package fun.dalvelor;

import static fun.dalvelor.TestSupport.waitFor;
import static fun.dalvelor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fun.dalvelor.core.Data;
import fun.dalvelor.home.AddressActivity;
import fun.dalvelor.home.CartActivity;
import fun.dalvelor.home.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.signInNewUser();
    }

    /**
     * Taking an Object lets the same helpers read views from a whole screen or from a single row.
     */
    private static View view(Object root, int id) {
        return root instanceof View ? ((View) root).findViewById(id) : ((Activity) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    private static void click(Object root, int id) {
        view(root, id).performClick();
    }

    private static void set(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Opens the product screen for a token and waits until the reply has filled in the expected
     * name. Later assertions then see loaded data, not the empty layout.
     */
    private static ProductActivity product(String token, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("general_key", token);
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        waitFor(() -> name.equals(text(activity, R.id.textViewProductName)));
        return activity;
    }

    /**
     * Puts a product in the cart through the backend call, not the UI, so the cart screen opens
     * with items already in place.
     */
    private static void addToCart(String token) throws Exception {
        Data data = new Data();
        data.put("token", token);
        data.put("type", 1);
        assertTrue(TestSupport.call("update-cart", data).getBoolean("status"));
    }

    /**
     * A RecyclerView creates row views only after measure and layout, so this lays it out at 1000
     * by 2000 first. If the position is still not laid out, findViewHolderForAdapterPosition
     * returns null and the helper fails.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void productScreenAddsToCartAndRefusesOutOfStock() {
        ProductActivity activity = product("p1", "Cotton T-Shirt");
        assertEquals("0", text(activity, R.id.textViewBadge));
        click(activity, R.id.buttonAddToCart);
        waitForToast("Successfully added in cart.");
        assertEquals("Go to Cart", text(activity, R.id.buttonAddToCart));
        assertEquals("1", text(activity, R.id.textViewBadge));
        click(activity, R.id.buttonAddToCart);
        // The same button now reads Go to Cart, and tapping it opens the cart instead of adding
        // again.
        assertEquals(CartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ProductActivity watch = product("p19", "Wrist Watch");
        assertEquals("1", text(watch, R.id.textViewBadge));
        click(watch, R.id.buttonAddToCart);
        // p19 is out of stock, so the refusal leaves the button label and the badge of 1
        // unchanged.
        waitForToast("Product Out of Stock");
        assertEquals("Add to Cart", text(watch, R.id.buttonAddToCart));
        assertEquals("1", text(watch, R.id.textViewBadge));
    }

    @Test
    public void cartChangesQuantitiesTotalsAndEmpties() throws Exception {
        addToCart("p1");
        addToCart("p18");
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Cart(2 Items)", activity.getTitle().toString());
        // The total adds the T-shirt's price after discount to the sunglasses' price: 359.10 +
        // 559.30 = 918.40.
        assertEquals("₹918.40", text(activity, R.id.textViewGrandTotal));
        assertEquals("Delivery Address - Not Selected\n", text(activity, R.id.textViewAddress));
        assertEquals("Select", text(activity, R.id.buttonSelectAddress));
        // Paying stays disabled until a delivery address is chosen.
        assertFalse(view(activity, R.id.buttonProcessToPay).isEnabled());
        View sunglasses = row(list, 1);
        assertEquals("Sunglasses", text(sunglasses, R.id.textViewName));
        assertEquals("₹559.30", text(sunglasses, R.id.textViewTotalPrice));
        // The minus button is disabled at quantity 1.
        assertFalse(view(sunglasses, R.id.imageViewMinus).isEnabled());

        click(sunglasses, R.id.imageViewPlus);
        waitFor(() -> "2".equals(text(row(list, 1), R.id.textViewQuantity)));
        // Two sunglasses cost 2 × 559.30 = 1118.60, which makes the grand total 359.10 + 1118.60 =
        // 1477.70.
        assertEquals("₹1118.60", text(row(list, 1), R.id.textViewTotalPrice));
        assertTrue(view(row(list, 1), R.id.imageViewMinus).isEnabled());
        assertEquals("₹1477.70", text(activity, R.id.textViewGrandTotal));
        click(row(list, 1), R.id.imageViewPlus);
        // Stock caps the sunglasses at 2, so this third tap is refused and the quantity stays 2.
        waitForToast("Only 2 in stock");
        assertEquals("2", text(row(list, 1), R.id.textViewQuantity));
        click(row(list, 1), R.id.imageViewMinus);
        waitFor(() -> "1".equals(text(row(list, 1), R.id.textViewQuantity)));
        // Back at quantity 1, the total returns to 918.40.
        assertEquals("₹918.40", text(activity, R.id.textViewGrandTotal));

        // A tap that lands after a change to the list but before the next layout is ignored.
        View delete = view(row(list, 0), R.id.buttonDelete);
        // The stale button from before the change is tapped first and must do nothing. The delete
        // comes from the second tap, on a freshly laid-out row, so the count drops to 1, not 0.
        list.getAdapter().notifyDataSetChanged();
        delete.performClick();
        click(row(list, 0), R.id.buttonDelete);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Cart(1 Items)", activity.getTitle().toString());
        // Row 0 was the T-shirt, so only the sunglasses remain, at 559.30.
        assertEquals("₹559.30", text(activity, R.id.textViewGrandTotal));
        click(row(list, 0), R.id.buttonDelete);
        // Deleting the last item shows the empty-cart toast and the empty layout.
        waitForToast("Cart is empty");
        assertEquals(View.VISIBLE, view(activity, R.id.linearLayoutEmpty).getVisibility());
    }

    @Test
    public void addressesAreEditedAndTheDefaultShowsInCart() throws Exception {
        addToCart("p1");
        ActivityController<CartActivity> cart = Robolectric.buildActivity(CartActivity.class).setup();
        waitFor(() -> "Cart(1 Items)".equals(cart.get().getTitle().toString()));
        click(cart.get(), R.id.buttonSelectAddress);
        // Robolectric records a started activity instead of launching it. So the test captures the
        // intent, pauses the cart as leaving it would, and builds AddressActivity from that
        // intent.
        Intent intent = shadowOf(cart.get()).getNextStartedActivity();
        cart.pause();
        AddressActivity activity = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View form = activity.findViewById(R.id.linearLayoutAddressBlock);
        waitFor(() -> view(activity, R.id.linearLayoutEmpty).getVisibility() == View.VISIBLE);

        click(activity, R.id.buttonAddAddress1);
        assertEquals(View.VISIBLE, form.getVisibility());
        // The form's name field starts filled with the signed-in user's name.
        assertTrue(text(activity, R.id.editTextName).startsWith("Test User "));
        set(activity, R.id.editTextAddress, "12 Lake Road");
        set(activity, R.id.editTextMobile, "12345");
        click(activity, R.id.buttonAdd);
        // 12345 fails Utility.checkNumber, which needs ten digits starting with 6 to 9, so
        // pleaseCheck builds this message.
        waitForToast("Please check Number");
        set(activity, R.id.editTextMobile, "9876501234");
        click(activity, R.id.buttonAdd);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, form.getVisibility());
        click(activity, R.id.buttonSave);
        // Saving with no address selected is refused.
        waitForToast("Please select Address");

        click(row(list, 0), R.id.buttonEdit);
        assertEquals("12 Lake Road", text(activity, R.id.editTextAddress));
        set(activity, R.id.editTextAddress, "14 Lake Road");
        set(activity, R.id.editTextLandmark, "Near Park");
        ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        click(activity, R.id.buttonAdd);
        waitForToast("Address updated");
        waitFor(() -> form.getVisibility() == View.GONE);
        assertEquals("Work", text(row(list, 0), R.id.textViewType));

        click(activity, R.id.buttonAddAddress);
        set(activity, R.id.editTextAddress, "Office 5");
        click(activity, R.id.buttonAdd);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        click(row(list, 1), R.id.buttonDelete);
        // Delete first asks for confirmation, and the list keeps both rows until the positive
        // button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(2, list.getAdapter().getItemCount());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("14 Lake Road", text(row(list, 0), R.id.textViewAddress));

        // Selecting the row and saving closes the address screen. Resuming the cart reloads the
        // chosen address and relabels its button Change.
        click(row(list, 0), R.id.radioButton);
        click(activity, R.id.buttonSave);
        waitFor(activity::isFinishing);
        cart.resume();
        waitFor(() -> "Change".equals(text(cart.get(), R.id.buttonSelectAddress)));
        // The delivery line joins address, landmark, name, number and type, with the name taken
        // from the prefilled form field.
        assertEquals("Delivery Address - \n14 Lake Road, Landmark - Near Park, Name - "
                + text(activity, R.id.editTextName) + ", Number - 9876501234, Type - Work",
                text(cart.get(), R.id.textViewAddress));
        assertTrue(view(cart.get(), R.id.buttonProcessToPay).isEnabled());
    }
}
