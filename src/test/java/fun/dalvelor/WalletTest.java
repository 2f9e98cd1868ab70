/*
 * Robolectric tests of the wallet screens: the overview, adding money, the payment result,
 * withdrawing and the withdraw history. Each test signs a user in through TestSupport, drives a
 * screen, and checks it against figures read straight from the backend with call. Because several
 * tests share the funded demo account, amounts are compared as changes from a balance read at the
 * start. Started activities are read through next, which waits for one and checks its class.
 */
package fun.dalvelor;

import static fun.dalvelor.TestSupport.call;
import static fun.dalvelor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fun.dalvelor.core.Data;
import fun.dalvelor.core.SqLite;
import fun.dalvelor.more.PageActivity;
import fun.dalvelor.wallet.AddMoneyActivity;
import fun.dalvelor.wallet.StatusActivity;
import fun.dalvelor.wallet.WalletActivity;
import fun.dalvelor.wallet.WithdrawActivity;
import fun.dalvelor.wallet.WithdrawHistoryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    /**
     * Asks the backend for the stored user's balance; passing null data sends the request with no
     * body.
     */
    private static double balance() throws Exception {
        return call("balance", null).getDouble("balance");
    }

    /**
     * Builds the row view for the given position afresh and reads one of its TextViews.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Polls with peek so the Intent is not consumed while waiting, then takes it and checks which
     * activity class it names.
     */
    private static Intent next(Activity a, Class<?> started) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void walletShowsBalanceAndTransactionsAndOpensRechargeAndWithdraw() throws Exception {
        // Logging out first makes the wallet screen show its please-login toast instead of loading
        // data.
        SqLite.newInstance(RuntimeEnvironment.getApplication()).logout();
        Robolectric.buildActivity(WalletActivity.class).setup();
        TestSupport.waitForToast("Error : Please login first");

        TestSupport.signInFundedUser();
        // The backend's first wallet entry is what the first list row should show.
        JSONObject first = call("wallet-details", new Data()).getJSONArray("wallet_details").getJSONObject(0);
        WalletActivity activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The rupee sign followed by two decimals, so a balance of 1234.5 is expected as ₹1234.50.
        assertEquals(String.format("\u20B9%.2f", balance()), ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(first.getString("txn_id"), text(list, 0, R.id.textViewTxnId));
        assertEquals(String.format("\u20B9%.2f", first.getDouble("amount")), text(list, 0, R.id.textViewAmount));

        click(activity, R.id.buttonRecharge);
        next(activity, AddMoneyActivity.class);
        click(activity, R.id.buttonWithdraw);
        next(activity, WithdrawActivity.class);
        // After both buttons have been clicked, the wallet screen's result code is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void addMoneyRecomputesChargesChecksInputAndReportsTheUnpaidGatewayAnswer() throws Exception {
        TestSupport.signInNewUser();
        AddMoneyActivity activity = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        ListView charges = activity.findViewById(R.id.myList);
        // The charge list has three rows; with no amount entered, the last row reads 0.00.
        waitFor(() -> charges.getAdapter().getCount() == 3);
        assertEquals("\u20B9 0.00", text(charges, 2, R.id.textViewCharge));
        EditText amount = activity.findViewById(R.id.editTextAddMoney);
        // For 500, the first row shows a deduction of 10.00 and the last row 481.00; the same 481
        // is what the paid-gateway test sees credited.
        amount.setText("500");
        assertEquals("- \u20B9 10.00", text(charges, 0, R.id.textViewCharge));
        assertEquals("\u20B9 481.00", text(charges, 2, R.id.textViewCharge));

        click(activity, R.id.textViewTAC);
        // The terms link opens PageActivity with key 1, the same key the More page uses for Terms
        // & Conditions.
        assertEquals(1, next(activity, PageActivity.class).getIntExtra("general_key", 0));

        // The checks run in order, terms box first and the 100.0 minimum second, so 99.5 is only
        // reported once the box is ticked.
        click(activity, R.id.buttonAdd);
        assertEquals("Please checked terms & conditions", ShadowToast.getTextOfLatestToast());
        ((CheckBox) activity.findViewById(R.id.checkboxTAC)).setChecked(true);
        amount.setText("99.5");
        click(activity, R.id.buttonAdd);
        assertEquals("Please enter minimum 100.0 amount", ShadowToast.getTextOfLatestToast());

        amount.setText("500");
        click(activity, R.id.buttonAdd);
        // With a valid form the unpaid gateway answer leads to StatusActivity with a failure
        // title, message and a false type, and the add-money screen closes.
        Intent status = next(activity, StatusActivity.class);
        assertEquals("Payment failed", status.getStringExtra("title"));
        assertEquals("The payment did not go through. No money was taken.", status.getStringExtra("message"));
        assertFalse(status.getBooleanExtra("type", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidGatewayAnswerCreditsTheWalletAndShowsSuccess() throws Exception {
        TestSupport.signInFundedUser();
        double before = balance();
        AddMoneyActivity activity = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        Data data = new Data();
        data.put("amount", 500);
        // Prepares a 500 payment on the backend, then calls onPaymentSuccess directly as a gateway
        // reply would; the balance must rise by 481, the amount less the charges shown in the
        // previous test.
        call("recharge-init", data);
        activity.onPaymentSuccess("pay_test");
        Intent intent = next(activity, StatusActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(before + 481, balance(), 0.001);

        // Built from the Intent to check that a successful payment shows its title in green.
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
        TextView title = status.findViewById(R.id.textViewTitle);
        assertEquals("Payment successful", title.getText().toString());
        assertEquals(ContextCompat.getColor(status, R.color.green), title.getCurrentTextColor());
    }

    @Test
    public void withdrawSwitchesFormsRejectsMissingIfscAndOpensHistory() throws Exception {
        TestSupport.signInFundedUser();
        double before = balance();
        WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        TextView shownBalance = activity.findViewById(R.id.textViewBalance);
        // The balance is loaded from the backend, so the test waits for any text to appear.
        waitFor(() -> shownBalance.length() > 0);
        View upi = activity.findViewById(R.id.linearLayoutUPI), bank = activity.findViewById(R.id.linearLayoutAccount);
        assertEquals(View.VISIBLE, upi.getVisibility());
        assertEquals(View.GONE, bank.getVisibility());
        ((RadioButton) activity.findViewById(R.id.radioGroup).findViewWithTag("2")).setChecked(true);
        assertEquals(View.GONE, upi.getVisibility());
        assertEquals(View.VISIBLE, bank.getVisibility());

        ((CheckBox) activity.findViewById(R.id.checkboxTAC)).setChecked(true);
        ((EditText) activity.findViewById(R.id.editTextAmount)).setText("250");
        ((EditText) activity.findViewById(R.id.editTextAccountNumber)).setText("1234567890");
        ((EditText) activity.findViewById(R.id.editTextName)).setText("Demo User");
        // Every field except IFSC is filled in, so the IFSC check is the one that fails.
        click(activity, R.id.buttonWithdraw);
        assertEquals("Please check IFSC", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.editTextIFSC)).setText("SBIN0001234");
        click(activity, R.id.buttonWithdraw);
        // A valid request opens the withdraw history, closes this screen and takes 250 off the
        // balance straight away.
        next(activity, WithdrawHistoryActivity.class);
        assertEquals("Withdraw request submitted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(before - 250, balance(), 0.001);
    }

    @Test
    public void withdrawHistoryDeletesAPendingRequestOnlyAfterConfirmation() throws Exception {
        TestSupport.signInFundedUser();
        Data data = new Data();
        data.put("amount", 200);
        data.put("type", 1);
        data.put("upi", "history@upi");
        // Creates a 200 UPI withdraw of type 1 directly on the backend, so the history has a
        // Pending row at the top; the balance is read only after this request.
        assertTrue(call("withdraw-init", data).getBoolean("status"));
        double before = balance();
        WithdrawHistoryActivity activity = Robolectric.buildActivity(WithdrawHistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        int count = list.getAdapter().getCount();
        assertEquals("UPI: history@upi", text(list, 0, R.id.textViewDetail));
        assertEquals("Pending", text(list, 0, R.id.textViewStatus));

        // The same delete view is clicked twice: cancelling keeps the row count, while confirming
        // removes one row and refunds the 200.
        View delete = list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewDelete);
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(count, list.getAdapter().getCount());

        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitForToast("Withdraw request deleted, amount refunded");
        assertEquals(count - 1, list.getAdapter().getCount());
        assertEquals(before + 200, balance(), 0.001);
    }
}
