package fun.dalvelor.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.load.model.GlideUrl;
import com.razorpay.Checkout;

import fun.dalvelor.R;
import fun.dalvelor.wallet.StatusActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: HTML text, toasts, form messages, image URLs and the payment gateway calls.
 */
public class Utility {

    public static Spanned html(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, Exception e) {
        show(context, "Error : " + e.getMessage());
    }

    /**
     * For example "Please check Name" for R.string.name.
     */
    public static String pleaseCheck(Context context, int id) {
        return "Please check " + context.getString(id);
    }

    public static String pleaseSelect(Context context, int id) {
        return "Please select " + context.getString(id);
    }

    /**
     * A mobile number: ten digits, the first 6 to 9.
     */
    public static boolean checkNumber(String number) {
        return number.matches("[6-9][0-9]{9}");
    }

    /**
     * A path without a scheme is taken as relative to the server_url setting.
     */
    public static GlideUrl getGlideURL(String url, Context context) {
        return new GlideUrl(url.startsWith("http") ? url : context.getString(R.string.server_url) + url);
    }

    /**
     * Opens the gateway for the server's order. Its answer comes back to the activity, which is a
     * PaymentResultListener.
     */
    public static void startPayment(Activity activity, String key, String orderToken, String amount) {
        Checkout checkout = new Checkout();
        checkout.setKeyID(key);
        try {
            JSONObject options = new JSONObject();
            options.put("name", activity.getString(R.string.app_name));
            options.put("order_id", orderToken);
            options.put("amount", amount);
            options.put("currency", "INR");
            checkout.open(activity, options);
        } catch (JSONException e) {
            show(activity, e);
        }
    }

    public static void onPaymentSuccess(Activity activity, String paymentId) {
        report(activity, "recharge-success", "payment_id", paymentId);
    }

    public static void onPaymentError(Activity activity, String orderToken) {
        report(activity, "recharge-failed", "order_token", orderToken);
    }

    /**
     * Reports the gateway's answer to the server, then shows the server's verdict on the payment
     * in StatusActivity and closes the paying screen.
     */
    private static void report(Activity activity, String path, String name, String value) {
        Data data = new Data();
        data.put(name, value);
        new SoftProtocol(activity, (response, key) -> showStatus(activity, response), 1, data.toString(),
                activity.getString(R.string.please_wait)).start(path);
    }

    private static void showStatus(Activity activity, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Intent intent = new Intent(activity, StatusActivity.class);
            intent.putExtra("title", jsonObject.optString("title"));
            intent.putExtra("message", jsonObject.optString("message"));
            intent.putExtra("type", jsonObject.optBoolean("payment_status"));
            activity.startActivity(intent);
        } catch (JSONException e) {
            show(activity, e);
        }
        activity.finish();
    }
}
