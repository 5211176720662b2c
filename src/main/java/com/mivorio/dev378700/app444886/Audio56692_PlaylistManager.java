/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through in-process local broadcasts. Callers start it with an action
 * intent, and createLoadIntent builds the load one. onHandleIntent dispatches on the action and
 * keeps the loaded or expanded playlist in the static currentPlaylist, which later expand and save
 * requests work on, so one of those must follow a load or setCurrentPlaylist. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so readStatus and the isXxx helpers
 * can query progress from any context. A cancel request is acted on in onStartCommand, on the main
 * thread, by flagging the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio56692_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the worker thread that IntentService creates.
	 */
	public Audio56692_PlaylistManager() {
		super("Audio56692_PlaylistManager");
	}

	/** 
	 * Action for loading a specified playlist.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Expands currentPlaylist with tracks from the string-array resources named by the *_RES_ID
	 * extras, and can save the result afterwards.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Saves currentPlaylist to the file named by EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Acted on in onStartCommand rather than as queued work.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast actions.
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finished without a playlist; EXTRA_STATUS holds the reason, such as STALE
	 * or NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS plus the filename and/or the playlist id when they are known.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extra parameters.
	private static final String PARAMS_EXTRA_PREFIX = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = PARAMS_EXTRA_PREFIX + "FILENAME";
	/**
	 * A missing extra means DEFAULT_MAX_AGE_MILLIS; a value of 0 or less accepts a saved playlist
	 * of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PARAMS_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Takes effect only when EXTRA_FILENAME is also given and is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PARAMS_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = PARAMS_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PARAMS_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PARAMS_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PARAMS_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = PARAMS_EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = PARAMS_EXTRA_PREFIX + "PLAYLIST_ID";

	// Persisted status.
	private static final String PREFS_NAME = "com.mivorio.dev378700.app444886.Audio56692.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * 86400000 = 24 × 60 × 60 × 1000 milliseconds, one day, used when a load intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Static so it outlives a single service instance: an IntentService stops once its queue is
	 * empty, and a later expand or save request in the same process must still find the playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Passing 0 as the max age makes loadPlaylist accept the saved file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio56692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Set by a cancel request and checked before load results are broadcast and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the saved timestamp is within maxAgeMillis. Otherwise it returns null, with status set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
				// Taken before loading, so the time spent reading the file doesn't count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// A non-positive maximum age accepts the saved playlist regardless of its age.
					long age = now - playlistLoader.timestamp;
					// Example: with a max of 86400000, a timestamp 90000000 ms before now gives an
					// age above the max, so STALE. A timestamp ahead of now gives a negative age,
					// also STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = playlistLoader.read(this);
						updateStatus(PlaylistStatus.FRESH);

						// A cancel that arrives during read still leaves the status FRESH, but
						// AudioService is not told about the playlist.
						if (!playlistLoader.isCancelled()) {
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
						updateStatus(PlaylistStatus.STALE);
				}
				else if (playlistLoader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)	{
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been persisted. The stored string must be an enum constant
	 * name, which is what persistStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null)
		{
			if (playlistManagerPrefs.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev378700.app444886.Audio56692.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Succeeds only for a non-null playlist and a non-empty filename. Every other case, and any
	 * IOException, falls through to ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{	
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null)
			{			
				try {
					playlistLoader.save(this, filename);

					updateStatus(PlaylistStatus.SAVED);

					// Broadcast saved message:
					broadcastSaved(filename);

					// Finished saving so can stop.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		// If we get here then we didn't successfully save the playlist for one reason or another
		updateStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory copy that onDestroy and the broadcasts use and the persisted copy that
	 * readStatus uses in step.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(KEY_STATUS, newStatus);
	}

	private void broadcastSaved(final String sourceRef) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, sourceRef);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * A null reference is left out of the intent. EXTRA_STATUS comes from the status field, so
	 * updateStatus must run before this.
	 */
	private void broadcastError(String sourceRef, String playlistRef) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (sourceRef != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, sourceRef);
		if (playlistRef != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistRef);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the other helpers, this reads the persisted status, so it reflects the last step
	 * recorded by any instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any intent is handled; every broadcast in this class sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// Abort any unfinished loader work unless a save is in progress, and any unfinished expansion.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the cancel flag, the loader's own state, or an
					// expander still flagged from an earlier expand in this instance.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						// A null playlist means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING, including when the loader reported failure. The
						// NOT_LOADED broadcast carries that status.
						if (playlist != null)
					{
							// Broadcast result:
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
						return;
					}
					else
					{
						// Overwrites whatever status loadPlaylist left, so a cancel always reports
						// CANCELLED_LOADING.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}		
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Copied to a local, so a setCurrentPlaylist call from another thread can't swap
				// the playlist partway through an expansion.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					String expandingForPlaylistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;

					// Each defaults to 0 when missing and must name a string-array resource for
					// getStringArray to succeed.
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpanded = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = (!"".equals(saveAfterExpanded) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						if (playlistToExpand != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (playlistExpander != null)
								{
									String[] expandedFiles = resources.getStringArray(filesRes);
									String[] expandedTitles = resources.getStringArray(titlesRes);
									String[] expandedDescriptions = resources.getStringArray(descriptionsRes);
									String[] expandedTrackTypes = resources.getStringArray(trackTypesRes);

									// Copies the descriptive fields so the expanded playlist keeps
									// them; the id and name are passed to the constructor.
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.category = playlistToExpand.category;
									playlistExpander.author = playlistToExpand.author;
									playlistExpander.image = playlistToExpand.image;

									expandedPlaylist = playlistExpander
											.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
								}
							}
						}
					}

					// A cancel during addTracks or build takes precedence over any built result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingForPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, in the same order the load
						// path uses.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast result:
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}		

						// Runs after the EXPANDED broadcast; the status then moves to SAVING and
						// on to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, saveAfterExpanded);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingForPlaylistId);
					}
				}
				else
				{
					// Reached when no playlist has been loaded or set.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Invalid input makes savePlaylist jump straight from here to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
	 * in-progress work at once instead of waiting behind it. The cancel intent still goes to super
	 * and is queued, and onHandleIntent ignores it.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				// If the intent-service is running then cancel any in progress action:
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Make sure the service will definitely stop:
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
