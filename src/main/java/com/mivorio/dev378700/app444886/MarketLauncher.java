package com.mivorio.dev378700.app444886;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens an app store's page: the store app's link first, its web page where no app takes that
 * link. The store is told by the device's maker.
 */
public class MarketLauncher {

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** "android?p=PACKAGE" for a sublink such as "details?id=PACKAGE", or "" when it names no package. */
    public static String getAmazonAppId(String sublink) {
        String id = getPackageId(sublink);
        return (id != null) ? "android?p=" + id : "";
    }

    /** The Galaxy Store link to the sublink's app, or null when it names none. */
    public static String getSamsungAppId(Context context, String sublink) {
        String id = getPackageId(sublink);
        return (id != null) ? "samsungapps://ProductDetail/" + id : null;
    }

    private static String getPackageId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return (id != null && id.length() > 0) ? id : null;
    }

    public static void openMarket(Context context, String appLink, String pageLink) {
        try {
            context.startActivity(viewIntent(appLink));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(pageLink));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
