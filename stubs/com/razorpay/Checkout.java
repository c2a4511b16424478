/*
 * Stand-in for com.razorpay.Checkout (Razorpay Checkout, a billing service), not served here.
 * It never answers paid: open() reports a cancelled payment to the activity's
 * PaymentResultWithDataListener on the main looper.
 */
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
    public static final int PAYMENT_CANCELED = 0;
    public static final int NETWORK_ERROR = 2;
    public static final int INVALID_OPTIONS = 3;
    public static final int TLS_ERROR = 6;

    public static void preload(Context context) {
    }

    public void setKeyID(String keyId) {
    }

    public void setFullScreenDisable(boolean disable) {
    }

    public void open(Activity activity, JSONObject options) {
        String orderId = options.has("order_id") ? options.optString("order_id") : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity instanceof PaymentResultWithDataListener) {
                ((PaymentResultWithDataListener) activity).onPaymentError(PAYMENT_CANCELED,
                        "Payment process cancelled.", new PaymentData(null, orderId, null));
            }
        });
    }
}
