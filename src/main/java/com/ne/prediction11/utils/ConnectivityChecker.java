/*
 * Reports whether the active network is connected, giving false when there is no
 * ConnectivityManager or no active network.
 */
package com.ne.prediction11.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectivityChecker {

    public static boolean checkConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // isConnected reports the connection state, not whether the network actually reaches the
        // internet.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
