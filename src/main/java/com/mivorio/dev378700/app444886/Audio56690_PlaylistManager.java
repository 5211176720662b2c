/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. A loaded or expanded
 * playlist is kept in the static sharedPlaylist field, which expand and save then read, so a load
 * (or setSharedPlaylist) has to come before either. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, which the static isLoading, isExpanding
 * and isSaving helpers read back from any context. A cancel intent is handled in onStartCommand on
 * the main thread, where it flags the running loader or expander and stops the service, and the
 * load and expand paths check those flags before broadcasting.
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

public class Audio56690_PlaylistManager extends IntentService {

	/**
	 * Intent actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app444886.Audio56690.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app444886.Audio56690.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app444886.Audio56690.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app444886.Audio56690.PlaylistManager.action.CANCEL";

	/**
	 * Prefix for the broadcast actions, also returned by getKeyPrefix so receivers can build the
	 * same action strings.
	 */
	private static final String PACKAGE_KEY = "com.mivorio.dev378700.app444886.Audio56690.PlaylistManager.";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_KEY + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_KEY + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_KEY + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_KEY + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PACKAGE_KEY + "broadcast.ERROR";

	/**
	 * Extra keys carried by both request intents and result broadcasts; EXTRA_STATUS holds a
	 * PlaylistStatus name.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";

	/**
	 * SharedPreferences file and key under which setStatus stores the latest status name for
	 * readStatus.
	 */
	private static final String KEY_STATUS = "STATUS";
	private static final String PLAYLIST_MGR_PREFS = "com.mivorio.dev378700.app444886.Audio56690.PlaylistManager";

	/**
	 * Last playlist loaded or expanded; expand and save read it, and the broadcast methods replace
	 * it before sending so receivers can fetch it with getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because onHandleIntent updates it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio56690_PlaylistManager() {
		super("Audio56690_PlaylistManager");
	}

	/**
	 * Current loader and expander, volatile so onStartCommand and onDestroy on the main thread see
	 * the ones the worker thread created; savePlaylist reuses loader for its save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Set once a cancel intent arrives and never cleared for this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// Results go out through LocalBroadcastManager, so only receivers in this app's process
		// see them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, loader holds the save loader, so the SAVING check keeps destruction from
		// marking a running save as cancelled.
		if ((status != PlaylistStatus.SAVING) && ((loader != null) && (loader.isPending() || loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((builder != null) && ((builder.isPending()) || (builder.isRunning()))) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing filename fails before any loader is created, and the error
				// broadcast carries ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Returns null when the file is missing, stale, failed or cancelled; loadPlaylist
				// has already set the status for the missing, stale and IO-error cases.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Don't broadcast the result if loading was cancelled.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					// The status sent here says why, such as NOT_FOUND, STALE or ERROR_LOADING, or
					// still LOADING if the loader reported failure without throwing.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist a previous load stored; with none, it fails
				// with ERROR_EXPANDING and neither filename nor id.
				Playlist simplePlaylist = sharedPlaylist;
				if (simplePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String simplePlaylistId = simplePlaylist.id;
				Playlist expandedPlaylist = null;
				// A missing extra leaves an id of 0, which Resources.getStringArray rejects by
				// throwing NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check, so with the flag set it reaches
				// savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Even when cancelled, the checks below still run.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, simplePlaylistId);
					return;
				}
				else {
					Resources r = null;
					if (simplePlaylist != null) {
						r = this.getResources();
						if (r != null) {
							// Header fields are copied from the simple playlist, while the four
							// string arrays supply the tracks and go to addTracks in this order.
							builder = new Playlist.PlaylistExpander(simplePlaylist.id, simplePlaylist.name);
							if (builder != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								builder.author = simplePlaylist.author;
								builder.imageUrl = simplePlaylist.imageUrl;
								builder.description = simplePlaylist.description;
								builder.link = simplePlaylist.link;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// The expander may have been cancelled from onStartCommand while building; that
				// outcome takes precedence over any built result.
				if ((builder != null) && (builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, simplePlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, and the broadcast then replaces
					// sharedPlaylist with the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					// Saving runs on this same worker thread after the expanded broadcast, moving
					// status on to SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, simplePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}

	}

	/**
	 * Lets other components read the last status without reaching this service; returns UNKNOWN
	 * until a status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	static Intent createLoadIntent(Context pkgContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, pkgContext, Audio56690_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getKeyPrefix() {
		return PACKAGE_KEY;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Deferred status applied after the try block; null leaves the status as it was.
			PlaylistStatus setStatus = null;
			try {
				// Time is taken before load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp two hours old gives age 7200000,
					// which passes; a timestamp in the future gives a negative age and marks it
					// STALE; maxAge 0 skips the check.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						result = loader.read(this);
						// FRESH is set at once rather than deferred, and AudioService is told only
						// if no cancel arrived during read.
						setStatus(PlaylistStatus.FRESH);
						if (!loader.isCancelled()) {
							AudioService.onPlaylistLoaded(result);
						}
					}
					else {
						setStatus = PlaylistStatus.STALE;
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (setStatus != null) {
				setStatus(setStatus);
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the value as soon as
	 * this returns.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status already in the field, so callers set it before calling this; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load loader, which is what the SAVING check in onDestroy relies on.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving too, since an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending so receivers calling getSharedPlaylist get this playlist; the
		// intent itself carries only its id.
		sharedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same ordering as the expanded broadcast: the shared playlist is set before receivers
		// hear of it.
		sharedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
