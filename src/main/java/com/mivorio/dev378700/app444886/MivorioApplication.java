package com.mivorio.dev378700.app444886;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the shared classes that are called without one.
 */
public class MivorioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
