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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the device does for the app under Robolectric: binds the bound services, runs the intents
 * that the app starts services with, on one instance of each service, and background tasks.
 */
class AppHost {
    /** The audio screens in the build, for the tests that every screen passes. */
    static final List<Object[]> SCREENS = Arrays.asList(new Object[]{Audio56665.class}, new Object[]{Audio56666.class},
            new Object[]{Audio56667.class},
            new Object[]{Audio56668.class},
            new Object[]{Audio56669.class},
            new Object[]{Audio56670.class},
            new Object[]{Audio56671.class},
            new Object[]{Audio56672.class},
            new Object[]{Audio56674.class},
            new Object[]{Audio56675.class},
            new Object[]{Audio56677.class},
            new Object[]{Audio56678.class},
            new Object[]{Audio56679.class},
            new Object[]{Audio56680.class},
            new Object[]{Audio56683.class},
            new Object[]{Audio56684.class},
            new Object[]{Audio56686.class},
            new Object[]{Audio56687.class},
            new Object[]{Audio56688.class},
            new Object[]{Audio56689.class},
            new Object[]{Audio56691.class},
            new Object[]{Audio56693.class});
    /** The screens in the build that only list their playlist and show a track's info. */
    static final List<Object[]> LIST_SCREENS = Arrays.asList(new Object[]{Audio56673.class}, new Object[]{Audio56676.class}, new Object[]{Audio56681.class}, new Object[]{Audio56682.class}, new Object[]{Audio56685.class},
            new Object[]{Audio56690.class}, new Object[]{Audio56692.class});

    /** Every audio screen in the build. */
    static List<Object[]> allScreens() {
        List<Object[]> all = new ArrayList<>(SCREENS);
        all.addAll(LIST_SCREENS);
        return all;
    }

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() throws Exception {
        // LocalBroadcastManager and the offline cache's registry are kept per process; each test
        // is a new app.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        // Background tasks run at once, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) throws Exception {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                // Its intents are handled here, on the test's thread, in order.
                Field worker = IntentService.class.getDeclaredField("mServiceLooper");
                worker.setAccessible(true);
                ((Looper) worker.get(service)).quit();
            }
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

    /** A screen's string array, by the name its code gives it without the screen's prefix. */
    String[] array(Class<?> screen, String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen.getSimpleName() + "_" + name, "array", app.getPackageName()));
    }

    /** The title of a screen's row: its folder's two files first, then a remote file and a live stream. */
    String row(Class<?> screen, int index) {
        String[] titles = array(screen, "track_titles");
        return (index < 2) ? titles[0] + " " + (index + 1) : titles[index - 1];
    }

    /** One of the screen's bundled sounds. */
    String asset(Class<?> screen) throws Exception {
        return screen.getSimpleName() + "/" + app.getAssets().list(screen.getSimpleName())[0];
    }

    /** A context menu item: the group picks the action, the id is the track's index. */
    static RoboMenuItem contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /** Runs every started service's intent, and what the main thread has to do, until none is left. */
    void run() throws Exception {
        Intent intent;
        while ((intent = next()) != null) {
            Service service = service(type(intent));
            if (service instanceof IntentService) {
                service.onStartCommand(intent, 0, 1);
                if (!stoppedItself(service)) handle(service, intent);
            } else if (intent.getAction() != null) {
                // Robolectric lists bindService's intents as started too; the app starts its bound
                // services only with an action.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Handles the next started intent of an IntentService on a thread of its own, as its worker. */
    Thread runInBackground() throws Exception {
        Intent intent = next();
        IntentService service = (IntentService) service(type(intent));
        service.onStartCommand(intent, 0, 1);
        Thread worker = new Thread(() -> {
            try {
                handle(service, intent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        return worker;
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static Class<? extends Service> type(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    }

    /** A service that stops itself is destroyed, and what it had queued is dropped. */
    private boolean stoppedItself(Service service) {
        if (!shadowOf(service).isStoppedBySelf()) return false;
        service.onDestroy();
        services.remove(service.getClass());
        return true;
    }

    static void handle(Service service, Intent intent) throws Exception {
        Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }
}
