package com.mivorio.dev378700.app444886;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: shows no ad.
 */
public class AdHelper {

    public static void loadAd(Activity activity, ViewGroup layout) {
    }

    public static void refresh() {
    }
}
