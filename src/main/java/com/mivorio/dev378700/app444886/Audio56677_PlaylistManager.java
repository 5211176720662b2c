/*
 * Runs playlist requests one at a time on an IntentService worker thread: load a playlist file,
 * expand the loaded playlist with tracks from string-array resources, or save it to a file. The
 * loaded or expanded playlist is kept in a static field, so it outlives the service instance and
 * other components can read or replace it through the static accessors. Each outcome is sent as a
 * local broadcast carrying the filename, the playlist id or the status name. Every status change
 * is also written to private shared preferences, which the static isLoading, isExpanding and
 * isSaving queries read back. Cancel requests are handled in onStartCommand on the main thread:
 * they set volatile flags that the worker thread checks after each step. An expand or save request
 * relies on an earlier load or expand having filled the static playlist.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56677_PlaylistManager extends IntentService {

    /**
     * The prefix ends with a dot; putStatus and getStatus drop that last character to form the
     * shared-preferences file name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX
            .concat("action.LOAD");
    private static final String ACTION_EXPAND = ACTION_PREFIX
            .concat("action.EXPAND");
    private static final String ACTION_SAVE = ACTION_PREFIX
            .concat("action.SAVE");
    private static final String ACTION_CANCEL = ACTION_PREFIX
            .concat("action.CANCEL");

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX
            .concat("broadcast.PLAYLIST_LOADED");
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX
            .concat("broadcast.PLAYLIST_NOT_LOADED");
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX
            .concat("broadcast.PLAYLIST_EXPANDED");
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX
            .concat("broadcast.PLAYLIST_SAVED");
    private static final String ERROR_ACTION = ACTION_PREFIX
            .concat("broadcast.ERROR");

    /**
     * These keys are used both on request intents and on outgoing broadcasts, so receivers must
     * use the same constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("FILENAME");
    private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("STATUS");
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            .concat("PLAYLIST_ID");
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            .concat("MAX_AGE_MILLISECS");
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            .concat("FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            .concat("TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            .concat("DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            .concat("TRACK_TYPES_RES_ID");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            .concat("SAVE_AFTER_EXPANDING");

    private LocalBroadcastManager broadcaster;

    /**
     * The volatile fields are written on the main thread (onStartCommand, onDestroy) and read on
     * the worker thread. Once cancelled is set, it stays set for this instance, so later load
     * requests report CANCELLED_LOADING and later expand requests skip their work.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save replaces this field, so cancelling reaches only the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Read by expand and save, replaced by successful load and expand, and also reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio56677_PlaylistManager() {
        super("Audio56677_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56677_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
        // value above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is marked cancelled unless the status is SAVING, so a save that is in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one at a time on the worker thread; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAget = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (long) DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename gives ERROR_LOADING, and the error broadcast then
                // carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAget);
                    // Cancellation is checked after loading has finished and takes precedence over
                    // a loaded result. For example, a cancel that arrives while the file is being
                    // read still ends as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent done = new Intent();
                            done.setAction(PLAYLIST_LOADED_ACTION);
                            done.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the loaded playlist in the static field
                            currentPlaylist = result;

                            done.putExtra(EXTRA_FILENAME, filename);
                            done.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(done);
                        }
                    } else {
                        // The status sent here was set by loadPlaylist, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent done = new Intent();
                        done.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        done.putExtra(EXTRA_STATUS, status.name());
                        done.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(done);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // the playlist in the middle of the expansion.
                Playlist runningPlaylist = currentPlaylist;
                if (runningPlaylist != null) {
                    String playlistId = runningPlaylist.id;
                    Playlist result;
                    // Callers must supply all four array ids; with the default 0,
                    // Resources.getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so savePlaylist is still called and then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        result = null;
                    } else if (runningPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is seeded with the running playlist's id, filename
                            // and metadata. The four resource arrays are then passed together to
                            // addTracks, and build() produces the expanded playlist.
                            expander = new Playlist.PlaylistExpander(
                                    runningPlaylist.id,
                                    runningPlaylist.filename);
                            if (expander != null) {
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                expander.lastModified = runningPlaylist.lastModified;
                                expander.description = runningPlaylist.description;
                                expander.title = runningPlaylist.title;
                                expander.trackBaseUrl = runningPlaylist.trackBaseUrl;
                                Playlist expandedFromTracks = expander
                                        .addTracks(files, titles, descriptions,
                                                trackTypes)
                                        .build();
                                result = expandedFromTracks;
                            } else {
                                result = null;
                            }
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                    // A cancel that arrives during the build wins over a non-null result, just as
                    // it does for loading.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent done = new Intent();
                            done.setAction(PLAYLIST_EXPANDED_ACTION);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only after AudioService has been given
                            // the expanded playlist. The broadcast carries only the id, so
                            // receivers get the playlist itself through getCurrentPlaylist.
                            currentPlaylist = result;
                            done.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(done);
                        }

                        // The save runs on the same worker thread right after the expanded
                        // broadcast, so its SAVED or ERROR_SAVING broadcast always follows that
                        // one.
                        if (saveAfterExpand) {
                            savePlaylist(result, filename);
                            // Will broadcast save completion (if success)
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // An expand request arrived before any playlist was loaded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a null or
                // empty filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist stored in static variable
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                // Will broadcast save completion (if success)
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy. The cancel intent itself is still passed to super and later reaches
        // the empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Doesn't broadcast completion or any errors
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled loader returns null and leaves the status as LOADING; only a failure
                // sets ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    result = null;
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long lastModified = playlistFile.timestamp;
                    long age = now - lastModified;
                    // For example, with a max age of 86,400,000 ms and a timestamp two days old,
                    // the age is 172,800,000 ms, which is over the limit, so the result is STALE
                    // and null. A timestamp in the future gives a negative age and is also treated
                    // as STALE.
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        if (!playlistFile.isCancelled()) {
                            // AudioService is told only about fresh playlists read by a loader
                            // that was not cancelled.
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the one for IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            result = null;
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // On success the method broadcasts SAVED and returns early. A null playlist, a null or
        // empty filename, or an IOException all fall through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wrapping the playlist replaces playlistFile, so onDestroy and a cancel
            // request see this save.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is stored both in the field and, through commit(), synchronously in preferences,
     * so getStatus callers see it as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // This file name must match the one used in getStatus.
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet. valueOf would throw for a string that
        // is not a constant name, but only setStatus writes this key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent done = new Intent();
        done.setAction(PLAYLIST_SAVED_ACTION);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(done);
    }

    /**
     * The current status name is always attached; the filename and playlist id are attached only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ERROR_ACTION);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    /**
     * These accessors let other components read or replace the playlist without binding to the
     * service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These queries read the persisted status, so they reflect the last setStatus from any
     * instance, including one that has since stopped.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
