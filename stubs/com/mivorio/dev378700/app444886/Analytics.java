package com.mivorio.dev378700.app444886;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the log, nothing is sent.
 */
public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }
}
