package com.razorpay;

/**
 * Stand-in for the payment gateway's result callback (the real library can't be had here).
 */
public interface PaymentResultListener {
    void onPaymentSuccess(String paymentId);

    void onPaymentError(int code, String description);
}
