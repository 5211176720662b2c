/*
 * Checks under Robolectric that the last row of the start screen's list opens the app's store
 * page, through the market scheme or, when only a browser can handle it, through the web link, and
 * that Glide decodes at ARGB_8888. open() is shared with AppHost, which reaches every other screen
 * through this list.
 */
package com.mivorio.dev378700.app444886;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    static ListView open() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) shadowOf(activity).getContentView();
        // Lays out the rows, so that performItemClick and adapter lookups find a view to act on.
        shadowOf(list).populateItems();
        return list;
    }

    static void tapGooglePlay(ListView list) {
        int last = list.getAdapter().getCount() - 1;
        // Fails at once if the store row is no longer the list's last.
        assertEquals("More apps on Google Play", list.getAdapter().getItem(last));
        shadowOf(list).performItemClick(last);
    }

    @Test
    public void tappingGooglePlayStartsTheMarketIntent() {
        tapGooglePlay(open());
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.mivorio.dev378700.app444886", started.getDataString());
    }

    @Test
    public void withoutAMarketAppTheWebLinkOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, an intent that no registered activity resolves can't be
        // started, so the market intent finds no handler in this test.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // The browser handles only http VIEW intents, so the web link checked below is the only
        // intent that can start.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        tapGooglePlay(open());
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev378700.app444886",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void glideWithTheModuleDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the instance from the app's configuration, and the decode format it
        // chose is kept only in a private field, read here by reflection.
        java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
