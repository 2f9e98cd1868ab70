package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for the payment gateway's checkout, a billing service that is not rebuilt here. It takes
 * no payment: every checkout answers unpaid, with onPaymentError on the paying activity.
 */
public class Checkout {
    public static final int PAYMENT_CANCELED = 0;

    private String keyId;

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void open(Activity activity, JSONObject options) {
        new Handler(Looper.getMainLooper()).post(() -> ((PaymentResultListener) activity)
                .onPaymentError(PAYMENT_CANCELED, "Payment gateway unavailable (stand-in, key " + keyId + ")"));
    }

    public static void clearUserData(Context context) {
    }
}
