/*
 * Keeps a per-cache-file table of audio download state and runs the work through background helper
 * services: it starts downloader, loader, saver and updater services with intents and listens for
 * their local broadcasts through four inner receivers registered in onCreate and removed in
 * onDestroy. Status changes on the active map stamp lastChangeTime and are rebroadcast locally,
 * and comparing that stamp with lastSaveTime decides whether a save is started. The
 * loadingFileName and savingFileName fields hold the file with a load or save in flight, so a
 * repeat request for that same file is dropped. Downloads are counted in activeDownloads and
 * tracked by URL in pendingDownloads, which keep the service in the foreground with a progress
 * notification until the count falls to zero.
 */
package com.mivorio.dev378700.app444886;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.ContextMenu;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers AudioCacheManager queries and updates by delegating to the active cacheMap, and returns
 * empty, false or "" defaults when that field is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every outgoing broadcast and every receiver registration goes through it,
     * so none of those paths may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of the service shares one table from cache file name to map. It is
     * created on the first putCacheMap with a non-empty name; ConcurrentHashMap cannot hold null
     * values, which is why putCacheMap removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast; while it is null only
     * the broadcast goes out.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Raised by one for each startForegroundNotification call and lowered by onDownloadFinished,
     * which clamps it at zero; reaching zero ends the foreground state and may start a save.
     */
    private int activeDownloads;
    /**
     * URLs of downloads this service has started or has seen in progress. The set is replaced by
     * null whenever it becomes empty, so isPending checks for null before contains.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * The cache file the active map belongs to; empty until the first switchTo. Downloader
     * broadcasts carrying this name are treated as belonging to the active map.
     */
    private String currentFileName = "";
    /**
     * Stamped on every status change of the active map and after a completed load or merge;
     * isModified compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast arrives for the file in savingFileName.
     */
    private long lastSaveTime;
    /**
     * The file whose load is in flight; loadFile skips a request for this same name. It is cleared
     * on LOADED for the current file, and on FILE_NOT_FOUND, CANCELLED or ERROR for this name.
     */
    private String loadingFileName;
    /**
     * A load to run after the in-flight save ends: the saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * The file whose save is in flight; startSaver drops a second request for the same name, and
     * saver broadcasts naming any other file are ignored.
     */
    private String savingFileName;

    /**
     * The first constructor argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Keeps the part after the last '/' or, when there is no '/', after the last '\\'. For example
     * "a/b/c.mp3" gives "c.mp3", "d:\\x.mp3" gives "x.mp3", a name with no separator comes back
     * unchanged and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String s = path;
        int n = s.lastIndexOf('/');
        if (n < 0) n = s.lastIndexOf('\\');
        if (n >= 0) s = s.substring(n + 1);
        return s;
    }

    /**
     * Writes the flag "notfound_" plus the name into the private preferences file
     * "AudioCacheService"; apply() writes to disk in the background. Null or empty names are
     * skipped.
     */
    private static void markNotFound(Context ctx, String audioCacheFilename) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; it is false for a null or empty name and for a name
     * never flagged. mergeAndDelete uses it to skip files already merged or already found missing.
     */
    private static boolean isMarkedNotFound(Context ctx, String audioCacheFilename) {
        boolean notfound = false;
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + audioCacheFilename, false);
            }
        }
        return notfound;
    }

    /**
     * Turns delete results reported by an AudioCacheMap into a DELETED broadcast or an ERROR
     * broadcast whose message formats the path into a string resource.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUrl, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUrl, path);
            }
            else {
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the delete callback only; onCreate attaches cacheStatusCallback, and
     * selectCache and finishMerge attach both callbacks to any map they make active.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Stamps lastChangeTime first so isModified turns true, then sends STATUS_CHANGE with the
     * state's enum name and the URL, then forwards the change to statusListener if one is set.
     */
    private AudioCacheManager.StatusListener cacheStatusCallback = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUrl, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev378700.app444886.extra.FILE", fromUrl);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUrl, status);
            }
        }
    };

    /**
     * Starts a save of the active map only when a change is newer than the last save; startSaver
     * still drops the request for an empty current name or while a save for that name is in
     * flight.
     */
    private void saveIfModified() {
        if (isModified()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Registers the active map under the current name and starts writing it, so switchTo leaves
     * the outgoing file's map both in the shared table and on its way to storage.
     */
    private void persistCurrent() {
        putCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Makes the map for file the active one. With no map registered, a fresh empty map becomes
     * active, is registered, and a load is started; the loader's LOADED broadcast for this file,
     * while it is still current, calls back in with merge set. With a registered map, both
     * callbacks are attached and, when merge is set and the maps differ, the active map's entries
     * are merged into it first. currentFileName is set last in both branches.
     */
    private void selectCache(String file, boolean merge) {
        AudioCacheMap old = getCacheMap(file);
        if (old == null) {
            old = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            old.statusCallback = cacheStatusCallback;
            cacheMap = old;
            putCacheMap(file, cacheMap);
            loadFile(file);
        }
        else {
            old.deleteCallback = deleteCallback;
            old.statusCallback = cacheStatusCallback;
            // Merging is skipped when the registered map already is the active one, so a map never
            // merges into itself.
            if (merge && cacheMap != null && old != cacheMap) {
                old.mergeFrom(cacheMap);
            }
            cacheMap = old;
        }
        currentFileName = file;
    }

    /**
     * Finishes a merge-and-delete load for a file other than the current one: its registered map
     * takes the active map's entries, becomes active and is registered under the current name. The
     * stored file is then deleted in the background, flagged as not found so mergeAndDelete will
     * not request it again, and dropped from the table. Returns true only on that path; an empty
     * name, the current name, or a name with no registered map returns false.
     */
    private boolean finishMerge(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(currentFileName)) {
                AudioCacheMap old = getCacheMap(file);
                if (old != null) {
                    if (old != null) {
                        old.deleteCallback = deleteCallback;
                        old.statusCallback = cacheStatusCallback;
                        if (old != cacheMap && cacheMap != null) {
                            old.mergeFrom(cacheMap);
                        }
                        cacheMap = old;
                        // After this the table's entry for the current name points at the merged
                        // map that is now active.
                        putCacheMap(currentFileName, cacheMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File cacheFile = getFileStreamPath(file);
                    String cacheFilePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        // The callback ignores the outcome, so the flag and table removal below
                        // happen whether or not the file is removed from disk.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean ok) {
                            }
                        }).execute(cacheFilePath);
                    }
                    markNotFound(this, file);
                    putCacheMap(file, null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Static and shared by all instances. Null or empty names are ignored; a null map removes the
     * entry for the name instead of storing it.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(file, cacheMap);
                }
                else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or for a name with no entry.
     */
    public static AudioCacheMap getCacheMap(String file) {
        AudioCacheMap c = null;
        if (file != null && file.length() > 0 && cacheMaps != null) {
            c = cacheMaps.get(file);
        }
        return c;
    }

    /**
     * Always writes the active map, registering it under the given name; SAVE_CACHE with an
     * explicit name other than the current one therefore stores the active entries under that
     * name.
     */
    private void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Drops empty names and a name already loading. loadingFileName is set before the loader
     * starts so an immediate repeat call is dropped; the loader's outcome arrives through
     * AudioCacheLoaderReceiver. A matching pendingLoadFileName is cleared because this call
     * fulfils it.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.FILENAME", file);
            loadingFileName = file;
            startService(intent);
            if (file.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * This and the other setters and getters below change or read only the active map, and do
     * nothing when none is set.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setStatusWithProgress(String key, int progress2, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatusWithProgress(key, progress2, status);
        }
    }

    public final void setProgress2(String key, int progress2) {
        if (cacheMap != null) {
            cacheMap.setProgress2(key, progress2);
        }
    }

    /**
     * Same as setStatus.
     */
    public final void setState(String key, CacheItem.CacheState status) {
        setStatus(key, status);
    }

    /**
     * Both setCached and setAvailable pass their flag straight to setRetained.
     */
    public final void setCached(String key, boolean retained) {
        setRetained(key, retained);
    }

    public final void setAvailable(String key, boolean retained) {
        setRetained(key, retained);
    }

    public final void setRetained(String key, boolean retained) {
        if (cacheMap != null) {
            cacheMap.setRetained(key, retained);
        }
    }

    /**
     * Returns "" when no map is active.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Drops a request with an empty name or null map, or one whose name already has a save in
     * flight. The map is registered under the name before the saver starts, and savingFileName is
     * set so only that save's broadcast is accepted. ContextCompat uses startForegroundService on
     * API 26 and later and startService below that.
     */
    private void startSaver(String key, AudioCacheMap value) {
        if (key != null && key.length() > 0 && value != null && !key.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, value);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.FILENAME", key);
            savingFileName = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Example: a change stamped at 5000 and a save stamped at 4000 give true; a SAVED broadcast at
     * 6000 then makes it false until the next change.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * These broadcast helpers all go through LocalBroadcastManager, so only receivers in this
     * app's process see them, and each carries CATEGORY_DEFAULT.
     */
    final void broadcastDownloaded(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries the URL the error is about, not a cache file name.
     */
    final void broadcastErrorMessage(String fromUri, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with no message and an empty FILE extra; used for load, save and download
     * failures without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder constructed with this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to get onRebind
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because every receiver registration below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the builder in getNotificationBuilder
        // posts on the "audio_cache" channel created here, with low importance, hidden on the lock
        // screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the map from the field initializer unless it is null or the EMPTY instance, then
        // attaches the status callback so changes are broadcast from now on.
        AudioCacheMap old = cacheMap;
        if (old == null || old == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusCallback = cacheStatusCallback;

        // Each receiver is created and registered at most once per instance, each with its own set
        // of actions. The saver and loader registrations also reset the in-flight names so no
        // stale name blocks the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev378700.app444886.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev378700.app444886.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no helper broadcast reaches a service that is being torn down;
        // resetting the in-flight names also lets the save below start even if an earlier save had
        // not reported back.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any save started here reports to no receiver, because the saver receiver is already
        // unregistered and lastSaveTime will not change.
        saveIfModified();
        // Detaching both callbacks stops the map from calling into this instance, and the null
        // field makes later AudioCacheManager calls return their defaults.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check. Because the service returns START_NOT_STICKY,
        // the system does not restart it with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev378700.app444886.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev378700.app444886.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if both are empty, startSaver
            // drops the request.
            if ((file == null || file.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                file = currentFileName;
            }
            // With ONLY_IF_CHANGED set the save runs only when isModified is true; without it the
            // save always starts, subject to startSaver's checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev378700.app444886.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveCache(file);
            }
        }
        else if (action.equals("com.mivorio.dev378700.app444886.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
            // Same fallback as for saving; loadFile then drops an empty name or one already
            // loading.
            if ((file == null || file.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                file = currentFileName;
            }
            loadFile(file);
        }
        else if (action.equals("com.mivorio.dev378700.app444886.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD")) {
            // The autoplay intent travels with the download and is fired later by the downloader
            // or updater receiver once the file arrives.
            String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev378700.app444886.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT");
            startDownload(fromUrl, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.mivorio.dev378700.app444886.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FROM_URI");
            deleteCache(fromUrl);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * A null name throws at length(); an empty name does nothing. With an active map, switching to
     * the current name returns at once. When no file was named yet, the unnamed entries collected
     * so far merge into the target's map; otherwise the outgoing map is registered and saved under
     * its own name and the target's map replaces it without merging.
     */
    public final void switchTo(String audioCacheFilename) {
        String file = audioCacheFilename;
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFileName)) {
                    return;
                }
                boolean merge = false;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    merge = true;
                }
                else {
                    // Save the current file under its name
                    persistCurrent();
                }

                selectCache(file, merge);

                return;
            }
            // With no active map, as after onDestroy, the target is selected without merging.
            selectCache(file, false);
        }
    }

    public final void mergeAndDelete(String file) {
        // Skips empty names, names flagged not found and the current file. loadingFileName is not
        // touched, so this load does not block or replace a normal load.
        if (file.length() > 0 && !isMarkedNotFound(this, file) && !file.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.FILENAME", file);
            // The loader receiver reads this flag from the loader's broadcasts: LOADED goes to
            // finishMerge, FILE_NOT_FOUND flags the name, and ERROR is ignored.
            intent.putExtra("com.mivorio.dev378700.app444886.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * A track's context menu items for the offline cache: delete a remote file's copy, cancel its
     * download, or download it (and play it after). The groups are those the screens handle.
     */
    final void addMenuItems(ContextMenu menu, AudioItem item, int index) {
        if (item.isDownloadable()) {
            // The downloaded check comes first, so a URL that is both downloaded and pending shows
            // only the delete item.
            if (isDownloaded(item.uri)) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else if (isPending(item.uri)) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    public final boolean download(String url) {
        // Starts a download without overwrite or autoplay; see startDownload for the return value.
        return startDownload(url, false, false, null);
    }

    /**
     * A URL already pending returns true without starting a second download. Each call that
     * starts the downloader raises activeDownloads by one through startForegroundNotification.
     */
    public final boolean startDownload(final String fromUrl, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {

        if (isPending(fromUrl)) {
            return true;
        }

        // The pending check above runs first, so a pending URL still returns true here even when
        // no map is active.
        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return false;
        }

        // Unless overwrite is set, a stored entry whose file is still on disk is marked READY and
        // reported as ALREADY_IN_CACHE without using the network; a stored entry whose file is
        // gone falls through to a fresh download.
        if (!overwrite && cacheMap.isStored(fromUrl)) {
            String path = cacheMap.getFilePath(fromUrl);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUrl, path);
                return true;
            }
        }

        // Returning before the foreground call means a refused start leaves activeDownloads and
        // the entry's status unchanged.
        if (!NetworkState.isAvailable()) {
            return false;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Runs before the downloader starts and raises activeDownloads by one; the matching
        // decrement comes from the DOWNLOADED, CANCELLED or ERROR handling once the URL is
        // pending.
        startForegroundNotification(notification);

        cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
        // Make sure that the cache directory exists
        File directory = new File(cacheMap.getDirectory());
        directory.mkdirs();
        // The fresh path is stored on the entry, and the downloader is given the path read back
        // from the map.
        String tempPath = cacheMap.createFilePath(fromUrl);
        cacheMap.setFilePath(fromUrl, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
        intent.putExtra("com.mivorio.dev378700.app444886.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", autoplay);
        // The downloader's broadcasts carry an AUDIO_CACHE_FILENAME extra; the receiver compares
        // it with currentFileName to decide whether a result belongs to the active map, and sends
        // other files' results to the updater.
        intent.putExtra("com.mivorio.dev378700.app444886.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.mivorio.dev378700.app444886.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev378700.app444886.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        // Added after the downloader starts; once the URL is pending, the DOWNLOADING broadcast
        // does not count it a second time, and a repeat startDownload returns at the first check.
        addPending(fromUrl);
        return true;
    }

    public final void cancelDownload(String fromUrl) {
        // Only a QUEUED or DOWNLOADING entry sends CANCEL; the downloader's CANCELLED broadcast
        // then sets the state and lowers the active count.
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUrl);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev378700.app444886.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", fromUrl);
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCache(final String fromUrl) {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // Returns true whenever the network is up and the entry is stored, even when the path
            // is empty and nothing changes; a false result means nothing was tried.
            if (NetworkState.isAvailable() && cacheMap.isStored(fromUrl)) {
                final String path = cacheMap.getFilePath(fromUrl);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The delete finishes later. On success the entry is no longer retained,
                        // goes back to READY and DELETED is broadcast; on failure an ERROR with
                        // the path is broadcast. The callback reads the cacheMap field when it
                        // runs, so it updates whichever map is active then.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean ok) {
                                if (ok) {
                                    cacheMap.setRetained(fromUrl, false);
                                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUrl, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setRetained(fromUrl, false);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // With no active map the caller gets CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUrl);
        }
        return false;
    }

    @Override
    public final boolean isStored(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isStored(fromUrl);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUrl);
        }
        return "";
    }

    @Override
    public final String getDisplayName(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getDisplayName(fromUrl);
        }
        return "";
    }

    /**
     * Built once and reused, so settings one caller applies, such as the progress bar from a
     * PROGRESS broadcast, stay on the builder for later builds unless overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call counts one download, and all calls share one notification id, so repeated calls
     * replace a single notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: with two active downloads the first finish leaves 1 and changes nothing; the second
     * leaves 0, saves the active map if it changed and removes the notification. A count that
     * drops below zero is reset to zero.
     */
    private void onDownloadFinished() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    private void addPending(String fromUrl) {
        // The set is created on demand; adding a URL that is already present changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    private void removePendingDownload(String fromUrl) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUrl);
            // Dropping the empty set back to null keeps isPending's null check as the empty case.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String fromUrl) {
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    /**
     * Records a finished download in a cache file other than the current one through the updater
     * service. Any empty argument skips the call. The downloader's extras, including autoplay, are
     * copied first so the explicit keys below override any of the same name; the updater later
     * answers with its own SAVED, CANCELLED or ERROR broadcast.
     */
    private void startSetDownloaded(String cacheFilename, String fromUrl, String toPath, Intent extras) {
        if (cacheFilename == null || cacheFilename.isEmpty()
                || fromUrl == null || fromUrl.isEmpty()
                || toPath == null || toPath.isEmpty()) {
            return;
        }

        Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (extras != null) { intent.putExtras(extras.getExtras()); }
        intent.putExtra("com.mivorio.dev378700.app444886.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.KEY", fromUrl);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, intent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();

            // A broadcast without this extra never counts as the current file.
            String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.AUDIO_CACHE_FILENAME");
            // Note: currentFileName ensures that this AudioCache relates to the switchTo that we are currently on
            boolean currentFile = file != null && file.equals(currentFileName);
            if ("com.mivorio.dev378700.app444886.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Make sure our cache knows that we are downloading it...
                String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Each branch touches the active map only when the broadcast names the current
                    // file or the active map already reports the URL downloaded.
                    if (currentFile || cacheMap.isDownloaded(fromUrl)) {
                        String path = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.TO_PATH");
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // Counts downloads started outside startDownload as pending and active
                        // too, so their completion lowers the active count they raised.
                        if (!isPending(fromUrl)) {
                            startForegroundNotification(getNotificationBuilder()
                                    .setContentText("")
                                    .build());
                        }
                        addPending(fromUrl);
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", fromUrl);
                        intent2.putExtra("com.mivorio.dev378700.app444886.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            if ("com.mivorio.dev378700.app444886.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // The entry is marked retained and DOWNLOADED before the autoplay intent fires
                    // and before the DOWNLOADED broadcast goes out.
                    if (currentFile || cacheMap.isDownloaded(fromUrl)) {
                        String path = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.TO_PATH");
                        cacheMap.setRetained(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // Autoplay target is gone; nothing to do
                                }
                            }
                        }
                        // Capture this before removePendingDownload, because removing the URL
                        // makes isPending false. The active count is lowered only for downloads
                        // this service counted: ones still in the pending set.
                        boolean track = isPending(fromUrl);
                        removePendingDownload(fromUrl);
                        broadcastDownloaded(fromUrl, path);
                        if (track) {
                            onDownloadFinished();
                        }
                    }
                    // Runs independently of the block above, so a download for another file can
                    // update both the active map and, through the updater, its own file; a missing
                    // file name makes startSetDownloaded return early.
                    if (!currentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.TO_PATH");
                        startSetDownloaded(file, fromUrl, path, intent);
                    }
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Only the notification changes: it shows the last path segment and bytes
                    // received over total; the cache map is not updated.
                    if (currentFile || cacheMap.isDownloaded(fromUrl)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev378700.app444886.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev378700.app444886.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.TO_PATH");
                        String fileName = path != null ? getFileName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (currentFile || cacheMap.isDownloaded(fromUrl))  {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                        // For the current file the count is lowered even when the URL was not
                        // pending.
                        boolean track = currentFile || isPending(fromUrl);
                        if (track) {
                            removePendingDownload(fromUrl);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (currentFile || cacheMap.isDownloaded(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        // A non-empty message is forwarded with the URL; otherwise the generic
                        // error without text is sent.
                        String file2 = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                        if (file2 != null && file2.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE", file2);
                            intent2.putExtra("com.mivorio.dev378700.app444886.extra.FILE", fromUrl);
                            broadcastManager.sendBroadcast(intent2);
                        } else {
                            broadcastError();
                        }
                        boolean track = currentFile || isPending(fromUrl);
                        if (track) {
                            removePendingDownload(fromUrl);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the loader's results. Merge-and-delete loads and normal loads share the same actions
     * and are told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
                if (file == null || file.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev378700.app444886.extra.MERGE_AND_DELETE", false);
                // LOADED is broadcast only when finishMerge actually merged; either way
                // loadingFileName is untouched because mergeAndDelete never set it.
                if (mergeAndDelete) {
                    if (finishMerge(file)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                    return;
                }
                // A load for a file that is no longer current is ignored, and loadingFileName
                // keeps that name until another result for it arrives.
                if (file.equals(currentFileName)) {
                    // The map for the file is registered at this point, so selectCache takes its
                    // existing-map branch and merges the active entries into it.
                    selectCache(file, true);
                    if (file.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);
                    loadingFileName = "";
                    return;
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev378700.app444886.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Flagging the name stops mergeAndDelete from asking for this missing file
                    // again.
                    markNotFound(AudioCacheService.this, file);
                    return;
                }
                // Results for a name other than the one being loaded are ignored.
                if (file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev378700.app444886.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    return;
                }
                if (file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            return;
        }
    }

    /**
     * Handles the saver's results for the file in savingFileName only; every outcome clears that
     * name and then starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app444886.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
                if (file == null || !file.equals(savingFileName)) {
                    return;
                }

                // lastSaveTime takes the time of this broadcast, not the time the save started.
                // Example: change at 100, save started, change at 150, SAVED at 200 gives
                // lastSaveTime 200, so isModified reports false.
                long now = System.currentTimeMillis();
                lastSaveTime = now;

                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.SAVED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.mivorio.dev378700.app444886.extra.FILENAME", file);
                broadcastManager.sendBroadcast(intent2);

                savingFileName = "";

                // Finish any pending load request
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadFile(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
                if (file == null || !file.equals(savingFileName)) {
                    return;
                }

                broadcastCancelled(file);

                savingFileName = "";

                // Finish any pending load request
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadFile(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
                if (file == null || !file.equals(savingFileName)) {
                    return;
                }

                broadcastError();

                savingFileName = "";

                // Finish any pending load request
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadFile(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in a cache file other than the current
     * one; only URLs still pending here lower the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app444886.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                // The autoplay intent copied from the downloader's broadcast by startSetDownloaded
                // fires here, once the other file has been updated.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ce) {
                            // Autoplay target is gone; nothing to do
                        }
                    }
                }

                // DOWNLOADED is broadcast either way; the pending set and active count change only
                // for a URL this service counted.
                boolean track = isPending(fromUrl);
                if (track) {
                    removePendingDownload(fromUrl);
                    broadcastDownloaded(fromUrl, path);
                    onDownloadFinished();
                }
                else {
                    broadcastDownloaded(fromUrl, path);
                }

                return;
            }
            if ("com.mivorio.dev378700.app444886.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                // No broadcast is sent for a cancelled update; only a pending URL lowers the
                // count.
                boolean track = isPending(fromUrl);
                if (track) {
                    removePendingDownload(fromUrl);
                    onDownloadFinished();
                }
                return;
            }
            if ("com.mivorio.dev378700.app444886.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                // As with cancel, an update error only releases a pending URL's count and sends
                // nothing.
                boolean track = isPending(fromUrl);
                if (track) {
                    removePendingDownload(fromUrl);
                    onDownloadFinished();
                }
                return;
            }
        }
    }
}
