/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile
 * Ads): the app only logs it.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{stand-in, no ad adapters}";
    }
}
