/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Cancel requests are seen in onStartCommand on the
 * main thread, before queueing; that sets the volatile cancelled flag and cancels whichever loader
 * or expander exists, and the worker checks these after its step. Load, expand and save requests
 * record a PlaylistStatus both in the instance field and in shared preferences under BASE_KEY, so
 * the static getStatus and is* helpers can read it without an instance. A loaded or expanded
 * playlist goes into a static field that later expand and save requests read as input, so a load
 * must come first.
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

public class Audio56670_PlaylistManager extends IntentService {

    /**
     * ACTION_LOAD, ACTION_CANCEL, ACTION_EXPAND and ACTION_SAVE are requests this service accepts;
     * the other ACTION_ constants name broadcasts it sends, each with CATEGORY_DEFAULT added.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.action.SAVE";
    private static final String ACTION_LOADED = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_EXPANDED = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Names the shared preferences file that holds the "STATUS" entry; getKeyPrefix returns it
     * with a dot appended.
     */
    private static final String BASE_KEY = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager";
    private static final String ACTION_ERROR = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_SAVED = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_NOT_LOADED = "com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extras are read with defaults: the four resource ids fall back to 0, the max age to one day,
     * and the save flag to false.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The loader from the latest load or save; volatile because onStartCommand and onDestroy set
     * its state on the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand and read by the worker after a load or before
     * and after an expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances: written by a successful load or expand and
     * by setCurrentPlaylist, read as the input of expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * The last status set; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so any timestamp is
     * accepted; without the extra onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent iplaylist = new Intent(ACTION_LOAD, null, context, Audio56670_PlaylistManager.class);
        iplaylist.putExtra(EXTRA_FILENAME, fileName);
        iplaylist.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Disable stale checking
        return iplaylist;
    }

    /**
     * The status starts as UNKNOWN in memory only; the stored value is untouched until the first
     * setStatus.
     */
    public Audio56670_PlaylistManager() {
        super("Audio56670_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist or null. Example: now 10000, file timestamp 4000, max age 5000 gives
     * age 6000 > 5000, so STALE and null; a timestamp later than now gives a negative age and is
     * also stale. If the loader reports cancelled or failed without throwing, null comes back with
     * the status left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus forceStatus = null;
        Playlist result = null;

        // Create the loading handler
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {

                // Start loading from the file
                long now = System.currentTimeMillis();
                fileHandler.load(this, fileName);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long age = now - fileHandler.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    } else {
                        // Playlist is good
                        result = fileHandler.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tell the service about the playlist
                        if (!fileHandler.isCancelled()) {
                            AudioService.onPlaylistLoaded(result);
                        }
                        return result;
                    }
                }
            } catch (FileNotFoundException e) {
                forceStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                forceStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (forceStatus != null) {
            setStatus(forceStatus);
        }
        return result;
    }

    /**
     * Reads the persisted status, not the instance field. valueOf throws IllegalArgumentException
     * for a stored string that is not a constant name; saveStatusValue writes only enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = wrapper.getSharedPreferences(BASE_KEY, 0);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getKeyPrefix() {
        return BASE_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
     * error broadcast; broadcastError leaves out a null name. On success the order is SAVED, then
     * the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first, then preferences, so any broadcast sent after this carries the
     * new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusValue("STATUS", newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, unlike apply, so the value is stored before a broadcast that
     * follows and getStatus readers see it.
     */
    private void saveStatusValue(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(BASE_KEY, 0);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first; the name and playlist id
     * are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare the persisted status, which stays as last written until the next
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus value = getStatus(wrapper);
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus value = getStatus(wrapper);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }

    /**
     * onCreate runs before any intent is handled, so broadcastManager is set before any broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a save in progress is left to finish; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && fileHandler != null)
            if (fileHandler.isPending() || fileHandler.isRunning()) {
                fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, used when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); /* 1 day */
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A loaded playlist is discarded if the request flag, the loader or an
                    // expander left from an earlier request shows cancellation; AudioService may
                    // already have been told inside loadPlaylist if the cancel came after read.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty name skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a setCurrentPlaylist call during expansion cannot change
                // the input.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    final Playlist playlist;
                    // Callers must supply all four ids; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the extra set to true and a name other than empty; a null name passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Resources res;

                    if (cancelled) {
                        playlist = null;
                    } else if (sourcePlaylist != null && (res = this
                            .getResources()) != null) {
                        // The new expander keeps the source id and title, and the lines below copy
                        // artist, album, description and image before expanding.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            final String files[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descriptionsResId);
                            final String types[] = res.getStringArray(typesResId);
                            expander.artist = sourcePlaylist.artist;
                            expander.album = sourcePlaylist.album;
                            expander.description = sourcePlaylist.description;
                            expander.imageFile = sourcePlaylist.imageFile;
                            playlist = expander.expand(files,
                                    titles, descriptions, types).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancelled request, or a cancelled expander, wins over any playlist it returned.
                    if ((cancelled && playlist == null) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the service about the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so listeners see the expansion
                        // before the saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Expansion returned null without cancellation.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread as soon as the request
        // arrives, while onHandleIntent would reach it only after the work queued ahead of it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy; the cancel intent
            // still goes to super and is queued, where onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
