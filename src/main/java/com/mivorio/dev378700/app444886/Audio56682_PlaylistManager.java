/*
 * Loads, expands and saves a single playlist in the background, handling one intent at a time and
 * reporting each outcome through local broadcasts. Callers send intents whose actions are built
 * from getPrefix(); onHandleIntent runs them on the worker thread, while onStartCommand catches
 * the cancel action at once on the main thread. The playlist is handed around through a static
 * field: load and expand store their result there before broadcasting, and expand and save read
 * their input from it. Every status change goes through setStatus, which keeps the in-memory field
 * and a private preferences copy in step, so static helpers can query progress from any context.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56682_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names are built from getPrefix(), while the extra keys below are spelled
   * out in full.
   */
  private static final String ACTION_PLAYLIST_MANAGER_LOAD 
      = getPrefix() + "action.LOAD";
  private static final String ACTION_PLAYLIST_MANAGER_EXPAND 
      = getPrefix() + "action.EXPAND";
  private static final String ACTION_PLAYLIST_MANAGER_SAVE 
      = getPrefix() + "action.SAVE";
  private static final String ACTION_PLAYLIST_MANAGER_CANCEL 
      = getPrefix() + "action.CANCEL";

  private static final String EXTRA_PLAYLIST_MANAGER_FILENAME 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_STATUS 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS 
      = "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED 
      = getPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED 
      = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED 
      = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED 
      = getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_MANAGER_ERROR 
      = getPrefix() + "broadcast.ERROR";

  /**
   * Static, so it is shared by every instance and outlives a destroyed service while the process
   * lives; written by setSharedPlaylist and the fetched/expanded broadcasts, and read by EXPAND
   * and SAVE.
   */
  private static Playlist sharedPlaylist = null;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; it is
   * only ever set to true for this instance.
   */
  private volatile boolean cancelled = false;
  
  private LocalBroadcastManager broadcastManager = null;

  /**
   * In-memory copy of the stored status; broadcastError and broadcastPlaylistNotFetched send its
   * current name, so it must be set before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  /**
   * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without this
   * extra would fall back to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context,
        Audio56682_PlaylistManager.class);
    i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
    i.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0l);
    return i;
  }

  /**
   * Returns the playlist only when it loaded without cancel or failure and is fresh enough;
   * otherwise returns null with the status left at STALE, NOT_FOUND, ERROR_LOADING or whatever was
   * set before. The loader is kept in a field so cancel and onDestroy can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // time before reading, used to compute the age of the stored playlist
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Zero or negative max age accepts any age. Example: max age 86,400,000 ms and a
          // timestamp 90,000,000 ms before now gives age 90,000,000, which is too old, so the
          // status becomes STALE and null is returned; a timestamp after now gives a negative age
          // and is also treated as stale.
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // The status is FRESH even when a cancel arrives during read, but AudioService is told
            // only if the loader is still not cancelled.
            if (!loader.isCancelled()) {
                AudioService.onPlaylistLoaded(result);
            }
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Reads the same preferences file and key that storeStatus writes; UNKNOWN is returned when
   * nothing has been stored yet, and a stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.mivorio.dev378700.app444886.Audio56682.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(name);
    }
    return result;
  }

  /**
   * Static because the static action and broadcast constants call it during class initialization.
   */
  public static String getPrefix() {
    return "com.mivorio.dev378700.app444886.Audio56682.PlaylistManager.";
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
   * with an error broadcast. The loader field is replaced with one wrapping the playlist, and
   * SAVING is set first so onDestroy leaves that loader alone.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field before storing so the in-process value and the stored one match for later
   * broadcasts and for readStatus.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    storeStatus("STATUS", s);
  }

  /*
   * private methods for broadcasting and storing state
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * commit() writes synchronously, which is acceptable here because callers run on the worker
   * thread.
   */
  private void storeStatus(String statusKey, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev378700.app444886.Audio56682.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(statusKey, status.name());
        edit.commit();
      }
    }
  }

  /**
   * Filename and playlist id are added only when non-null, so receivers must handle their absence.
   */
  private void broadcastError(String filename, String idString) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
    if (filename != null) {
      i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
    }
    if (idString != null) {
      i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, idString);
    }
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  public Audio56682_PlaylistManager() {
    // Used to name the worker thread, important only for debugging.
    super("Audio56682_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before any broadcast; IntentService calls onCreate before handing intents to
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is not marked cancelled, so a save in progress is left to finish; a
    // running expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /*
   * handling the intents
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so a missing filename goes LOADING
        // then ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent
            .getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
        // Without the extra the default is one day; createLoadIntent always supplies 0, meaning
        // any age.
        long maxAge = intent.getLongExtra(
            EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is detected by the flag or by either worker object being cancelled, since
          // onStartCommand may have reached only some of them.
          if (!cancelled
              && (loader == null || !loader.isCancelled())
              && (expander == null || !expander.isCancelled())) {
            // NOT CANCELLED
            if (playlist != null) {
              broadcastPlaylistFetched(filename, playlist);
            } else {
              broadcastPlaylistNotFetched(filename);
            }
          } else {
            // CANCELLED
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // FILENAME MISSING
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          final String id = playlist.id;
          Playlist expandedPlaylist = null;
          // Each id defaults to 0 when the extra is absent; the four ids must name string-array
          // resources for getStringArray to succeed.
          int filesRes = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
          int titlesRes = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
          int descriptionsRes = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
          int trackTypeRes  = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
          // Saving after expansion needs both the flag set and a filename that is not the empty
          // string.
          final boolean saveAfter = !"".equals(filename) 
              && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if  (resources != null) {
              // The expander keeps the old playlist's id and name, so the expanded playlist
              // replaces it under the same id.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesRes);
                String[] titles = resources.getStringArray(titlesRes);
                String[] descriptions = resources.getStringArray(descriptionsRes);
                String[] trackTypes = resources.getStringArray(trackTypeRes);
                // carry over information from old playlist
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                expander.copyright = playlist.copyright;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrived during expansion wins over a built playlist, which is then
          // discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told first, then the broadcast stores the playlist in the shared
              // field, and only then is the optional save run, which reports through its own
              // status and broadcasts.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              broadcastPlaylistExpanded(expandedPlaylist);
              if (saveAfter) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, id);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
        // Saves whatever playlist is currently shared; savePlaylist handles a null one.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = sharedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
   * reaches work already in progress instead of waiting behind it. The cancel intent is still
   * passed on and reaches onHandleIntent, which does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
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

  /**
   * The shared field is updated before sending, so receivers that call getSharedPlaylist see the
   * expanded playlist.
   */
  private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      sharedPlaylist = expandedPlaylist;
      i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID,
          expandedPlaylist.id);
      broadcastManager.sendBroadcast(i);
    }
  }

  /**
   * As with expansion, the shared field is set first so receivers can fetch the loaded playlist by
   * calling getSharedPlaylist.
   */
  private void broadcastPlaylistFetched(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      sharedPlaylist = playlist;
      i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
      i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(i);
    }
  }

  /**
   * Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so receivers can tell why
   * no playlist was delivered.
   */
  private void broadcastPlaylistNotFetched(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
    i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

}
