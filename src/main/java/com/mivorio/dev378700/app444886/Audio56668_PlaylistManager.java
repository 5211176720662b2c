/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast. Progress is stored as a PlaylistStatus name in
 * private SharedPreferences, so the static is… helpers can query it without a service instance.
 * Cancel intents are acted on at once in onStartCommand, which flags the job and cancels the
 * active loader or expander. A static currentPlaylist links the steps: loading and expanding
 * replace it, while expand and save read it, and AudioService is told of each loaded or expanded
 * playlist.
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

public class Audio56668_PlaylistManager extends IntentService {

    /**
     * Keys for Intent extras, each built from the same fixed prefix plus an ".extra." name;
     * senders and this service must use identical strings.
     */
    private static final String FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager" + ".extra.FILENAME";
    private static final String FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager"
            + ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager"
            + ".extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager"
            + ".extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app444886.PlaylistManager"
            + ".extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "com.mivorio.dev378700.app444886.PlaylistManager" + ".extra.STATUS";

    /**
     * Ends with a dot so broadcast and command names can be appended. With that dot removed, it
     * also names the SharedPreferences file used by readStatus and writeStatus.
     */
    private static final String ACTION_BASE = "com.mivorio.dev378700.app444886." + "Audio56668"
            + ".PlaylistManager" + ".";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_BASE + "broadcast.ERROR";

    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /**
     * Mirrors the last value persisted by setStatus. It is volatile because the worker thread
     * writes it while onDestroy and onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a cancel intent arrives; onHandleIntent checks it after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the latest load or save. It is stored in a field so onStartCommand and onDestroy
     * can mark it cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio56668_PlaylistManager() {
        super("Audio56668_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctw.getSharedPreferences(ACTION_BASE.substring(0,ACTION_BASE.length()-1), MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(ACTION_BASE.substring(0,ACTION_BASE.length()-1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step. Broadcasts report the field, and other
     * components read the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus from any service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = readStatus(ctw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = readStatus(ctw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctw) {
        return (readStatus(ctw) == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56668_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, only the expander is cancelled. Otherwise a pending or running load
     * is stopped by setting its state directly.
     */
    @Override
    public void onDestroy() {
        // A running save is never cancelled
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isPending() || fileTask.isRunning())
                    fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel is handled here, on the main thread, because onHandleIntent would only reach a queued
     * cancel after the current job ends. The intent still goes to super and is queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // When the extra is missing, the default is one day, 1000*60*60*24 = 86,400,000
                // ms.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // All three cancel sources are checked, because a cancel can arrive at any
                    // point while loadPlaylist runs.
                    boolean interrupted = cancelled
                            || (fileTask != null && fileTask.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (interrupted)
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // A null playlist without interruption means loadPlaylist left a status such
                    // as NOT_FOUND, STALE or ERROR_LOADING. That status goes out with
                    // PLAYLIST_NOT_LOADED.
                    if ((playlist == null) || interrupted) {
                        if (interrupted)
                            broadcastError(filename, null);
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    }
                } else {
                    // Reached for a null or empty filename; no loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a later setCurrentPlaylist call cannot
                // change which playlist this job expands.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    String currentPlaylistId = original.id;
                    // The four ids name string-array resources. Callers must supply them, since 0
                    // is not a valid resource id and getStringArray would throw.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before expansion began ends the job here, with no
                    // expander built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Get list of tracks
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] arfiles = res.getStringArray(filesResId);
                                String[] artitles = res.getStringArray(titlesResId);
                                String[] ardescs = res.getStringArray(descriptionsResId);
                                String[] artypes = res.getStringArray(typesResId);
                                expander.description = original.description;
                                expander.artwork = original.artwork;
                                expander.author = original.author;
                                expander.settings = original.settings;
                                playlist = expander.addTracks(arfiles, artitles, ardescs, artypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a playlist built by a cancelled
                    // expander is never published or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist; broadcastExpanded then
                        // makes it current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        // Saving happens after the broadcast, so receivers see PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or a save error.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There was no current playlist to expand; the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If currentPlaylist is null, it broadcasts
                // ERROR_SAVING with this filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(...)
            }
        }
    }

    /**
     * The loader is stored in fileTask before load() so a cancel can reach it mid-read. Age is
     * measured from the start time, and with maxAge <= 0 any file is accepted. Example: maxAge
     * 3,600,000 and a timestamp 5,000,000 ms before the start give STALE and a null result. A
     * timestamp later than the start gives a negative age, which is also STALE. Only the FRESH
     * path returns a playlist. If the loader is cancelled or failed without an exception, the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                long started = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long fileAge = started - fileTask.timestamp;
                    if (maxAgeMilliseconds <= 0 || ((fileAge >= 0) && (fileAge <= maxAgeMilliseconds))) {
                        playlist = fileTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is already set, but AudioService hears of the playlist only if no
                        // cancel arrived during read().
                        if (!fileTask.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else
                        setStatus(PlaylistStatus.STALE);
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
     * fileTask is replaced by a loader wrapping the playlist while the status is SAVING, which is
     * what keeps onDestroy from cancelling it. A null playlist, an empty or null filename, or an
     * IOException all end in ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean ok = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                fileTask = new Playlist.PlaylistLoader(playlist);
                if (fileTask == null)
                    return;
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The current status is included so receivers can tell a cancel from a failure. The filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist gets
     * the loaded playlist.
     */
    private void broadcastLoaded(Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(FILENAME, filename);
            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Like broadcastLoaded, this makes the playlist current before sending. It carries only the
     * playlist id, with no filename.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }


}
