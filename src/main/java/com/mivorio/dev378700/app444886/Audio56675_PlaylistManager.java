/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action, and
 * those branches call loadPlaylist and savePlaylist. Every step records a PlaylistStatus through
 * setStatus, which keeps it in a volatile field and also writes it to shared preferences, so the
 * static query methods can read it without a service instance. The static currentPlaylist is
 * shared state: a successful load or expand replaces it, and expand and save read it. Cancel
 * requests arrive in onStartCommand, which flags the running loader and expander; the worker
 * thread checks those flags after each step.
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

public class Audio56675_PlaylistManager extends IntentService {

	// Actions for intents received.
	private static final String ACTION_BASE = getPrefix() + "action.";
	/**
	 * The action strings all start with getPrefix(), so senders must build intents with these
	 * constants or newLoadIntent.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String BROADCAST_BASE = getPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Extra keys use their own prefix rather than getPrefix(), so they only match when these
	 * constants are used.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev378700.app444886."
			+ "PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	// Status is persisted for query (if not current).
	private static final String PREFS_NAME = "com.mivorio.dev378700.app444886.Audio56675.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	// Time in milliseconds since last save we're ok with using stored playlist
	// w/o
	// reloading (24 hours).
	private static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * When this extra is absent, a load falls back to MAX_AGE_MILLISECS; a value of 0 or less
	 * turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "MAX_AGE_MILLISECS";

	// Extras for expand request.
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	/**
	 * Each of these ids defaults to 0 when missing, and the expand branch passes all four to
	 * Resources.getStringArray.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+ "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "SAVE_AFTER_EXPANDING";

	
	
	/**
	 * Assigned in onCreate; every broadcast helper depends on it being set.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, cached reference to the current playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Audio56675_PlaylistManager() {
		super("Audio56675_PlaylistManager");
	}

	/**
	 * The max age is 0, so loadPlaylist skips the staleness check and reads the saved file however
	 * old it is.
	 */
	static Intent newLoadIntent(Context ctx, String fn) {
		Intent out = new Intent(ACTION_LOAD, null, ctx, Audio56675_PlaylistManager.class);
		out.putExtra(EXTRA_FILENAME, fn);
		out.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return out;
	}

	/**
	 * Returns the last persisted status, or UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
			String statusName = sp.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	

	public static String getPrefix() {
		return "com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Otherwise
	 * the playlist is wrapped in a loader and written out: an IOException gives ERROR_SAVING,
	 * success gives SAVED and a saved broadcast. The loader is stored in the field, and because
	 * the status is SAVING, onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String fn) {
		if (playlist == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fn);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fn, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fn);
		}
	}

	private void broadcastSaved(String fn) {
		Intent out = new Intent();
		out.setAction(BROADCAST_PLAYLIST_SAVED);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(EXTRA_FILENAME, fn);
		broadcastManager.sendBroadcast(out);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * commit() writes synchronously, so getStatus called from elsewhere sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish; only a pending or
		// running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These checks read the persisted status, so they show the last recorded state even when no
	 * service instance is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		switch (status) {
		case LOADING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		switch (status) {
		case SAVING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	/**
	 * Is the playlist manager expanding a playlist?
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == getStatus(ctx);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error event with the current status.
	 * 
	 * @param fn
	 *            May be null
	 * @param playlistId
	 *            May be null
	 */
	private void broadcastError(String fn, String playlistId) {
		Intent out = new Intent();
		out.setAction(BROADCAST_ERROR);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(EXTRA_STATUS, status.name());
		if (fn != null) {
			out.putExtra(EXTRA_FILENAME, fn);
		}
		if (playlistId != null) {
			out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(out);
	}

	/**
	 * Returns null for a cancelled, failed, stale or missing file, and each of those cases except
	 * cancellation records a status. The caller relies on that status for the NOT_LOADED broadcast
	 * and checks the cancel flags itself.
	 */
	private Playlist loadPlaylist(String fn, long maxAgeMillis) {
		Playlist out = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return out;
		}
		PlaylistStatus newStatus;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, fn);
			// A cancelled read returns null without changing status, and a failed read sets
			// ERROR_LOADING. The caller then checks the cancel flags.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return out;
			}
			// Example: with a 24-hour limit of 86,400,000 ms, a file modified 25 hours ago is
			// 90,000,000 ms old, so it is STALE. A timestamp in the future gives a negative age
			// and is also STALE.
			long lastModifiedMillis = loader.timestamp;
			long timeSinceLastModified = now - lastModifiedMillis;
			if (maxAgeMillis > 0 && (timeSinceLastModified < 0 || timeSinceLastModified > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return out;
			}
			// FRESH is set even when the loader was cancelled during the read; onHandleIntent then
			// overrides it with CANCELLED_LOADING.
			out = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			if (!loader.isCancelled()) {
				AudioService.onPlaylistLoaded(out);
			}
			return out;
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);
		return out;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for a single worker thread, but this method runs on the
		// main thread. Handling cancel here reaches a job that is already running instead of
		// waiting behind it. The cancel intent is still queued by super, and onHandleIntent
		// ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before any work, so isLoadingOrExpanding reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);
			String fn = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_AGE_MILLISECS);
			if (fn == null || "".equals(fn)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fn, null);
				return;
			}
			Playlist playlist = loadPlaylist(fn, maxAgeMillis);
			// Cancellation is checked after the load, so it overrides any result, including a
			// playlist that was read.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fn, null);
			} else if (playlist == null) {
				Intent out = new Intent();
				out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				out.addCategory(Intent.CATEGORY_DEFAULT);
				out.putExtra(EXTRA_STATUS, status.name());
				out.putExtra(EXTRA_FILENAME, fn);
				broadcastManager.sendBroadcast(out);
			} else {
				if (playlist != null) {
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_LOADED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					out.putExtra(EXTRA_FILENAME, fn);
					out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(out);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs an earlier successful load or a setCurrentPlaylist call; otherwise
			// it ends with ERROR_EXPANDING.
			final Playlist origPlaylist = currentPlaylist;
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = origPlaylist.id;
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			final String fn = intent.getStringExtra(EXTRA_FILENAME);
			// A null name passes this test. If the flag is set, savePlaylist receives null and
			// reports ERROR_SAVING after the expand has already succeeded.
			final boolean isSaveAfterExpandingNeeded = !"".equals(fn)
					&& intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// The new playlist keeps the original id and source; the lines below copy
					// name, type, description and sort order.
					expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.source);
					if (expander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						// Steal the other info from the existing playlist.
						expander.name = origPlaylist.name;
						expander.type = origPlaylist.type;
						expander.description = origPlaylist.description;
						expander.sortOrder = origPlaylist.sortOrder;
						newPlaylist = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// The expander's cancel state is checked before the result, so a cancel during the
			// build wins over a playlist that was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before currentPlaylist is replaced
				// by it.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_EXPANDED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					out.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(out);
				}
				// The save runs after the expanded broadcast, so receivers see EXPANDED and then a
				// saved or error broadcast.
				if (isSaveAfterExpandingNeeded) {
					savePlaylist(newPlaylist, fn);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; if nothing was loaded, savePlaylist gets null
			// and reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String fn = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fn);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancel requests are handled in onStartCommand.
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
