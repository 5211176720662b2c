/*
 * Runs playlist load, expand and save requests as a background service that reports each outcome
 * through in-process broadcasts and a status value kept in shared preferences. A LOAD reads a
 * playlist file and checks its age. It then sets the static current playlist and notifies
 * AudioService. An EXPAND builds a new playlist from that current one plus four string-array
 * resources, and can save the result. A SAVE writes the current playlist to a file. Other
 * components read the stored status through the static helpers. A CANCEL request flags
 * cancellation on the main thread before the queued work checks for it.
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

/**
 * Requests are queued and handled one at a time on the IntentService worker thread, while
 * onStartCommand runs on the main thread; the volatile fields are shared across those two threads.
 */
public class Audio56674_PlaylistManager extends IntentService
{
  /**
   * Holds the same value that setStatus writes to preferences; error broadcasts report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a CANCEL request; once true it stays true for this instance, so any LOAD or EXPAND
   * this instance handles afterwards reports cancellation.
   */
  private volatile boolean cancelled;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  private volatile Playlist.PlaylistLoader loader;

  /**
   * Static, so it outlives a single service instance: LOAD and EXPAND replace it on success, and
   * EXPAND and SAVE read it as their source.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Kept in a field so onStartCommand and onDestroy can cancel an expansion that is still running
   * on the worker thread.
   */
  private volatile Playlist.PlaylistExpander builder;

  /**
   * Either id may be null, in which case that extra is left out; the status extra lets receivers
   * tell which failure occurred.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than the field, so callers outside the service see the last
   * state any instance stored; with no stored value it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager", 0);
    if (preferences != null) {
      String statusStr = "STATUS";
      if (preferences.contains(statusStr)) {
        status = PlaylistStatus.valueOf(preferences.getString(statusStr, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, whereas a LOAD intent without
   * this extra is given a one-day limit.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.LOAD", null, ctx, Audio56674_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on every path except an accepted, readable file; when the loader ends cancelled
   * or failed no status is set here, so the LOADING value from the caller remains.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist result = null;

    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // Taken before load so the time spent loading is not counted as part of the playlist's
        // age.
        long checkStarted = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // a positive maxAge rejects playlists older than it, or dated in the future
          long age = checkStarted - this.loader.timestamp;
          // With maxAge 500 and a timestamp 1000 ms before checkStarted, age is 1000 and the
          // playlist is STALE; with maxAge 0 the same file is accepted; a timestamp 5 ms in the
          // future gives age -5 and is STALE whenever maxAge is positive.
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
          {
            result = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // Status is already FRESH, but AudioService hears of the playlist only if no cancel
            // arrived while it was read.
            if (!this.loader.isCancelled()) {
                AudioService.onPlaylistLoaded(result);
            }
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own status, apart from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Action and preference names begin with this text; the extra keys use a shorter prefix without
   * it.
   */
  public static String getPrefix()
  {
    return "com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.";
  }

  public Audio56674_PlaylistManager()
  {
    super("Audio56674_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist and a null or empty filename before touching the loader, reporting
   * ERROR_SAVING with the given filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader wraps the playlist to save it, and storing it in the field lets onStartCommand
    // mark it cancelled.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader != null) {
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Updates both the field and preferences so in-service code and the static getters agree.
   */
  private void setStatus(PlaylistStatus s) {
    this.status = s;
    putStatus("STATUS", this.status);
  }

  private void putStatus(String key, PlaylistStatus s)
  {
    String prefName = "com.mivorio.dev378700.app444886.Audio56674.PlaylistManager";
    SharedPreferences preferences = getSharedPreferences(prefName, 0);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, s.name());
        // commit writes synchronously, so a getStatus call made right after setStatus returns sees
        // the new value.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a load is marked cancelled, while an expansion is
    // cancelled regardless of status.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
    {
      this.builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation is flagged here on the main thread because a queued CANCEL would only reach
    // onHandleIntent after the current job ends.
    if ((intent != null) && ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if (this.builder != null)
      {
        this.builder.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, so it also reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");

      // One day: 24 × 60 × 60 × 1000 ms, used only when the intent carries no max-age extra.
      long defaultMax = 86400000L;
      long maxAge = intent.getLongExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMax);

      Playlist playlist = null;
      if ((filename != null) && (!"".equals(filename))) {
        playlist = loadPlaylist(filename, maxAge);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A load counts as cancelled if the service flag, the loader or a leftover builder from an
      // earlier expand says so.
      if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
      {
        if (playlist != null) {
          Intent i = new Intent();
          i.setAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          // The current playlist changes only when a playlist loaded and no cancellation was seen;
          // a failed or stale load leaves it as it was.
          setCurrentPlaylist(playlist);
          i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);

          i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(i);
        }
        else {
          // Sent for stale, missing or unreadable files and for a failed loader, with the status
          // that explains which.
          Intent i = new Intent();
          i.setAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS", this.status.name());
          i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(i);
        }
      }
      else {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
    }
    else if ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs an already loaded or expanded playlist; without one it ends with
      // ERROR_EXPANDING and no ids.
      Playlist playlist = getCurrentPlaylist();
      if (playlist != null) {
        String playlistId = playlist.id;
        // Each id defaults to 0, and all four arrays are read below, so the caller must supply
        // every one.
        int filesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", 0);

        int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", 0);

        int descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String destinationFilename = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");

        // Only an empty filename disables saving here; a null filename passes and is then rejected
        // by savePlaylist.
        boolean saveAfterExpanding = (!"".equals(destinationFilename)) && (intent.getBooleanExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist newPlaylist = null;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The new builder keeps the source id and title, and the other header fields are
            // copied over before the tracks are added.
            this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);

            if (this.builder != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] trackTitles = resources.getStringArray(titlesResId);
              String[] trackDescriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              this.builder.description = playlist.description;
              this.builder.imageUrl = playlist.imageUrl;
              this.builder.author = playlist.author;
              this.builder.link = playlist.link;
              // The four arrays are passed in the same order as the track fields they fill, so
              // they should line up index by index.
              newPlaylist = this.builder.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();
            }

          }

        }

        // Checked before the result so an expansion cancelled mid-build reports
        // CANCELLED_EXPANDING even if build returned a playlist.
        if ((this.builder != null) && (this.builder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast, and the current playlist is replaced before
          // receivers get the new id.
          AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null) {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(newPlaylist);
            i.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

            this.broadcastManager.sendBroadcast(i);
          }
          // Saving runs on the same worker thread, so its status and broadcasts follow
          // PLAYLIST_EXPANDED.
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, destinationFilename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.SAVE".equals(action))
    {
      // Set before savePlaylist runs its own checks, which may change it to ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");

      Playlist playlist = getCurrentPlaylist();
      // Saves whatever playlist is current, which may be null if nothing has loaded yet.
      savePlaylist(playlist, filename);
    } else if ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.CANCEL".equals(action))
    {
      // nothing to do... onStartCommand already took care of this.
    }
  }
}
