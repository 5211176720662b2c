package com.mivorio.dev378700.app444886;

import android.content.Context;

/**
 * Names of the app that screens show.
 */
public class ResourceNames {

    /** The app's label resource. */
    public static int getAppNameId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        return (resId != 0) ? resId : R.string.app_name;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
