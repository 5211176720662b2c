/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * reports each outcome through local broadcasts and records the current phase as a PlaylistStatus
 * in private shared preferences. A LOAD reads a file through a PlaylistLoader, checks its age, and
 * its broadcast stores the playlist in the static cachedPlaylist. An EXPAND builds a new playlist
 * from that cached one plus four string-array resources and may then save it, while a SAVE writes
 * the cached playlist. A CANCEL is acted on in onStartCommand on the main thread, where it marks
 * the loader and expander held in volatile fields while the worker is still busy.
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

public class Audio56693_PlaylistManager extends IntentService {

  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it through
   * setStatus on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Used for both loading and saving: savePlaylist replaces it with a loader wrapping the playlist
   * being written, which is why onDestroy leaves it alone while status is SAVING.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and not cleared in this class, so it stays true for the rest of
   * this service instance and affects every later LOAD and EXPAND.
   */
  private volatile boolean cancelled;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  private static final String PREFIX = "com.mivorio.dev378700.app444886.Audio56693." + "PlaylistManager.";
  private static final String PREFERENCES_NAME = "com.mivorio.dev378700.app444886.Audio56693." + "PlaylistManager";
  private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app444886." + "PlaylistManager.extra.";

  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  /**
   * Zero or a negative value turns off the staleness test in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * These four extras carry string-array resource ids and default to 0 when absent.
   */
  private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  // The playlist most recently loaded or expanded
  private static Playlist cachedPlaylist;

  /**
   * A max age of 0 makes loadPlaylist accept a file of any age instead of applying the default
   * used when the extra is missing.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Audio56693_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
    return result;
  }

  public Audio56693_PlaylistManager() {
    super("Audio56693_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here, so the broadcast helpers depend on onCreate having run; local broadcasts reach
    // receivers in this process only.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Cancel is handled here because onStartCommand runs at once on the main thread, while
      // queued intents wait behind the running job. super.onStartCommand still queues the CANCEL
      // intent, and its branch in onHandleIntent does nothing.
      if (ACTION_CANCEL.equals(intent.getAction())) {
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

  @Override
  public void onDestroy() {
    // During SAVING the loader holds the playlist being written, so it is left running; the
    // expander is cancelled in every status if pending or running.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
        Playlist playlist = null;
        // A null or empty filename skips loading entirely and ends as ERROR_LOADING with an error
        // broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Checked after loadPlaylist returns, so a cancel wins over a playlist that was read;
          // the expander may be left over from an earlier EXPAND in this instance.
          boolean cancelledLoading = cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled());
          if (cancelledLoading) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              broadcastLoaded(playlist, filename);
            }
          } else {
            // Reached when nothing was read and nothing was cancelled; the status set by
            // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels in the broadcast.
            broadcastNotLoaded(filename);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works only from cachedPlaylist, which an earlier load or expand broadcast or
        // setCachedPlaylist must have filled; otherwise the result is ERROR_EXPANDING.
        Playlist playlistToExpand = cachedPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          Playlist playlist;
          String playlistToExpandId = playlistToExpand.id;
          // Callers must supply all four ids, since Resources.getStringArray throws
          // Resources.NotFoundException for an id that names no array, including 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
          int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean save = false;
          // A null filename passes this test, so save can still be true; savePlaylist then rejects
          // the null name with ERROR_SAVING.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            playlist = null;
            return;
          } else if (playlistToExpand == null) {
            playlist = null;
          } else {
            Resources resources = getResources();
            if (resources == null) {
              playlist = null;
            } else {
              // Assigned to the field before expand runs, so a CANCEL arriving on the main thread
              // meanwhile can reach it; the fields below copy metadata the constructor does not
              // take.
              expander =
                  new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descrResId);
                String[] types = resources.getStringArray(typesResId);
                expander.description = playlistToExpand.description;
                expander.artwork = playlistToExpand.artwork;
                expander.author = playlistToExpand.author;
                expander.category = playlistToExpand.category;
                playlist = expander.expand(files, titles, descriptions, types).build();
              } else {
                playlist = null;
              }
            }
          }
          // Checked after expand, so a cancel during expansion wins over a built playlist.
          boolean cancelledExpanding =
              expander != null && expander.isCancelled();
          if (cancelledExpanding) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpandId);
          } else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistToExpandId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before receivers are; broadcastExpanded then replaces
            // cachedPlaylist, so a later SAVE writes the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              broadcastExpanded(playlist);
            }
            if (save) {
              savePlaylist(playlist, filename);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever is cached; a null cache or a null or empty filename ends as ERROR_SAVING.
        savePlaylist(cachedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Do nothing - everything is handled in onStartCommand()
      }
    }
  }

  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
   * enough; every other path returns null with the status explaining why. The time is sampled
   * before loading, so load time does not count toward the file's age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      final boolean cancelled;
      try {
        final long now = System.currentTimeMillis();
        loader.load(Audio56693_PlaylistManager.this, filename);
        cancelled = loader.isCancelled() || loader.hasFailed();
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!cancelled) {
          long ageMilliSecs = now - loader.timestamp;
          // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds max and the
          // file is STALE and not read; a negative age from a future timestamp is also stale.
          if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.read(Audio56693_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            // FRESH is recorded even if a cancel lands after the read, but AudioService is only
            // told when the loader is still not cancelled.
            if (!loader.isCancelled()) {
                AudioService.onPlaylistLoaded(result);
            }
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
   * Null playlist, null filename and empty filename all fall through to the single error path at
   * the end. Setting SAVING before replacing the loader keeps onDestroy from cancelling the save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = false;
    if (playlist == null) {
      error = true;
    } else if (filename == null) {
      error = true;
    } else {
      if ("".equals(filename)) {
        error = true;
      } else {
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
          try {
            loader.save(Audio56693_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
          } catch (IOException e) {
            e.printStackTrace();
            error = true;
          }
        }
      }
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastLoaded(Playlist playlist, String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The cache is filled only here and in broadcastExpanded, i.e. only on successful outcomes.
    cachedPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn the reason for the failure from the status name.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    cachedPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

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
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Updates both the in-memory status and the persisted copy that readStatus serves to other
   * components.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(KEY_STATUS, newStatus);
  }

  /**
   * Returns UNKNOWN when nothing was ever saved; Enum.valueOf throws IllegalArgumentException if
   * the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * Treats EXPANDING as loading as well.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * True for both SAVING and EXPANDING.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // Written synchronously
        editor.commit();
      }
    }
  }

  /**
   * Exposes the prefix shared by the action and broadcast names.
   */
  public static String getKeyPrefix() {
    return PREFIX;
  }

  /**
   * The cache is a static in memory, so it outlives individual service instances within the
   * process but not the process itself.
   */
  static Playlist getCachedPlaylist() {
    return cachedPlaylist;
  }

  static void setCachedPlaylist(Playlist playlist) {
    cachedPlaylist = playlist;
  }

}
