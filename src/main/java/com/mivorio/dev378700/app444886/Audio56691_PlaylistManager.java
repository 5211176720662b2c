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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * stored in SharedPreferences so other components can read it without a service instance, and
 * results go out as local broadcasts.
 */
public class Audio56691_PlaylistManager extends IntentService
{
    /**
     * This is the key prefix used for the actions and broadcasts of this service.
     */
    public static final String KEY_PREFIX = "com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.";

    // Name of the SharedPreferences file that holds the status
    private static final String PREFS_NAME = "com.mivorio.dev378700.app444886.Audio56691.PlaylistManager";

    // Prefix of the Intent extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";
	
	public static final String PLAYLIST_LOAD_DONE = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOAD_DONE = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = KEY_PREFIX + "broadcast.ERROR";
	
	public static final String PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Default maximum age of a loaded playlist
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours expressed as milliseconds
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String STATUS_PREF = "STATUS";
	
	// This is the current loaded playlist
	private static Playlist sharedPlaylist;
	
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set on the main thread by a cancel request and read on the worker thread. Only ever set to
	 * true; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

    /**
     * Call this on any thread to get the key prefix of the actions and
     * broadcasts of this service.
     * 
     * This currently returns "com.mivorio.dev378700.app444886.Audio56691.PlaylistManager."
     */
    public static String getKeyPrefix()
    {
    	return Audio56691_PlaylistManager.KEY_PREFIX;
    }
    
    /**
     * Sets the current status and stores it in the SharedPreferences.
     * @param nextStatus the new status
     */
    private void setStatus(PlaylistStatus nextStatus)
    {
    	status = nextStatus;
    	
    	// The field is updated first, so broadcastError and the stored value report the same
    	// status.
    	saveStatusPref(STATUS_PREF, status);
    }
    
    private void saveStatusPref(String key, PlaylistStatus value)
    {
		SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, 0);
		if (null != playlistPrefs)
		{
			SharedPreferences.Editor prefsEd = playlistPrefs.edit();
			if (null != prefsEd)
			{
				prefsEd.putString(key, value.name());
				
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				prefsEd.commit();
			}
		}
    }
    
    static PlaylistStatus readStatus(ContextWrapper cwContext)
    {
    	// This is the default value
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences playlistPrefs = cwContext.getSharedPreferences(PREFS_NAME, 0);

		if (null != playlistPrefs)
		{
			if (playlistPrefs.contains(STATUS_PREF))
			{
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(playlistPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any component.
     */
    static boolean isExpanding(ContextWrapper cwContext)
    {
    	return (PlaylistStatus.EXPANDING == readStatus(cwContext));
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cwContext)
    {
    	PlaylistStatus tempStatus = readStatus(cwContext);
    	
    	return ((PlaylistStatus.LOADING == tempStatus) || (PlaylistStatus.EXPANDING == tempStatus));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cwContext)
    {
    	PlaylistStatus tempStatus = readStatus(cwContext);
    	
    	return ((PlaylistStatus.SAVING == tempStatus) || (PlaylistStatus.EXPANDING == tempStatus));
    }
    
    /**
     * This gets a reference to the current Playlist object, which may be in any of
     * several states, depending on when this method is called.  Some possible states
     * are not yet loaded, loaded but not expanded, loaded and fully expanded, or
     * loaded and expanded but not yet saved.
     * @return a reference to the current Playlist object
     */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * This sets the static reference to the current Playlist object.
	 * @param newPlaylist the Playlist to save as the current, shared Playlist
	 */
	static void setSharedPlaylist(Playlist newPlaylist)
	{
		sharedPlaylist = newPlaylist;
	}

    static Intent createLoadIntent(Context context, String location)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio56691_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, location);
    	// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
    	// extra gets the 24-hour default instead.
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Loads the playlist from the given location, unless it is older than maxAgeMillis.
     * @param location filename or URI
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String location, long maxAgeMillis)
    {
    	Playlist result = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
    	if (null != loader)
    	{
    		try
    		{
    			// Taken before loading, so the time spent loading does not count toward the
    			// playlist's age.
    			long now = System.currentTimeMillis();
	    		loader.load(this, location);
				// A cancelled or failed load sets no status here, so status stays LOADING; the
				// caller checks for cancellation itself.
				if (loader.isCancelled() || loader.hasFailed())
				{
					result = null;
				}
				else
				{
					long age = now - loader.timestamp;
					
					// With maxAgeMillis 86,400,000, a timestamp 25 hours old gives age 90,000,000,
					// which is stale. A timestamp in the future gives a negative age, which is
					// also stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						result = null;
						
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
				    	// AudioService is told before onHandleIntent broadcasts
				    	// PLAYLIST_LOAD_DONE.
				    	if (!loader.isCancelled()) {
				    		AudioService.onPlaylistLoaded(result);
				    	}
					}
				}
    		}
    		catch (FileNotFoundException ex)
    		{
    			result = null;
    			
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ex)
    		{
    			result = null;

    			ex.printStackTrace();
    			
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return result;
    }

	private void broadcastPlaylistSaved(String filename)
	{
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean success = false;
		
	    // A null playlist or a null or empty filename skips the save and ends with ERROR_SAVING,
	    // and the error broadcast may carry no filename.
	    if ((null != playlistToSave) && (null != filename) && !"".equals(filename))
	    {
	    	setStatus(PlaylistStatus.SAVING);
	    	
			// Reuses the loader field. While status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlistToSave); 
			
			if (null != loader)
			{
				try
				{
					loader.save(this, filename);
					
					success = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					// we should tell someone the file has been saved so they 
					// know where it is.
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
	    }
	    
	    if (!success)
	    {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    }
	}

    /**
     * IntentService requires a name for the worker thread.
     */
    public Audio56691_PlaylistManager()
    {
        super("Audio56691_PlaylistManager");
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is included, so callers must set it before broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (null != playlistId)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();

        // broadcaster stays null until here; every broadcast happens later, in onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// Cancel any work still in progress
    	
    	if ((PlaylistStatus.SAVING != status) && (null != loader) && (loader.isRunning() || loader.isPending()))
    	{
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	
    	if ((null != expander) && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}

		super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String location = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                
                Playlist loadedPlaylist = null;
                
                if ((null != location) && !"".equals(location))
                {
	                loadedPlaylist = this.loadPlaylist(location, maxAgeMillis);

	        		// Cancellation is checked first because a cancelled load also returns null and
	        		// would otherwise be reported as not loaded.
	        		if (cancelled || ((null != loader) && loader.isCancelled()) || 
	        				((null != expander) && expander.isCancelled()))
	        		{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(location, null);
	        		}
	        		else if (null != loadedPlaylist)
	                {
	                    if (null != loadedPlaylist)
	                    {
				            // Broadcast that we are done
				            Intent broadcastIntent = new Intent();
				            
				            broadcastIntent.setAction(PLAYLIST_LOAD_DONE);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
				            // We can pass the loaded playlist by simply setting it as a static field
				            this.sharedPlaylist = loadedPlaylist;
				            
				            // Include the location of the playlist so we can compare, etc. 
		                    broadcastIntent.putExtra(EXTRA_FILENAME, location);
							
							// Include the playlist id
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				            
				            broadcaster.sendBroadcast(broadcastIntent);
	                    }
	                }
	                else
	                {
			            // Broadcast that we are done
			            Intent broadcastIntent = new Intent();

			            broadcastIntent.setAction(PLAYLIST_NOT_LOAD_DONE);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            
			            // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
			            // when the loader failed or was cancelled without an exception.
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, location);
			            
			            broadcaster.sendBroadcast(broadcastIntent);
	                }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);

                	broadcastError(location, null);
                }
                
    	    }
            else if (ACTION_EXPAND.equals(action))
    	    {
    	    	setStatus(PlaylistStatus.EXPANDING);
    	    	
    	    	// Takes the static reference once so the whole expansion works on the same
    	    	// playlist.
    	    	Playlist currentPlaylist = sharedPlaylist;

    	    	if (null != currentPlaylist)
    	    	{
	    	    	// We'll need this later
	    	    	String playlistId = currentPlaylist.id;
	    	    	
	    	    	Playlist expandedPlaylist = null;

	    	    	// All four ids must be supplied. 0 is not a valid resource id, and
	    	    	// getStringArray throws Resources.NotFoundException for it.
	    	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                // Here we need to get the location for the playlist, if there is one.  
	    	    	// If there is a valid location, save the playlist after expanding it.
	    	    	String location = intent.getStringExtra(EXTRA_FILENAME);

					// A null location passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(location) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	    	
	    	    	if (cancelled)
	    	    	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
	    	    	}
	    	    	else if ((null == currentPlaylist) || (null == this.getResources()))
	    	    	{
	    	    		// ERROR!
	    	    	}
	                else
	                {
	                	expander = 
	                		new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	                		
	                	if (null != expander)
	                	{
	        	        	Resources res = this.getResources();
	        	    		String [] files = res.getStringArray(filesResId);
	        	    		String [] titles = res.getStringArray(titlesResId);
	        	    		String [] descriptions = res.getStringArray(descriptionsResId);
	        	    		String [] trackTypes = res.getStringArray(trackTypesResId);

	        	    		expander.creator = currentPlaylist.creator;
	        	    		expander.annotation = currentPlaylist.annotation;
	        	    		expander.info = currentPlaylist.info;
	        	    		expander.image = currentPlaylist.image;
	                		
	                		expandedPlaylist = 
	                			expander.addTracks(files, titles, descriptions, trackTypes).build();
	                	}
	                }
	    	    	
	    	    	if (cancelled)
	    	    	{
	    	    		// The cancellation has already been reported above
	    	    	}
	    	    	else if ((null != expander) && expander.isCancelled())
	    	    	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
	    	    	}
	    	    	else if (null != expandedPlaylist)
	                {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	
	 					AudioService.onPlaylistExpanded(expandedPlaylist);
			    		
			            if (null != expandedPlaylist)
			            {
			            	Intent broadcastIntent = new Intent();
	                        
	                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        // We can pass the loaded playlist by simply setting it as a static field
	                        this.sharedPlaylist = expandedPlaylist;
	                        
	                        // Include the playlist id
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        
	                        broadcaster.sendBroadcast(broadcastIntent);
			            }
				    	// Saving comes after the expanded broadcast, so status moves from EXPANDED
				    	// to SAVING and then to SAVED or ERROR_SAVING.
				    	if (saveAfterExpand)
				    	{
				    		this.savePlaylist(expandedPlaylist, location);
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
    	    else if (ACTION_SAVE.equals(action))
    	    {
    	    	setStatus(PlaylistStatus.SAVING);
    	    	
                final String location = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
                final Playlist loadedPlaylist = sharedPlaylist;
            	
				this.savePlaylist(loadedPlaylist, location);
    	    }
        	else if (ACTION_CANCEL.equals(action))
        	{
        		// Cancelling is handled in onStartCommand
        	}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (null != intent)
        {
        	docoms:
        	{
	            final String action = intent.getAction();
	            
	        	// Handled here on the main thread because onHandleIntent would only see the cancel
	        	// after the queued work before it had finished.
	        	if (ACTION_CANCEL.equals(action))
	        	{
	        		cancelled = true;
	        		
	        		if (null != loader)
	        		{
	        			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        		}
	        		
	        		if (null != expander)
	        		{
	        			expander.cancel();
	        		}
	        		
	        		// super.onStartCommand still queues this intent, and onHandleIntent ignores
	        		// it.
	        		this.stopSelf();
	        		
	        		break docoms;
	        	}
        	}
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
