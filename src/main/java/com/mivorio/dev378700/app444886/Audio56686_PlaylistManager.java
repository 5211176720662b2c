/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can poll it through the static getStatus
 * helpers. Outcomes go out as local broadcasts. A static current playlist carries data between
 * actions: a successful LOAD or EXPAND replaces it, EXPAND uses it as its input, and SAVE writes
 * it. CANCEL is acted on in onStartCommand on the main thread, so it reaches a job that is already
 * running; the volatile fields exist for that cross-thread signal.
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

/**
 * Background service that loads, expands and saves playlists
 */
public class Audio56686_PlaylistManager extends IntentService {

	/**
	 * Creates an intent that loads a playlist
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		// The explicit component sends the intent to this service. A max age of 0 turns off the
		// staleness check in loadPlaylist, unlike the one-day default used when the extra is
		// absent.
		Intent i = new Intent("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.LOAD", null, c,
				Audio56686_PlaylistManager.class);
		i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last persisted status. It is read on the main thread in onDestroy and written on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields so onStartCommand and onDestroy can cancel whichever loader or expander is in
	 * flight.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared by every caller in the
	 * process.
	 */
	private static Playlist currentPlaylist;

	public Audio56686_PlaylistManager() {
		super("Audio56686_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
	 * status. Age example with the default maximum of 86,400,000 ms: timestamp 1,000 and a clock
	 * reading of 90,000,000 give an age of 89,999,000. That exceeds the maximum, so the result is
	 * STALE and null. A timestamp later than the clock gives a negative age, which also counts as
	 * stale. The clock is read before load, so time spent loading does not add to the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// If the loader was cancelled but did not fail, neither branch runs. The status
				// stays LOADING and onHandleIntent then reports the cancellation.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTimeMillis - playlistLoader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Cancellation can arrive between read and this check. The status is already
					// FRESH, but AudioService is not told.
					if (!playlistLoader.isCancelled()) {
						AudioService.onPlaylistLoaded(p);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the same preferences file that putStatus writes. Any context in the app can therefore
	 * see the worker's progress, and the result is UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper _mainActivity) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = _mainActivity.getSharedPreferences(
				"com.mivorio.dev378700.app444886.Audio56686.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusString);
		}
		return s;
	}

	/**
	 * Matches the action, broadcast and preferences names, but not the extra keys, which use a
	 * shorter prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String fileName) {
		// Rejects a null playlist or an empty or null name before touching storage, and reports it
		// as a save error.
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the preferences together so getStatus callers and broadcastError see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus("STATUS", s);
	}

	/**
	 * Fired when the playlist has been saved
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev378700.app444886.Audio56686.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to getStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Fired when there is an error loading, expanding or saving
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so setStatus must run before this call for receivers
		// to see the right cause, such as CANCELLED_LOADING versus ERROR_LOADING.
		i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the checks below, each call reads the persisted status again rather than the instance
	 * field.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper c) {
		// EXPANDING counts as loading here and as saving in isSaving.
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path needs it. Local broadcasts stay within the app
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marking the loader cancelled is skipped while the status is SAVING, so a save is not
		// flagged as cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may redeliver a null intent, and there is nothing to do then.
		if (intent == null) {
			return;
		}
		Playlist p = null;
		final String action = intent.getAction();
		if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAgeMilliSecs = intent.getLongExtra(
					"com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// LOADING is already persisted, so an unusable name is turned into ERROR_LOADING and
			// announced.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			p = loadPlaylist(fileName, maxAgeMilliSecs);

			// The expander checked here may be left over from an earlier EXPAND handled by this
			// same instance.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent loaded = new Intent();
					loaded.setAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast so receivers calling
					// getCurrentPlaylist see the new one.
					Audio56686_PlaylistManager.setCurrentPlaylist(p);
					loaded.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", fileName);
					loaded.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(loaded);
				}
				return;
			} else {
				Intent loaded = new Intent();
				loaded.setAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND
				// or ERROR_LOADING.
				loaded.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS", status.name());
				loaded.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(loaded);
			}
		} else if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Taking a local copy keeps the input fixed even if the static field changes during
			// expansion.
			Playlist expandingPlaylist = currentPlaylist;
			String currPlaylistId = null;
			if (expandingPlaylist != null) {
				currPlaylistId = expandingPlaylist.id;
				final Resources r = getResources();
				// Missing resource extras default to 0, so callers are expected to supply all four
				// array ids.
				final int filesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
				// A null file name passes the empty-string test. If saving is requested,
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
				} else if (expandingPlaylist != null) {
					if (r != null) {
						playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id,
								expandingPlaylist.name);
						if (playlistExpander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							// The metadata is copied onto the expander so the built playlist keeps
							// the source's title, image, description and options.
							playlistExpander.title = expandingPlaylist.title;
							playlistExpander.image = expandingPlaylist.image;
							playlistExpander.description = expandingPlaylist.description;
							playlistExpander.options = expandingPlaylist.options;
							p = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked after expand returns because cancel can be called from the main thread
				// while expansion runs.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylistId);
					return;
				}
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						Intent loaded = new Intent();
						loaded.setAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						Audio56686_PlaylistManager.setCurrentPlaylist(p);
						loaded.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcastManager.sendBroadcast(loaded);
					}
					// The save runs after the broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(p, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currPlaylistId);
				}
			} else {
				// With no current playlist there is nothing to expand, and no id is available for
				// the error broadcast.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
			// Saves whatever the last successful LOAD or EXPAND left, and a null playlist becomes
			// ERROR_SAVING.
			savePlaylist(Audio56686_PlaylistManager.getCurrentPlaylist(), fileName);
		} else if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before super queues it for the worker.
		// CANCEL therefore takes effect while an earlier job is still running, and the queued
		// CANCEL later does nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.CANCEL".equals(action)) {
				// Once set, the flag makes both the LOAD and EXPAND paths report cancellation.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state =
							Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Requests that the service stop, after which onDestroy also cancels any pending
				// or running work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
