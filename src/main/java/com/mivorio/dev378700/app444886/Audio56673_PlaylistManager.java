/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action. A load reads a file through a Playlist.PlaylistLoader and checks its age; an
 * expand builds a new playlist from four string-array resources with a Playlist.PlaylistExpander;
 * a save writes the static current playlist to a file. Each phase change goes through setStatus,
 * which keeps the volatile field and a shared-preferences entry in step, so static helpers such as
 * isExpanding can read progress from other components. Cancel requests are handled in
 * onStartCommand on the main thread, and onDestroy also cancels running work unless a save is
 * under way.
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

/** Background processing of playlist loading/saving/expanding. */

public class Audio56673_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread. It stays UNKNOWN until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expansion, and expand and save requests read it back through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Held in a field so that onStartCommand and onDestroy, on the main thread, can mark the
     * loader the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader; // not initialized until a playlist is actually loaded or saved
    private volatile Playlist.PlaylistExpander expander; // not initialized until a playlist is actually expanded
    /**
     * Set to true by a cancel request in onStartCommand and checked by load and expand handling.
     * This class only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate. Every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Action strings are matched in onHandleIntent and onStartCommand. Only ACTION_LOAD has a
     * factory method here.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app's process see
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME travels in both requests and broadcasts, STATUS and PLAYLIST_ID travel only in
     * broadcasts, and the rest appear only in requests.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
    /**
     * Zero or less turns the age check off. If the extra is absent, onHandleIntent falls back to
     * 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds the STATUS key. getPrefsName exposes it so other code can open the same file.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev378700.app444886.Audio56673.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio56673_PlaylistManager() {
        super("Audio56673_PlaylistManager");
    }

    /**
     * The status name is read when this runs, so callers set the failure status first. Filename
     * and playlist id are attached only when non-null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an explicit intent aimed at this service. The max age is set to zero, which turns the
     * staleness check off, so a load started this way accepts a file of any age instead of using
     * the 24-hour default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56673_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only if the file loaded, was not cancelled and is young enough. On
     * those failures it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING. The
     * cancelled or failed branch leaves status at LOADING.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from just before loading. Example: with a limit of 86,400,000
                // ms, a timestamp 1,000 ms earlier is accepted, while one 90,000,000 ms earlier
                // gives STALE. A timestamp later than createTime gives a negative age, which is
                // rejected unless the limit is off.
                long createTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // The loader might get cancelled by onDestroy()
                    return null;
                } else {
                    long ageMilliSecs = createTime - loader.timestamp;
                    // && binds tighter than ||, so a limit of zero or less skips both age tests.
                    if (maxAgeMilliSecs <= 0 || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // If the loader is cancelled during read, AudioService is not told. The
                        // playlist is still returned, but onHandleIntent then sees the cancelled
                        // loader and reports CANCELLED_LOADING.
                        if (!loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to produce NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Some kind of I/O error (could be a corrupt file or an I/O error caused by low storage)
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any Context and reflects
     * the last status written, even by an instance that is no longer running. It returns UNKNOWN
     * if the key was never written, and valueOf throws IllegalArgumentException for a stored
     * string that is not an enum name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a new loader stored in the field, where a cancel in
     * onStartCommand can reach it. onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    // Some kind of I/O error (could be an I/O error caused by low storage)
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preferences are updated together. Every call here happens on the worker
     * thread, and commit writes synchronously on it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the next two helpers decide from the persisted status only, so they need no running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left untouched, so destroying the service does
        // not mark a save as cancelled. A load is cancelled by writing the loader's state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // Mark the running loader as cancelled
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time. The cancelled flag set on the
        // main thread is therefore seen by the running request and by any later one in this
        // instance.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default: 24 hrs
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Cancellation from any source overrides the result, even when a playlist was
                    // read. The sources are the flag, the loader's state, or an expander cancelled
                    // by an earlier expand request in this instance. In that case currentPlaylist
                    // is not replaced.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored only on success, so a failed load leaves the previous
                                // playlist in place for expand and save requests.
                                currentPlaylist = playlist;
                                intentLoaded.putExtra(EXTRA_FILENAME, filename);
                                intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentLoaded);
                            }
                        } else {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                            // the loader failed without being cancelled, so receivers can tell why
                            // nothing loaded.
                            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentNotLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field; the static is replaced further down by its
                // qualified name.
                final Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String currentPlaylistId = null;
                boolean savePlaylist = false;
                String filename = "";

                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // All four resource ids must be supplied. A missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a save request with it reaches
                    // savePlaylist and ends in ERROR_SAVING. An empty filename never triggers a
                    // save.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion starts ends the request at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the current playlist's id, title, folder,
                                // type, source and info, so the expanded playlist keeps the same
                                // identity. The field is assigned before expand runs so that a
                                // cancel can reach it.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                    expander.folder = currentPlaylist.folder;
                                    expander.type = currentPlaylist.type;
                                    expander.source = currentPlaylist.source;
                                    expander.info = currentPlaylist.info;
                                    expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypeNames).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion cancelled midway
                    // is reported as cancelled even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // Expander got cancelled in onDestroy()
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before the static
                        // current playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio56673_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, with its own broadcast after the EXPANDED one.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or no
                // filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefsName() {
        return SHARED_PREFS_NAME;
    }

    /**
     * Stores the enum name so that readStatus can turn it back with valueOf.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final android.content.SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running job
     * immediately instead of waiting behind it. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it. stopSelf leads to onDestroy, which cancels the loader
     * and expander again if they are still active.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Mark the loader as cancelled
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
