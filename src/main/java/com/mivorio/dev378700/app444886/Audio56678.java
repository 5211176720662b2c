/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, while
 * downloads and cache states go through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio56678_PlaylistManager to load or expand it.
 * In the second case the result arrives as a local broadcast to PlaylistManagerReceiver, which
 * takes the playlist from the manager's shared static slot. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so the service fields
 * are only usable between those two calls. Row taps, context menu groups and control buttons end
 * in intents or calls to the services, and player broadcasts keep the seek bar, time labels, title
 * and play/pause buttons in step.
 */
package com.mivorio.dev378700.app444886;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio56678 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Makes index the current track of the activity's playlist. When both an adapter item and a
    * service exist, it hands the playlist to the service and sends a play action carrying the
    * index; startPosition 0 and disabled auto-resume make the track begin at its start. If the
    * service is not bound yet, a bind is requested and onServiceConnected redraws the UI;
    * otherwise the UI is redrawn at once. Without an adapter item or a service, only the playlist
    * index changes.
    */
   private void playTrackAt(int index) {
      AudioItem item = null;
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
         this.startService(intent);
         // refreshPlayerUi replaces the title only while trackTitleView is null, statusText is
         // null or the no-track text is shown, so clearing the view here lets the new track's
         // now-playing text take over the title.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.refreshPlayerUi();
         }

      }
   }

   /**
    * One Toast is reused for every message, so a new message replaces the text of the toast on
    * screen instead of queueing behind it. Null or empty messages show nothing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Shared by all instances; isParentReachable passes it this activity and the string material.
    */
   private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
    * across recreation and compared with the no-track string to decide whether the service's
    * now-playing text may replace it.
    */
   private String statusText;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Vertical scroll of the track info dialog's text; onSaveInstanceState reads it from the live
    * view and onPrepareDialog scrolls back to it once the description is set.
    */
   int trackInfoScrollY;
   /**
    * Texts for the track info dialog (id 2). They survive recreation through the saved state
    * bundle, and a null or empty entry hides its whole section in onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info the progress dialog (id 3) is fetching. A non-null value saved on recreation
    * makes onCreate treat the info dialog as being restored.
    */
   AudioItem pendingItem;
   /**
    * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
    */
   PendingTask trackInfoTask;
   /**
    * Live-stream uri that isNewHtml compares against: an item with this uri skips the stream info
    * fetch and shows empty info. It is volatile, so a write on one thread is seen by reads on
    * another.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays hold entries that need expanding. Such playlists are loaded,
    * expanded and saved through the playlist manager instead of being built in place.
    */
   private boolean playlistExpandable;
   /**
    * Set on a fresh launch that did not come from a notification. The first point where both
    * playlist and service are present starts track 0 (or autoPlayTrack), then clears it.
    */
   private boolean autoPlayPending;
   /**
    * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action of the options menu; null when the menu has not been built or the playlist
    * cannot expand.
    */
   private MenuItem refreshItem;
   /**
    * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
    * can show it once the item is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh action in the menu; it is only set for expandable playlists and survives
    * recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while the info dialog is showing. onPrepareDialog only fills the dialog when it is set,
    * and its OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   /**
    * Playlist shown in the list. It may be a separate object from the service's playlist; isSameAs
    * decides whether the two count as one.
    */
   private Playlist playlist;
   private AudioCacheManager mediaTask;
   /**
    * Taken from the binder on connect and dropped in onDestroy. Most callers check it for null
    * because it is unset until the bind completes.
    */
   private AudioService audioService;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Starts at -1 and is replaced in onCreate by ResourceNames.getAppNameId; share code passes it
    * to ResourceNames.getAppName when no track text exists.
    */
   int accentColor;
   /**
    * Kind of sound request (1 ringtone, 2 notification, 3 alarm) and its row index, kept while a
    * permission dialog or the system settings screen is open. -1 means no request, and every
    * outcome resets both fields.
    */
   private int permissionRequestType;
   private int permissionTrackIndex;
   /**
    * Read from PodcastPreferences on each onStart.
    */
   private PlayerType playerType;
   private Toast toast;
   /**
    * activeColor tints enabled controls and indicators that are on; inactiveColor tints indicators
    * that are off. applyThemeColors recomputes both.
    */
   private int activeColor;
   private int inactiveColor;
   /**
    * serviceBound turns true on connection. serviceBindRequested marks a bindService call already
    * made, so onStart does not bind twice and onStop unbinds even when the connection has not
    * arrived.
    */
   private boolean serviceBound;
   private boolean serviceBindRequested;
   /**
    * Which context and options menu entries are offered; all start enabled in the constructor.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareContextEnabled;
   private boolean shareOptionEnabled;
   /**
    * Flipped on each blink tick to alternate the elapsed time label between shown and hidden.
    */
   private boolean labelVisible;
   /**
    * A Handler made with no Looper argument is bound to the thread that constructs the activity;
    * dialog swaps are posted to it so they run after the current call returns.
    */
   private final Handler handler;
   private int lastRotation;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes precedence
    * over autoPlayPending and is cleared after one attempt.
    */
   private int autoPlayTrack;
   private ServiceConnection playerConnection;
   /**
    * cacheService is set on connection and cleared in onStop; cacheServiceBound holds the result
    * of bindService so onStop only unbinds an accepted bind.
    */
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private ServiceConnection cacheConnection;
   /**
    * Ticks that blink the elapsed time label while the player is paused on this playlist.
    */
   private Blinker labelBlinker;
   /**
    * Self-rescheduling runnable that moves the seek bar once a second during playback.
    */
   private Runnable progressUpdater;
   private int toolbarColor;

   /**
    * Field defaults are set here, and both service connections and both runnables are built once
    * per activity so the same objects can be passed to bind, unbind, post and removal calls.
    */
   public Audio56678() {
      this.accentColor = -1;
      this.permissionRequestType = -1;
      this.permissionTrackIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.serviceBound = false;
      this.serviceBindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareContextEnabled = true;
      this.shareOptionEnabled = true;
      this.labelVisible = false;
      this.handler = new Handler();
      this.lastRotation = -1;
      this.autoPlayTrack = -1;
      this.playerConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceRef; later steps check the result
            // for null before use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service already paused on this playlist makes the elapsed time blink, the same cue
            // the Paused broadcast gives.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
               startLabelBlink();
            }

            // Reconciles the two playlists. A missing or empty service playlist receives the
            // activity's one; a service playlist that isSameAs ours replaces ours, so the
            // activity, adapter and service share one object and its current index. A different
            // service playlist is left alone.
            if(playlist != null && audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if(servicePlaylist == null || servicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
               } else if(playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }

               // Auto-play may start only when the service is stopped, or paused on another
               // playlist, so a track already playing or paused here is not restarted. The
               // expression groups as isStopped() || (isPaused() && !same); for example, paused on
               // this playlist gives false and nothing starts.
               boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
               // An explicit autoPlayTrack wins over the plain pending flag, and whichever applies
               // is consumed after this one try whether or not playback started.
               if(autoPlayTrack >= 0) {
                  if(mayStart) {
                     playTrackAt(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  autoPlayPending = false;
               } else if(autoPlayPending) {
                  if(mayStart) {
                     playTrackAt(0);
                  }
                  autoPlayPending = false;
               }
            }

            // Indicators are redrawn even without a playlist, because the getters fall back to
            // saved preferences or the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the cache service to audio_cache.dat and merges this activity's own
            // Audio56678_cache.dat into it before the sync reads any cache state.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56678_cache.dat");
            // The task reads the owner's fields directly from its background thread, so owner must
            // be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio56678.this;
            cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // The bound flag is cleared, but cacheService keeps its reference until onStop nulls
            // it.
            cacheServiceBound = false;
            mediaTask = null;
         }
      };
      this.labelBlinker = new Blinker(new Runnable() {
         @Override
         public final void run() {
            // Each tick sets VISIBLE (0) or INVISIBLE (4), then flips the flag; INVISIBLE keeps
            // the label's space, so the layout does not shift while it blinks.
            if(Audio56678.this.timeCurrentView != null) {
               if(Audio56678.this.labelVisible) {
                  Audio56678.this.timeCurrentView.setVisibility(0);
               } else {
                  Audio56678.this.timeCurrentView.setVisibility(4);
               }

               Audio56678.this.labelVisible = !Audio56678.this.labelVisible;
            }
         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            // Nothing happens, and the chain ends, once onStop has cleared the seek bar or the
            // service is gone.
            if(audioService != null && seekBar != null) {
               int position = audioService.getCurrentPosition();
               // A position of -1 means unknown; the label then shows 0:00.
               if(position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               // The runnable reposts itself every 1000 ms only while the service reports playing,
               // so a pause or stop ends the chain; refreshPlayerUi starts it again.
               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
                  return;
               }
            }

         }
      };
   }

   /**
    * Builds the share line for one item. With a title, any of artist, album and year are added in
    * parentheses in that order, comma separated; for title Song, artist A, no album and year 1999
    * the text is Song (A, 1999). Without a title the uri alone is used.
    */
   private String buildTrackText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // Remote items get their uri after the text, so the shared line points to the stream.
            if(item.isRemote()) {
               text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
               text = title;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // A non-empty text is wrapped in the listening_to string. An empty one is returned as is,
      // and callers then fall back to the app name.
      return text.length() > 0 ? this.getString(R.string.listening_to, new Object[]{text}) : text;
   }

   /**
    * Second stage of setting a sound, after write-settings access. It stores the request; without
    * storage write permission it either explains why in a dialog or asks the system directly,
    * using the request type as the request code so onRequestPermissionsResult knows which sound to
    * set.
    */
   private void requestPermissionAndSet(int requestType, int trackIndex) {
      this.permissionRequestType = requestType;
      this.permissionTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // -1 is the positive button and -2 the negative one. Only OK goes on to the
                  // system request; any other outcome drops the stored request.
                  switch(which) {
                  case -2:
                     permissionRequestType = -1;
                     permissionTrackIndex = -1;
                     break;
                  case -1:
                     ActivityCompat.requestPermissions(Audio56678.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                     break;
                  default:
                     permissionRequestType = -1;
                     permissionTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  permissionRequestType = -1;
                  permissionTrackIndex = -1;
               }
            });
         } else {
            // The answer comes back in onRequestPermissionsResult with requestType as its code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
         }
      } else {
         // With permission granted, type 1, 2, 3 maps to the ringtone constants 1, 2, 4 (ringtone,
         // notification, alarm) and is set at once, then the stored request is cleared.
         switch(requestType) {
         case 1:
            this.setRingtone(trackIndex, 1);
            break;
         case 2:
            this.setRingtone(trackIndex, 2);
            break;
         case 3:
            this.setRingtone(trackIndex, 4);
         }

         this.permissionRequestType = -1;
         this.permissionTrackIndex = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved json file, passing maxAgeMillis as the
    * maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.action.LOAD", (Uri)null, this, Audio56678_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56678_playlist.json");
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the info dialog fields from an item and optional stream info. With real info, the song
    * title goes two line separators below the item title, and one line each lists online status,
    * current and unique listeners, peak, maximum and bitrate. Artist, album and year are cleared,
    * and the description comes from the item.
    */
   private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
      String shoutcastText;
      // TrackInfo2.empty() is compared by identity, so only that shared instance counts as no
      // info.
      if(info != null && info != TrackInfo2.empty()) {
         String separator = System.getProperty("line.separator");
         this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(separator)
               .append(this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /** The fetch of track info is over: nothing is pending. */
   void resetTrackInfo() {
      this.trackInfoTask = null;
      this.pendingItem = null;
   }

   /** The track info dialog is built anew for its next showing. */
   void prepareTrackInfoDialog() {
      this.removeDialog(2);
   }

   /** The dialog's text opens at its top. */
   void bindTrackInfoViews() {
      this.trackInfoScrollY = 0;
   }

   /**
    * Called when a fetch finishes. The pending fields are cleared at once, while the dialog swap
    * is posted to the handler: the progress dialog is removed, the fields are filled, the scroll
    * is reset and the info dialog is shown.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      this.trackInfoTask = null;
      this.pendingItem = null;
      // Posting means the dialog work runs on the handler's thread after the current call returns.
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL restores the plain icon with the inactive tint; SHUFFLE keeps the current icon and
    * uses the active tint. Any other mode gets the same plain inactive look and returns early.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.inactiveColor;
            break;
         case SHUFFLE:
            color = this.activeColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, reshuffling on
    * SHUFFLE, then redraws the indicator, saves the mode and shows any message.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service playlist is reshuffled only when hasSameOrder says it does not already
         // match ours, so a playlist that was just shuffled above is not shuffled a second time.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            // Stored by enum name so loadShuffleMode can read it back with valueOf.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
    * repeat icon active; any other mode looks like OFF.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         switch(mode) {
         case OFF:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Repeat mode goes to the service directly and to the activity's playlist, then it is drawn,
    * saved under REPEAT_MODE and announced.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument;
    * dismissing by back or an outside touch goes to the separate cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of the two buttons is visible: pause when playing and the service plays this
    * playlist, play otherwise. The hidden one uses GONE (8) so the other takes its place, and both
    * views are looked up on first use and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingCurrentPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            // 8 is GONE and 0 is VISIBLE.
            this.playButton.setVisibility(8);
         } else {
            this.playButton.setVisibility(0);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(0);
         } else {
            this.pauseButton.setVisibility(8);
         }
      }

   }

   /**
    * True only when the cache service is bound, a file name is given, and a file exists at the
    * path the service gives for that name.
    */
   private boolean isCachedFileAvailable(String fileName) {
      AudioCacheService service = this.cacheService;
      return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
   }

   /**
    * True for a non-null uri other than lastBadHtml; a null uri counts as not new.
    */
   private boolean isNewHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * First stage of setting a sound when system write-settings access is missing. OK opens the
    * system screen for this package, and onActivityResult resumes with the storage permission step
    * if access was granted; cancel or dismissal drops the stored request.
    */
   private void requestWriteSettingsPermission(int requestType, int trackIndex) {
      this.permissionRequestType = requestType;
      this.permissionTrackIndex = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               permissionRequestType = -1;
               permissionTrackIndex = -1;
               break;
            case -1:
               // Request code 50 is the value onActivityResult checks for.
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
               Audio56678.this.startActivityForResult(intent, 50);
               break;
            default:
               permissionRequestType = -1;
               permissionTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionTrackIndex = -1;
         }
      });
   }

   /**
    * -1 means no color was supplied: the active color then comes from the toolbar theme's text
    * color, and stays unchanged if that attribute is absent. Play, pause, prev, next, the title
    * and both time labels get the active color.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(theme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, theme));
            this.activeColor = color;
         }
      } else {
         this.activeColor = color;
      }

      // The inactive color starts equal to the active one and is derived from the toolbar theme
      // when there is one; the two indicators start inactive until their own update methods retint
      // them.
      this.inactiveColor = this.activeColor;
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(theme != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, theme), this.activeColor);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.activeColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.activeColor);
      }

      imageView = (ImageView)this.findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.activeColor);
      }

   }

   /**
    * Hands the item to SetRingtoneService with the playlist folder and ringtone type. It refuses
    * with a long toast when external storage is not mounted, when there is no playlist or no item
    * at the index, when the item is a live stream, or when a ringtone (type 1) is asked for on a
    * device without telephony. The outcome comes back through SetRingtoneReceiver.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               // A live stream has no fixed file to set as a sound.
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Looks the label up on first use and caches it; onStop does not clear this cache, unlike the
    * seek bar and title.
    */
   private void setTotalTimeText(String text) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(text);
      }

   }

   /**
    * Same lazy lookup as setTotalTimeText; the blinker and stopLabelBlink use the cached view too.
    */
   private void setCurrentTimeText(String text) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   /**
    * Yields audio_event.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps ringtone type 1, 2 or 4 to its display name. Any other value throws
    * IllegalArgumentException, so callers must pass one of those three.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      switch(ringtoneType) {
      case 1:
         resId = R.string.ringtone;
         break;
      case 2:
         resId = R.string.notification_sound;
         break;
      default:
         if(ringtoneType == 4) {
            resId = R.string.alarm_sound;
         } else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return this.getString(resId);
   }

   /**
    * statusText is updated even when the view is missing, so the value saved for recreation is the
    * latest title.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Puts a playlist skeleton (id, automatic expand mode, current modes and owner class) into the
    * manager's shared slot, then starts the manager's expand action with the resource arrays and a
    * request to save afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status hides it; onCreate uses the same id when it builds the playlist
    * directly.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio56678_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.id = "Audio56678/playlist_13";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      // The shared slot is filled before the intent is sent.
      Audio56678_PlaylistManager.setSharedPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56678_track_files);
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56678_track_titles);
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56678_track_descriptions);
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56678_track_types);
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56678_playlist.json");
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshItem();
   }

   /**
    * Creates the adapter on first use, otherwise swaps the playlist into it, then restores the
    * saved list position. With a playlist and service present it also consumes an auto-play
    * request, starting the requested track, or track 0 on a plain launch, only when the service is
    * stopped or paused on another playlist. When the playlist or service is missing,
    * autoPlayPending stays set for onServiceConnected.
    */
   private void refreshPlaylistAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio56678));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListScroll();
         if(this.playlist != null && this.audioService != null) {
            boolean sameAsService;
            if(this.autoPlayTrack >= 0) {
               sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isStopped()) {
                  this.playTrackAt(this.autoPlayTrack);
               } else if(this.audioService.isPaused() && !sameAsService) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // Without any auto-play request the method ends here, leaving autoPlayPending
               // unchanged.
               if(!this.autoPlayPending) {
                  return;
               }

               sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isStopped()) {
                  this.playTrackAt(0);
               } else if(this.audioService.isPaused() && !sameAsService) {
                  this.playTrackAt(0);
               }
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Named preferences holding the shuffle and repeat modes; the list position lives in the
    * activity's own getPreferences store instead.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", 0);
   }

   /**
    * Saved mode first. loadRepeatMode already defaults to OFF when nothing is saved, so the
    * playlist and service fallbacks only apply when the preferences object itself is null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode saved = this.loadRepeatMode();
      Playlist.RepeatMode mode = saved;
      if(saved == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same order as getRepeatMode: saved value, which defaults to SEQUENTIAL, then playlist, then
    * service, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode saved = this.loadShuffleMode();
      Playlist.ShuffleMode mode = saved;
      if(saved == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences preferences = this.getPrefs();
      return preferences != null?Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences preferences = this.getPrefs();
      return preferences != null?Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
   }

   /**
    * Scrolls to the row stored by saveListState, or row 0 when none was stored.
    */
   private void restoreListScroll() {
      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   /**
    * Stores the first fully visible row, plus the playlist's player state name and current index.
    * It runs in onPause and before a refresh, so the list returns to the same place.
    */
   private void saveListState() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         int listIndex = firstVisible;
         // -1 means no row is fully visible, for example with an empty list; row 0 is saved
         // instead.
         if(firstVisible == -1) {
            listIndex = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Returns the seek bar and elapsed label to the start without touching the total.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * True only when the service is set, a playlist exists and isSameAs links it to the service's
    * playlist. This gates the player receiver, seeking and whether prev and next go to the
    * service.
    */
   private boolean isPlayingCurrentPlaylist() {
      boolean result = false;
      if(this.audioService != null) {
         if(this.playlist != null) {
            if(this.playlist.isSameAs(this.audioService.getPlaylist())) {
               result = true;
            }
         }
      }

      return result;
   }

   /**
    * Settings.System.canWrite exists only from API 23; on older releases write-settings access is
    * granted at install, so true is returned.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * Phone type 0 is PHONE_TYPE_NONE, meaning no telephony radio; a missing TelephonyManager is
    * treated as having telephony.
    */
   private boolean hasTelephony() {
      boolean result = true;
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      if(telephonyManager != null && telephonyManager.getPhoneType() == 0) {
         result = false;
      }

      return result;
   }

   private void startLabelBlink() {
      if(this.labelBlinker != null) {
         this.labelBlinker.start();
      }
   }

   /**
    * Environment.MEDIA_MOUNTED is the string mounted.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Expanding the refresh item's action view shows progress. If the menu is not built yet,
    * startProgressWhenReady records the request and onCreateOptionsMenu replays it.
    */
   private void showRefreshItem() {
      boolean pending = true;
      if(this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         pending = false;
      }

      this.startProgressWhenReady = pending;
   }

   /**
    * Collapses the progress and also drops any request still waiting for the menu.
    */
   private void hideRefreshItem() {
      if(this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Redraws the controls from the service. When the service plays this playlist the seek bar is
    * enabled; a prepared track sets maximum, position, labels and possibly title, and starts the
    * one-second updater while playing. Otherwise everything resets to 0:00 and the no-track title,
    * blinking stops and the list redraws.
    */
   private void refreshPlayerUi() {
      // Looked up fresh each time because onStop clears the cached field.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's now-playing text replaces the title only when no title is shown
               // yet, so a newer error or status text is kept.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String timeText;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setCurrentTimeText(timeText);
               int duration = this.audioService.getDuration();
               this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek. setProgress calls from the updater and broadcasts also
                  // reach this callback, with fromUser false, and are ignored.
                  if(fromUser && audioService != null) {
                     if(isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            // The no-track title and a redrawn list make rows drop any playing marker when the
            // service is on another playlist or gone.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopLabelBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }
      }

   }

   /**
    * Puts the activity's playlist in the manager's shared slot and asks the manager to write it to
    * the json file; the PLAYLIST_SAVED broadcast that follows gets no reaction.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.action.SAVE", (Uri)null, this, Audio56678_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56678_playlist.json");
      Audio56678_PlaylistManager.setSharedPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * The label is forced visible so blinking never leaves it hidden; nothing happens if the label
    * was never looked up.
    */
   private void stopLabelBlink() {
      if(this.labelBlinker != null && this.timeCurrentView != null) {
         this.labelBlinker.stop();
         this.timeCurrentView.setVisibility(0);
      }

   }

   /**
    * A row tap plays that row and records a Play event; negative indices are ignored.
    */
   @Override
   public final void onItemClick(int index) {
      if(index >= 0) {
         this.playTrackAt(index);
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Audio", "Play", "Audio56678");
      }
   }

   /**
    * Builds the long-press menu for a row. The group id carries the action and the item id the row
    * index, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3
    * alarm, 4 share. The cache service's addMenuItems also receives the index.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtones need telephony, matching the refusal in setRingtone.
         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareContextEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }

         // Cache entries are only offered while the cache service is bound.
         if(item != null && this.cacheService != null) {
            this.cacheService.addMenuItems(menu, item, index);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio56678_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Passes material to the shared ParentChecker.
    */
   @Override
   protected boolean isParentReachable() {
      return helper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
    * access now granted and a request still stored, the flow moves on to the storage permission
    * step; without access the request is dropped. The result code is not read, because
    * canWriteSettings checks the setting itself.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.permissionRequestType != -1 && this.permissionTrackIndex != -1) {
               this.requestPermissionAndSet(this.permissionRequestType, this.permissionTrackIndex);
            }
         } else {
            this.permissionRequestType = -1;
            this.permissionTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Routes the control bar. Play hands the playlist to the service and plays its current index (0
    * without a playlist); pause and stop send those actions. Prev and next go to the service only
    * when it plays this playlist, else they move the local index and redraw the list. Shuffle
    * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id != R.id.play) {
            if(id != R.id.pause) {
               if(id != R.id.stop) {
                  if(id != R.id.prev) {
                     if(id != R.id.next) {
                        if(id != R.id.indicator_shuffle) {
                           if(id == R.id.indicator_repeat) {
                              // The cycle starts from getRepeatMode, so it follows the saved mode
                              // even before a playlist exists.
                              Playlist.RepeatMode mode = this.getRepeatMode();
                              switch(mode) {
                              case OFF:
                                 this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                 break;
                              case ONE_TRACK:
                                 this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                 break;
                              case ALL_TRACKS:
                                 this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                              }
                           }
                        } else if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                           this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                           this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                     } else {
                        // isPlayingCurrentPlaylist being true also guarantees audioService is
                        // non-null here.
                        if(this.isPlayingCurrentPlaylist()) {
                           this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                        } else if(this.playlist != null) {
                           this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                           RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                           if(adapter != null) {
                              adapter.notifyDataSetChanged();
                           }
                        } else {
                           Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                     }
                  } else {
                     if(this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                     } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                  }
               } else {
                  if(this.audioService != null) {
                     this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                  }

               }
            } else {
               if(this.audioService != null) {
                  this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
               }

            }
         } else {
            // Play, pause and stop need a bound service; without one the click does nothing.
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Audio", "Play", "Audio56678");
            }

         }
      }
   }

   /**
    * The item id is the row index and the group id the action, as set by onCreateItemContextMenu.
    * An id of -1 means no row and goes to the superclass, as do unknown groups; handled groups
    * return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId != -1) {
         int groupId = item.getGroupId();
         // Group 6, track info, is handled at the end: it stores the item and shows the progress
         // dialog, whose onPrepareDialog starts the fetch.
         if(groupId != 6) {
            switch(groupId) {
            // Sound groups first need system write-settings access, then storage permission. Each
            // stage keeps the group and row so it can resume after its dialog or screen.
            case 1:
               if(this.ringtoneEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestPermissionAndSet(1, itemId);
                  } else {
                     this.requestWriteSettingsPermission(1, itemId);
                  }
               }
               break;
            case 2:
               if(this.notificationEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestPermissionAndSet(2, itemId);
                  } else {
                     this.requestWriteSettingsPermission(2, itemId);
                  }
               }
               break;
            case 3:
               if(this.alarmEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestPermissionAndSet(3, itemId);
                  } else {
                     this.requestWriteSettingsPermission(3, itemId);
                  }
               }
               break;
            case 4:
               if(this.shareContextEnabled) {
                  // Share builds a plain-text SEND intent from the row's track text; a missing
                  // playlist or item shows an error toast instead.
                  Intent shareIntent = null;
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        String trackText = this.buildTrackText(selected);
                        String shareText = trackText;
                        // An empty track text falls back to the listening_to string with the app
                        // name.
                        if(trackText.length() == 0) {
                           shareText = this.getString(R.string.listening_to, new Object[]{ResourceNames.getAppName(this, this.accentColor)});
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(shareIntent != null) {
                     this.startActivity(shareIntent);
                  }
               }
               break;
            // Download then play. A play intent for AudioService names the row, playlist id,
            // manager action prefix and title, plus a pending intent that reloads the saved
            // playlist; it is wrapped in a pending intent handed to the download as its autoplay
            // intent. The download goes through the bound cache service, or a DOWNLOAD intent when
            // it is not bound. Live streams and items that are not downloadable are skipped.
            case 11:
               if(this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                     // Each pending intent takes a fresh request code so it is not matched to an
                     // earlier one that differs only in extras, which pending intent matching
                     // ignores.
                     int requestCode = RequestCodes.next();
                     Playlist currentPlaylist = this.playlist;
                     String title = selected.title;
                     Intent playIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", (Uri)null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", itemId);
                     playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                     if(currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56678_PlaylistManager.getActionPrefix());
                     if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                     }

                     Intent loadIntent = Audio56678_PlaylistManager.buildLoadIntent(this, "Audio56678_playlist.json");
                     // Flag 0 keeps the default behavior of getService.
                     playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if(autoplayIntent != null) {
                        if(this.cacheService != null) {
                           this.cacheService.startDownload(selected.uri, false, true, autoplayIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", selected.uri);
                           downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", autoplayIntent);
                           this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio56678");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            // Download only, without autoplay, through the bound service or a DOWNLOAD intent.
            case 12:
               if(this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                     if(this.cacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                     } else {
                        this.cacheService.download(selected.uri);
                     }
                  }
               }
               break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
               if(this.playlist != null && this.cacheService != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if(selected != null) {
                     this.cacheService.cancelDownload(selected.uri);
                  }
               }
               break;
            // Both groups play the row and record a Play event.
            case 14:
            case 15:
               this.playTrackAt(itemId);
               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Audio", "Play", "Audio56678");
               break;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16:
               if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
               }
               break;
            case 17:
               if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
               }
               break;
            // Restart from the beginning. For the current row of this playlist the service seeks
            // to 0 and the cached progress is reset; for any other row only the cached progress is
            // reset, which needs the cache service. The list redraws only when something changed.
            case 18:
               if(this.audioService != null && this.playlist != null) {
                  boolean changed = false;
                  if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoResume(false);
                     this.audioService.seekTo(0);
                     if(this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                     }

                     changed = true;
                  } else if(this.cacheService != null) {
                     this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                     changed = true;
                  }

                  if(changed) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Deletes the row's cached file through the bound service, or a DELETE intent when it
            // is not bound.
            case 19:
               if(this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if(selected != null) {
                     if(this.cacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                     } else {
                        this.cacheService.deleteCache(selected.uri);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
            }
         } else if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               this.pendingItem = selected;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Inflates the control bar into its stub, wires control clicks, sets up the list, restores
    * saved state, reads the launch intent and then obtains the playlist. Services are bound later,
    * in onStart, so playlist and service meet in whichever of refreshPlaylistAdapter or
    * onServiceConnected runs second.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio56678_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
         // taking the stub's.
         stub.setInflatedId(-1);
         if(stub.inflate() == null) {
            stub.setVisibility(8);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // -1 is the constructor's value, so the id is looked up only once per instance.
      if(this.accentColor == -1) {
         this.accentColor = ResourceNames.getAppNameId(this);
      }

      boolean restoringTrackInfo;
      // Restores the dialog and title state. A saved pending item means a fetch was running, so
      // restoringTrackInfo is forced true and the playlist reloads with max age 0.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }

      boolean autoPlay;
      // Auto-play is requested only on a fresh launch that did not come from the notification, so
      // recreation or reopening from the notification does not restart playback.
      if(savedInstanceState == null && !fromNotification) {
         autoPlay = true;
      } else {
         autoPlay = false;
      }

      this.autoPlayPending = autoPlay;
      // While the manager is already loading or expanding, no new request is sent and the receiver
      // takes the result. Expandability is computed here only on a fresh start, since saved state
      // already holds it.
      if(Audio56678_PlaylistManager.isLoadingOrExpanding(this)) {
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56678_track_types, R.array.Audio56678_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Audio56678_PlaylistManager.isExpanding(this)) {
            this.showRefreshItem();
         }
      } else {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56678_track_types, R.array.Audio56678_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // Reload immediately when the track info dialog is being restored.
            long maxAgeMillis;
            if(this.showingTrackInfo || restoringTrackInfo) {
               maxAgeMillis = 0L;
            } else {
               maxAgeMillis = 86400000L;
            }

            this.loadPlaylist(maxAgeMillis);
         } else {
            // A playlist with nothing to expand is built straight from the resource arrays, with
            // the saved modes, and shown at once.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.id = "Audio56678/playlist_13";
            builder = builder.fromResources(this, R.array.Audio56678_track_files, R.array.Audio56678_track_titles, R.array.Audio56678_track_descriptions, R.array.Audio56678_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = this.getRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshPlaylistAdapter();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen
      // is shown.
      this.setVolumeControlStream(3);
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The rotation is read once here and stored in lastRotation.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take the colors from the toolbar theme until
      // onToolbarSwatchReady supplies one.
      this.applyThemeColors(-1);
   }

   /**
    * Id 2 is the track info dialog, its view kept in trackInfoView for onPrepareDialog to fill; OK
    * or cancel clears showingTrackInfo. Id 3 is the indeterminate progress dialog shown while info
    * is fetched. Other ids go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               // Cancelling ends the fetch and removes the dialog, so the next showing builds a
               // fresh one and runs onPrepareDialog with a new item.
               if(trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingItem = null;
                  removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Share is shown as an always-visible action (2) with its icon, or removed. The refresh item is
    * kept only when needRefreshAction is set and replays a progress request made before the menu
    * existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareOptionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Without the refresh action refreshItem is nulled, so showRefreshItem falls back to
      // recording the request.
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshItem();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running info fetch and drops the pending item and service reference before the
    * activity goes away.
    */
   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Options menu actions; handled is true for items fully dealt with here, and anything else
    * reaches the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
         } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         handled = true;
         break;
      // The list position is saved first so restoreListScroll can return to it when the expanded
      // playlist arrives.
      case R.id.refresh:
         this.saveListState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Audio", "Refresh", "Audio56678");
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      // Prefers the service's now-playing text when a track is prepared, adding the uri for remote
      // items; otherwise the playlist's current item goes through buildTrackText. An empty result
      // falls back to the app name.
      case R.id.share:
         String shareText = "";
         if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.buildTrackText(this.playlist.getCurrentItem());
         }

         String text = shareText;
         if(shareText.length() == 0) {
            text = this.getString(R.string.listening_to, new Object[]{ResourceNames.getAppName(this, this.accentColor)});
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", text);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * The list position and playlist state are saved each time the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListState();
      this.retainingConfig = false;
   }

   /**
    * Runs before each showing of a managed dialog. For id 2 it fills each section, hiding its
    * heading, divider and text with GONE when the value is empty. For id 3 it starts the fetch
    * that matches the pending item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream info and description all follow this pattern: show the
            // three views and set the text, or hide all three.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(0);

                  // The scroll is posted so it runs after the new text is laid out, when the saved
                  // offset fits inside the content.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }
         }
      } else if(id == 3) {
         // The fetch depends on the item kind. Live streams use StreamInfoTask2 unless the uri
         // equals lastBadHtml, which shows empty info at once; assets open a file descriptor
         // inside the playlist folder; anything else uses StreamInfoTask. Each task reports back
         // through a listener or callback bound to this activity and the item.
         final AudioItem item = this.pendingItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(this.isNewHtml(item.uri)) {
                  this.pendingItem = item;
                  StreamInfoTask2 streamTask = new StreamInfoTask2(new TrackInfoDownloadListener(this, item));
                  this.trackInfoTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, TrackInfo2.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoCallback completer = new TrackInfoCallbackImpl(this, item);
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(completer);
               this.trackInfoTask = assetTask;

               try {
                  String fileName = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // The folder and a slash are prefixed only for a non-empty folder; folder music
                  // and file a.mp3 give music/a.mp3.
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(3);
                           trackInfoTitle = item.title;
                           trackInfoShoutcast = "";
                           trackInfoArtist = "";
                           trackInfoAlbum = "";
                           trackInfoYear = "";
                           trackInfoDescription = getString(R.string.error_file_not_found, new Object[]{item.uri});
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
               }
               return;
            }

            StreamInfoTask remoteTask = new StreamInfoTask(completer);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // With no pending item, for example after it was cleared, the progress dialog is removed
         // on the next handler turn and the info is reported as not got.
         if(this.handler != null) {
            this.handler.post(new TrackInfoErrorTask(Audio56678.this));
         }
      }

   }

   /**
    * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
    * are checked.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1, 2, 3 are the sound kinds passed by requestPermissionAndSet. On a grant (0) the
    * stored row becomes ringtone, notification or alarm sound (types 1, 2, 4); a denial or empty
    * result sets nothing. The stored request is cleared in every case, including codes passed to
    * the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.permissionRequestType = -1;
      this.permissionTrackIndex = -1;
   }

   /**
    * Coming back to an expandable playlist: an EXPANDED status expands again, a SAVED status
    * reloads with a 24-hour max age, and any other status leaves the list as is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio56678_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Marks that the activity is being recreated for a configuration change.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back: the pending fetch item, dialog texts and scroll, menu flags
    * and the title.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll is read from the live view only while the info dialog is showing; otherwise the
      // last stored value is saved.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the player with a START action unless a bind is already out, binds the cache service,
    * registers the three local receivers once each, and redraws the player UI from whatever is
    * known.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // serviceBindRequested records the bindService call, so onStop unbinds even before the
      // connection arrives.
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheServiceBound) {
         // The return value tells whether the bind was accepted and decides whether onStop
         // unbinds.
         this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // Each receiver is created and registered only when its field is null; onStop unregisters it
      // and nulls the field so the next onStart registers a fresh one.
      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.refreshPlayerUi();
   }

   /**
    * Mirrors onStart: saves, cancels the cache sync, unbinds both services, unregisters the
    * receivers and drops cached views so the next start looks them up again. The refresh progress
    * is hidden and any waiting request dropped.
    */
   @Override
   public void onStop() {
      super.onStop();
      // An expandable playlist is saved unless the manager is already saving or expanding, since
      // that work writes the file itself.
      if(this.playlistExpandable && !Audio56678_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
         this.cacheService = null;
      }

      if(this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cleared so refreshPlayerUi and setTrackTitle look the views up again after a restart.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshItem();
   }

   /**
    * -1 means no swatch color: the bar keeps its background, and applyThemeColors falls back to
    * the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
      }

      if(backgroundColor != -1) {
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   /**
    * Overridden with an empty body, so the superclass reaction to the user leaving does not run.
    */
   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {}
   }

   /**
    * Reacts to player broadcasts only while the service plays this playlist. STATE_CHANGED drives
    * buttons, blinking and progress, then redraws the list; POSITION_CHANGED moves the seek bar;
    * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title; TRACK_CHANGED
    * gets no reaction.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about another playlist are dropped, so they cannot change controls that show
         // this one.
         if(!isPlayingCurrentPlaylist()) {
            return;
         }

         if("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
            intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            // Enum valueOf throws on a missing or unknown state name.
            switch(AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
               if(audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               updatePlayPauseButtons(true);
               stopLabelBlink();
               if(seekBar != null) {
                  seekBar.setProgress(0);
               }

               setCurrentTimeText("0:00");
               break;
            case Stopped:
               resetProgress();
               updatePlayPauseButtons(false);
               stopLabelBlink();
               // A stop blanks the title unless it already shows the no-track text.
               if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            case Playing:
               refreshPlayerUi();
               updatePlayPauseButtons(true);
               stopLabelBlink();
               break;
            case Paused:
               updatePlayPauseButtons(false);
               startLabelBlink();
               break;
            default:
               break;
            }

            // Rows redraw on every state change so their playing or paused markers follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
            if(nowPlaying != null && nowPlaying.length() != 0) {
               // A text arriving while the player is stopped is blanked, unless the title shows
               // the no-track text; a null or empty text becomes the no-track string.
               if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = getString(R.string.no_track);
            }

            setTrackTitle(nowPlaying);
         } else if(!"com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            if("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   /**
    * Reconciles cache entries with the playlist off the UI thread and returns whether anything
    * changed. For each downloaded item, a retained entry loses retention when offline or its file
    * is gone, and an unretained DOWNLOADED one becomes retained when online with its file present,
    * else reverts to NONE.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio56678 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist ownerPlaylist = this.owner.playlist;
         AudioCacheService cacheService = this.owner.cacheService;
         boolean changed = false;
         if(ownerPlaylist != null && cacheService != null) {
            boolean connected = NetworkState.isConnected();
            boolean unmetered = NetworkState.isWifi();
            if(this.owner.audioService != null) {
               // When the service plays another playlist, playingItem is AudioItem.empty(), so no
               // row matches as the playing item.
               boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
               AudioItem playingItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.owner.playlist.size();
               changed = false;
               // isCancelled is checked on each pass, so the cancel in onStop ends the loop
               // between items.
               for(int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem audioItem = this.owner.playlist.getItem(index);
                  if(audioItem != null) {
                     String uri = audioItem.uri;
                     boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                     if(cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        // A retained entry stays retained only while connected and its cached file
                        // exists.
                        if(cacheItem.retained) {
                           if(!(connected && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                              cacheService.setRetained(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(connected && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                              cacheService.setRetained(uri, true);
                           } else {
                              cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading only when NetworkState.isWifi is true,
                        // and only when downloadable and not a live stream.
                        if(unmetered && state == CacheItem.CacheState.QUEUED) {
                           if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              cacheService.download(audioItem.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingItem)) {
                           cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if(isCurrentPlaylist && isPlayingItem) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if(this.owner.audioService.isPlaying()) {
                           if(this.owner.audioService.isStreaming()) {
                              service = cacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = cacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.owner.audioService.isPaused()) {
                              // A stopped player leaves the item's cache state unchanged.
                              continue;
                           }

                           service = cacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        service.setStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a player only retention and DOWNLOADED states are reconciled; play states
               // and queued downloads are left alone.
               int count = this.owner.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem audioItem = this.owner.playlist.getItem(index);
                  if(audioItem != null) {
                     String uri = audioItem.uri;
                     if(cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        if(cacheItem.retained) {
                           if(connected && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           cacheService.setRetained(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(connected && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                              cacheService.setRetained(uri, true);
                           } else {
                              cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.owner.playlist != null) {
            AudioCacheService service = this.owner.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {}

      /**
       * The list redraws only when something changed and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {}

      // Keeps the service's current track and state when it already plays this playlist, then hands the playlist over.
      private void mergeLoaded(Playlist loaded) {
         if(audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
               Playlist.prepare();
               // The activity's playlist field is already the loaded one at both call sites. When
               // the service playlist is not isEqualTo it but isSameAs the loaded one, the loaded
               // copy takes over the service's current track; an unrelated service playlist
               // returns without touching the service.
               if(!servicePlaylist.isEqualTo((Object)playlist)) {
                  if(!servicePlaylist.isSameAs(loaded)) {
                     return;
                  }

                  int index = servicePlaylist.getCurrentIndex();
                  // The service playlist's index is kept only if it still points at the service's
                  // current item; otherwise that item is looked up in the loaded playlist by item,
                  // then by uri, and -1 means no match.
                  if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                     AudioItem currentItem = audioService.getCurrentItem();
                     if(currentItem != null) {
                        index = loaded.indexOf(currentItem);
                        if(index == -1) {
                           index = loaded.indexOf(currentItem.uri);
                        }
                     } else {
                        index = -1;
                     }
                  }

                  if(loaded.isValidIndex(index)) {
                     loaded.setCurrentIndex(index);
                  }
               }

               // The loaded playlist records the service's playback state, whatever index was
               // chosen.
               loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
         }
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // LOADED: the loaded playlist gets the saved modes, is merged with the service, shown,
         // its indicators redrawn, saved again, and handed to the service when it qualified, then
         // the player UI is redrawn.
         if("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean attachToService;
            // Decided before playlist is replaced below. It is false without a service or when the
            // service plays a different playlist; a service with no playlist counts as attachable.
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               attachToService = false;
            } else {
               attachToService = true;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loaded = Audio56678_PlaylistManager.getSharedPlaylist();
            if(loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               this.mergeLoaded(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               if(attachToService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               refreshPlayerUi();
               if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startLabelBlink();
               }
            }
         } else if("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if("com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // EXPANDED follows the same steps as LOADED but does not save, since the expand
            // request already asked to save, and it hides the refresh progress.
            boolean attachToService;
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               attachToService = false;
            } else {
               attachToService = true;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expanded = Audio56678_PlaylistManager.getSharedPlaylist();
            if(expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               this.mergeLoaded(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if(attachToService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshItem();
         } else if(!"com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev378700.app444886.Audio56678.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusExtra = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
            if(statusExtra != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
               switch(status) {
               case ERROR_EXPANDING:
                  hideRefreshItem();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Toasts the result from SetRingtoneService; a missing type extra defaults to 1, the ringtone.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
            Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", 1))), Toast.LENGTH_LONG).show();
         } else if("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
            Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
         }

      }
   }
}
