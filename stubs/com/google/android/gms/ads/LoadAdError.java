/*
 * Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads). Loads always fill
 * here, so it is never delivered.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
