/*
 * Robolectric tests of the dashboard's More page and of the PageActivity it opens. Helpers find
 * rows by their title text rather than by position: they build each row view from the adapter,
 * click it and take the started Intent from the activity's shadow. The first test checks the
 * signed-out header and menu, where each row leads, and the user's details plus the extra Logout
 * row after sign-in. The second builds PageActivity from a tapped row's Intent and checks the page
 * it loads from the backend.
 */
package fun.dalvelor;

import static fun.dalvelor.TestSupport.morePage;
import static fun.dalvelor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fun.dalvelor.core.Login;
import fun.dalvelor.more.PageActivity;
import fun.dalvelor.wallet.WalletActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row titled title and returns the Intent the page started. */
    private static Intent tap(DashboardActivity activity, ListView listView, String title) {
        // Each position is built anew with no recycled view, and the first row whose title matches
        // is clicked; if no title matches, the AssertionError names the missing row.
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            if (title.equals(text(row, R.id.textViewTitle))) {
                row.performClick();
                // getNextStartedActivity consumes the Intent, so each tap returns only what its
                // own click started.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Titles are collected in adapter order, so comparing them with a list checks the order as
     * well as the content.
     */
    private static List<String> titles(ListView listView) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            titles.add(text(listView.getAdapter().getView(i, null, listView), R.id.textViewTitle));
        }
        return titles;
    }

    /**
     * Every static page opens PageActivity and is told apart only by the integer extra
     * general_key; a missing extra reads as 0, which matches none of the keys 1 to 4 used here.
     */
    private static void assertPage(Intent intent, int key) {
        assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(key, intent.getIntExtra("general_key", 0));
    }

    @Test
    public void morePageShowsUserAndMenuAndOpensEachItem() throws Exception {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View page = morePage(activity);
        // Signed out, the name, email and mobile fields all show the same demo_user string
        // resource.
        String demo = activity.getString(R.string.demo_user);
        assertEquals(demo, text(page, R.id.textViewName));
        assertEquals(demo, text(page, R.id.textViewEmail));
        assertEquals(demo, text(page, R.id.textViewMobile));
        ListView listView = page.findViewById(R.id.listView);
        List<String> menu = new ArrayList<>(Arrays.asList("About", "Share", "Wallet",
                "Terms & Conditions", "Privacy Policy", "Return Policy"));
        assertEquals(menu, titles(listView));

        // Keys checked here: About 4, Terms & Conditions 1, Privacy Policy 2, Return Policy 3.
        assertPage(tap(activity, listView, "About"), 4);
        assertPage(tap(activity, listView, "Terms & Conditions"), 1);
        assertPage(tap(activity, listView, "Privacy Policy"), 2);
        assertPage(tap(activity, listView, "Return Policy"), 3);
        // Share starts a plain-text ACTION_SEND whose text includes the package name.
        Intent share = tap(activity, listView, "Share");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("fun.dalvelor"));
        assertEquals(WalletActivity.class.getName(), tap(activity, listView, "Wallet").getComponent().getClassName());

        // Once a new login is stored, a newly built dashboard shows that user's details, and the
        // expected menu is the same list with Logout added at the end.
        Login login = TestSupport.signInNewUser();
        DashboardActivity signedIn = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        page = morePage(signedIn);
        assertEquals(login.getName(), text(page, R.id.textViewName));
        assertEquals(login.getEmail(), text(page, R.id.textViewEmail));
        assertEquals(login.getMobile(), text(page, R.id.textViewMobile));
        listView = page.findViewById(R.id.listView);
        menu.add("Logout");
        assertEquals(menu, titles(listView));
    }

    @Test
    public void pageActivityShowsThePageTheMorePageAsksFor() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent intent = tap(dashboard, morePage(dashboard).findViewById(R.id.listView), "Privacy Policy");
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.textViewTitle);
        // The title arrives from the backend after setup, so the test waits for it to be non-empty
        // before comparing.
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Privacy Policy", title.getText().toString());
        assertEquals("Privacy Policy", activity.getTitle().toString());
        String detail = text(activity.findViewById(android.R.id.content), R.id.textViewDetail);
        // The detail must begin with the title and contain the body sentence, with no literal p
        // tag in the shown text, so the markup is not displayed raw.
        assertTrue(detail, detail.startsWith("Privacy Policy") && detail.contains("We never sell your data."));
        assertFalse(detail, detail.contains("<p>"));
    }
}
