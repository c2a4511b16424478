/*
 * Stand-in for com.razorpay.PaymentResultWithDataListener (Razorpay Checkout).
 */
package com.razorpay;

/**
 * Checkout's success and error result callbacks.
 */
public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData paymentData);

    void onPaymentError(int errorCode, String description, PaymentData paymentData);
}
