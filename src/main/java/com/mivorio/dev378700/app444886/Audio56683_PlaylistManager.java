/*
 * Runs playlist load, expand and save requests as an IntentService. Callers send intents
 * (createLoadIntent builds the load one), and onHandleIntent handles each one on the worker
 * thread. Results go out as local broadcasts that carry filename, playlist id or status extras. A
 * loaded or expanded playlist is kept in the static sharedPlaylist, which the expand and save
 * actions read, so a load or expand has to come first. Each step's status goes to a field and to
 * private SharedPreferences, so the static helpers can read progress from any context. A cancel
 * intent is handled in onStartCommand, which flags the running loader or expander and stops the
 * service.
 */
package com.mivorio.dev378700.app444886;

import static com.mivorio.dev378700.app444886.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56683_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance. Load and expand write it; expand and
	 * save read it. It stays null until a load succeeds.
	 */
	private static Playlist	sharedPlaylist = null;
	/**
	 * Name of the private preferences file that holds the persisted status under the "STATUS" key.
	 */
	private static final String prefsName = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_STATUS_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four fields are written on the worker thread in onHandleIntent and read or changed on
	 * the main thread in onStartCommand and onDestroy. Marking them volatile makes those writes
	 * visible across the two threads.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Returns a playlist only when the loader ends neither cancelled nor failed and the file is
	 * fresh enough. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING.
	 * Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, the age exceeds the
	 * limit, so the result is STALE and null. A negative age also counts as stale, and a
	 * maxAgeMillisecs of 0 skips the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load runs, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAgeMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0
							&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(STALE);
						playlist = null;
					} else {
						playlist = loader.read(this);
						setStatus(FRESH);
                        // Cancellation is checked again after read, so AudioService is not told
                        // about a cancelled load. onHandleIntent then still reports
                        // CANCELLED_LOADING.
                        if (!loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
					}
				} else {
					playlist = null;
				}
			} catch (FileNotFoundException e1) {
				setStatus(NOT_FOUND);
				playlist = null;
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a new loader, saves it, and broadcasts either
	 * SAVED or an error. Because the saving loader replaces the loader field, a cancel intent
	 * flags it, while onDestroy leaves it alone during SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(SAVED);
			sendPlaylistSavedBroadcast(filename);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * The field feeds the status extra in broadcasts, and the stored copy feeds the static
	 * helpers.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
        saveStatus("STATUS", status);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN until any status has been stored; otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(Audio56683_PlaylistManager.prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of prefsName, the ACTION_ strings and the broadcast action strings. The
     * extra keys use a shorter prefix without the Audio56683 segment, so they do not match it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.";
    }

	private void sendPlaylistSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Assigned in onCreate; the send methods below need it non-null, which holds for calls made
	 * from onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * The status extra copies the current status field, so callers set the status before sending.
	 * The filename and playlist id extras are added only when non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need only a context,
     * not a service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == LOADING || status == EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == SAVING || status == EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == EXPANDING;
	}

    public Audio56683_PlaylistManager() {
		super("Audio56683_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which makes loadPlaylist skip the staleness check. The 24-hour
	 * default in onHandleIntent applies only to intents without this extra.
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, c, Audio56683_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA,
				0 * 60 * 60 * 1000L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels an in-flight loader unless a save is under way, so a save is not interrupted. A
	 * running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoadingOrExpanding reports true for the whole load.
				setStatus(LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
				final long maxAgeMillisecs =
						intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA,
								24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist playlist = 
							loadPlaylist(filename, maxAgeMillisecs);
					// Any of these three flags wins over the result, giving CANCELLED_LOADING even
					// when a playlist was read.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is stored before the broadcast, so receivers that
						// call getSharedPlaylist see it.
						setSharedPlaylist(playlist);
						loadedIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					} else {
						// Reached with a null playlist and no cancellation. The status extra then
						// tells why, for example STALE, NOT_FOUND or ERROR_LOADING.
						final Intent errorIntent = new Intent();
						errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
						errorIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(errorIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the shared playlist's id, title and metadata plus
				// tracks from four string-array resources. Their IDs come from extras that default
				// to 0.
				setStatus(EXPANDING);
				final Playlist playlist = getSharedPlaylist();
				final String playlistId =
						(playlist != null) ? playlist.id : null;
				final int filesResId =
						intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
				final int titlesResId =
						intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId =
						intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int formatsResId =
						intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename =
						intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
				// Forced false for an empty filename. A null filename still passes through, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding =
						("".equals(filename) ? false :
							intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false));
				Playlist expandedPlaylist = null;
				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else {
					// Set only by a cancel intent in onStartCommand. Returning here skips the
					// expander entirely.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					} else {
						final Resources resources = getResources();
	
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] formats = resources.getStringArray(formatsResId);
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, formats).build();
							}
						}
					}
					// Checked after build, so a cancel that arrived while tracks were added
					// discards the built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The status becomes EXPANDED and the shared playlist is replaced before
						// the broadcast, so receivers see the expanded playlist.
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(expandedPlaylist);
						expandedIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
						// Saving runs after the expanded broadcast, so receivers get the expanded
						// broadcast first and then either the saved broadcast or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the shared playlist holds; if none has been loaded or expanded,
				// savePlaylist sets ERROR_SAVING.
				setStatus(SAVING);
				final Playlist playlist = getSharedPlaylist();
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
}
