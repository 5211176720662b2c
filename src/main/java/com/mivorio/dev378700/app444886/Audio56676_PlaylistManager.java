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

/**
 * An {@link IntentService} subclass for handling loading, expansion and persistence
 * of playlist instances. Notifies {@link AudioService} upon successful loading
 * or expansion.
 */
public class Audio56676_PlaylistManager extends IntentService {
    /** A reference to the global current playlist. */
    private static Playlist currentPlaylist;
    /** The most recently created {@link Playlist.PlaylistLoader}, shared between threads. */
    private volatile Playlist.PlaylistLoader loader;
    /** The most recently created {@link Playlist.PlaylistExpander}, shared between threads. */
    private volatile Playlist.PlaylistExpander expander;
    /** The flag controlling task cancellation; set when a cancel request arrives. */
    private volatile boolean cancelled;
    /** The local broadcast manager used to report results. */
    private LocalBroadcastManager broadcastManager;
    /** The last-set status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The action for loading a playlist. */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** The action for expanding a loaded playlist into a full playlist. */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** The action for saving a playlist. */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** The action for cancelling any running work. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** The broadcast action for indicating a playlist has been loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** The broadcast action for indicating a playlist has been expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** The broadcast action for indicating a playlist has not been loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** The broadcast action for indicating a playlist has been saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** The broadcast action for indicating an error has occurred. */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** The extra carrying the status of the last-run task. */
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
    /** The extra carrying the filename of the playlist to load or save. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
    /** The extra carrying the id of the playlist concerned. */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
    /** The extra carrying the age after which a loaded playlist is considered stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The extra carrying the resource id of the files to be associated with a playlist. */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
    /** The extra carrying the resource id of the titles to be associated with a playlist. */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
    /** The extra carrying the resource id of the descriptions to be associated with a playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The extra carrying the resource id of the track types to be associated with a playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The extra telling {@link #ACTION_EXPAND} to save the playlist after expanding it. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The key used to read/write the playlist status. */
    private static final String KEY_STATUS = "STATUS";

    /** The name of the preferences file. */
    private static final String PREFS_NAME = "com.mivorio.dev378700.app444886.Audio56676.PlaylistManager";
    /** The action prefix. */
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app444886.Audio56676.PlaylistManager.";

    public Audio56676_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio56676_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     * @param context The calling or parent context.
     * @param filename The name of the playlist file.
     * @return An intent with a set of extras for use with {@link Audio56676_PlaylistManager}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56676_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * @param filename The name of the playlist file.
     * @param maxAgeMilliSecs The age after which the playlist is considered stale; 0 or less disables the check.
     * @return The loaded {@link Playlist} instance, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can
        // cancel a load running on the worker thread.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus failingStatus;
            try {
                // The time is taken before load, so age is measured from when loading began.
                // Example: start at 10,000 ms and saved timestamp 4,000 ms give an age of 6,000
                // ms; with a max age of 5,000 ms the playlist is STALE.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // The playlist is read only while the loader is neither cancelled nor failed;
                // otherwise null is returned and the status stays as the caller left it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timestamp - loader.timestamp;
                    // A negative age, meaning a saved timestamp later than now, also counts as
                    // stale, but only when a positive max age was given.
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass of IOException.
                failingStatus = PlaylistStatus.NOT_FOUND;
                setStatus(failingStatus);
            } catch (IOException e) {
                e.printStackTrace();
                failingStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(failingStatus);
            }
        }

        // Null for a stale, missing, unreadable, cancelled or done playlist; the status set above
        // says which.
        return playlist;
    }

    /**
     * Gets the last-set playlist status.
     * @param context The parent or caller context.
     * @return The last-set playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so other components can read it without binding to the
        // service.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusStr = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Only putStatus writes this key, always with name(), so the value maps back to a
            // constant; any other string would make valueOf throw.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Called from the static initializers above, which run before ACTION_PREFIX's declaration.
     * This works only while ACTION_PREFIX stays a compile-time constant; otherwise the actions
     * would begin with "null".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This static playlist is the one ACTION_SAVE writes and ACTION_EXPAND expands.
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file.
     * @param playlist The {@link Playlist} instance to serialize and write.
     * @param filename The name of the file the playlist is to be stored in.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input writes nothing and reports ERROR_SAVING with the filename, which may
        // be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in loader so cancellation can reach it; onDestroy leaves it running while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets and persists the latest playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status = status;

        putStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts that a playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Persists a playlist status.
     * @param key The key used to store the status.
     * @param status The {@link PlaylistStatus} to store.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new status once setStatus
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts errors through the local broadcast manager.
     * @param filename The name of the playlist file concerned, or null.
     * @param playlistId The id of the playlist that caused the error, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the global playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets a flag indicating if the last-set status was {@link PlaylistStatus#EXPANDING}.
     * @param context The parent or caller context.
     * @return A flag indicating if the last-set status was {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a flag indicating if the last-set status was {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     * @param context The parent or caller context.
     * @return A flag indicating if the last-set status was {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a flag indicating if the last-set status was {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     * @param context The parent or caller context.
     * @return A flag indicating if the last-set status was {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expansion can be followed by a save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this; onCreate always runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so the write can finish; otherwise a
        // loading or saving loader is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // A pending or running expansion is cancelled so it does not outlive the service.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles loading, expanding or saving of a playlist on the service's worker thread.
     * @param intent An Intent with action {@link #ACTION_LOAD}, {@link #ACTION_EXPAND},
     * {@link #ACTION_SAVE} or {@link #ACTION_CANCEL}. The extras used are:
     * <ul style="list-style-type: none;">
     * <li>{@link #EXTRA_FILENAME} : The filename of the playlist file, for {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE}.</li>
     * <li>{@link #EXTRA_MAX_AGE_MILLISECS} : The age after which a loaded playlist is considered stale.</li>
     * <li>{@link #EXTRA_FILES_RES_ID} : The resource id of a string array with files to add to the playlist.</li>
     * <li>{@link #EXTRA_TITLES_RES_ID} : The resource id of a string array with titles to associate with playlist files.</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID} : The resource id of a string array with descriptions to associate with playlist files.</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID} : The resource id of a string array with track types to associate with playlist files.</li>
     * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} : Whether to save the playlist after expanding it.</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents without this extra; createLoadIntent
                // always sends 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancel request from onStartCommand can arrive during loading. It wins over a
                // loaded playlist, which is then dropped and not made current.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast so receivers calling
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = playlist;
                        // AudioService is told before the LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(Audio56676_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader ended without reading.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Get the existing playlist and expand it
                Playlist sparsePlaylist = currentPlaylist;
                String playlistId = null;
                if (sparsePlaylist != null) {
                    playlistId = sparsePlaylist.id;

                    // Each id must name an existing string array, because getStringArray is called
                    // on all four, and 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    boolean saveAfter = !"".equals(filename);
                    saveAfter = saveAfter
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sparsePlaylist.id);
                        return;
                    } else if (sparsePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Held in a field so onStartCommand and onDestroy can cancel it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(sparsePlaylist.id, sparsePlaylist.folder);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // Metadata and existing tracks are copied onto the expander so the
                                // built playlist keeps them.
                                currentExpander.source = sparsePlaylist.source;
                                currentExpander.description = sparsePlaylist.description;
                                currentExpander.title = sparsePlaylist.title;
                                currentExpander.files = sparsePlaylist.filesBase;
                                playlist = currentExpander
                                        .expand(fileNames, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is replaced
                        // just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, and its status replaces
                        // EXPANDED.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING for missing input.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so cancellation has to act here to reach running work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never cleared, so LOAD or EXPAND intents still queued in this service
            // instance also report cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
