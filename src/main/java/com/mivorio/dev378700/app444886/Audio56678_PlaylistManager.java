/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each result
 * through local broadcasts. The intent's action picks load, expand, save or cancel, and
 * onHandleIntent dispatches on it. setStatus updates the volatile field and also persists the
 * status, so the static helpers such as readStatus can answer from other components. A loaded or
 * expanded playlist is kept in the static sharedPlaylist, which later EXPAND and SAVE requests
 * read, so those requests depend on an earlier load or on setSharedPlaylist. Cancellation is
 * handled in onStartCommand, which runs on the main thread, so it can flag a loader or expander
 * that is still running.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56678_PlaylistManager extends IntentService
{
	/**
	 * SharedPreferences file that holds the single persisted status, stored under
	 * STATUS_PREFERENCE.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev378700.app444886.Audio56678.PlaylistManager";
	private static final String PREFIX = "com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";

	private static final String LOAD = PREFIX + "action.LOAD";
	private static final String EXPAND = PREFIX + "action.EXPAND";
	private static final String SAVE = PREFIX + "action.SAVE";
	private static final String CANCEL = PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";

	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREFERENCE = "STATUS";
	/**
	 * Used only when a LOAD intent has no max-age extra; 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, which is why it
	 * is volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a destroyed service instance between requests; it is replaced after a
	 * successful load or expand.
	 */
	private static Playlist sharedPlaylist;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio56678_PlaylistManager()
    {
        super("Audio56678_PlaylistManager");
	}

	/**
	 * Returns the same text as PREFIX, so callers can match the action and broadcast names built
	 * from it.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.";
	}

	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent load = new Intent(LOAD, null, context, Audio56678_PlaylistManager.class);
		load.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		load.putExtra(MAX_AGE_EXTRA, 0L);

		return load;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences common = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (common != null)
		{
			if(common.contains("STATUS"))
	        {
	            String statusName = common.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	            status = PlaylistStatus.valueOf(statusName);
	        }
		}
		
		return status;
	}

	private void writeStatusPreference(String key, PlaylistStatus status)
	{
		SharedPreferences common = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (common != null)
		{
			SharedPreferences.Editor editor = common.edit();
			if (editor != null)
			{
	    		editor.putString(key, status.name());
	    		// commit writes synchronously, so the status is on disk before setStatus returns
	    		// to the worker thread.
	    		editor.commit();
	    	}
	    }
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);			
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);			
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);			
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);			
	}
	
	/**
	 * Returns null on an early stop, on STALE, on NOT_FOUND or on ERROR_LOADING; only a successful
	 * read sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
    	Playlist playlist = null;

	    this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null)
		{
			PlaylistStatus status;
			try
			{
    			// The time is taken before the load, so age is measured from when the request
    			// began.
    			long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFinished())
				{
					// Example: with maxAge 86400000, a timestamp 90000000 ms before now gives age
					// 90000000 > maxAge, so STALE; a future timestamp gives a negative age and is
					// also STALE.
					long age = now - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// A cancel that arrives during the read skips the AudioService callback, but
					// the playlist is still returned, and onHandleIntent then reports
					// CANCELLED_LOADING.
					if (!loader.isCancelled()) {
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			}
			catch(FileNotFoundException fe)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(status);
		}

    	return playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running, so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so readers see progress even for
				// a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked before the result is used, so a playlist that was read but then
				// cancelled is discarded and not broadcast as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{			
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)				
					{
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra(FILENAME_EXTRA, filename);
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING when the loader finished without reading.
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load; without one the result is
				// ERROR_EXPANDING with neither filename nor id.
				Playlist unexpandedPlaylist = sharedPlaylist;
				if (unexpandedPlaylist != null)
				{
					String playlistId = unexpandedPlaylist.id;
					
					// Each of the four resource-id extras must name a string array, because every
					// one is passed to getStringArray.
					int titlesRes = intent.getIntExtra(TITLES_RES_EXTRA, 0);
					int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
					int filesRes = intent.getIntExtra(FILES_RES_EXTRA, 0);
					int trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);					
					
					Playlist expandedPlaylist = null;
					if (!cancelled)
					{
						if (unexpandedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (this.expander != null)
			    				{
				    			    String[] files = resources.getStringArray(filesRes);
				    			    String[] titles = resources.getStringArray(titlesRes);
			        				String[] descriptions = resources.getStringArray(descriptionsRes);
			        				String[] trackTypes = resources.getStringArray(trackTypesRes);
				    			    
			        				// The base arrays of the unexpanded playlist go to the
			        				// expander, together with the resource arrays passed to
			        				// expand.
			        				expander.files = unexpandedPlaylist.filesBase;
			        				expander.descriptions = unexpandedPlaylist.descriptionsBase;
			        				expander.titles = unexpandedPlaylist.titlesBase;
			        				expander.trackTypes = unexpandedPlaylist.trackTypesBase;
			        				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			    				}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					
					// The expander can be cancelled from the main thread while expand runs, so
					// this is checked after expand returns.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)				
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							sharedPlaylist = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds at this moment; null gives ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL.equals(action))
			{
				// do nothing				
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces this.loader, so onDestroy and onStartCommand act on it; the
			// SAVING status keeps onDestroy from cancelling it.
			this.loader = new Playlist.PlaylistLoader(playlist);
 			if (this.loader != null)
 			{
 				try
 				{
 					this.loader.save(this, filename);
 					setStatus(PlaylistStatus.SAVED);
 					broadcastPlaylistSaved(filename);
 				}
 				catch (IOException e)
 				{
 					e.printStackTrace();
 					setStatus(PlaylistStatus.ERROR_SAVING);
 					broadcastError(filename, null);
 				}
 			}
		}
	}

	/**
	 * Every status change goes to both the field and the preferences, so isExpanding and similar
	 * callers elsewhere stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatusPreference(STATUS_PREFERENCE, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);    
        // The status extra holds the current status, which each caller sets before calling this.
        broadcast.putExtra(STATUS_EXTRA, status.name());
 		if (filename != null)
 		{
 			broadcast.putExtra(FILENAME_EXTRA, filename);
 		}
 		if (playlistId != null)
 		{
        	broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    	}
		
	    broadcastManager.sendBroadcast(broadcast);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// CANCEL is acted on here, before the intent is queued, because onHandleIntent handles one
    	// intent at a time and would see it only after the current work ends.
    	if (intent != null && CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		if (loader != null)
    		{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    		if (expander != null)
    		{
    			expander.cancel();
    		}
    		
    		// Stopping leads to onDestroy, which also cancels any loader or expander still
    		// pending, unless a save is in progress.
    		stopSelf();
    	}
    	
    	// Every intent, CANCEL included, is passed on so IntentService queues it; onHandleIntent
    	// does nothing for CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }

}
