/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one queued intent at a time, and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in a private
 * SharedPreferences file, so the static readStatus helpers can report progress to other components
 * without binding to the service. The playlist that was loaded or expanded is held in a static
 * field, and EXPAND and SAVE work from it. CANCEL is acted on in onStartCommand, on the main
 * thread, while an earlier intent may still be running.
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

public class Audio56688_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * this value's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, and nothing in this class clears it, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    public static String getKeyPrefix() {
        return "com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.";
    }

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND write it on the worker
     * thread, setCurrentPlaylist lets callers write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio56688_PlaylistManager() {
        super("Audio56688_PlaylistManager");
    }

    /**
     * Despite its name, this is the full preference key under which the status name is stored;
     * readStatus and setStatus both use it.
     */
    private static String KEY_PREFIX = "STATUS";

    /**
     * The zero max age makes loadPlaylist skip its age check. Without this extra, onHandleIntent
     * falls back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.LOAD", null, context, Audio56688_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);
        //load immediately, no matter how old the playlist is
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus from any service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Returns UNKNOWN when the key has never been written. Otherwise it turns the stored enum name
     * back into the constant, using the same file name and mode as saveStatusPreference.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_PREFIX)) {
                String statusString = prefs.getString(KEY_PREFIX, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * If the playlist is null, or the filename is null or empty, it skips straight to
     * ERROR_SAVING. If save throws an IOException, the trace is printed and the method falls
     * through to the same error path. On success the status becomes SAVED and PLAYLIST_SAVED is
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so that CANCEL and onDestroy can reach the loader while it is
            // saving.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio56688_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell failures apart by the STATUS extra, which is the current status name, for
     * example ERROR_SAVING or CANCELLED_EXPANDING. The filename and playlist id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Returns the playlist only when the load succeeds and the file's timestamp is new enough; in
     * every other case it returns null. A max age of zero or less accepts any age. Otherwise the
     * age must lie between 0 and the max age. Example: with a max age of 86400000 and a timestamp
     * 90000000 ms before now, the age exceeds the max, so the status becomes STALE and null is
     * returned. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();

                loader.load(Audio56688_PlaylistManager.this, filename);
                // A cancelled or failed load sets no status here, so the status stays LOADING as
                // set by onHandleIntent, and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (!(age < 0) && !(age > maxAgeMillisecs))) {
                        playlist = loader.read(Audio56688_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        if (!loader.isCancelled()) {
                            // AudioService gets the playlist only if no cancel arrived while the
                            // playlist was being read.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference(KEY_PREFIX, newStatus);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles one intent on the worker thread. Each branch ends with exactly one outcome broadcast
     * for LOAD, and with at least one for EXPAND and SAVE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
                // A LOAD intent without this extra accepts files up to 24 hours old.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a loaded playlist. The expander check covers a cancel
                    // that reached an expander left from an earlier EXPAND in this instance.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent1;
                            intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated only on success, so a failed load leaves the previous
                            // playlist in place for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            intent1.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);
                            intent1.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(intent1);
                        }
                        return;
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still
                        // LOADING when the loader reported failure without throwing.
                        intent1.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS", status.name());
                        intent1.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(intent1);
                        return;
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from whatever LOAD, a previous EXPAND or setCurrentPlaylist left
                // here.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expansion = null;
                    String parentPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
                    // Example: with a null filename and SAVE_AFTER_EXPANDING true, savefile is
                    // true, and savePlaylist then reports ERROR_SAVING.
                    boolean savefile = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expansion keeps the parent's id, title, author, image URL,
                                // description and link, and takes its tracks from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;
                                    expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives during expansion discards the
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                        return;
                    } else if (expansion != null) {
                        // Order: status EXPANDED, AudioService notified, currentPlaylist replaced,
                        // PLAYLIST_EXPANDED broadcast, then the optional save. The save moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expansion.
                        AudioService.onPlaylistExpanded(expansion);

                        if (expansion != null) {
                            Intent intent1;
                            intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist makes a later SAVE or EXPAND act on
                            // the expanded playlist.
                            currentPlaylist = expansion;
                            intent1.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", expansion.id);

                            broadcastManager.sendBroadcast(intent1);
                        }

                        if (savefile) savePlaylist(expansion, filename);

                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                        return;
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The filename may be null; savePlaylist turns that into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.CANCEL".equals(action)) {
                //we handle this earlier, so we don't need to do anything
            }
       }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state directly, and the running load
                // polls that state through isCancelled.
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
