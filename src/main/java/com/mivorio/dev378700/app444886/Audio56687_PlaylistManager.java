/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves playlists, handling one queued intent at a time on the IntentService worker
 * thread. Each step records its state in the status field and also writes it to SharedPreferences,
 * so the static query methods can report progress to other components. Results go out as
 * LocalBroadcastManager broadcasts. A loaded or expanded playlist becomes the static
 * currentPlaylist, which EXPAND and SAVE then act on, so a successful LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is acted on in onStartCommand, on the main thread, by setting flags
 * the worker checks.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56687_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev378700.app444886.Audio56687";
    /**
     * Action and broadcast names share this prefix, while the extra keys below are built from a
     * separate literal that does not include the Audio56687 part.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * Resource IDs of the four string arrays read during EXPAND. They default to 0 when the extra
     * is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum playlist age for LOAD. createLoadIntent stores 0, which turns the staleness check
     * off. When the extra is missing, onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives any one service instance. Only a successful LOAD or EXPAND, or
     * setCurrentPlaylist, replaces it. EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, and only by CANCEL. For the rest of this instance's life, a later
     * LOAD reports cancellation after loading, and a later EXPAND stops before it starts.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Both the action and broadcast names begin with this string, so it can be used to match
     * either kind.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio56687_PlaylistManager() {
        super("Audio56687_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent expandIntent = new Intent(ACTION_LOAD, null, context, Audio56687_PlaylistManager.class);
        expandIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file is read whatever its timestamp.
        expandIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return expandIntent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Stale,
     * not found and I/O error each set their own status. Cancel and failure return early without
     * changing it, so the status stays LOADING. A new loader is stored in the field so CANCEL and
     * onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the playlist's age.
                long timeBeforeLoad = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If the load was cancelled or there was an
                // error then don't proceed with using this
                // playlist
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }

                // A playlist older than maxAgeMillis is treated as stale
                long age = timeBeforeLoad - playlistLoader.timestamp;
                // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before the
                // load, the age exceeds the limit and the playlist is STALE. A negative age,
                // meaning a timestamp after the load began, is also STALE.
                if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The read can be cancelled while in progress. AudioService is told about the
                    // playlist only if it was not.
                    if (!playlistLoader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus stored, returning UNKNOWN when nothing has been stored yet.
     * valueOf throws if the stored string does not match one of the enum's constant names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Expanding counts as loading here, so callers treat both as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is obtained here, so the broadcast helpers must only run after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any playlist load/expand process that is
        // in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                // A null or empty filename fails at once without creating a loader. The error
                // broadcast then carries ERROR_LOADING and no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist that did load is still
                // dropped if CANCEL arrived during the load. An expander cancelled earlier in this
                // instance also counts.
                if (cancelled || ( playlistLoader != null && playlistLoader.isCancelled())
                        || ( playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on this success path.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {    // Playlist wasn't loaded...
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy, so a concurrent setCurrentPlaylist cannot swap the
                // playlist midway through expansion.
                final Playlist playlistToExpand = currentPlaylist;

                // A null playlist is an error
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                String playlistId = playlistToExpand.id;

                // Each ID must name an existing string array. getStringArray throws
                // Resources.NotFoundException for any other ID, including 0, and nothing here
                // catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, so if the flag is
                // set, savePlaylist rejects it and broadcasts ERROR_SAVING after the expansion
                // succeeds.
                final boolean saveAfterExpanding =
                        "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id and title. Its artist,
                        // artwork, album and genre are copied over, then tracks built from the
                        // four arrays are added before build.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.artist = playlistToExpand.artist;
                            playlistExpander.artwork = playlistToExpand.artwork;
                            playlistExpander.album = playlistToExpand.album;
                            playlistExpander.genre = playlistToExpand.genre;
                            expandedPlaylist = playlistExpander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // As with LOAD, a cancel overrides any result that was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before the broadcast goes out
                    // and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs within the same intent, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {    // Playlist wasn't expanded...
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Success returns early after broadcasting SAVED. Every failure, whether bad arguments or an
     * IOException, falls through to ERROR_SAVING and an error broadcast. The new loader is stored
     * in playlistLoader, so a later CANCEL targets the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }

        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every transition is stored, so getStatus and the is* queries see the latest state from any
     * component sharing these preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel any playlist load/expand process that is
                // in progress
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the service once cancelled
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is included so receivers can tell which operation failed and why. The
        // filename and playlist ID are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
