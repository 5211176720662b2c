/*
 * Answers connectivity questions from the system's active network, looked up afresh on each call.
 * The lookup goes through the application context stored by MivorioApplication, so that
 * application's onCreate must have run first.
 */
package com.mivorio.dev378700.app444886;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, as the offline cache needs to know it.
 */
public class NetworkState {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloading is allowed while online. */
    public static boolean isAvailable() {
        // Any connected network counts, Wi-Fi or not; isWifi is the narrower check.
        return isConnected();
    }
}
