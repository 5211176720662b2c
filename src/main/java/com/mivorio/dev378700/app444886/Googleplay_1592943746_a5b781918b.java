package com.mivorio.dev378700.app444886;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1592943746_a5b781918b {

    public void runIntent(Context context) {
        // The sublink is read through the application context, while the market and the toast use
        // the given context.
        Context applicationContext = context.getApplicationContext();
        String sublink = applicationContext.getResources().getString(R.string.Googleplay_1592943746_a5b781918b_sublink);
        if (MarketLauncher.isAmazon())
        {
            String appId = MarketLauncher.getAmazonAppId(sublink);
            // An empty Amazon id shows a toast. A missing Samsung link below shows nothing.
            if (appId.length() > 0)
            {
                String appLink = "amzn://apps/" + appId;
                String pageLink = "http://www.amazon.com/gp/mas/dl/" + appId;
                MarketLauncher.openMarket(context, appLink, pageLink);
                Analytics.logEvent("Market", appLink, null);
            }
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketLauncher.isSamsung())
        {
            String link = MarketLauncher.getSamsungAppId(context, sublink);
            if (link != null && !link.equals(""))
            {
                MarketLauncher.openMarket(context, link, link);
                Analytics.logEvent("Market", link, null);
            }
        }
        else
        {
            String link = "market://" + sublink;
            String url;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                url = "http://play.google.com/store/apps/";
            else if (sublink.startsWith("dev?"))
                url = "https://play.google.com/store/apps/";
            else
                url = "http://play.google.com/store/";
            url += sublink;
            MarketLauncher.openMarket(context, link, url);
            Analytics.logEvent("Market", link, null);
        }
    }
}
