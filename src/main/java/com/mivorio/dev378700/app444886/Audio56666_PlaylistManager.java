/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by intents
 * whose actions and extras are defined at the end of the class. Each job records its progress
 * through setStatus, which keeps the value in a volatile field and also commits it to shared
 * preferences, so static helpers like getStatus can read it from anywhere with a context. Results
 * go out as local broadcasts. The loaded or expanded playlist is kept in a static field that later
 * EXPAND and SAVE jobs read, so those jobs fail when no earlier LOAD, EXPAND or setLoadedPlaylist
 * has filled it. CANCEL is acted on in onStartCommand before queueing: it flags the instance and
 * cancels the current loader and expander while their job runs.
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

public class Audio56666_PlaylistManager extends IntentService
{
	// Defaults to 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile; broadcastError and broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Set on the main thread when CANCEL arrives and read by the worker; nothing here resets it,
	 * so it stays true for this instance's remaining jobs.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Each job replaces these with a fresh loader or expander, and the references let
	 * onStartCommand and onDestroy cancel the work in progress from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Shared across service instances: set by the loaded and expanded broadcasts and by
	 * setLoadedPlaylist, and read as the input to EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The preference is committed synchronously, so a getStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Reads only the persisted value, so callers need no service instance; with no stored key the
	 * result is UNKNOWN, and a stored string that is not an enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		// Reads the status once so both comparisons test the same snapshot.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The name passed to IntentService labels its worker thread; UNKNOWN is held in memory only
	 * until the first setStatus persists a value.
	 */
	public Audio56666_PlaylistManager()
	{
		super(Audio56666_PlaylistManager.class.getSimpleName());

		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// IntentService queues intents and handles them one at a time, so CANCEL is acted on
			// here on the main thread rather than waiting behind the running job; the volatile
			// fields let the worker see it.
			if (Audio56666_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader whose job set status SAVING is left running; any other loader is cancelled only
		// while it is still loading or running.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is fresh enough; otherwise
	 * null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the load was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				long timeNow = System.currentTimeMillis();

				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long timeModified = playlistStore.timestamp;
					// With the default max age, a file modified 90,000,000 ms ago is older than
					// 86,400,000 and is STALE; a timestamp in the future gives a negative age,
					// also STALE. A max age of 0 or less accepts any age.
					long timeStampAge = timeNow - timeModified;
					if ((maxAgeMillisecs <= 0L) || ((timeStampAge >= 0L) && (timeStampAge <= maxAgeMillisecs)))
					{
						result = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is recorded even if a cancel arrives during read, but AudioService
						// is told only when it did not.
						if (!playlistStore.isCancelled()) {
							AudioService.onPlaylistLoaded(result);
						}
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is an IOException, so this clause must come first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Null or empty input fails with ERROR_SAVING before any loader exists; otherwise a new loader
	 * wrapping the playlist replaces playlistStore, and the SAVING status makes onDestroy leave it
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
		{
			return;
		}

		try
		{
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio56666_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				final String filename = intent.getStringExtra(Audio56666_PlaylistManager.EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default; createLoadIntent instead sets
				// 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(Audio56666_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio56666_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && ("".equals(filename) == false))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The CANCEL flag or a cancelled loader or expander turns any result into
					// CANCELLED_LOADING, dropping a playlist already read; a null playlist here
					// covers stale, missing, unreadable and failed loads alike.
					if (!cancelRequested && (((playlistStore == null) || !playlistStore.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio56666_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the shared playlist; without one it fails at once with no
				// filename or id in the error.
				final Playlist originalPlaylist = Audio56666_PlaylistManager.loadedPlaylist;
				String originalPlaylistId = null;
				if (originalPlaylist != null)
				{
					originalPlaylistId = originalPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra(Audio56666_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio56666_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio56666_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio56666_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio56666_PlaylistManager.EXTRA_FILENAME);
				// A null filename still passes the empty-string test, so with the flag set
				// savePlaylist is reached and reports ERROR_SAVING; an empty filename skips saving
				// with no report.
				final boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra(
						Audio56666_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				if (cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				else if (originalPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The expander keeps the original id and title and copies artist, artwork,
						// album and genre, so only the track list comes from the four string
						// arrays.
						playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (playlistExpander != null)
						{
							// A missing id defaults to 0, which names no resource, so
							// getStringArray would throw Resources.NotFoundException.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							playlistExpander.artist = originalPlaylist.artist;
							playlistExpander.artwork = originalPlaylist.artwork;

							playlistExpander.album = originalPlaylist.album;
							playlistExpander.genre = originalPlaylist.genre;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander's cancelled state is checked after build, so a CANCEL during
				// expansion yields CANCELLED_EXPANDING even when a playlist was built.
				if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which
						// broadcastPlaylistExpanded also stores and announces.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// The expanded broadcast is sent before the file write starts; the save
						// reports its own outcome as a saved or error broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			}
			else if (Audio56666_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the static field holds; a null one ends in ERROR_SAVING.
				final Playlist playlist = Audio56666_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra(Audio56666_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (Audio56666_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * All failures share one ERROR action; receivers tell them apart by EXTRA_STATUS, which
	 * carries the status just set, plus the filename or playlist id when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The shared playlist is updated before sending, so a receiver that calls
			// getLoadedPlaylist gets the one announced.
			loadedPlaylist = playlist;

			broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Like the expanded broadcast, it stores the playlist in the static field first and sends only
	 * its id, not the playlist itself.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			loadedPlaylist = playlist;

			broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Sent for any null result from loadPlaylist; EXTRA_STATUS tells STALE, NOT_FOUND and
	 * ERROR_LOADING apart, and shows LOADING after a failed load.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(Audio56666_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Action and broadcast names start with this prefix; the EXTRA_ keys use their own, different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Builds an explicit LOAD intent for this service; with max age 0 the file's timestamp is
	 * never checked, so only a missing, unreadable or failed load prevents loading.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(Audio56666_PlaylistManager.ACTION_LOAD, null, context, Audio56666_PlaylistManager.class);

		result.putExtra(Audio56666_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio56666_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * These are computed at class initialization, so they are not compile-time constants and
	 * cannot be switch case labels; onHandleIntent compares them with equals instead.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
}
