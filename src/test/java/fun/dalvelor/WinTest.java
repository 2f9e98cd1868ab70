/*
 * Robolectric tests of the dashboard's game page, which is reached by selecting the itemWin entry
 * of the bottom navigation and read from the fragment tagged "f2". openWin builds the activity and
 * stores it and its controller in fields, so each test must call it before touching them, and
 * later pauses or resumes through that controller. Expected values come from direct backend calls
 * through TestSupport.call and are compared with what the page shows. Time is moved with the
 * shadow system clock and the main looper, which runs the page's own countdown ticks.
 */
package fun.dalvelor;

import static fun.dalvelor.TestSupport.waitFor;
import static fun.dalvelor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import fun.dalvelor.win.Result;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WinTest {
    /**
     * Set by openWin and kept so a test can drive the lifecycle afterwards, as the last test does
     * with pause and resume.
     */
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity activity;

    @Before
    public void setUp() {
        // Runs before each test, so the backend is started before openWin builds the activity and
        // the page makes its first requests.
        TestSupport.startBackend();
    }

    private View openWin() {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // exists before the next line selects an item.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.itemWin);
        View view = TestSupport.fragment(activity, "f2").requireView();
        // Waits until the tab row has at least one tab, which the tests treat as the point where
        // the page has loaded its data.
        waitFor(() -> ((TabLayout) view.findViewById(R.id.tabLayout)).getTabCount() > 0);
        return view;
    }

    /**
     * Casts to TextView, so the id must name a TextView inside the given view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Minute digits and second digits are joined before parsing, so "0","2","5","9" gives 2 * 60 +
     * 59 = 179 seconds.
     */
    private static int secondsLeft(View view) {
        return Integer.parseInt(text(view, R.id.textViewM1) + text(view, R.id.textViewM2)) * 60
                + Integer.parseInt(text(view, R.id.textViewS1) + text(view, R.id.textViewS2));
    }

    /**
     * Fetches page 1 of the point's results from the backend, waits for the list to hold that many
     * rows, then checks period and number row by row in the same order, and finally renders row 0
     * to check its result text.
     */
    private static void assertHistory(ListView list, int pointId) throws Exception {
        JSONArray expected = TestSupport.call("result/" + pointId + "/1", null).getJSONArray("results");
        waitFor(() -> list.getAdapter().getCount() == expected.length());
        for (int i = 0; i < expected.length(); i++) {
            Result row = (Result) list.getAdapter().getItem(i);
            assertEquals(expected.getJSONObject(i).getLong("period"), row.getPeriod());
            assertEquals(expected.getJSONObject(i).getInt("number"), row.getNumber());
        }
        // A null convertView makes the adapter inflate a new row, so the text checked comes from
        // the adapter's binding.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(expected.getJSONObject(0).getString("result"), text(row, R.id.textViewWin));
    }

    @Test
    public void gamePageShowsPointsColoursCountdownAndHistoryAndClosesPlayUnder30Seconds() throws Exception {
        View view = openWin();
        TabLayout tabs = view.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Sapre", tabs.getTabAt(1).getText().toString());
        LinearLayout colors = view.findViewById(R.id.linearLayoutColors);
        assertEquals(3, colors.getChildCount());
        assertEquals("Red", ((TextView) colors.getChildAt(0)).getText().toString());
        // getCurrent() gives the drawable for the view's current state, so the cast works whether
        // the background is a ColorDrawable itself or a state list holding ones.
        assertEquals(0xFFE53935, ((ColorDrawable) colors.getChildAt(0).getBackground().getCurrent()).getColor());

        JSONObject game = TestSupport.call("win", null).getJSONObject("game");
        assertEquals(String.valueOf(game.getLong("period")), text(view, R.id.textViewGameId));
        int left = secondsLeft(view);
        // td counts whole seconds up and the ticks count down, so the page may show one less.
        assertTrue("countdown " + left + ", td " + game.getInt("td"), left >= game.getInt("td") - 1 && left < game.getInt("td") + 30);
        assertTrue(view.findViewById(R.id.button7).isEnabled());
        assertTrue(colors.getChildAt(2).isEnabled());

        ListView list = view.findViewById(R.id.listViewHistory);
        assertHistory(list, 1);
        // Selecting the second tab makes the list show point 2's history, which assertHistory
        // waits for before comparing.
        tabs.selectTab(tabs.getTabAt(1));
        assertHistory(list, 2);

        // The fragment's own timer: at 30 s left play closes and the colours turn gray.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(left - 31));
        // After the clock jump, idling runs the tick that is now due, which reads the moved clock;
        // with left 150 the jump is 119 s and the page shows 31.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31", text(view, R.id.textViewS1) + text(view, R.id.textViewS2));
        assertTrue(view.findViewById(R.id.button7).isEnabled());
        // One more second runs one tick, taking the countdown to exactly 30, the point at which
        // play must close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0030", text(view, R.id.textViewM1) + text(view, R.id.textViewM2)
                + text(view, R.id.textViewS1) + text(view, R.id.textViewS2));
        assertFalse(view.findViewById(R.id.button7).isEnabled());
        assertFalse(colors.getChildAt(0).isEnabled());
        assertEquals(activity.getColor(R.color.gray), ((ColorDrawable) colors.getChildAt(0).getBackground().getCurrent()).getColor());
    }

    @Test
    public void betDialogStepsRefusesZeroAndPlacesBetLoweringBalance() throws Exception {
        // Signed in before openWin so the page loads with a funded session and shows the balance.
        TestSupport.signInFundedUser();
        View view = openWin();
        TextView balance = activity.findViewById(R.id.textViewBalance);
        waitFor(() -> balance.getVisibility() == View.VISIBLE);
        // Read after the page has shown its balance, so both come from the same state; the text
        // format is the number followed by " RS".
        int before = TestSupport.call("balance", null).getInt("balance");
        assertEquals(before + " RS", balance.getText().toString());

        view.findViewById(R.id.button3).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Play on 3", ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        TextView total = dialog.findViewById(R.id.textViewTotal);
        dialog.findViewById(R.id.buttonSub10).performClick();
        // One minus-10 step leaves the total at 0, the amount the positive button must refuse.
        assertEquals("0 RS", total.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Total amount should be greater than 0");
        // The refused bet keeps the dialog open, so the same dialog is reused for the next steps.
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.buttonAdd50).performClick();
        dialog.findViewById(R.id.buttonSub10).performClick();
        // From 0, plus 50 and minus 10 gives 40.
        assertEquals("40 RS", total.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Bet placed on number 3");
        assertFalse(dialog.isShowing());
        // The balance label updates later, so this waits for it; with a balance of 500 it must
        // read "460 RS".
        waitFor(() -> ((before - 40) + " RS").equals(balance.getText().toString()));

        LinearLayout colors = view.findViewById(R.id.linearLayoutColors);
        colors.getChildAt(1).performClick();
        Dialog colorDialog = ShadowDialog.getLatestDialog();
        TextView title = colorDialog.findViewById(R.id.textViewTitle);
        assertEquals("Play on Green", title.getText().toString());
        // The title background is checked without getCurrent(), so it must be a ColorDrawable
        // itself.
        assertEquals(0xFF43A047, ((ColorDrawable) title.getBackground()).getColor());
    }

    @Test
    public void leavingAtZeroDropsTheQueuedReloadUntilResume() {
        View view = openWin();
        TabLayout tabs = view.findViewById(R.id.tabLayout);
        int left = secondsLeft(view);
        // Half a second off the tick, so one tick lands under a second before the end.
        ShadowSystemClock.advanceBy(Duration.ofMillis(left * 1000L - 500));
        // Steps of 100 ms, at most 20 of them (2 s), stop as soon as the countdown reads zero.
        for (int i = 0; i < 20 && secondsLeft(view) > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(0, secondsLeft(view));
        controller.pause();
        // Pausing at zero must clear the tabs at once.
        assertEquals(0, tabs.getTabCount());
        // Two seconds on the looper give any reload queued at zero time to run; the tabs must
        // still be empty afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long end = System.currentTimeMillis() + 1500;
        // Waits until 1.5 s have passed or the tabs return; the next assertion requires that they
        // did not return.
        waitFor(() -> System.currentTimeMillis() > end || tabs.getTabCount() > 0);
        assertEquals(0, tabs.getTabCount());
        controller.resume();
        // Resuming must reload the page, bringing back all three tabs.
        waitFor(() -> tabs.getTabCount() == 3);
    }
}
