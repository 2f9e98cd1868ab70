package fun.dalvelor;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import backend.BackendServer;

import fun.dalvelor.core.Data;
import fun.dalvelor.core.Login;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.SqLite;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: starts the backend stand-in once, waits for replies on the main looper and signs
 * users in as the app does.
 */
public final class TestSupport {
    private static final AtomicInteger USERS = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    private TestSupport() {
    }

    public static void startBackend() {
        // Long periods keep the game open while the tests run.
        BackendServer.periodSeconds = 3600;
        BackendServer.start(8765);
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the activity's fragment with this tag has its view, and returns the fragment.
     */
    public static Fragment fragment(FragmentActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Opens the dashboard's More page through the bottom navigation and returns the page's view.
     */
    public static View morePage(DashboardActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.itemMore);
        return fragment(activity, "f3").requireView();
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sends one request through the app's SoftProtocol and returns the parsed reply.
     */
    public static JSONObject call(String path, Data data) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        Context context = RuntimeEnvironment.getApplication();
        new SoftProtocol(context, (response, key) -> reply.set(response), 1, data == null ? null : data.toString(), null).start(path);
        waitFor(() -> reply.get() != null);
        return new JSONObject(reply.get());
    }

    /**
     * Registers a new user and stores its login; returns the stored login.
     */
    public static Login signInNewUser() throws Exception {
        int n = USERS.incrementAndGet();
        Data data = new Data();
        data.put("name", "Test User " + n);
        data.put("number", String.valueOf(9000000000L + n));
        data.put("email", "user" + n + "@dalvelor.test");
        data.put("pass", "secret" + n);
        return store(call("register", data));
    }

    /**
     * Signs in the seeded account, which has money for the wallet and the game.
     */
    public static Login signInFundedUser() throws Exception {
        Data data = new Data();
        data.put("user", "demo@dalvelor.test");
        data.put("pass", "demo1234");
        data.put("type", "1");
        return store(call("login", data));
    }

    private static Login store(JSONObject json) throws Exception {
        assertTrue(json.toString(), json.getBoolean("status"));
        Login login = new Login(json.getString("sk"), json.getString("name"), json.getString("photo"),
                json.getString("number"), json.getString("email"), json.getString("did"));
        SqLite.newInstance(RuntimeEnvironment.getApplication()).login(login);
        return login;
    }
}
