/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step writes a PlaylistStatus to a private
 * SharedPreferences file, so the static getStatus helpers can read progress without binding to the
 * service. The static currentPlaylist links the steps: a successful load sets it, and expand and
 * save read it, so an expand or save must come after a load. A cancel request is handled in
 * onStartCommand on the main thread, where it flags the loader and expander that the worker thread
 * is polling.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio56679_PlaylistManager extends IntentService {
    // Static constants
    private static final String PREFS_FILE_NAME = "com.mivorio.dev378700.app444886.Audio56679.PlaylistManager";
    /**
     * Prefix shared by the preference key space and by every action and broadcast name;
     * getKeyPrefix exposes it so that receivers can build the same action strings.
     */
    private static final String PREFS_KEY_PREFIX = "com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.";
    /**
     * Extras use a separate prefix, so an extra name never matches an action or broadcast name.
     */
    private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev378700.app444886.PlaylistManager.";

    /**
     * Single preference key under which setStatus stores the PlaylistStatus name and getStatus
     * reads it back.
     */
    private static final String STATUS_KEY = "STATUS";


    // Broadcast
    private static final String BROADCAST_LOAD = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading returns no playlist; its status extra holds the reason, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_NOT_LOADED = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPAND = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVE = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFS_KEY_PREFIX + "broadcast.ERROR";

    // Action request to load a playlist
    private static final String ACTION_LOAD = PREFS_KEY_PREFIX + "action.LOAD";

    // Action request to expand a playlist
    private static final String ACTION_EXPAND = PREFS_KEY_PREFIX + "action.EXPAND";

    // Action request to save a playlist
    private static final String ACTION_SAVE = PREFS_KEY_PREFIX + "action.SAVE";

    // Action request to cancel loading/expanding a playlist
    private static final String ACTION_CANCEL = PREFS_KEY_PREFIX + "action.CANCEL";

    // Intent request to load a playlist
    private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";

    /**
     * When this extra is absent, a load uses the one-day default; a value of 0 or less turns the
     * age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";


    // Intent request to expand a playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    /**
     * Resource ids of the four string arrays passed to the expander; a missing extra reads as 0.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Status Msg
    private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

    // Playlist id
    private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";

    /**
     * 24*60*60*1000 = 86,400,000, which is small enough to compute in int arithmetic before
     * widening to long.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day


    // Members
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while onHandleIntent uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist;


    /**
     * The name is given to the worker thread that IntentService creates.
     */
    public Audio56679_PlaylistManager() {
        super("Audio56679_PlaylistManager");
    }

    /**
     * Sets max age to 0, which skips the staleness check in loadPlaylist, so any saved playlist is
     * accepted however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null unless the playlist was read. Example: with now = 10,000, timestamp = 4,000 and
     * maxAge = 5,000, the age is 6,000, which exceeds the limit, so the status becomes STALE and
     * null is returned. A negative age, meaning a timestamp in the future, is also stale. If the
     * loader fails or is cancelled without throwing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                final long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMillisecs = nowMillisecs - loader.timestamp;

                    if (maxAgeMillis > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.read(this);

                        // FRESH is recorded even if a cancel arrives after the read; only the
                        // AudioService notification is skipped in that case.
                        setStatus(PlaylistStatus.FRESH);
                        if (!loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iox) {
                iox.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last state written by any instance; it
     * returns UNKNOWN until a status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getKeyPrefix() {
        return PREFS_KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare only the persisted status, so a status left over from an earlier
     * instance that was destroyed mid-task still counts.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING plus
     * an error broadcast; only a completed save sends BROADCAST_SAVE. The loader field is replaced
     * by a loader wrapping the playlist, which is what onDestroy checks.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean hasSaved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                hasSaved = true;

                broadcastPlaylistSaved(filename);
            } catch (IOException iox) {
                iox.printStackTrace();
            }
        }

        if (!hasSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together so that in-process and cross-component
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a status is on disk before the broadcast that follows it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast manager must exist before any broadcast; onCreate runs before onStartCommand
     * and before any onHandleIntent call.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is left running so that the save is not cut short;
     * otherwise a pending or running loader is marked cancelled. The expander is cancelled in
     * either case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Receivers tell which step failed from the status extra; the filename and id are added only
     * when they are known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return ;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
            Playlist playlist = null;

            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // A load is treated as cancelled if the service-wide flag, the loader or the
                // expander shows cancellation.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOAD);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The cancel path broadcasts an error whose status is CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // Reached when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Snapshot of the playlist, so later changes to the static field do not affect this
            // expansion.
            final Playlist playlist = currentPlaylist;

            if (playlist != null) {
                final String currentPlaylistId = playlist.id;

                boolean saveAfterExpanding = false;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check; if the flag is set, savePlaylist then
                // rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist updatedPlaylist = null;

                // A cancel received before expansion starts ends the request here without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied onto the expander so that the built playlist
                            // keeps the source playlist's description, author, category and image.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.imageUrl = playlist.imageUrl;

                            updatedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation takes precedence over a successful build, so a playlist built after
                // a cancel is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (updatedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast and before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(updatedPlaylist);

                    if (updatedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPAND);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = updatedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this worker thread and moves the status on to SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(updatedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now; if nothing has been loaded it is null, and
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running worker
     * at once instead of waiting behind it. The cancel intent is still queued by super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            //stop the service
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
