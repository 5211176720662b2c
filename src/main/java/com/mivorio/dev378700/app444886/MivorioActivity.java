package com.mivorio.dev378700.app444886;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the screen's layout and toolbar, navigates up to the first parent it
 * names, logs the screen's opening, and calls the hooks below.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 2000;

    private final Handler handler = new Handler();
    /** The screen's list and its layout, for the screens that keep them here. */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentChecker {
        /** True when a parent the activity names is an activity of this app. */
        public boolean isReachable(MivorioActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // try the next one
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens to go up to, first reachable first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        }, AD_DELAY_MILLIS);
    }

    /** Once the screen has built its views, they take the toolbar's colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(swatchColor);
            onToolbarSwatchReady(swatchColor, -1);
        }
    }

    /** The toolbar's colour and an accent colour, -1 where the theme's is meant. */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    /** Called a little after the screen opens, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) || showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(this, name);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
