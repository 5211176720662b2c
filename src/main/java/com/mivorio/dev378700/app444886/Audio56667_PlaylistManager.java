/*
 * Loads a playlist file, expands the loaded playlist with track data from string-array resources,
 * and saves a playlist, reporting each outcome as a local broadcast. Requests are queued and
 * handled one at a time on the worker thread by onHandleIntent. A cancel request is caught
 * earlier, in onStartCommand on the main thread, so it can flag the loader or expander that is
 * running. The latest status is kept both in a volatile field and in shared preferences, so the
 * static helpers such as isLoading can read it through any context. The current playlist lives in
 * a static field that load and expand replace and that save reads.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56667_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name below; getActionPrefix returns it so broadcast
     * filters can be built from it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
    /**
     * Longest accepted age of a loaded file in milliseconds; zero or less turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcast; broadcastError puts the status name in EXTRA_STATUS and adds the filename
     * and playlist id only when they are non-null.
     */
    private static final String ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the preferences file that holds PREF_STATUS, written by saveStatus and read by
     * getStatus.
     */
    private static final String STATUS_PREFS = "com.mivorio.dev378700.app444886.Audio56667.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onStartCommand and not cleared by this class, so every later load or expand handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load and each save; the main thread reads it in onStartCommand and
     * onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a service instance; set by a successful load or expand and by
     * setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    public Audio56667_PlaylistManager() {
        super("Audio56667_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent;
        intent = new Intent(ACTION_LOAD, null, context,
                Audio56667_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Also true while expanding, so callers treat an expansion as a load in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // Also true while expanding, because an expansion can end in a save.
        return (PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this, so it must be set before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a worker that
        // is busy; the cancel intent is still passed to super and later reaches onHandleIntent,
        // where no branch matches it.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its own method.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the whole service to stop, which leads to
                // onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // saves are not cancelled here
        if (PlaylistStatus.SAVING != status && null != loader) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status is.
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the default is one day: 24 * 60 * 60 * 1000 = 86,400,000
                // ms, which fits in an int before it is widened to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename ends the load at once with ERROR_LOADING; a null name
                // is left out of the error broadcast.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist;
                // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND, ERROR_LOADING, or
                // leaves LOADING when the loader was cancelled or failed.
                playlist = loadPlaylist(filename, maxAge);

                // abort if either the whole op was cancelled
                // or this specific stage was cancelled
                if (cancelled
                        || (null != loader && loader.isCancelled())
                        || (null != this.expander && this.expander.isCancelled())) {
                    // Cancellation wins even if a playlist was read, and loadedPlaylist is then
                    // left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != playlist) {
                    if (null != playlist) {
                        final Intent responseBroadcastIntent;
                        responseBroadcastIntent = new Intent();
                        responseBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver calling getLoadedPlaylist sees the new one.
                        loadedPlaylist = playlist;
                        responseBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        responseBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(responseBroadcastIntent);
                    }
                } else {
                    final Intent responseBroadcastIntent;
                    responseBroadcastIntent = new Intent();
                    responseBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    responseBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status holds the reason set by loadPlaylist; after a failed loader it is
                    // still LOADING.
                    responseBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    responseBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(responseBroadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // All four ids must be supplied, since 0 is not a valid resource id for
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because !"".equals(null) is true, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean shouldSaveAfterExpanding = !"".equals(filename);
                shouldSaveAfterExpanding = shouldSaveAfterExpanding
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A local copy, so changes to the static field during expansion do not affect this
                // run.
                final Playlist preExpansion = loadedPlaylist;
                if (null == preExpansion) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                // Checked before any resources are read, so a cancel that came in earlier skips
                // the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preExpansion.id);
                    return;
                } else if (null != preExpansion) {
                    final Resources resources = this.getResources();
                    if (null != resources) {
                        // Only the id and name go to the constructor; options, flags, settings and
                        // extras are copied below.
                        this.expander = new Playlist.PlaylistExpander(
                                preExpansion.id, preExpansion.name);
                        if (null != this.expander) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // carry the loaded playlist's data over
                            this.expander.options = preExpansion.options;
                            this.expander.flags = preExpansion.flags;
                            this.expander.settings = preExpansion.settings;
                            this.expander.extras = preExpansion.extras;

                            expanded = this.expander.expand(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked after expand returns, since the main thread can cancel the expander
                // while expand runs.
                if (null != this.expander && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preExpansion.id);
                } else {
                    if (null != expanded) {
                        // EXPANDED is set before the notice and broadcast; a save that follows
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The notice is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (null != expanded) {
                            final Intent responseBroadcastIntent;
                            responseBroadcastIntent = new Intent();
                            responseBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            responseBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(responseBroadcastIntent);
                        }
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when resources were null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, preExpansion.id);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and saves whatever playlist the static field
                // holds at this moment; a null playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent responseBroadcastIntent;
        responseBroadcastIntent = new Intent();
        responseBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(responseBroadcastIntent);
    }

    /**
     * The start time is taken before loading and compared with the loader's timestamp, e.g. with
     * maxAge 86,400,000 and a timestamp 90,000,000 ms before start, age 90,000,000 exceeds the
     * limit and STALE is returned as null; a negative age (a timestamp after start) is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }

        try {
            long start = System.currentTimeMillis();
            this.loader.load(this, filename);
            // Returns null without changing the status, so it stays LOADING for the caller.
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            long age = start - loader.timestamp;
            if (0L < maxAgeMillisecs
                    && (0L > age || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Read only after the age check passes; the loaded notice is skipped if the loader was
            // cancelled in the meantime, though the playlist is still returned.
            Playlist playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            if (!this.loader.isCancelled()) {
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING without touching
     * the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field while the status is SAVING makes onDestroy
            // leave this write alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // errored if we get here
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name is read from the field at call time, so callers set the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent responseBroadcastIntent;
        responseBroadcastIntent = new Intent();
        responseBroadcastIntent.setAction(ERROR);
        responseBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseBroadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            responseBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            responseBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(responseBroadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf needs the stored string to be an exact
     * constant name, which saveStatus always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings;
        settings = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (null != settings && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field and the stored preference are updated together so getStatus agrees with this
     * instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings;
        settings = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (null != settings) {
            final SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the stored value is in
                // place when setStatus returns.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
