/*
 * Robolectric tests of sign-in and sign-out: registering from the login screen, logging in from
 * the dashboard, dropping a stored session the server refuses, and logging out from the More page.
 * Each test checks the outcome on screen and also in the login that SqLite keeps, read through
 * stored. Robolectric does not launch activities started by a click, so the tests take the Intent
 * from the shadow, build the next activity from it by hand and pass results back with
 * receiveResult.
 */
package fun.dalvelor;

import static fun.dalvelor.TestSupport.morePage;
import static fun.dalvelor.TestSupport.waitFor;
import static fun.dalvelor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fun.dalvelor.core.Login;
import fun.dalvelor.core.SqLite;
import fun.dalvelor.more.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    /**
     * Reads the login saved in SqLite, using the given activity as context; a null result means
     * signed out.
     */
    private static Login stored(Activity activity) {
        return SqLite.newInstance(activity).getLogin();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads Login when signed out and Recharge/Withdraw when signed in, so the tests use it to
     * tell which state the dashboard is in.
     */
    private static String buttonText(Activity activity) {
        return ((Button) activity.findViewById(R.id.buttonRechargeLogin)).getText().toString();
    }

    @Test
    public void registersFromTheLoginScreenAndClosesBoth() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.textViewCreateAccount).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        Button button = register.findViewById(R.id.buttonRegister);

        long n = System.nanoTime() % 1000000;
        type(register, R.id.editTextName, "New User");
        type(register, R.id.editTextPhoneNumber, String.valueOf(8000000000L + n));
        // The email box is still empty, so this first click stops at the email check with a toast.
        button.performClick();
        assertEquals("Please check Email", ShadowToast.getTextOfLatestToast());

        type(register, R.id.editTextEmail, "new" + n + "@dalvelor.test");
        type(register, R.id.editTextPassword, "pw1");
        type(register, R.id.editTextPassword1, "pw2");
        // Mismatched passwords are rejected before anything is saved, which the null stored login
        // confirms.
        button.performClick();
        assertEquals("Password should be same in both box.", ShadowToast.getTextOfLatestToast());
        assertNull(stored(register));

        type(register, R.id.editTextPassword1, "pw1");
        button.performClick();
        // The backend answers the registration asynchronously, so the main looper is pumped until
        // the screen finishes itself.
        waitFor(register::isFinishing);
        assertEquals("Registration successful", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("new" + n + "@dalvelor.test", stored(register).getEmail());

        // Hands the register screen's OK result back to the login screen, which then also finishes
        // with RESULT_OK, so a successful registration closes both screens.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void logsInFromTheDashboardWhichThenShowsTheBalance() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        dashboard.findViewById(R.id.buttonRechargeLogin).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        Button button = login.findViewById(R.id.buttonLogin);

        // Only the password is filled in, so the username check fails first.
        type(login, R.id.editTextPassword, "demo1234");
        button.performClick();
        assertEquals("Please check Email or Mobile", ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextUsername, "demo@dalvelor.test");
        type(login, R.id.editTextPassword, "wrong");
        button.performClick();
        // The wrong-password toast comes from the server reply, so the test waits for it; the
        // screen stays open and no login is stored.
        waitForToast("Wrong email/mobile or password");
        assertFalse(login.isFinishing());
        assertNull(stored(login));

        type(login, R.id.editTextPassword, "demo1234");
        button.performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("demo@dalvelor.test", stored(login).getEmail());

        // After the OK result the dashboard is recreated, so the controller returns a new
        // instance; the test waits for it and then checks the recreated screen.
        shadowOf(dashboard).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> controller.get() != dashboard);
        DashboardActivity recreated = controller.get();
        waitFor(() -> recreated.findViewById(R.id.textViewBalance).isShown());
        // The demo account's balance changes between tests, so only the shape is checked: digits
        // followed by RS.
        assertTrue(((TextView) recreated.findViewById(R.id.textViewBalance)).getText().toString().matches("\\d+ RS"));
        assertEquals("Recharge/Withdraw", buttonText(recreated));
    }

    @Test
    public void dropsAStoredSessionTheServerDoesNotKnow() {
        // Seeds a session key that the backend never issued; the dashboard is expected to have it
        // refused, clear it and fall back to the Login label.
        SqLite.newInstance(RuntimeEnvironment.getApplication()).login(new Login("stale", "Old", "", "9999999999", "old@dalvelor.test", "stale"));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> "Login".equals(buttonText(dashboard)));
        assertNull(stored(dashboard));
    }

    @Test
    public void logsOutFromTheMorePageAfterConfirmation() throws Exception {
        TestSupport.signInNewUser();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        ListView listView = morePage(dashboard).findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        // Signed in, the menu has seven rows with Logout at index 6; signed out, it has six.
        assertEquals(7, adapter.getCount());
        assertEquals("Logout", ((Menu) adapter.getItem(6)).getTitle());

        // Clicking a freshly built row for position 6 opens a confirmation dialog; the negative
        // button must leave the login stored.
        adapter.getView(6, null, listView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(stored(dashboard));

        adapter.getView(6, null, listView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming logout recreates the dashboard, so the test waits for the new instance and
        // then checks it is signed out, with the six-row menu.
        waitFor(() -> controller.get() != dashboard);
        assertNull(stored(dashboard));
        assertEquals("Login", buttonText(controller.get()));
        assertEquals(6, ((ListView) morePage(controller.get()).findViewById(R.id.listView)).getAdapter().getCount());
    }
}
