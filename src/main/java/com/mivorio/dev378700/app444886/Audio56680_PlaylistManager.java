/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. Load reads a file through PlaylistLoader and checks its age. Expand merges resource
 * string arrays onto the current playlist through PlaylistExpander and can then save it. Save
 * writes the current playlist. Progress goes into a volatile status field and into a private
 * shared preference, which readStatus and the is* helpers read. Cancel requests are handled in
 * onStartCommand on the main thread. The static currentPlaylist links the actions: load and expand
 * set it, and expand and save read it.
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

public class Audio56680_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	private static final String ACTION_PREFIX = "com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";	
	/**
	 * This prefix lacks the Audio56680 segment that ACTION_PREFIX has, so senders and receivers
	 * must use these constants rather than rebuilding the keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";		
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	/**
	 * Equals 86,400,000 ms. It applies only when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 1 day
	private static final String STATUS = "STATUS";
	private static final String SHARED_PREFS = "com.mivorio.dev378700.app444886.Audio56680.PlaylistManager";
	/**
	 * Volatile so that onStartCommand on the main thread sees the loader and expander the worker
	 * thread created and can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	public static String getActionPrefix() {return ACTION_PREFIX;}

    private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and is shared across all queued
	 * requests.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist;	}
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) { currentPlaylist = newCurrentPlaylist; }

	public Audio56680_PlaylistManager() {
		super("Audio56680_PlaylistManager");
	}

    /**
	 * Create intent to load a playlist.
	 * @param context context
	 * @param playlistFileName filename of the playlist
	 * @return intent to start loading playlist
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		// An explicit intent to this service; once started, it is queued and later reaches
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio56680_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a file with any
		// timestamp is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);		
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or when the loader is cancelled or
	 * fails; the status field records which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the file's computed
				// age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeThen = loader.timestamp;
					long age = timeNow - timeThen;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// timeNow, age exceeds maxAge and the status becomes STALE. A timestamp in the
					// future gives a negative age and is also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Cancellation can arrive during read, so AudioService is notified only if
						// the loader is still live.
						if (!loader.isCancelled()) {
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

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefs = context.getSharedPreferences(SHARED_PREFS, Audio56680_PlaylistManager.MODE_PRIVATE);
		if (appPrefs != null && appPrefs.contains(STATUS)) {
			// The stored string must be a PlaylistStatus constant name; Enum.valueOf throws for
			// anything else.
			status = PlaylistStatus.valueOf(appPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand
        // request can end in a save.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// The field is written first because broadcastError reads it, and the preference lets
		// other components see the status through readStatus.
		storeStatusPref(STATUS, newStatus);		
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void storeStatusPref(String prefKey, PlaylistStatus pref) {
		SharedPreferences appPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString(prefKey, pref.name());
				// commit writes synchronously, so the stored status is already visible when the
				// broadcast that follows is received.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this method so that the error broadcast carries
		// the reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running request.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
	            // Nothing shown resets this flag, so later load or expand requests handled by this
	            // instance report cancellation.
	            cancelled = true;
	    		if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

                // Stored before validation, so isLoading reports true for the whole time the
                // request is handled.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after the load returns, so a cancel that arrives mid-load produces a
				// CANCELLED_LOADING error even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers can fetch the playlist with
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here can be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
					// when the loader failed or was cancelled without throwing.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(resultIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Resources resources;
				// Taking a snapshot of the static field means a later replacement does not change
				// this expansion partway through.
				Playlist inputPlaylist = currentPlaylist;
				String playlistId = null;
				boolean save = false;
				String saveFilename;

				if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
				}

				// All four resource IDs must be supplied; an absent one reads as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving needs both the flag and a filename that is not empty. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
				} else if (inputPlaylist != null && (resources = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
					if (expander != null) {
						String[] files  = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expander starts from the input playlist's base arrays; expand then
						// receives the resource arrays as the additions.
						expander.files = inputPlaylist.filesBase;
						expander.titles = inputPlaylist.titlesBase;
						expander.descriptions = inputPlaylist.descriptionsBase;
						expander.trackTypes = inputPlaylist.trackTypesBase;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				// The main thread may cancel the expander while expand runs, so its state is
				// checked again before the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(resultIntent);
					}
					if (save) {
						// The save outcome arrives as a separate saved or error broadcast, after
						// the expanded broadcast.
						savePlaylist(playlist, saveFilename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

			    // Stored here even for invalid input; savePlaylist sets SAVING again only when it
			    // goes on to write.
			    setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
            }
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running. Otherwise the loader is cancelled only while it is
		// loading or saving, and the expander is cancelled only while it is running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
