/*
 * Runs playlist loading, expansion and saving as queued background work for LOAD, EXPAND and SAVE
 * intents, and reports each result through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll progress
 * through the static readStatus helpers. The loaded or expanded playlist sits in a static field
 * that EXPAND and SAVE read from, so a successful LOAD or a setSharedPlaylist call must come
 * first. CANCEL is intercepted in onStartCommand, which marks the running loader or expander
 * cancelled while onHandleIntent works through the queue.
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

public class Audio56689_PlaylistManager
  extends IntentService
{
  private static final String ACTION_LOAD = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.LOAD";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
  /**
   * Set only by a CANCEL intent in onStartCommand and read by onHandleIntent, so it must be
   * visible across threads.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * The loader and expander hold the operation currently running, so that onDestroy and CANCEL can
   * reach it and mark it cancelled.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so the playlist outlives each service instance and can be read through
   * getSharedPlaylist after the service stops.
   */
  private static Playlist sharedPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio56689_PlaylistManager()
  {
    super("Audio56689_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
   * onHandleIntent falls back to 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio56689_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the loader reports cancelled or failed, when the file is stale, or when an
   * exception is caught; only the stale and exception paths change the status, so a failed load
   * leaves it at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // The time is taken before the load, so age is measured from the start of the load. For
        // example, with maxAgeMillis 86400000 and now minus timestamp 90000000, the playlist is
        // STALE; a negative age (timestamp in the future) is also STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        {
          playlist = null;
        }
        else
        {
          long age = now - this.loader.timestamp;
          // a max age of zero or less disables the staleness check
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
          else
          {
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only if no cancel arrived while the file was being read.
            if (!this.loader.isCancelled()) {
                AudioService.onPlaylistLoaded(playlist);
            }
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been written yet; otherwise the stored name, which
   * putStatus always writes with name(), is turned back into the enum.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.";
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * Bad input and a failed save both end in ERROR_SAVING plus an error broadcast; only a save that
   * succeeds returns early with SAVED and a saved broadcast. The loader is replaced by one that
   * wraps the playlist being saved.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * The field feeds EXTRA_STATUS in the broadcasts, and the preference is what readStatus sees, so
   * both must be updated together.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows, and receivers calling readStatus see it.
        editor.commit();
      }
    }
  }

  /**
   * Takes the status from the field, so callers set it with setStatus before they broadcast.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A save in progress is not marked cancelled, so destroying the service does not interrupt a
    // write.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
        // A missing extra gives a one-day limit; createLoadIntent passes 0 to disable it.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation can come from the flag, the loader's state or the expander, and any one
          // of them turns the result into CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null)
          {
            // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the loader reported failure.
            Intent notLoaded = new Intent();
            notLoaded.setAction("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory("android.intent.category.DEFAULT");
            notLoaded.putExtra(EXTRA_STATUS, this.status.name());
            notLoaded.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(notLoaded);
          }
          else if (playlist != null)
          {
            Intent loaded = new Intent();
            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
            loaded.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is set before the broadcast, so receivers can call
            // getSharedPlaylist straight away.
            sharedPlaylist = playlist;
            loaded.putExtra(EXTRA_FILENAME, fileName);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(loaded);
            return;
          }
        }
      }
      else if ("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = sharedPlaylist;
        if (source == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = source.id;
          // Each of the four array resource ids defaults to 0 when its extra is absent; all four
          // are read with getStringArray and handed to the expander.
          int filesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Only an empty string turns saving off; a null file name still lets the flag through,
          // and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(fileName))
            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expanded = null;
          // A CANCEL that arrived before this intent stops the expansion before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The source's metadata is copied onto the expander before expand and build, so
                // the expanded playlist keeps the same creator, image, annotation and info.
                Playlist.PlaylistExpander activeExpander = this.expander;
                activeExpander.creator = source.creator;
                activeExpander.image = source.image;
                activeExpander.annotation = source.annotation;
                activeExpander.info = source.info;
                expanded = activeExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrives during expansion is checked here, so a cancelled result is never
          // published or saved.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // AudioService is told first, then the shared playlist is replaced before the
            // broadcast, and the save, if asked for, runs last.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              sharedPlaylist = expanded;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if ("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
        // Saves whatever the shared field holds; if it is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist = sharedPlaylist;
        savePlaylist(playlist, fileName);
      }
      else
      {
        // cancelling is handled in onStartCommand
        "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  /**
   * Runs before the intent is queued, so a CANCEL takes effect even while onHandleIntent is busy
   * with an earlier LOAD or EXPAND. The intent is still passed to super, so it is queued too and
   * reaches onHandleIntent, where it does nothing.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
