/*
 * Robolectric tests of browsing. They cover home grid paging and refresh, search, product prices
 * and discount labels, and the image pager opening full size with pinch zoom. They also check that
 * both screens survive being recreated. Fragments in a ViewPager2 are found by the tags "f" plus
 * position. The full-size screen's ViewPager fragments use "android:switcher:" tags. Only the
 * detail test signs in, to see a cart badge.
 */
package fun.dalvelor;

import static fun.dalvelor.TestSupport.fragment;
import static fun.dalvelor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import fun.dalvelor.core.Data;
import fun.dalvelor.core.ZoomImage;
import fun.dalvelor.home.FullSizeImageActivity;
import fun.dalvelor.home.Product;
import fun.dalvelor.home.ProductActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    /**
     * Waits until the first page of 10 products has loaded into that fragment's grid.
     */
    private static GridView grid(DashboardActivity activity, String tag) {
        GridView gridView = fragment(activity, tag).requireView().findViewById(R.id.gridView);
        waitFor(() -> gridView.getAdapter().getCount() == 10);
        return gridView;
    }

    private static ProductActivity product(Intent intent) {
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        waitFor(() -> ((TextView) activity.findViewById(R.id.textViewProductName)).length() > 0);
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The event clock is shared by all touch calls and moves forward 20 ms per event, so the
     * events form a rising time sequence.
     */
    private static long time;

    /**
     * Builds one event from x,y pairs. For example, 100, 100, 300, 300 gives two pointers with ids
     * 0 and 1, at (100,100) and (300,300).
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        // The event carries the pointer count, pointer ids and coordinates, with a pressure and
        // size of 1 each.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void homeGridPagesOnScrollAndRefreshes() throws Exception {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        GridView gridView = grid(activity, "f0");
        // Selecting the last loaded row scrolls the grid to its end, which loads a second page of
        // 10. Item 10 is therefore p11.
        gridView.setSelection(9);
        waitFor(() -> gridView.getAdapter().getCount() == 20);
        assertEquals("p11", ((Product) gridView.getAdapter().getItem(10)).getToken());

        // A pull starts only with the grid at the top, and ends, through a drawn animation, in the
        // layout's refresh listener.
        gridView.setSelection(0);
        waitFor(() -> gridView.getFirstVisiblePosition() == 0);
        // The listener the fragment registered is read from SwipeRefreshLayout's private mListener
        // field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment(activity, "f0").requireView().findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // Refreshing drops back to a single page of 10, starting at p1.
        waitFor(() -> gridView.getAdapter().getCount() == 10);
        assertEquals("p1", ((Product) gridView.getAdapter().getItem(0)).getToken());
    }

    @Test
    public void searchSubmitFiltersAndClearingReloadsAll() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((ViewPager2) activity.findViewById(R.id.viewPager2)).setCurrentItem(1, false);
        GridView gridView = grid(activity, "f1");
        SearchView searchView = fragment(activity, "f1").requireView().findViewById(R.id.searchView);
        // Passing true submits the query, which narrows the grid to the three Cotton products.
        searchView.setQuery("cotton", true);
        waitFor(() -> gridView.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertTrue(((Product) gridView.getAdapter().getItem(i)).getName().contains("Cotton"));
        }
        // Clearing the text without submitting reloads the full first page.
        searchView.setQuery("", false);
        waitFor(() -> gridView.getAdapter().getCount() == 10);
    }

    @Test
    public void gridRowOpensDetailWithPricesDiscountHtmlDotsAndCartBadge() throws Exception {
        TestSupport.signInNewUser();
        Data data = new Data();
        data.put("token", "p2");
        data.put("type", 1);
        // One p2 in the cart before the dashboard opens is why the badge later reads 1.
        TestSupport.call("update-cart", data);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        grid(dashboard, "f0").getChildAt(0).performClick();
        ProductActivity activity = product(shadowOf(dashboard).getNextStartedActivity());

        assertEquals("Cotton T-Shirt", text(activity, R.id.textViewProductName));
        // p1's price of 399.00 less 10% gives 399.00 - 39.90 = 359.10.
        assertEquals("₹359.10", text(activity, R.id.textViewPriceAfterDiscount));
        TextView price = activity.findViewById(R.id.textViewPrice);
        assertEquals("₹399.00", price.getText().toString());
        // The original price is shown struck through.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("10.00% Off*", text(activity, R.id.textViewDiscount));
        assertTrue(text(activity, R.id.textViewDetail).startsWith("Soft 100% cotton tee, regular fit."));
        // The filled dot marks the current image, the first of three.
        assertEquals("\u25c9 \u25cb \u25cb", text(activity, R.id.textViewIndicator).trim());
        waitFor(() -> activity.findViewById(R.id.textViewBadge) != null);
        assertEquals("1", text(activity, R.id.textViewBadge));
    }

    @Test
    public void tappedImageOpensFullSizeAtItsPageAndPinchZooms() {
        ProductActivity activity = product(new Intent().putExtra("general_key", "p1"));
        ((ViewPager2) activity.findViewById(R.id.viewPager2)).setCurrentItem(1, false);
        // After moving to page 1, the filled dot moves to the second place.
        waitFor(() -> text(activity, R.id.textViewIndicator).trim().equals("\u25cb \u25c9 \u25cb"));
        fragment(activity, "f1").requireView().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The url extra joins the three photo paths with commas, and position carries the tapped
        // page.
        assertEquals("photo/p1.png,photo/p1-2.png,photo/p1-3.png", intent.getStringExtra("url"));
        assertEquals(1, intent.getIntExtra("position", 0));

        FullSizeImageActivity full = Robolectric.buildActivity(FullSizeImageActivity.class, intent).setup().get();
        ViewPager viewPager = full.findViewById(R.id.viewPager);
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals(3, viewPager.getAdapter().getCount());
        ZoomImage zoomImage = (ZoomImage) fragment(full, "android:switcher:" + R.id.viewPager + ":1").requireView();
        float[] before = new float[9];
        zoomImage.getImageMatrix().getValues(before);
        // The pinch centres on (200,200). The fingers start 283 px apart and spread to 566,
        // doubling the span, which stays inside ZoomImage's 1 to 5 range.
        touch(zoomImage, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoomImage, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 300);
        touch(zoomImage, MotionEvent.ACTION_MOVE, 50, 50, 350, 350);
        touch(zoomImage, MotionEvent.ACTION_MOVE, 0, 0, 400, 400);
        float[] after = new float[9];
        zoomImage.getImageMatrix().getValues(after);
        // Matrix value 0 is the horizontal scale, which must grow by more than a fifth.
        assertTrue(after[0] + " > " + before[0], after[0] > before[0] * 1.2f);
    }

    @Test
    public void amountDiscountIsLabelledInRupeesAndNoDiscountHidesTheDiscountViews() {
        ProductActivity amount = product(new Intent().putExtra("general_key", "p2"));
        // An amount discount is labelled in rupees. 1099.00 after 200.00 off means a price of
        // 1299.00.
        assertEquals("₹1099.00", text(amount, R.id.textViewPriceAfterDiscount));
        assertEquals("₹200.00 Off*", text(amount, R.id.textViewDiscount));

        ProductActivity none = product(new Intent().putExtra("general_key", "p3"));
        assertEquals("₹699.00", text(none, R.id.textViewPriceAfterDiscount));
        // With no discount, both the discount label and the struck-through price are hidden.
        assertEquals(View.GONE, none.findViewById(R.id.textViewDiscount).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.textViewPrice).getVisibility());
    }

    @Test
    public void imagePagesSurviveRecreationAndStillOpenFullSize() {
        ActivityController<ProductActivity> controller = Robolectric.buildActivity(ProductActivity.class,
                new Intent().putExtra("general_key", "p1")).setup();
        waitFor(() -> text(controller.get(), R.id.textViewProductName).length() > 0);
        // Recreation destroys and rebuilds the activity. The pager's fragments, restored by the
        // pager's adapter, must still open the full-size screen when tapped.
        ProductActivity activity = controller.recreate().get();
        waitFor(() -> text(activity, R.id.textViewProductName).length() > 0);
        fragment(activity, "f0").requireView().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("photo/p1.png,photo/p1-2.png,photo/p1-3.png", intent.getStringExtra("url"));

        // The full-size screen is recreated too and must still hold three pages, each a ZoomImage.
        FullSizeImageActivity full = Robolectric.buildActivity(FullSizeImageActivity.class, intent).setup().recreate().get();
        assertEquals(3, ((ViewPager) full.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertTrue(fragment(full, "android:switcher:" + R.id.viewPager + ":0").requireView() instanceof ZoomImage);
    }
}
