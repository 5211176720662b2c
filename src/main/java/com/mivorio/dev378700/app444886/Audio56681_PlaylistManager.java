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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Results go out
 * as local broadcasts, and every status change is also committed to shared preferences so
 * getStatus can read it from other components.
 */
public class Audio56681_PlaylistManager
		extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "com.mivorio.dev378700.app444886.Audio56681.PlaylistManager";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, well under the int limit of 2,147,483,647, so the int
	 * multiplication cannot overflow. It applies only to LOAD intents that lack the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 24 hours

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static so the playlist outlives each service instance; getCurrentPlaylist and
	 * setCurrentPlaylist share it.
	 */
	private static Playlist currentPlaylist;

	public Audio56681_PlaylistManager() {
		super("Audio56681_PlaylistManager");
	}

	/**
	 * Passing 0 makes loadPlaylist skip the staleness check, so DEFAULT_MAX_AGE never applies to
	 * intents built here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio56681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 never treats the playlist as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is handled here on the main thread because onHandleIntent would only reach it after
	 * the current LOAD, EXPAND or SAVE finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancelled flag so we never broadcast PLAYLIST_LOADED.
				cancelled = true;
				// Set the loader & expander state to cancelled to abort any loading or expanding currently in progress.
				if (playlistLoader != null) {
					// Unlike onDestroy, this aborts the loader even while a save is in progress.
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}

		// The super call still queues every intent, CANCEL included; onHandleIntent ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Destroys this manager, aborting any loading in progress unless it is saving and cancelling any expanding in progress.
	 */
	@Override
	public void onDestroy() {
		// Don't abort the loader while saving so the save can finish.
		if (status != PlaylistStatus.SAVING) {
			// Set the loader state to cancelled to tell it to cancel loading or expanding currently in progress.
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles an intent.
	 *
	 * @param intent the intent to handle.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the filename is checked, so a null or empty filename ends
				// as ERROR_LOADING and the broadcast carries that status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a successful read: the playlist is dropped, not
					// stored in currentPlaylist, and an error is broadcast instead.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// broadcast PLAYLIST_LOADED
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// broadcast PLAYLIST_NOT_LOADED
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers use this status, typically STALE, NOT_FOUND or ERROR_LOADING,
						// to tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// All four array ids must be supplied; a default of 0 makes getStringArray
					// throw Resources.NotFoundException.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check, so saving can be requested
					// without one; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expand the playlist
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesArrayId);
								final String[] titlesArray = resources.getStringArray(titlesArrayId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
								expander.settings = currentPlaylist.settings;
								expander.sortOrder = currentPlaylist.sortOrder;
								expander.lastModified = currentPlaylist.lastModified;
								expander.options = currentPlaylist.options;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// Set to expanded
						setStatus(PlaylistStatus.EXPANDED);
						// Update the service's playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// broadcast PLAYLIST_EXPANDED
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio56681_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist if requested.
						if (saveAfterExpanding) {
							// This runs after the EXPANDED broadcast on the same thread, so
							// receivers see PLAYLIST_EXPANDED before any SAVED or error broadcast.
							savePlaylist(expandedPlaylist, filename);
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
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the static field holds; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(Audio56681_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing (onStartCommand should have caught this and taken care of it).
			}
		}
	}

	/**
	 * Loads the playlist from the specified file unless it is older than the max age.
	 *
	 * @param filename the filename of the playlist to load.
	 * @param maxAgeMillisecs the max age of the playlist in milliseconds before it is considered stale (0 or less for no limit).
	 * @return the playlist if it was loaded, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is captured before opening, so time spent opening the file is not
				// counted in the age.
				final long curTimeMillisecs = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, with a max age of 86,400,000 and a file modified 25 hours ago,
					// the age is 90,000,000 and the playlist is STALE. A modified time in the
					// future gives a negative age, which is also stale.
					final long playlistAgeMillisecs = curTimeMillisecs - playlistLoader.timestamp;
					// If a max age is set and the age is negative or greater than the max age we treat it as stale.
					if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
						// Set to stale and return null (the playlist is stale).
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						// Set to loaded
						setStatus(PlaylistStatus.FRESH);
						// Update the service's playlist
						if (!playlistLoader.isCancelled()) {
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			}
			catch (FileNotFoundException e) {
				// Set to not found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				// Set to error loading
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the playlist to the specified filename.
	 *
	 * @param playlist the playlist to save.
	 * @param filename the filename of the playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all end in ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets CANCEL and onDestroy reach the writer; onDestroy
			// leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return; // Success
				}
				catch (IOException e) {
					e.printStackTrace();
					// Fall through to set error saving
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Status is always included, but filename and playlist id only when non-null, so receivers
	 * must handle either one being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast the error to any listening activities
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sets the current status.
	 *
	 * @param newStatus the new status to set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Every transition is persisted, so getStatus reflects the last state even after this
		// service instance is gone.
		status = newStatus;
		// Save status preference
		saveStatusPreference("STATUS", status);
	}

	/**
	 * Saves the status to the preferences.
	 *
	 * @param statusPrefName the ID to use when saving the status to the preferences.
	 * @param status the status to save.
	 */
	private void saveStatusPreference(String statusPrefName, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(statusPrefName, status.name());
				// commit writes synchronously, so a reader in another component sees the new
				// status as soon as this returns. This is called from the worker thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Gets the current status of a manager by looking in the preferences.
	 *
	 * @param contextWrapper the context wrapper (usually an activity).
	 * @return the status of the manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final String statusPref = "STATUS";
			if (prefs.contains(statusPref)) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// constant, so renaming a PlaylistStatus value breaks previously stored statuses.
				status = PlaylistStatus.valueOf(prefs.getString(statusPref, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio56681_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The result comes from the last committed preference, not from a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
}
