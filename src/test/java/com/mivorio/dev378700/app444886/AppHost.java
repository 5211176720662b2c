package com.mivorio.dev378700.app444886;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * What the device does for the app under Robolectric: binds the bound services and runs the
 * intents that the app starts services with, on one instance of each service.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() throws Exception {
        // LocalBroadcastManager keeps one instance per process; each test is a new app.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Opens a screen from the start screen, as a person would, and lets its services run. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ListView start = Activity000Test.open();
        shadowOf(start).performItemClick(Arrays.asList(app.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screen.getSimpleName()));
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup();
        run();
        return controller;
    }

    /** Runs every started service's intent, and what the main thread has to do, until none is left. */
    void run() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }
}
