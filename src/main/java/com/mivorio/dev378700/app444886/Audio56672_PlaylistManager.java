/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent's action string. Each step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so the static readStatus, isLoading, isSaving
 * and isExpanding helpers can query progress from any Context without this instance. Results go
 * out as local broadcasts carrying the filename, playlist id or status name, and a loaded or
 * expanded playlist is kept in the static currentPlaylist and handed to AudioService. A cancel
 * intent is caught in onStartCommand on the main thread, which sets flags on this service, the
 * loader and the expander that the worker checks between steps. Expanding works on
 * currentPlaylist, so a load or setCurrentPlaylist has to come first.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app444886.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app444886.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56672_PlaylistManager extends IntentService {
    /**
     * The action strings below are the values onHandleIntent compares against the incoming
     * intent's action.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.action.EXPAND";

    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Name of the preferences file that setStatus writes and the static readStatus reads; both
     * sides must use this same name and the STATUS key.
     */
    private static final String PREFS_KEY = "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Use a playlist parser/loader strategy.
    private volatile PlaylistLoader loader;
    /**
     * Replaced on each expand request and read by onDestroy and onStartCommand to cancel a running
     * expansion.
     */
    private volatile PlaylistExpander expander;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread between load and
     * expand steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is
     * reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio56672_PlaylistManager() {
        // The name passed to the superclass names the IntentService worker thread.
        super("Audio56672_PlaylistManager");
    }

    /** Creates an intent to load a playlist from the specified file. */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56672_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // By default, always load playlist regardless of age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        
        if (loader != null) {
	        try {
	            // Calculate how many milliseconds old the playlist is.
	            long playlistTime = System.currentTimeMillis();
				loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
		            // Example: if the loader's timestamp is 5,000 ms before playlistTime,
		            // playlistAge is 5000, which passes any maxAge of 5000 or more.
		            long playlistAge = playlistTime - loader.timestamp;
		            // A maxAge of zero or less turns off the age check; with a limit set, a
		            // timestamp later than now gives a negative age and counts as stale.
		            if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
		                playlist = loader.read(this);
		                setStatus(PlaylistStatus.FRESH);
		                
		                // Pass the loaded playlist to the service.
		                if (!cancelled && !loader.isCancelled()) {
		                    // AudioService only gets the playlist if neither this service nor the
		                    // loader was cancelled meanwhile.
		                    AudioService.onPlaylistLoaded(playlist);
		                }
		            } else {
		                setStatus(PlaylistStatus.STALE);
		            }
	            } else if (loader.hasFailed()) {
	                // A loader that was cancelled without failing sets no status here, leaving
	                // LOADING; onHandleIntent then reports it as CANCELLED_LOADING.
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException ex) {
	            // FileNotFoundException is a subclass of IOException, so it has to be caught first
	            // to be reported as NOT_FOUND.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
	            ex.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /** Saves a playlist to the specified file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // This replaces the loader field, so a later onDestroy or cancel acts on the saving
            // loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and broadcast at the end for the failure
                // paths only.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, so callers treat an expansion as busy
        // either way.
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // The broadcast manager has to exist before onHandleIntent runs, because every path there
        // can send a broadcast.
        super.onCreate();

        // Get broadcast manager for sending notifications back.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading/parsing of the playlist unless it is being saved.
        if (!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Left alone while status is SAVING, so a save in progress is not cut short on
            // shutdown.
            loader.state = PlaylistLoader.State.CANCELLED;
        }

        // Cancel expanding of the playlist if still running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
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
                // When the extra is missing the limit is one day, 1000 × 60 × 60 × 24 = 86,400,000
                // ms; createLoadIntent always sets 0, which turns off the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
                // A missing filename gives ERROR_LOADING and an error broadcast whose filename
                // extra is left out when the value is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
	                Playlist playlist = loadPlaylist(filename, maxAge);
	                // Cancellation wins over a result, so even a loaded playlist is reported as
	                // CANCELLED_LOADING; expander may still hold one from an earlier expand on
	                // this instance.
	                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else if (playlist != null) {
	                    if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                        // Save a copy of the current playlist object.
	                        currentPlaylist = playlist;
	
	                        // Add the filename to the intent.
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
	                        // Save the ID of the playlist that was loaded.
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	                        // Sent after currentPlaylist is updated, so a receiver calling
	                        // getCurrentPlaylist sees the new playlist.
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                } else {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // status still holds what loadPlaylist set, such as STALE or NOT_FOUND, or
	                    // ERROR_LOADING if the loader failed. Receivers read it from this extra.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
	                // The id is taken before expanding so the error broadcasts below can still
	                // name the source playlist.
	                String playlist_id = playlist.id;
	                // Each resource id defaults to 0 when absent, and getStringArray throws
	                // Resources.NotFoundException for an id it cannot find, so callers must pass
	                // all four.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes the empty check, so with the flag set savePlaylist
	                // gets null and ends in ERROR_SAVING after a successful expansion.
	                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
	                Playlist newPlaylist;
	                // A cancel that came before this point ends the request at once with
	                // CANCELLED_EXPANDING and no expansion.
	                if (cancelled) {
	                    newPlaylist = null;
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
	                } else if (playlist != null) {
		                Resources res = this.getResources();
	                    if (res != null) {
	                        newPlaylist = null;
	                        // The new expander takes the source playlist's id, title, artist,
	                        // artwork, album and genre before the tracks are added.
	                        expander = new PlaylistExpander(playlist.id, playlist.title);
	                        if (expander != null) {
	                            String[] files = res.getStringArray(filesResId);
	                            String[] titles = res.getStringArray(titlesResId);
	                            String[] descriptions = res.getStringArray(descriptionsResId);
	                            String[] trackTypes = res.getStringArray(trackTypesResId);
	                            expander.artist = playlist.artist;
	                            expander.artworkUrl = playlist.artworkUrl;
	                            expander.album = playlist.album;
	                            expander.genre = playlist.genre;
	                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                        }
	                    } else {
	                        newPlaylist = null;
	                    }
	                } else {
	                    newPlaylist = null;
	                }
	
	                // An expander cancelled during addTracks or build is reported as cancelled
	                // rather than as a failure.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist_id);
	                } else if (newPlaylist == null) {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlist_id);
	                } else {
	                    // Status is set first, then AudioService is told, then currentPlaylist is
	                    // replaced and the broadcast sent, and last the optional save runs.
	                    setStatus(PlaylistStatus.EXPANDED);
	                    
	                    // Let the service know the expanded playlist.
	                    AudioService.onPlaylistExpanded(newPlaylist);
	
	                    if (newPlaylist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                        // Save a copy of the current playlist object.
	                        currentPlaylist = newPlaylist;
	
	                        // Save the ID of the playlist that was expanded.
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	
	                    // Saving runs on the same worker thread, so status moves from EXPANDED to
	                    // SAVING and then SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                        savePlaylist(newPlaylist, filename);
	                    }
	                }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
	            // savePlaylist sets SAVING again on valid input or ERROR_SAVING otherwise; a null
	            // currentPlaylist always ends in ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel intent handled by onStartCommand().
            }
        }
    }
    
    /**
     * IntentService runs onStartCommand on the main thread, so a cancel takes effect while the
     * worker is still busy instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if it is a cancel intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Mark the intent cancelled.
            cancelled = true;

            // Stop loading/parsing of the playlist.
            if (loader != null) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }

            // Cancel expanding of the playlist if still running.
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service.
            stopSelf();
        }
        
        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Add the filename to the intent.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPref(PREFS_KEY_STATUS, newStatus);
    }
    
    private void putStatusPref(String prefsKeyHeight, PlaylistStatus value) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKeyHeight, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows it goes out.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // status holds the value set just before each call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING, so receivers can tell what failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        // Local broadcasts go only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
