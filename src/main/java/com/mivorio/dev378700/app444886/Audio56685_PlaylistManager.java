/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist to a file.
 * onHandleIntent picks the path from the intent action. Each path records its progress as a
 * PlaylistStatus, which is kept in a field and also written to private shared preferences, so
 * static queries such as isLoading can read it from any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. Loaded and expanded playlists
 * become the static current playlist, which later expand and save requests work on. The cancel
 * action is acted on in onStartCommand, so it can flag the loader and expander that the worker
 * thread is still running.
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

public class Audio56685_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev378700.app444886.Audio56685.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras use their own prefix, separate from ACTION_PREFIX, so receivers must read them
	 * through these constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";

	private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent has no max-age extra;
	 * createLoadIntent always sends 0 instead.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Name of the shared preferences file that holds the persisted status, stored under STATUS_KEY
	 * as the enum constant's name.
	 */
	private static final String STATUS_PREFS_KEY = "com.mivorio.dev378700.app444886.Audio56685.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";


	/**
	 * Creates an intent to load a playlist from the specified filename, with no maximum age.
	 * Sets the following extras:
	 * <ul>
	 *     <li>{@link #EXTRA_PARAM_FILENAME}</li>
	 *     <li>{@link #EXTRA_PARAM_MAX_AGE_MILLISECS}</li>
	 * </ul>
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit class routes the intent to this service. A max age of 0 makes loadPlaylist
		// skip the staleness check entirely.
		Intent it = new Intent(ACTION_LOAD);
		it.setClass(context, Audio56685_PlaylistManager.class);
		it.putExtra(EXTRA_PARAM_FILENAME, filename);
		it.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, (long)0);

		return it;
	}



	/**
	 * Retrieve persisted status of playlist manager
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		// Returned when nothing has been stored yet, for example before the service has ever
		// handled an intent.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctxt.getSharedPreferences(
				STATUS_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// putStatus only writes name() values, so they read back cleanly.
			retVal = PlaylistStatus.valueOf(prefs.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return retVal;
	}


	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}


	/**
	 * The static field is shared across service instances in the process, and it is the playlist
	 * that the expand and save actions act on.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}


	/**
	 * The field feeds the status extras in broadcasts, while the persisted copy feeds the static
	 * query methods.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// Persist status in shared preferences
		putStatus(STATUS_KEY, status);
	}


	/**
	 * Returns the playlist only if the load completes without cancellation or failure and passes
	 * the age check; otherwise it returns null and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retVal = null;
		
	    	loader = new Playlist.PlaylistLoader();
	    	if (loader != null) {
	    		try {
				// The time is taken before the load, so the time the load itself takes does not
				// count toward the playlist's age.
				long changeMillis = System.currentTimeMillis();
	    			loader.load(this, filename);
	    			// On cancellation the status stays LOADING and null is returned; onHandleIntent
	    			// then reports the cancellation. A failure sets ERROR_LOADING.
	    			if (loader.isCancelled() || loader.hasFailed()) {
	    				// Playlist load was cancelled or not completed
	    				if (!loader.isCancelled()) {
	    					setStatus(PlaylistStatus.ERROR_LOADING);
	    				}
	    			} else {
					// Check playlist age, if applicable
					long ageMillis = changeMillis - loader.timestamp;
					// For example, with maxAgeMillis 86400000 and loader.timestamp 90000000 ms
					// before changeMillis, the age exceeds the limit and the result is STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal = loader.read(this);
		    				setStatus(PlaylistStatus.FRESH);
						// The loader can be cancelled from onStartCommand while read runs, so
						// AudioService is told only if no cancel arrived.
						if (!loader.isCancelled()) {
							AudioService.onPlaylistLoaded(retVal);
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
		
		return retVal;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			errorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader wrapping the playlist replaces the field, so onDestroy and
			// onStartCommand see the save rather than an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
		    	if (loader != null) {
		    		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
		    		} catch (IOException e) {
		    			e.printStackTrace();
					errorSaving = true;
		    		}
		    	} else {
		    		return;
		    	}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * The status extra is read from the field, so callers set the final status before calling
	 * this. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastEvent = new Intent();
		broadcastEvent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastEvent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastEvent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastEvent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastEvent);
	}

	
	private void broadcastSaved(String filename) {
		Intent broadcastEvent = new Intent();
		broadcastEvent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastEvent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastEvent);
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * EXPANDING also counts as loading. All three queries read the persisted value, so they report
	 * the last status written, even after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus stat = getStatus(ctxt);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return getStatus(ctxt) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus stat = getStatus(ctxt);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}


	/**
	 * This field is volatile because the worker thread writes it and onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on every load and save. It is volatile so that onStartCommand can reach the one
	 * currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private static Playlist currentPlaylist = null;
	
	/**
	 * Set by the cancel action and checked by both the load path and the expand path.
	 */
	private volatile boolean cancelled = false;
	
	public Audio56685_PlaylistManager() {
		super("Audio56685_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast methods can rely on this
		// field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled unless the status is SAVING, so a save in
		// progress is not cut off. A live expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Only cancel loading if the playlist isn't being saved
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel playlist expand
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
				String filename = intent.getStringExtra(
						EXTRA_PARAM_FILENAME);
				// The 24-hour default applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// If any cancel flag is seen, the status becomes CANCELLED_LOADING even when
					// loadPlaylist had already set FRESH, and an error is broadcast instead of the
					// result.
					if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							broadcastLoaded(filename, loadedPlaylist);
						} else {
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

			    	// Expansion works on the static current playlist, normally one set by an
			    	// earlier load or expand. If it is null, the result is ERROR_EXPANDING with an
			    	// error broadcast that has no ids.
			    	Playlist playlist = getCurrentPlaylist();

				Playlist expandedPlaylist = null;
				int addFilesResId = 0;
				int addTitlesResId = 0;
				int addDescsResId = 0;
				int addTypesResId = 0;
				String filename = "";
				boolean saveAfter = false;
				String srcPlaylistId = null;

				if (playlist != null) {
					srcPlaylistId = playlist.id;
					// Callers must supply all four ids, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					addFilesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					addTitlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					addDescsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					addTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename also passes this check; if saving is then requested,
					// savePlaylist reports ERROR_SAVING.
					if (!"".equals(filename)) {
						// Save playlist after expanding it
						saveAfter = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrives before the expander is built ends the request here,
					// without touching resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
				        		// The expander takes the source's id and name, then copies its
				        		// artist, genre, album and artwork; addTracks appends the four
				        		// arrays and build produces the new playlist.
				        		expander = new Playlist.PlaylistExpander(
				        				playlist.id, playlist.name);
				        		if (expander != null) {
				        			String[] addFilesArr = res.getStringArray(addFilesResId);
				        			String[] addTitlesArr = res.getStringArray(addTitlesResId);
				        			String[] addDescsArr = res.getStringArray(addDescsResId);
				        			String[] addTypesArr = res.getStringArray(addTypesResId);
			    					expander.artist = playlist.artist;
			    					expander.genre = playlist.genre;
			    					expander.album = playlist.album;
			    					expander.artwork = playlist.artwork;

				        			expandedPlaylist = expander.addTracks(addFilesArr, addTitlesArr,
				        					addDescsArr, addTypesArr).build();
				        		}
						}
					}
					// expander.cancel may be called from onStartCommand while addTracks runs; in
					// that case the built playlist is dropped and CANCELLED_EXPANDING is reported.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast. broadcastExpanded then
							// makes this the current playlist, and the save below uses the same
							// object.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								broadcastExpanded(expandedPlaylist);
							}
							// With saving, the status moves EXPANDED, then SAVING, then SAVED or
							// ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, srcPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

			    	// Saves whatever playlist is current at the moment the intent is handled; a
			    	// null playlist ends in ERROR_SAVING.
			    	Playlist playlist = getCurrentPlaylist();

				String filename = intent.getStringExtra(
						EXTRA_PARAM_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Broadcasts that a playlist has been loaded and makes it the current playlist. Includes the
	 * filename and the playlist Id.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastEvent = new Intent();
			broadcastEvent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before the broadcast goes out, so receivers that call
			// getCurrentPlaylist get the loaded one.
			currentPlaylist = playlist;
			broadcastEvent.putExtra(EXTRA_PARAM_FILENAME, filename);
			broadcastEvent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastEvent);
		}
	}

	/**
	 * Broadcasts that a playlist failed to load for the specified filename.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent broadcastEvent = new Intent();
		broadcastEvent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why the load failed: NOT_FOUND, STALE or ERROR_LOADING.
		broadcastEvent.putExtra(EXTRA_PARAM_STATUS, status.name());
		broadcastEvent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastEvent);
	}

	/**
	 * Broadcasts that a playlist has been expanded and makes it the current playlist. Includes the
	 * expanded playlist Id.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastEvent = new Intent();
			broadcastEvent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, as in broadcastLoaded, so receivers see the expanded playlist as
			// current.
			currentPlaylist = playlist;
			broadcastEvent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastEvent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may still be busy, so the flags can reach
		// a load or expand in progress. The cancel intent is still passed on to super, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel playlist loading and expanding
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				STATUS_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the static status queries see the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}
}
