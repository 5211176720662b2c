/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService, one
 * intent at a time on its worker thread, and reports each outcome through local broadcasts. LOAD
 * reads a playlist file and keeps the result in a static slot. EXPAND adds tracks from
 * string-array resources to that slot's playlist and replaces it. SAVE writes the slot's playlist
 * to a file, so EXPAND and SAVE expect a successful LOAD first. Each stage records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static status queries. CANCEL is acted on as soon as it arrives,
 * in onStartCommand.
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

public class Audio56665_PlaylistManager extends IntentService {
    /**
     * Also used as the SharedPreferences file name, both where the status is written and where
     * readStatus reads it, so the two stay in step.
     */
    private static final String PREFIX =
        "com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.";

    public static final String ACTION_LOAD =
        PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =
        PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =
        PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
        PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX =
        "com.mivorio.dev378700.app444886.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR =
        PREFIX + "broadcast.ERROR";

    /**
     * Static, so a loaded or expanded playlist outlives this service instance and is what a later
     * EXPAND or SAVE intent works on.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread, and both touch these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    public Audio56665_PlaylistManager() {
        super("Audio56665_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns the staleness check
     * off, unlike a missing extra, which falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio56665_PlaylistManager.ACTION_LOAD,
                null, context, Audio56665_PlaylistManager.class);
        intent.putExtra(Audio56665_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio56665_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null whenever no usable playlist results, leaving the reason in status: STALE,
     * NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reports cancelled or finished
     * right after load.
     */
    private Playlist loadPlaylist(final String filename,
        long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before load, so the age is measured from the moment the request
            // started.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() ||
                playlistStore.isFinished()) {
                return null;
            }
            long age = now - playlistStore.timestamp;
            // A positive maxAge enables the check, and a timestamp in the future (negative age)
            // counts as stale too. Example: maxAge 86400000 with a file stamped two days earlier
            // gives age 172800000, which is over the limit, so it returns null with STALE.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
            if (!playlistStore.isCancelled()) {
                // The audio service is only told about the playlist when the load was not
                // cancelled in the meantime.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so any component with a context can check
     * progress. Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            Audio56665_PlaylistManager.getPrefix()
            ,Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    /**
     * Null playlist, null filename or empty filename all end in ERROR_SAVING and an error
     * broadcast without a save attempt. Otherwise the status goes SAVING, then SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the shared field so onDestroy and a CANCEL can see the active
        // store.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try
        {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status, used in broadcasts, and the persisted one, used by readStatus,
     * identical.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio56665_PlaylistManager.EXTRA_FILENAME,
            filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX,
            Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, which is acceptable here because these calls happen on the
        // worker thread.
        editor.commit();
    }

    /**
     * Always carries the current status name. Filename and playlist id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio56665_PlaylistManager.EXTRA_STATUS,
            status.name());
        if (filename != null) {
            intent.putExtra(Audio56665_PlaylistManager.EXTRA_FILENAME,
                filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio56665_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.LOADING ||
            ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.SAVING ||
            ps == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager must exist before any intent is handled, since every path through
     * onHandleIntent ends in a broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load or save is marked cancelled, except while the status is SAVING, so a
        // write in progress is left to finish.
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isLoading() ||
            playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isFinished() ||
            expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoadingOrExpanding reports true for the whole load, including the
            // early failure below.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                Audio56665_PlaylistManager.EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(
                Audio56665_PlaylistManager.EXTRA_MAX_AGE, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any of three signals counts as cancellation: the service flag set by CANCEL, the
            // loader's own state, or a cancelled expander left from an earlier EXPAND in this
            // instance.
            if (cancelled || (playlistStore != null &&
                playlistStore.isCancelled()) ||
                (expander != null &&
                expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist == null) {
                    return;
                }
                Intent bcast =
                    new Intent();
                bcast.setAction(ACTION_PLAYLIST_LOADED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The static slot is filled before the broadcast, so receivers calling
                // getLoadedPlaylist see the new playlist.
                Audio56665_PlaylistManager.setLoadedPlaylist(playlist);
                bcast.putExtra(
                    Audio56665_PlaylistManager.EXTRA_FILENAME, filename);
                bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(bcast);
                return;
            }
            /* playlist == null */
            {
                Intent bcast = new Intent();
                bcast.setAction(
                    ACTION_PLAYLIST_NOT_LOADED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(
                    Audio56665_PlaylistManager.EXTRA_STATUS, status.name());
                bcast.putExtra(Audio56665_PlaylistManager.EXTRA_FILENAME,
                    filename);
                broadcastManager.sendBroadcast(bcast);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)){
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist left by a previous LOAD or EXPAND. With none, it fails at once
            // with ERROR_EXPANDING.
            final Playlist playlist = loadedPlaylist;
            Playlist expanded = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            Resources res = null;
            // Each of these resource ids must name a string array. They default to 0 when the
            // extra is absent.
            final int filesResId = intent.getIntExtra(
                Audio56665_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                Audio56665_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descResId = intent.getIntExtra(
                Audio56665_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                Audio56665_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(
                Audio56665_PlaylistManager.EXTRA_FILENAME);
            boolean saveAfter = false;
            // A null filename still passes this test when the flag is set. savePlaylist then
            // rejects it with ERROR_SAVING after the expansion succeeds.
            if (!"".equals(filename) && intent.getBooleanExtra(
                Audio56665_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                false)) {
                saveAfter = true;
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null &&
                (res = getResources()) != null) {
                expander = new Playlist.PlaylistExpander(playlist.id,
                    playlist.folder);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descResId);
                    String[] tracktypes = res.getStringArray(trackTypesResId);
                    // The expander starts from the playlist's base arrays, and addTracks then
                    // appends the resource arrays to them.
                    expander.files = playlist.filesBase;
                    expander.titles = playlist.titlesBase;
                    expander.descriptions = playlist.descriptionsBase;
                    expander.trackTypes = playlist.trackTypesBase;
                    expanded = expander.addTracks(files, titles,
                        descriptions, tracktypes).build();
                }
            }

            // Checked after build, because a CANCEL can arrive on the main thread while the
            // expansion is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent bcast =
                        new Intent();
                    bcast.setAction(Audio56665_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The slot is replaced before broadcasting, so a following SAVE, or the save
                    // just below, writes the expanded playlist.
                    Audio56665_PlaylistManager.setLoadedPlaylist(expanded);
                    bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(bcast);
                }
                // Saving comes after the EXPANDED broadcast, so the persisted status then moves on
                // to SAVING and SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(expanded, filename);
                }
                return;
            }
            /* expanded == null */
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)){
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is in the static slot, which is null if nothing has been loaded,
            // giving ERROR_SAVING.
            final Playlist playlist = Audio56665_PlaylistManager.getLoadedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander that is still active.
                stopSelf();
            }
        }
        // The intent is still handed on, so CANCEL also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
