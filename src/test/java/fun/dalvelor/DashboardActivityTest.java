/*
 * Robolectric tests of the dashboard, run against the backend that setUp starts. The first test
 * covers the signed-out state: the Login label, a home grid filled with ten products, and a
 * four-page pager that the bottom navigation follows in both directions. The second test stores a
 * fresh user's login before the activity is built, so the dashboard opens signed in and shows the
 * zero balance, the cart badge and the wallet label.
 */
package fun.dalvelor;

import static fun.dalvelor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Before
    public void setUp() {
        // Every test needs the backend on port 8765 before any activity is built, because screens
        // start loading data from it during setup.
        TestSupport.startBackend();
    }

    @Test
    public void startsOnHomeWithProductsAndKeepsPagesAndNavigationInStep() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Button button = activity.findViewById(R.id.buttonRechargeLogin);
        assertEquals("Login", button.getText().toString());

        // ViewPager2 tags its fragments f plus the position only once it lays them out, so the
        // test waits for f0 rather than reading it at once.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("f0") != null);
        GridView gridView = activity.getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.gridView);
        // The grid fills when the backend replies, so the count is polled; ten is the number of
        // home products the test expects.
        waitFor(() -> gridView.getAdapter().getCount() == 10);

        ViewPager2 viewPager2 = activity.findViewById(R.id.viewPager2);
        BottomNavigationView bottomNavigationView = activity.findViewById(R.id.bottomNavigationView);
        assertEquals(4, viewPager2.getAdapter().getItemCount());
        // Selecting the Win item must move the pager to index 2; then pages 3 and 1 are set
        // without smooth scroll to check the reverse direction, from pager to navigation.
        bottomNavigationView.setSelectedItemId(R.id.itemWin);
        assertEquals(2, viewPager2.getCurrentItem());
        viewPager2.setCurrentItem(3, false);
        assertEquals(R.id.itemMore, bottomNavigationView.getSelectedItemId());
        viewPager2.setCurrentItem(1, false);
        assertEquals(R.id.itemSearch, bottomNavigationView.getSelectedItemId());
    }

    @Test
    public void showsBalanceCartAndWalletButtonForAValidLogin() throws Exception {
        // The login is stored before buildActivity so it is already present when the dashboard is
        // set up; a new user has no money and an empty cart, hence 0 RS and badge 0.
        TestSupport.signInNewUser();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView textViewBalance = activity.findViewById(R.id.textViewBalance);
        waitFor(() -> textViewBalance.getVisibility() == View.VISIBLE);
        assertEquals("0 RS", textViewBalance.getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.textViewBadge)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayoutBadge).getVisibility());
        assertEquals("Recharge/Withdraw", ((Button) activity.findViewById(R.id.buttonRechargeLogin)).getText().toString());
    }
}
