/*
 * Plays and manages a list of audio tracks on one screen, binding to AudioService for playback and
 * to AudioCacheService for downloaded copies. The playlist comes either straight from resource
 * arrays or from Audio56672_PlaylistManager, a service that loads, expands and saves it and
 * answers through local broadcasts picked up by PlaylistManagerReceiver. onCreate sets up views
 * and starts loading, onStart binds both services and registers three receivers, and onStop undoes
 * all of it. User actions go to AudioService as intents, and the service's state comes back as
 * broadcasts that AudioServiceReceiver turns into seek bar, title and button updates. Shuffle and
 * repeat choices are stored in shared preferences and copied onto both the local playlist and the
 * service's playlist.
 */
package com.mivorio.dev378700.app444886;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click listener for the transport buttons and the adapter's row-click
 * and context-menu listener, so one instance routes every playlist interaction.
 */
public class Audio56672
    extends MivorioActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  /**
   * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
   * it, so it must be set before the first onStart, which the activity lifecycle guarantees.
   */
  private LocalBroadcastManager localBroadcastManager;

  private static boolean enabled;

  /**
   * Shared by all instances; isParentReachable asks it about this activity with the key
   * "material".
   */
  private static MivorioActivity.ParentChecker themeHelper;

  static {
    enabled = true;
    themeHelper = new MivorioActivity.ParentChecker();
  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background pass that brings each playlist item's cache record in line with the files on disk
   * and, when playback is bound, with the audio service's state. It returns a Boolean telling
   * whether any record changed, and onPostExecute redraws the list only in that case.
   * cacheConnection starts it each time the cache service connects, and onStop cancels it.
   */
  final class CacheSyncTask
      extends AsyncTask {
    /**
     * Must be assigned before execute(); doInBackground dereferences it without a null check.
     */
    Audio56672 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Set by any branch that alters a cache record, so the list is redrawn only when something
      // visible may have changed.
      boolean changed = false;
      AudioCacheService service = activity.audioCacheService;
      // Without both a playlist and a bound cache service nothing is checked and the task reports
      // no change.
      if (activity.playlist != null && service != null) {
        // Read once per run. When offline, each fileExists test below is false, so retained
        // records lose retention and non-retained DOWNLOADED records fall back to NONE, exactly as
        // if the file were missing.
        boolean connected = NetworkState.isConnected();
        boolean wifi = NetworkState.isWifi();
        if (activity.audioService != null) {
          // True only when the service is holding this same logical playlist; playback markers are
          // mirrored only then.
          boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isPlaylistPlaying) {
            currentItem = activity.audioService.getCurrentItem();
          }
          else {
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          // The cancellation check lets onStop stop a long pass between items instead of finishing
          // the whole list.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentTrack = item.isSameTrack(currentItem);
              if (service.isDownloaded(url)) {
                CacheItem cacheItem = service.getCacheItem(url);
                // A retained record keeps its retention only while its file is present (and the
                // device is online); otherwise retention is dropped.
                if (cacheItem.retained) {
                  boolean fileExists = connected && isCachedFile(service, cacheItem.fileName);
                  if (!fileExists) {
                    service.setRetained(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = connected && isCachedFile(service, cacheItem.fileName);
                  if (fileExists) {
                    service.setRetained(url, true);
                  }
                  else {
                    service.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads start only on Wi-Fi, and only for items that are downloadable
                // and not live streams.
                if (wifi && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    service.download(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaylistPlaying || !isCurrentTrack) {
                    service.setStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // Runs whether or not the track has a cache record: the current track gets STREAMING
              // or PLAYING while the service plays, PAUSED while paused, and is left alone in any
              // other state.
              if (isPlaylistPlaying && isCurrentTrack) {
                boolean stateChanged = true;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service.setStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    service.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (activity.audioService.isPaused()) {
                  service.setStatus(url, CacheItem.CacheState.PAUSED);
                }
                else {
                  stateChanged = false;
                }
                if (stateChanged) {
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // With no audio service bound only the file-existence reconciliation runs; no queued
          // downloads are started and no playback markers are touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (service.isDownloaded(url)) {
                CacheItem cacheItem = service.getCacheItem(url);
                if (cacheItem.retained) {
                  boolean fileExists = connected && isCachedFile(service, cacheItem.fileName);
                  if (!fileExists) {
                    service.setRetained(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = connected && isCachedFile(service, cacheItem.fileName);
                  if (fileExists) {
                    service.setRetained(url, true);
                  }
                  else {
                    service.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns an autoboxed boolean, so the cast holds; a cancelled task or
      // an unchanged cache skips the redraw.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Shows the result of SetRingtoneService as a long toast. A missing RINGTONE_TYPE extra defaults
   * to TYPE_RINGTONE; any type other than ringtone, notification or alarm makes
   * getSetRingtoneLabel throw.
   */
  public class SetRingtoneReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
        Toast.makeText(context, getString(R.string.sound_set, getSetRingtoneLabel(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
      }
      else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
        Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Handles the playlist manager's load, expand and error broadcasts by swapping in the manager's
   * current playlist and refreshing list, indicators and the service.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced, since afterwards the comparison would be made
        // against the new object. A bound service with no playlist counts as playing this one, so
        // it receives the loaded list.
        boolean playingThisPlaylist = true;
        if (audioService == null
            || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          playingThisPlaylist = false;
        }
        // Captured first and copied onto the loaded playlist so the stored user choice overrides
        // whatever modes the loaded data carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio56672_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Must come before refreshList: it moves the service's current track index onto the new
          // playlist and hands that playlist to the service.
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Only the loaded branch saves here; the expanded branch does not, because
          // expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          // Restarts the blinking time label when the freshly loaded playlist is the one paused in
          // the service.
          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }

      }
      else if ("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist, saving it to a file.
        expandPlaylist();
      }
      else if ("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as the loaded branch, but without saving or refreshing the playback area; it
        // ends by stopping the refresh progress indicator.
        boolean playingThisPlaylist = true;
        if (audioService == null
            || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          playingThisPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio56672_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Runs even when the manager has no playlist, so the progress indicator stops in every
        // expanded case.
        hideRefreshButton();
      }
      else if ("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS carries a PlaylistStatus constant name; valueOf throws on an unknown name. Only
        // ERROR_EXPANDING stops the refresh progress, other errors change nothing.
        String status = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus localStatus = PlaylistStatus.valueOf(status);
          switch (localStatus) {
            case ERROR_EXPANDING:
              hideRefreshButton();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Turns AudioService broadcasts into seek bar, time, title and button updates for this screen.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist, or arriving while no service is bound, are ignored so
      // this screen does not show someone else's playback.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
        intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Shows the pause button only while the service holds this playlist, as
            // updatePlayPauseButtons checks.
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // On stop the title is cleared unless it already shows the no-track label, so the
            // label is not replaced by a blank.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // While paused, the blinker toggles the current time label on and off.
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          default:
            break;
        }
        // recyclerView is set in onCreate and is not null-checked here; the redraw lets rows
        // reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same unit as the duration that refreshPlaybackUi sets as the
          // seek bar's maximum.
          int position = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no-track label; a real text arriving while the
        // service is stopped and a title is already shown becomes blank, matching the Stopped
        // handling.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Created in the constructor, so it posts to the thread that built the activity; background
   * callbacks use it to touch dialogs and fields on that thread.
   */
  private final Handler handler;

  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  /**
   * True when the resource arrays call for an expandable playlist. It decides whether the playlist
   * is loaded, saved on stop and reloaded on restart through the playlist manager, and it survives
   * recreation through the saved state.
   */
  private boolean playlistExpandable;

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * -1 means not yet resolved; onCreate fills it from ResourceNames.getAppNameId and it is later
   * passed to ResourceNames.getAppName.
   */
  int accentColor = -1;

  /**
   * Hold a ringtone request across permission dialogs and the system settings screen, with -1
   * meaning none. pendingType uses the menu codes 1 to 3, not RingtoneManager constants.
   */
  private int pendingType;
  private int pendingTrackIndex;

  private PlayerType playerType;

  /**
   * One reused toast, so quick repeated mode changes replace the text instead of queuing several
   * toasts.
   */
  private Toast toast;

  /**
   * Active tint for the controls; applyToolbarTheme replaces the default when the toolbar theme
   * yields a text color.
   */
  private int tintColor;
  /**
   * Dimmer tint for the shuffle and repeat indicators in their off state.
   */
  private int indicatorColor;

  private int controlsBackgroundColor;

  /**
   * serviceBinding is set as soon as bindService is requested, so onStart does not bind twice
   * before onServiceConnected sets serviceBound; onStop unbinds when either is set.
   */
  private boolean serviceBound;
  private boolean serviceBinding;

  /**
   * Gate the context menu entries and their handling; all start enabled in the constructor.
   */
  private boolean showRingtoneOption;
  private boolean showNotificationOption;
  private boolean showAlarmOption;
  private boolean showShareOption;
  private boolean showShareMenu;

  /**
   * Phase of the blinker: true means the next tick makes the time label visible.
   */
  private boolean titleBlinkOn;

  private int displayRotation;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Consumed by
   * whichever of refreshList or onServiceConnected first runs with both a playlist and a service.
   */
  private int autoPlayTrack;

  public Audio56672() {
    pendingType = -1;
    pendingTrackIndex = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    tintColor = 0xdfffffff;
    indicatorColor = 0xdfffffff;
    serviceBound = false;
    serviceBinding = false;
    showRingtoneOption = true;
    showNotificationOption = true;
    showAlarmOption = true;
    showShareOption = true;
    showShareMenu = true;
    titleBlinkOn = false;
    handler = new Handler();
    displayRotation = -1;
    autoPlayTrack = -1;
  }

  /**
   * Both buttons share one listener that tells them apart by the which argument; the cancel
   * listener covers dismissal by back press or an outside touch.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder;

    builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * Explains the need, then opens the system write-settings screen for this package with request
   * code 50; onActivityResult resumes the pending request from there. Declining or cancelling
   * clears it.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    pendingType = type;
    pendingTrackIndex = trackIndex;
    String question = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
            startActivityForResult(intent, 50);
            break;
          case Dialog.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialog) {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(question, listener, cancelListener);
  }

  /**
   * Second step of setting a sound: checks the storage permission and, if granted, sets the sound
   * at once and clears the pending request. Otherwise it asks for the permission with the type
   * code as request code, so onRequestPermissionsResult can tell which sound was wanted.
   */
  private void requestWriteSettingsOrSetRingtone(int type, int trackIndex) {
    pendingType = type;
    pendingTrackIndex = trackIndex;
    boolean hasPermission;
    hasPermission = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (!hasPermission) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String question = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                // Uses pendingType, stored on entry, as the request code; the button press comes
                // later, so the parameter is no longer in scope.
                ActivityCompat.requestPermissions(
                    Audio56672.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(question, listener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    }
    else {
      // Maps menu codes to RingtoneManager constants: 1 to TYPE_RINGTONE (1), 2 to
      // TYPE_NOTIFICATION (2), and 3 to TYPE_ALARM (4).
      switch (type) {
        case 1:
          setAsRingtone(trackIndex, 1);
          break;
        case 2:
          setAsRingtone(trackIndex, 2);
          break;
        case 3:
          setAsRingtone(trackIndex, 4);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Applies the toolbar's text color to the transport controls and time labels and a dimmer
   * variant to the mode indicators. A textColor of -1 means derive it from the toolbar theme; if
   * that attribute does not resolve, tintColor keeps its previous value.
   */
  private void applyToolbarTheme(int textColor) {
    if (textColor == -1) {
      int tinted = ThemeUtils.resolveResourceId(
          this,
          R.attr.toolbar_theme);
      if (tinted != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, tinted));
        tintColor = textColor;
      }
    }
    else {
      tintColor = textColor;
    }
    indicatorColor = tintColor;
    int tinted = ThemeUtils.resolveResourceId(
        this,
        R.attr.toolbar_theme);
    if (tinted != 0) {
      // The inactive color is computed from the active one, so it must follow the tintColor
      // assignments above.
      indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, tinted), tintColor);
    }
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    if ((image = (ImageView) findViewById(R.id.pause)) != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    if ((textView = (TextView) findViewById(R.id.track_title)) != null) {
      textView.setTextColor(tintColor);
    }
    if ((textView = (TextView) findViewById(R.id.time_current)) != null) {
      textView.setTextColor(tintColor);
    }
    if ((image = (ImageView) findViewById(R.id.prev)) != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    if ((image = (ImageView) findViewById(R.id.next)) != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    if ((image = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
      image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    if ((image = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
      image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    if ((textView = (TextView) findViewById(R.id.time_total)) != null) {
      textView.setTextColor(tintColor);
    }
  }

  /**
   * A null TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
   * reports false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Only the three RingtoneManager types used here have labels; anything else throws
   * IllegalArgumentException.
   */
  private String getSetRingtoneLabel(int type) {
    int keyId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        keyId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        keyId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        keyId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(keyId);
  }

  /**
   * Checks in order: mounted external storage, a playlist, a valid index and an item, then refuses
   * live streams. It also refuses a phone ringtone on a device without telephony and otherwise
   * hands the item and folder to SetRingtoneService, whose outcome arrives through
   * SetRingtoneReceiver.
   */
  private void setAsRingtone(int trackIndex, int type) {
    if (!isExternalStorageMounted()) {
      String unableToSetRingtone =
          getString(
              R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(type));
      Toast.makeText(this, unableToSetRingtone, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      String unableToSetRingtone =
          getString(R.string.unable_to_set_live_stream, getSetRingtoneLabel(type));
      Toast.makeText(this, unableToSetRingtone, Toast.LENGTH_LONG).show();
    }
    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
    }
    else {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Request code 50 is the return from the write-settings screen. If writing is now allowed, the
   * saved request re-enters the flow, which next checks the storage permission; otherwise the
   * request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent pData) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          // Both values must still be set; dismissing the earlier dialog resets them to -1.
          if (pendingType != -1 && pendingTrackIndex != -1) {
            requestWriteSettingsOrSetRingtone(pendingType, pendingTrackIndex);
          }
        }
        else {
          pendingType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, pData);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // Play hands this screen's playlist to the service and starts its play action at the
      // playlist's current index, or 0 without a playlist; nothing happens while the service is
      // unbound.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio56672");
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // When the service holds this playlist, it moves tracks itself. Otherwise only the local
      // cursor moves and the list is redrawn to show the new current row.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceTrigger.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between the two modes; any mode other than SEQUENTIAL switches to SEQUENTIAL.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Item ids carry the track index and group ids the action. Groups 1 to 4 and 6 are added in
   * onCreateItemContextMenu, while groups 11 to 19 handle cache and playback actions. An id of -1
   * or an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: remembers the item and shows progress dialog 3, whose onPrepareDialog starts the
    // actual lookup.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    // Valid ID, process the selected item.
    switch (groupId) {
      case 1:
        // If system settings can be written, the flow goes straight to the storage-permission
        // step; otherwise write-settings access is requested first, and both paths keep the
        // request in the pending fields.
        if (showRingtoneOption) {
          if (canWriteSettings()) {
            requestWriteSettingsOrSetRingtone(1, trackIndex);
          }
          else {
            requestWriteSettings(1, trackIndex);
          }
        }
        break;
      case 2:
        if (showNotificationOption) {
          if (canWriteSettings()) {
            requestWriteSettingsOrSetRingtone(2, trackIndex);
          }
          else {
            requestWriteSettings(2, trackIndex);
          }
        }
        break;
      case 3:
        if (showAlarmOption) {
          if (canWriteSettings()) {
            requestWriteSettingsOrSetRingtone(3, trackIndex);
          }
          else {
            requestWriteSettings(3, trackIndex);
          }
        }
        break;
      case 4:
        if (showShareOption) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              // An empty description, such as for an item with neither title nor uri, falls back
              // to the listening_to text built from the app name.
              String description = describeTrack(audioItem);
              if (description.length() == 0) {
                String appTitle;
                appTitle = ResourceNames.getAppName(this, accentColor);
                description = getString(R.string.listening_to, appTitle);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, description);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Download then play: builds the play intent the cache service fires once the download
      // completes. It carries the track index, playlist id, manager action prefix, title, and a
      // PendingIntent that loads Audio56672_playlist.json through the playlist manager.
      // Non-downloadable items and live streams are skipped.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
            break;
          }
          // Each PendingIntent gets its own code from RequestCodes.next(), so Android does not
          // merge the play and load intents into one.
          int requestCode = RequestCodes.next();
          Playlist playlistRef;
          playlistRef = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
          if (playlistRef != null) {
            playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", playlistRef.id);
          }
          playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
              Audio56672_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
          }
          Intent loadIntent = Audio56672_PlaylistManager.createLoadIntent(this, "Audio56672_playlist.json");
          playIntent.putExtra(
              "com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent autoplayIntent =
              PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent != null) {
            // When bound, the service is called directly; otherwise a DOWNLOAD intent carrying the
            // same uri, autoplay flag and PendingIntent starts it.
            if (audioCacheService != null) {
              audioCacheService.startDownload(
                  audioItem.uri,
                  false,
                  true,
                  autoplayIntent);
            }
            else {
              Intent serviceIntent =
                  new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
              serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(serviceIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio56672");
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Plain download with no autoplay, by direct call when bound or by a DOWNLOAD intent
      // otherwise; the same item filters as group 11 apply.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
            break;
          }
          if (audioCacheService == null) {
            Intent serviceIntent =
                new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
            serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
            startService(serviceIntent);
          }
          else {
            audioCacheService.download(audioItem.uri);
          }
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; without one the selection does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio56672");
        break;
      case 16:
        // Pause (16) and stop (17) act only when the chosen row is the current track of the
        // playlist the service holds, and both turn off auto-play first.
        if (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 18:
        // Restart from the beginning. For the current track of the playing playlist it also seeks
        // the player to 0; for any other track only the saved progress is zeroed. Both paths need
        // a bound audio service.
        if (audioService != null) {
          if (playlist != null) {
            boolean shouldRefreshItems = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(trackIndex)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
              }
              shouldRefreshItems = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
              shouldRefreshItems = true;
            }
            if (shouldRefreshItems) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem == null) {
            break;
          }
          // Deletion works unbound as well, through a DELETE intent to the cache service.
          if (audioCacheService == null) {
            Intent serviceIntent =
                new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
            startService(serviceIntent);
          }
          else {
            audioCacheService.deleteCache(audioItem.uri);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Only compares playlists; it does not check whether anything is actually playing.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = false;
    if (audioService != null && playlist != null) {
      result = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return result;
  }

  /**
   * Moves the cursor to the index even when nothing else happens, then plays the adapter's item
   * through the service. It binds to the service if not yet bound; otherwise it refreshes the
   * playback area.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = (AudioItem) adapter.getItem(trackIndex);
    }
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached view makes refreshPlaybackUi's title check true, so the new track's
        // now-playing text replaces the old title; setTrackTitle looks the view up again.
        titleView = null;
        // Bind if not already bound.
        if (!serviceBound) {
          serviceBinding = true;
          // Binding with the play intent means onServiceConnected runs refreshPlaybackUi once the
          // service is reachable.
          bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * The view is looked up lazily and cached; when the layout lacks it the text is silently
   * dropped.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Shows pause only when isPlaying and the service holds this playlist; playback of another
   * playlist leaves the play button showing.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean show = true;
    if (isPlaying) {
      if (isPlayingThisPlaylist()) {
        show = false;
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.VISIBLE);
      }
      else {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.GONE);
      }
      else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Restores the time label, since the blinker may have stopped it in its invisible phase.
   */
  private void stopTitleBlink() {
    if (titleBlinker == null || currentTimeView == null) {
      return;
    }
    titleBlinker.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Once bound, the playback area is refreshed, the blinker restarts if this playlist is paused,
   * and the playlists are reconciled. Any pending autoplay then runs under the same rule as in
   * refreshList.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder hands over a reference whose get() result is not checked here; the steps below
      // test audioService for null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null
          && isPlayingThisPlaylist()) {
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service playlist is replaced by this one. When the service holds the
        // same logical playlist, its instance is adopted so both sides share one current index.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // Autoplay is allowed when the service is stopped, or paused on a different playlist; the
        // request is consumed whether or not it plays, so it fires at most once.
        boolean mayAutoPlay = audioService.isStopped()
                || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (mayAutoPlay) playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Set from bindService's return value in onStart, so it is true once the bind request is
   * accepted, before onServiceConnected runs.
   */
  private boolean cacheBound;

  private AudioCacheService audioCacheService;

  private AudioCacheManager playlistAdapter;

  /**
   * Started on each cache-service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The service is switched to audio_cache.dat and this screen's own cache file is merged and
      // deleted before the sync task starts, so the sync runs against the records as they stand
      // after both calls.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio56672_cache.dat");
      // Bring the cache's records in line with the list
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio56672.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      playlistAdapter = null;
    }
  };

  /**
   * Inflated in onCreateDialog for dialog 2; onSaveInstanceState reads its scroll position from
   * it.
   */
  private View trackInfoView;
  /**
   * The text fields below feed dialog 2 and are written to and restored from the saved instance
   * state, so an open dialog survives recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is running; saved as a parcelable so that onCreate knows a lookup was
   * underway.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  PendingTask pendingTask;
  /**
   * Restored from the saved state and compared in isNewHtml; a live stream whose uri equals it
   * skips the stream lookup.
   */
  volatile String lastBadHtml;

  /**
   * True for any non-null value that differs from lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    if (html == null) {
      return false;
    }
    if (!html.equals(lastBadHtml)) {
      return true;
    }
    return false;
  }

  private boolean isCachedFile(String url) {
    return isCachedFile(audioCacheService, url);
  }

  /**
   * A null service or an empty name yields false without touching the file system; otherwise the
   * service's path for the name is checked on disk.
   */
  private static boolean isCachedFile(AudioCacheService service, String url) {
    if (service == null || url == null || url.length() <= 0) {
      return false;
    }
    return new File(service.getFilePath(url)).exists();
  }

  /**
   * Fills the dialog fields from stream metadata. The title becomes the item title, two line
   * separators, and the song title, e.g. "Radio" and "News" give "Radio\n\nNews" on most
   * platforms. The status block joins the online or offline line, listener counts, peak, maximum
   * and bitrate. Artist, album and year are cleared, so those rows are hidden.
   */
  private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
    String shoutcast = "";
    // A null result or the object returned by TrackInfo2.empty(), compared by reference, leaves
    // only the item's own title.
    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
      trackInfoTitle = item.title;
    }
    else {
      String sep = System.getProperty("line.separator");
      if (trackInfo.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      int resId;
      if (trackInfo.online != 0) {
        resId = R.string.metadata_status_online;
      }
      else {
        resId = R.string.metadata_status_offline;
      }
      shoutcast = getString(resId) + sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
        sep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
        sep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called when a stream lookup finishes. It clears the pending fields at once so a save before
   * the post runs does not record a finished lookup, and posts the dialog swap to the handler's
   * thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          applyTrackInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Builds share text. Title "Song" with album "A" and year "1999" but no artist gives "Song (A,
   * 1999)", and a shareable item also gets a space and its uri. With no title the uri alone is
   * used. A null item or one with neither title nor uri gives "".
   */
  private String describeTrack(AudioItem item) {
    String description = "";
    if (item == null) {
    }
    else if (item.title != null && item.title.length() > 0) {
      String title1 = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;

      if (hasAlbum || hasArtist || hasYear) {
        title1 += " (";
        if (hasAlbum) {
          title1 += album;
          if (hasArtist) {
            title1 += ", " + artist;
            if (hasYear) {
              title1 += ", " + year;
            }
          }
          else if (hasYear) {
            title1 += ", " + year;
          }
        }
        else if (hasArtist) {
          title1 += artist;
          if (hasYear) {
            title1 += ", " + year;
          }
        }
        else if (hasYear) {
          title1 += year;
        }
        title1 += ")";
      }

      if (item.isShareable()) {
        if (title1.length() > 0) {
          title1 += " ";
        }
        title1 += item.uri;
      }
      description = title1;
    }
    else {
      String uri = item.uri;
      if (uri != null && uri.length() > 0) {
        description = item.uri;
      }
    }
    // An empty result stays empty so callers can apply their own fallback.
    description = description.length() > 0 ? getString(R.string.listening_to, description) : description;
    return description;
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    // The shuffle cases leave handled false, so they are also passed to
    // super.onOptionsItemSelected.
    switch (id) {
      case R.id.refresh:
        saveScrollPosition();
        // The scroll position is stored first, so refreshList can restore it when the expanded
        // list arrives.
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Refresh", "Audio56672");
        handled = true;
        break;
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          String onMessage = null;
          setRepeatMode(mode, onMessage);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          String onMessage = null;
          setRepeatMode(mode, onMessage);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          String onMessage = null;
          setRepeatMode(mode, onMessage);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        // Scrolls the current row to the top; -1 means no current track and shows a toast instead.
        if (playlist != null && playlist.getCurrentIndex() != -1)
          layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
        else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share: {
        String description = "";
        // With no track in the service, the playlist's current item is described. Otherwise the
        // service's now-playing text is used, skipping the no-track label, plus the item's uri
        // when shareable, and the app name is the last fallback.
        if (audioService == null || !audioService.hasTrack()) {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = describeTrack(playlist.getCurrentItem());
          }
        }
        else {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareable()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += audioItem.uri;
          }
        }
        if (description.length() == 0) {
          String appTitle;
          appTitle = ResourceNames.getAppName(this, accentColor);
          description = getString(R.string.listening_to, appTitle);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        handled = true;
        break;
      }
      default:
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Share is forced onto the action bar or removed. The refresh item is kept only for expandable
   * playlists, and an expansion started before the menu existed shows its progress now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      int menuId = R.id.refresh;
      refreshMenuItem = menu.findItem(menuId);
      if (startProgressWhenReady) {
        showRefreshButton();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Hands off to a MivorioActivity overload that also receives the inflater.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Collapsing the action view stops the progress; clearing the flag stops onCreateOptionsMenu
   * from restarting it.
   */
  private void hideRefreshButton() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * If the menu item does not exist yet, the request is remembered and honoured by
   * onCreateOptionsMenu.
   */
  private void showRefreshButton() {
    boolean pending = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    String name;
    name = "Audio".toLowerCase() + "_event";
    return name;
  }

  /**
   * SHUFFLE draws in the active tint; SEQUENTIAL and any other mode reset the icon and use the
   * dimmer tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton;
    shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the local playlist and reshuffles it, then on the service's playlist. The
   * service copy is reshuffled only when there is no local playlist or hasSameOrder reports a
   * different order. The mode is then stored under PLAYLIST_MODE, read back by loadShuffleMode,
   * and an optional toast is shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
          currentPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPrefs = getPrefs();
    if (sharedPrefs != null) {
      SharedPreferences.Editor edit = sharedPrefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getShuffleMode reads the new value on its next call.
        edit.commit();
      }
    }
    boolean hasMessage = false;
    if (message != null && message.length() > 0) {
      hasMessage = true;
    }
    if (hasMessage) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint;
   * OFF and other modes use the plain icon in the dimmer tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator;
    repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the service and the local playlist, redraws the indicator, stores it under
   * REPEAT_MODE for loadRepeatMode and shows the optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPrefs = getPrefs();
    if (sharedPrefs != null) {
      SharedPreferences.Editor edit = sharedPrefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    boolean hasMessage = false;
    if (message != null && message.length() > 0) {
      hasMessage = true;
    }
    if (hasMessage) {
      showToast(message);
    }
  }

  /**
   * Checks the submenu entries that match the current modes; any repeat mode other than ALL_TRACKS
   * or ONE_TRACK checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
    if (shuffleGroup != null) {
      SubMenu shuffleMenu = shuffleGroup.getSubMenu();
      if (shuffleMenu != null) {
        int checkId;
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          checkId = R.id.shuffle_mode_off;
        }
        else {
          checkId = R.id.shuffle_mode_on;
        }
        MenuItem item = shuffleMenu.findItem(checkId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
    if (repeatGroup != null) {
      SubMenu repeatMenu = repeatGroup.getSubMenu();
      if (repeatMenu != null) {
        int checkId;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ALL_TRACKS:
            checkId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            checkId = R.id.repeat_mode_single;
            break;
          default:
            checkId = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = repeatMenu.findItem(checkId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Set while the activity is retaining state for a configuration change and cleared again in
   * onPause.
   */
  private boolean configChanging;

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The track-info scroll offset is saved only while that dialog is showing with its view
   * inflated; otherwise onCreate reads the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Mirrors the last text passed to setTrackTitle, whether or not the view exists; checks against
   * the no-track label decide whether a title may be replaced.
   */
  private String statusText;

  /**
   * True on a fresh launch not started from a notification; track 0 is then played once both
   * playlist and service are ready.
   */
  private boolean autoPlayPending;

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Expandable playlists are refreshed on return: an EXPANDED status expands again, a SAVED status
   * reloads the file with a 24-hour max age, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio56672_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds both services and registers the three receivers, each guarded by a null or flag check so
   * repeated starts do not double-register, then refreshes the playback area.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound takes bindService's result, so a refused bind lets a later onStart try again.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Undoes onStart. The sync task is cancelled before the cache service is unbound and cleared,
   * and binding is released even if the connection had not completed. Cached views are dropped so
   * they are looked up again after a restart.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Skipped while the manager is already saving, so two saves of the same file are not queued.
    if (playlistExpandable && !Audio56672_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      audioCacheService = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshButton();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the first fully visible row for restoreScrollPosition.
    saveScrollPosition();
    configChanging = false;
  }

  /**
   * Cancels any running track-info lookup so its callback does not post into a destroyed activity.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * A background color of -1 leaves the controls' background unchanged; the text color is passed
   * on, where -1 means derive from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets up the controls, list and saved state, then obtains the playlist: by the playlist manager
   * when expandable, directly from resource arrays otherwise, or by waiting for a load already in
   * progress.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio56672_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id defined in its own layout.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list is given a fixed size, and rows are laid out by the LinearLayoutManager kept for
    // scrolling.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = ResourceNames.getAppNameId(this);
    }
    boolean gettingTrackInfo = false;
    // Restores the dialog text, the lookup in progress, the title and the refresh-action flags; a
    // restored title is shown straight away.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean notification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      notification = intent.getBooleanExtra("fromNotification", false);
    }
    // A recreated activity or one opened from a notification does not autoplay track 0.
    if (savedInstanceState == null && !notification) {
      autoPlayPending = true;
    }
    else {
      autoPlayPending = false;
    }
    // If the manager is not already loading, decide here how the playlist is obtained; otherwise
    // its broadcast will deliver it.
    if (!Audio56672_PlaylistManager.isLoading(this)) {
      long maxAge;

      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio56672_track_types,
          R.array.Audio56672_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        maxAge = 86400000; // 24*60*60*1000 ms/day
        // A track-info dialog open or a lookup running before recreation makes the load use a max
        // age of 0 instead of a day.
        if (showingTrackInfo || gettingTrackInfo) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      }
      else {
        // A non-expandable playlist is built synchronously from the resource arrays with the
        // stored modes and this class's name as its id, then shown.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio56672/playlist_7";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Audio56672_track_files,
            R.array.Audio56672_track_titles,
            R.array.Audio56672_track_descriptions,
            R.array.Audio56672_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    }
    else {
      // A load already in progress; the expandable flags are recomputed only on a fresh launch,
      // since a recreated activity restored them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio56672_track_types,
            R.array.Audio56672_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio56672_PlaylistManager.isExpanding(this)) {
        showRefreshButton();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(
        this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) {
      displayRotation = d.getRotation();
    }
    // -1 makes applyToolbarTheme derive its colors from the toolbar theme until
    // onToolbarSwatchReady supplies a color.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
   * indeterminate progress dialog whose cancellation aborts the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Only a running lookup is aborted; without one the dialog just closes and pendingItem
            // is kept.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * For dialog 2 each section, meaning title, artist, album, year, stream status and description,
   * is filled and shown only when its text is non-empty. For dialog 3 the lookup for pendingItem
   * is started.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title;
          // An empty or missing title shows the track_has_no_title text instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          }
          else {
            title = getString(R.string.track_has_no_title);
          }
          titleText.setText(title);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the saved scroll position of the description.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the text has been laid out; scrolling earlier
              // could clamp to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Live streams use StreamInfoTask2 unless their uri equals lastBadHtml, in which case basic
      // info is shown at once. Asset items are read through AssetInfoTask and other items through
      // StreamInfoTask. Without an item a TrackInfoFailedTask is posted.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new TrackInfoRequestListener(this, item));
            pendingTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        pendingItem = item;
        TrackInfoCallback metadataListener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(final TrackInfo trackInfo) {
            // A null result is replaced with an empty TrackInfo, so the fields below read nulls
            // rather than throwing.
            final TrackInfo tags = (trackInfo != null) ? trackInfo : new TrackInfo();
            final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
            pendingTask = null;
            pendingItem = null;
            // The callback may run off the main thread, so dialog and field changes are posted to
            // the handler.
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  // An empty tag title falls back to the playlist item's own title.
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          pendingTask = assetTask;
          try {
            String fileName = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
            // opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  applyTrackInfo(item, TrackInfo2.empty());
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
        pendingTask = metadataTask;
        metadataTask.execute(new String[]{item.uri});
        return;
      }
      if (handler != null) {
        handler.post(new TrackInfoFailedTask(this));
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Audio56672_activity_title);
    return title;
  }

  /**
   * One preferences file shared under a fixed name; it holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Asks the playlist manager to load Audio56672_playlist.json; maxAge is passed in milliseconds,
   * and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.action.LOAD", null,
        this, Audio56672_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56672_playlist.json");
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private AudioService audioService;

  /**
   * The request code is the menu type code from requestWriteSettingsOrSetRingtone, mapped to
   * RingtoneManager types as there (3 to TYPE_ALARM, 4). The pending request is cleared for every
   * code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The item id of each entry is the row index and the group id picks the action in
   * onContextItemSelected; the cache service may append its own entries. Invalid indices get no
   * menu entries.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int idx) {
    if (playlist != null && playlist.isValidIndex(idx)) {
      AudioItem audioItem = playlist.getItem(idx);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Menu.FIRST is 1, matching group 1 in onContextItemSelected; the ringtone entry appears
      // only on devices with telephony.
      if (showRingtoneOption && hasTelephony()) {
        menu.add(
            Menu.FIRST,
            idx,
            Menu.NONE,
            R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(
            2,
            idx,
            Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(
            3,
            idx,
            Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(
            4,
            idx,
            Menu.NONE,
            R.string.audio_context_menu_share);
      }
      if (audioItem != null && audioCacheService != null) {
        audioCacheService.addMenuItems(menu, audioItem, idx);
      }
    }
  }

  /**
   * Puts the seek bar and time label back to zero, looking the bar up if needed.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Audio", "Play", "Audio56672");
  }

  /**
   * Looks the seek bar up again on each call. If the service is missing or holds another playlist,
   * everything is reset to zero and the no-track label. Otherwise the bar gets the track's
   * duration as maximum, position and times are filled, the title is taken from the service when
   * unset or showing the no-track label, and the one-second updater starts while playing.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int position = audioService.getCurrentPosition();
          // -1 from the service means no position yet, shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            String label = TimeFormatter.format(position);
            setCurrentTimeText(label);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            String label = TimeFormatter.format(totalTime);
            setTotalTimeText(label);
          }
          else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // Replaced on every call. A user drag seeks only while this playlist is the service's, but
        // the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                String label = TimeFormatter.format(progress);
                setCurrentTimeText(label);
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Hands a newly loaded playlist to the service while keeping its current track. It returns early
   * when the service holds a different logical playlist. Otherwise the index comes from the
   * service playlist when its item matches the service's current item, or from a search in the new
   * playlist by item and then by uri.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    Playlist currentPlaylist;
    if (audioService != null && newPlaylist != null) {
      currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // When the service already holds this screen's playlist object, no index transfer is
        // needed; only the playback state is copied.
        if (!currentPlaylist.isSameAs(playlist)) {
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int newTrackIndex = currentPlaylist.getCurrentIndex();
          boolean useCurrent = true;
          if (newTrackIndex == -1) {
            useCurrent = false;
          }
          else {
            AudioItem oldTrack = currentPlaylist.getItem(newTrackIndex);
            AudioItem serviceTrack = audioService.getCurrentItem();
            if (!AudioItem.areSame(oldTrack, serviceTrack)) {
              useCurrent = false;
            }
          }
          if (!useCurrent) {
            AudioItem currentTrack;
            currentTrack = audioService.getCurrentItem();
            newTrackIndex = -1;
            if (currentTrack != null) {
              newTrackIndex = newPlaylist.indexOf(currentTrack);
              if (newTrackIndex == -1) {
                newTrackIndex = newPlaylist.indexOf(currentTrack.uri);
              }
            }
          }
          // A failed search leaves -1, which isValidIndex rejects, so the new playlist keeps its
          // own current index.
          if (newPlaylist.isValidIndex(newTrackIndex)) {
            newPlaylist.setCurrentIndex(newTrackIndex);
          }
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * statusText is updated even when the view is missing, so later no-track checks see the intended
   * text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Runs once a second while the service plays, rescheduling itself through the seek bar. The
   * chain stops when playback stops or onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            String label = TimeFormatter.format(position);
            setCurrentTimeText(label);
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  // Toggles the current time label on and off while playback is paused.
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (titleBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Publishes a freshly built playlist as the manager's current one, then asks the manager to
   * expand it from the resource arrays and save it to Audio56672_playlist.json. The result returns
   * as a PLAYLIST_EXPANDED or ERROR broadcast, and progress shows meanwhile.
   */
  private void expandPlaylist() {
    Intent intent;
    intent = new Intent(
        "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio56672_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio56672/playlist_7";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio56672_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio56672_track_files);
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio56672_track_titles);
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio56672_track_descriptions);
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio56672_track_types);
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56672_playlist.json");
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshButton();
  }

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created on the first call and only given the new playlist afterwards, so its
    // listeners stay attached.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter;
      adapter = new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio56672);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Autoplay runs only after the adapter holds the playlist. It plays when the service is
    // stopped, or when it is paused on a different playlist. Either way the request is then
    // consumed.
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean isCorrectPlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped()
            || (audioService.isPaused() && !isCorrectPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean isCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isCorrectPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Stored preference first. loadShuffleMode returns null only when getPrefs does, so the playlist
   * or service fallbacks apply only then; an unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode;
    shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        }
        else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode;
    repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        }
        else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * A missing key reads as OFF, so the result is null only without a preferences object.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String defaultValue = Playlist.RepeatMode.OFF.name();
      String stored = prefs.getString("REPEAT_MODE", defaultValue);
      result = Playlist.RepeatMode.valueOf(stored);
    }
    return result;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
      String stored = prefs.getString("PLAYLIST_MODE", defaultValue);
      result = Playlist.ShuffleMode.valueOf(stored);
    }
    return result;
  }

  /**
   * Reads listIndex from the activity's own preferences, not the shared file from getPrefs; a
   * missing value scrolls to row 0.
   */
  private void restoreScrollPosition() {
    int listIndex = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollPosition() {
    if (layoutManager != null) {
      // NO_POSITION, when no row is fully visible, is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          // Player state and current index are stored alongside the scroll position in the same
          // preferences file.
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev378700.app444886.Audio56672.PlaylistManager.action.SAVE", null,
        this, Audio56672_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56672_playlist.json");
    // Must be set before the service starts, since the SAVE intent carries only the file name and
    // the manager saves its current playlist.
    Audio56672_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
}
