/*
 * Runs playlist loading, expanding and saving as queued background jobs, records each job's
 * progress in shared preferences and announces results through local broadcasts. Callers start it
 * with action intents that carry a filename, an age limit and resource-id extras. onHandleIntent
 * takes these one at a time on the worker thread. A cancel intent is acted on earlier, in
 * onStartCommand on the main thread, so it can flag and stop work that is already running. Loading
 * and expanding replace the static current playlist, and saving reads it; other components poll
 * progress through readStatus and the is* helpers.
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

public class Audio56684_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.action.CANCEL";

    private static final String MGR_PREFIX = "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager";

    private static final String BROADCAST_PLAYLIST_LOADED = MGR_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = MGR_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = MGR_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = MGR_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = MGR_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to force cancellation. Saving also reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, in onStartCommand, so once a cancel arrives every later LOAD or
     * EXPAND handled by this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last persisted under "STATUS"; broadcastError and the not-loaded broadcast
     * send its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist read
     * and write the same field that LOAD and EXPAND replace.
     */
    private static Playlist currentPlaylist;

    public Audio56684_PlaylistManager() {
        super("Audio56684_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio56684_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check
        // requires a positive limit; without this extra the 24-hour default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the data is stale, or when reading
     * throws. In the first two cases no new status is written, so the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before load so that the time spent loading does not count towards the age.
                final long requestTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: requestTime 10,000 and timestamp 4,000 give an age of 6,000; with a
                    // limit of 5,000 the result is STALE and null is returned, while a limit of 0
                    // skips the check.
                    final long age = requestTime - loader.timestamp;

                    if (maxAgeMilliseconds > 0 &&
                            (age < 0 || age > maxAgeMilliseconds)) // future date or too old
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        if (!loader.isCancelled()) {
                            // The audio service hears about the playlist here, before
                            // onHandleIntent stores it as current and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers outside this service see progress without binding to
     * it. Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final Context context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return s;
    }


    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);

        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // end with a save.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);

        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return MGR_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, because every broadcast helper uses this
        // instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any work still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist, reports ERROR_SAVING. broadcastError leaves
        // out a null filename, so the error then carries only the status.
        if (playlist == null || (filename == null || "".equals(filename))) { // We must have a playlist and a filename to give it.
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        // Yes we have a playlist and a filename to give it
        setStatus(PlaylistStatus.SAVING);

        // We're now going to use the Loader to save the Playlist.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            // Saved playlist to filename.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory copy for this instance and the shared-preferences copy that readStatus
     * uses. commit writes synchronously, so a poller sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // LOADING is written before the filename is validated, so isLoading reports true as soon
        // as the job starts.
        if (ACTION_LOAD.equals(action)) {
            // We're asked to load the playlist.

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Used only when the extra is absent; createLoadIntent always sets 0.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // First thing is to check if we have a valid filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            // Now try to load the new playlist.
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Checks the service-wide flag as well as each worker, because a cancel can arrive
            // while loadPlaylist is running or after it returns. A stale expander left from an
            // earlier expand also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // We were cancelled, so let's broadcast that something's wrong.

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

            } else {
                if (playlist != null) {
                    // We have a new playlist

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        Audio56684_PlaylistManager.currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Unable to load the new playlist

                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Tells receivers why nothing loaded, e.g. NOT_FOUND, STALE or ERROR_LOADING,
                    // or LOADING if the loader failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            String playlistId = null;
            // EXPAND works only on the playlist already held as current; without one it reports
            // ERROR_EXPANDING with a null id.
            final Playlist currentPlaylist = getCurrentPlaylist();

            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;

                // Each of these ids must name a string-array resource, because the arrays are
                // fetched with getStringArray below. Missing extras fall back to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. With the save flag true it reaches
                // savePlaylist, which then reports ERROR_SAVING after the expanded broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                } else if (currentPlaylist != null) {

                    final Resources res = getResources();

                    if (res != null) {
                        // The expander keeps the current playlist's id and name and copies its
                        // metadata, so the expanded playlist differs only in its tracks.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = currentPlaylist.author;
                            expander.copyright = currentPlaylist.copyright;
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Are we cancelled, just now?
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) { // We have an expanded playlist
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is told before the broadcast, in the same order as for a
                    // load.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio56684_PlaylistManager.currentPlaylist = playlist;

                        // No filename is sent with the expanded playlist
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast and uses the expanded playlist,
                    // not whatever getCurrentPlaylist held before.
                    if (saveAfterExpanding) {
                        // We must save the newly expanded tracks playlist.

                        savePlaylist(playlist, filename);
                    }
                } else { // Expanding the playlist failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else { // We've been called to expand a playlist but we haven't got one to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is current at the time the intent is handled, which may be a playlist
            // from a later load or expand than the one the caller saw.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional; the status name is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The only extra is the filename; unlike the load and expand broadcasts, no playlist id is
        // sent.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here rather than in onHandleIntent, because IntentService queues
            // intents and a queued cancel would run only after the job it should stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    // force cancel immediately
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) { // force cancel immediately
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any workers still pending or
                // running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
