/*
 * Shows an audio playlist in a RecyclerView, plays it through a bound AudioService and shows
 * download state from a bound AudioCacheService. onCreate either builds the playlist from resource
 * arrays or asks Audio56670_PlaylistManager to load or expand it, and the results come back as
 * local broadcasts. onStart binds both services and registers three receivers that keep the seek
 * bar, times, title and buttons current; onStop undoes all of it. The playlist field may be
 * replaced by the service's own instance, so both share the current index and the player state.
 * Shuffle and repeat modes are kept in SharedPreferences.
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
 * Receives taps on the transport and mode buttons, and taps and long presses on playlist rows, so
 * most user input arrives here. Most handlers need the bound AudioService. Until
 * onServiceConnected sets audioService, play, pause and stop do nothing, while prev and next fall
 * back to moving the local playlist's current index.
 */
public class Audio56670 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These request codes also name the kind of system sound wanted. setSoundWithPermission and
     * onRequestPermissionsResult map 1 to ringtone, 2 to notification and 3 to alarm, and
     * pendingRequestCode holds one of them while a permission step is in progress.
     */
    private static final int REQUEST_RINGTONE_WRITE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_WRITE_PERMISSION = 2;
    private static final int REQUEST_ALARM_WRITE_PERMISSION = 3;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while metadata is fetched, and
     * DIALOG_SHOW_TRACK_INFO is the result dialog that showTrackInfo opens.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate fills it from ResourceNames.getAppNameId. The share actions pass it
     * to ResourceNames.getAppName to build the fallback text when a track gives no description.
     */
    int appIconId = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private MenuItem refreshItem;
    /**
     * Set only when the playlist is expandable. onCreateOptionsMenu keeps the refresh item when it
     * is set and removes it otherwise. It is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshProgress when the menu does not exist yet, so that onCreateOptionsMenu can
     * start the refresh animation once refreshItem is known. hideRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onRestart reloads or re-expands the list and whether onStop saves it through
     * the manager. It is computed from the track type and file resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Either
     * onServiceConnected or refreshPlaylistAdapter, whichever first sees both a playlist and a
     * service, decides whether to start track 0. It clears the flag whether or not playback
     * starts.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    /**
     * Set from the AutoPlayTrack intent extra and takes precedence over autoPlayPending. Both
     * consumers reset it to -1 after one attempt, so a later reconnection does not start playback
     * again.
     */
    private int autoPlayTrack = -1; // track to play after service connects, or -1 if none
    /**
     * Carry the sound kind and the row position across the asynchronous permission steps: the
     * rationale dialog, the system write-settings screen and the runtime permission result. Both
     * return to -1 when a step is declined, cancelled or finished. onActivityResult resumes only
     * when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused after that, so repeated mode changes replace
     * the text of one toast instead of making a new one each time.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tints for the controls. applyThemeColors overwrites primaryColor only when it is
     * given a color or a toolbar theme resolves, and it then sets secondaryColor from
     * primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioCacheManager cacheLoadTask;

    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * pause caused by a configuration change.
     */
    private boolean configChanging;
    /**
     * Track-info state that survives recreation: whether the result dialog is showing, its saved
     * scroll offset, the item whose info is being fetched and the running fetch task. A non-null
     * pendingItem in the saved state makes onCreate treat the fetch dialog as open.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem pendingItem;
    PendingTask metadataTask;
    /**
     * Url of the last item whose info dialog was shown. It is written from the Runnable posted by
     * showTrackInfo and read by isNewTrackUrl, so asking again about the same live stream shows
     * empty info instead of fetching. It is saved under the key "LastBad7Html".
     */
    volatile String lastUrl;

    /**
     * Text for the result dialog's sections. onPrepareDialog hides any section whose value is null
     * or empty. All six values are saved in the instance state so the dialog can be redrawn after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Root view of the result dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Looked up lazily by the setters below. onStop sets titleView and seekBar to null so they are
     * found again in the next layout, and playTrack drops titleView as well.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view cannot be found. Several
     * paths compare it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * serviceBound is true only while connected. bindRequested is set as soon as bindService is
     * called, so onStart and playTrack do not bind twice while the connection is pending. onStop
     * unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu and share entries. onCreateItemContextMenu adds an item
     * only when its flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility phase of the blinking current time. Each blinker tick shows the time when this is
     * true, hides it when false, and then flips it.
     */
    private boolean blinkOn = false;
    // toggles the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // blinkOn starts false, so the first tick hides the time and the next one shows it.
            // Nothing happens until currentTimeView has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the Looper of the thread that constructs the activity, which is the main
     * thread, so Runnables posted here from the metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager. onStart
     * creates and registers any that are null, and onStop unregisters each one and sets it to
     * null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the boolean that bindService returns. It is therefore true as soon as the bind request
     * is accepted, before onServiceConnected runs, and onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * A background pass started on each cache-service connection. onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private int lastRotation = -1;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's -1 for no position, are ignored.
        // Otherwise the row is played through playTrack and a Play event is logged.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56670");
    }

    /**
     * Builds the long-press menu for a row. Each item's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id is the row position, which
     * onContextItemSelected reads back with getItemId. Nothing is added when the playlist rejects
     * the index. The ringtone entry also needs telephony, and the cache service may add its own
     * entries for a non-null track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.itemAt(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                if (track != null && cacheService != null) {
                    cacheService.addMenuItems(menu, track, position);
                }
            }
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The screen title and the type string reported to analytics for this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows the result reported by SetRingtoneService. On success the type extra, which defaults
     * to TYPE_RINGTONE, is turned into a name by getSoundTypeName, which throws
     * IllegalArgumentException for any other value. On error the service's message text is shown
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
                return;
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results from Audio56670_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist, keeping the user's shuffle and repeat modes and the service's
     * current track. NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSameAs must compare
                // against the old list. It is true when the service has no playlist or holds the
                // list being replaced; in that case the service is then pointed at the new one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read now, with the preference first, and copied onto the loaded
                // list so that a load does not revert the user's choices.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loaded = Audio56670_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Runs before the adapter refresh so the loaded list already carries the
                    // service's current index and player state when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here, because the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        // audioService is non-null here because wasPlaying requires it. A
                        // startPosition of 0 makes the next play begin at the start of the track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, the current time starts blinking
                    // again, because the new playlist object arrives without that UI state.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the playlist is expanded from
                // the resource arrays instead, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same adoption steps as LOADED but without the save and the playback
                // UI refresh. The refresh animation is stopped even when the manager has no
                // playlist.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loaded = Audio56670_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant, and valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has a
                // visible effect.
                String status = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so playback of another list does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the progress and time, shows the play button, stops the
                    // blinking and blanks the title unless it already reads no_track. The seek bar
                    // is looked up here because onStop may have cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the service's now-playing text at zero
                    // progress, before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through updatePlaybackUi, which sets the seek bar maximum from
                    // the duration and starts the once-a-second progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time. Playing,
                    // Preparing and Stopped each stop the blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the list's playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    // The position is applied only when the seek bar is known. It is in the same
                    // units as the maximum set from getDuration and is formatted by TimeFormatter.
                    seekPosition = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // Empty or null text becomes no_track. Non-empty text is blanked while the service
                // is stopped and the title shows something other than no_track. For example, a
                // stopped player whose title reads "Song" has its title set to "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Keeps the service and this activity's playlist in step once the bind completes, then handles
     * any pending autoplay and resyncs the mode indicators.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The binder holds a reference to the service, and its get() may return null,
                    // so each later use checks audioService for null.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service with an empty or null playlist receives this one without
                        // starting playback. A service that already holds the same list has its
                        // instance adopted, so the current index and player state are shared and
                        // the adapter is pointed at that instance.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSameAs(servicePlaylist)) {
                            // sync with audioService for status
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // Example: the service is paused on this same list and autoPlayTrack is 2.
                        // mayAutoPlay is false, so nothing plays, but autoPlayTrack still becomes
                        // -1 and autoPlayPending becomes false.
                        boolean mayAutoPlay = audioService.isStopped()
                                || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                        if (autoPlayTrack >= 0) {
                            if (mayAutoPlay) playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            if (mayAutoPlay) playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    // sync controls
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Only the flag is cleared. audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // Points the cache service at "audio_cache.dat" and calls mergeAndDelete with
                    // this activity's own cache file name. It then starts CacheSyncTask with a
                    // reference back to this activity, so the task can read playlist and
                    // audioService.
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    cacheService.switchTo("audio_cache.dat");
                    cacheService.mergeAndDelete("Audio56670_cache.dat");
                    // Bring the cache's records in line with the list
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio56670.this;
                    cacheSyncTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // cacheService keeps its reference here; onStop clears it when unbinding.
                    cacheBound = false;
                    cacheLoadTask = null;
                }
            };

    /**
     * Hands the loaded playlist to the service, carrying over the service's current track.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Needs both a service and a loaded list. A service with no playlist receives the loaded
        // one directly, without any index carry-over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not isEqualTo the current field, its current track is
                // carried into the loaded list. This happens only if the service list is the same
                // playlist by isSameAs; otherwise the method returns and the service keeps playing
                // its other list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // if track list changed, try to reset current track
                    int currentIndex = servicePlaylist.currentIndex();
                    // The service's index is trusted only while it points at the service's current
                    // item. Otherwise the item is searched for in the loaded list, first as an
                    // item and then by url. Example: the current track was at index 3 and a track
                    // was inserted before it, so indexOf returns 4.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                        // port over service's current track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loaded.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOf(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that the loaded list rejects, including -1, leaves the loaded
                    // list's own current index unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whether or not the index was carried over, so the
                // rows show the service's state.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * False while unbound or before a playlist exists. Most UI updates depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, and the view is looked up on
        // demand because onStop and playTrack drop the cached reference.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds share text: the title plus a bracketed list of artist, album and year, skipping empty
     * parts and joining the rest with ", ". Example: title "T", artist "A", no album and year "Y"
     * give "T (A, Y)". A non-empty result is wrapped in the listening_to string; an empty one is
     * returned unchanged so callers can fall back to other text.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                description = track.title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // append artist/album/year
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }

                // Only shareable tracks add their url in this branch. The no-title branch below
                // uses the url without that check.
                if (track.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.url;
                }
            } else {
                // no track title
                if (track.url != null && track.url.length() > 0) {
                    description = track.url;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // update local playlist and service playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only a switch to SHUFFLE reorders the list; SEQUENTIAL just changes the field and
            // keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no local list or
                // the service list does not match it.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update buttons
        updateShuffleIndicator(mode);

        // save to prefs
        SharedPreferences prefs = getPrefs();
        // Stored under PLAYLIST_MODE, which readShufflePref reads first, so the choice outlives
        // the playlist object. commit writes the change synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu paths pass null, so only the toggle button shows a toast.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the primary color. SEQUENTIAL and any other
     * value reset the icon and tint it with the secondary color; the default branch applies the
     * same filter and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat icon. OFF
     * ends in the secondary color and both repeating modes in the primary color, through the
     * filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color = secondaryColor;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service through its setter and the local list through its field, then the icon
     * and the REPEAT_MODE preference that readRepeatPref checks first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // update playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // update buttons
        updateRepeatIndicator(mode);
        // save to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void showToast(String statusMessage) {
        // Null or empty text shows nothing.
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow WRITE_SETTINGS so that a track can be set as a
     * system sound.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        // The code and position are stored before the dialog opens, so onActivityResult can
        // resume. OK opens the system screen for this package with request code 50. The same
        // listener also receives Cancel, whose default branch clears the pending values, and
        // dismissing the dialog clears them too.
        pendingRequestCode = requestCode;
        pendingRequestArg = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * @returns true if the app may modify system settings.
     */
    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install time, so only newer versions query
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * @returns true if device has telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE marks a device
        // without it.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @returns true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleMode != null) {
            SubMenu subMenu = itemShuffleMode.getSubMenu();
            if (subMenu != null) {
                int idChecked = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemChecked = subMenu.findItem(idChecked);
                if (itemChecked != null) {
                    itemChecked.setChecked(true);
                }
            }
        }
        MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if (itemRepeatMode != null) {
            SubMenu subMenu = itemRepeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idOff = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        idOff = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idOff = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemChecked = subMenu.findItem(idOff);
                if (itemChecked != null) {
                    itemChecked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @param track track to set as a sound (ringtone, notification, or alarm).
     * @param type  type of sound to set.
     */
    private void setTrackAsSound(int track, int type) {
        // The checks run in this order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for a ringtone. Each failure shows its own toast.
        // Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
        // reports back through SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(track) ? playlist.itemAt(track) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // can't set as Ringtone w/no telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // arguments for Service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Records the pending step first, because the permission result arrives later and reads
     * pendingRequestArg. If storage permission is already granted, it acts at once and clears the
     * pending values; otherwise it asks, first showing a rationale when the system says one is
     * due. An unknown request code only clears the pending values.
     */
    private void setSoundWithPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show permission rationale to the user.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals requestCode
                                // here, so onRequestPermissionsResult can tell which sound kind
                                // was asked for.
                                ActivityCompat.requestPermissions(Audio56670.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_WRITE_PERMISSION:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_WRITE_PERMISSION:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_WRITE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_WRITE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system's write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // For the sound actions, a user without write-settings permission goes through the
            // system screen first and onActivityResult resumes afterwards. With that permission,
            // the storage permission is checked next.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE_WRITE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE_PERMISSION, position);
                    }
                }
                // stop default options menu from appearing
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, position);
                    }
                }
                // stop default options menu from appearing
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_WRITE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_WRITE_PERMISSION, position);
                    }
                }
                // stop default options menu from appearing
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    // set up default share intent
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(position);
                        if (track != null) {
                            // describeTrack returns an empty string when the track has neither a
                            // title nor a url. The app name then fills the listening_to text.
                            String description = describeTrack(track);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ResourceNames.getAppName(this, appIconId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                // stop default options menu from appearing
                return true;
            }
            // The fetch itself starts when the progress dialog is prepared: onPrepareDialog reads
            // pendingItem and starts the task.
            case 6: {
                AudioItem track = playlist != null ? playlist.itemAt(position) : null;
                if (track != null) {
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                return true;
            }
            // Downloads a remote, non-live track and plays it once the download is done. The PLAY
            // intent names AudioService, the row position, the playlist id, the manager's key
            // prefix and the title, plus a nested PendingIntent that reloads the playlist file, so
            // the service can rebuild the list itself. Local tracks and live streams do nothing.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null) {
                        if (track.isRemote() && !track.type.isLiveStream()) {
                            // get PendingIntent to play item that was just downloaded
                            int playRequestId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56670_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio56670_PlaylistManager.createLoadIntent(this, "Audio56670_playlist.json");
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplay = PendingIntent.getService(this, playRequestId, intent, 0);
                            if (autoplay != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent starts the service with
                                // the url and the autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.url, false, true, autoplay);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", autoplay);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio56670");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }
            // Downloads without playing, making the same bound-or-intent choice as group 11 but
            // with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null) {
                        if (track.isRemote() && !track.type.isLiveStream()) {
                            Intent intent = null;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(track.url);
                            }
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row, just like a tap on it.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56670");
                return true;
            case 16: {
                // Pause and stop act only when the service is playing this list and the row is
                // playable. They are sent as service intents using the actions the service
                // reports.
                boolean shouldChange = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                if (shouldChange) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                boolean shouldStop = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                if (shouldStop) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean anyUpdated = false;
                    // Restart: when the service plays this playlist at this item, the player seeks
                    // to 0 and the stored progress is reset. Otherwise only the stored progress is
                    // reset, which needs the cache service.
                    boolean shouldChange = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (shouldChange) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        anyUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        anyUpdated = true;
                    }
                    // Rows are redrawn only when some progress was reset, so their progress
                    // indicators update.
                    if (anyUpdated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, with a direct call when the cache service is bound or a
            // DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reads listIndex from the activity's own getPreferences file, not from the mode file returned
     * by getPrefs. The default is 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index. Called from onPause and before a
     * refresh. Nothing is saved without a layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int positionVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionVisible == -1) {
                positionVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as the context, row-click listener and
     * context-menu listener, and afterwards only swaps its playlist. The scroll position is
     * restored every time.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(
                        new PlaylistAdapter(this, this, this,
                                playlist,
                                R.layout.audio_list_row_audio56670));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            // Pending autoplay is checked here as well as in onServiceConnected, because the
            // playlist and the service connection can arrive in either order. Whichever one sees
            // both first makes the attempt.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Because && binds tighter than ||, this reads isStopped() || (isPaused() &&
                    // !playServicePlaylist). A paused service is taken over only when it is paused
                    // on another playlist. While the service plays, nothing plays, but the pending
                    // autoplay is still cleared below.
                    if (audioService.isStopped() || audioService.isPaused() && !playServicePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playServicePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Seeds the manager with a list built from the key, the current modes and this class name,
     * then asks it to expand the four resource arrays and save the result to the playlist file.
     * The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56670_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio56670/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio56670_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56670_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56670_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56670_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56670_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56670_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.action.LOAD", null, this, Audio56670_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56670_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current field is placed in the manager's static slot before the SAVE intent starts the
     * service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.action.SAVE", null, this, Audio56670_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56670_playlist.json");
        Audio56670_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // try the saved preference first
        Playlist.RepeatMode repeatMode = readRepeatPref();
        // readRepeatPref returns OFF when the key was never stored, so the playlist and service
        // fallbacks run only when getPrefs returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // try the saved preference first
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        // Same order as for repeat: the preference first, which defaults to SEQUENTIAL, and the
        // playlist or service only when getPrefs returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named preference file that holds the shuffle and repeat modes; scroll data goes to
        // getPreferences instead.
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException. The same applies to ShuffleMode below.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private void playTrack(int track) {
        // The row is marked current before anything else, so the list shows the choice even
        // without a service. With a service, the service receives this playlist and a PLAY intent
        // with the index. If the connection was lost, the same intent is used to bind again, and
        // updatePlaybackUi then runs on reconnection instead of now.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", track);
            startService(intent);
            titleView = null; // no longer valid
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean isNewTrackUrl(String url) {
        // A null url is never treated as new, so showTrackInfo shows empty info. Any url that
        // differs from lastUrl starts a fetch.
        return url != null && !url.equals(lastUrl);
    }

    private boolean cachedFileExists(String fileName) {
        return cachedFileExists(cacheService, fileName);
    }

    /**
     * Static so that CacheSyncTask can check files through the service it captured, off the UI
     * thread. A null service, or a null or empty name, counts as no file.
     */
    private static boolean cachedFileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private void stopBlinking() {
        // Needs currentTimeView. After the blinker stops, the time is forced visible because the
        // last tick may have hidden it.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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

    private void updatePlaybackUi() {
        // The seek bar is found again on every call. When the service plays this list, seeking is
        // enabled and the maximum and position come from the service. The title is replaced only
        // when none or no_track is showing, and progressUpdater starts while playing. A service
        // with no track only resets the progress. Otherwise every control is reset and the title
        // reads no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known, which is shown as progress 0 and "0:00". A
                    // duration of -1 is likewise shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek. The time label follows the drag
                                // even when the service is on another list, but no seek is sent
                                // then.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and holds this list; the play
        // button takes the opposite visibility.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and time once a second and posts itself again only while the service is
     * playing. The chain ends when playback stops, the service reference is null, or onStop has
     * cleared seekBar. A position of -1 is passed to setProgress unchanged and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56670_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(-1), which is View.NO_ID, lets the inflated layout keep its own id. A
            // null result from inflate hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get ImageButtons
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);
        // use a linear layout manager since song list not in grid
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean restoreInfoDialog = false;
        if (appIconId == -1) {
            appIconId = ResourceNames.getAppNameId(this);
        }

        // A non-null pendingItem means the fetch progress dialog was open. restoreInfoDialog then
        // requests a load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreInfoDialog = true;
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
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoload the first file if there's nothing playing
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is made, and its
        // result arrives through the receiver registered in onStart. Only a fresh start recomputes
        // whether the list is expandable; otherwise the restored flags stand.
        if (!Audio56670_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56670_track_types, R.array.Audio56670_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, which is one day. 0 is passed when a
                // track-info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoreInfoDialog ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio56670/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio56670_track_files,
                        R.array.Audio56670_track_titles,
                        R.array.Audio56670_track_descriptions,
                        R.array.Audio56670_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                // Built synchronously, so the adapter is filled at once and autoplay waits only
                // for the service.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56670_track_types, R.array.Audio56670_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio56670_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume controls adjust music in all modes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // start/connect local services
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent through it inside this process. Each
        // receiver is registered only when its field is null, so repeated onStart calls do not
        // register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio56670.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56670.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // With no service yet, this shows the disabled controls and no_track.
        updatePlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarForegroundColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarForegroundColor);
    }

    /**
     * primaryColor comes from the argument, or from the toolbar theme's text color when the
     * argument is -1 and a theme resolves. secondaryColor is the theme's inactive color for
     * primaryColor, or equals primaryColor when there is no theme. Example: argument -1 with no
     * theme leaves primaryColor at its previous value and makes secondaryColor equal to it.
     */
    private void applyThemeColors(int primaryColorOrTheme) {
        int themeId = 0;
        if (primaryColorOrTheme == -1) {
            // try to lookup a theme
            themeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev378700.app444886.R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColorOrTheme = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, themeId));
                primaryColor = primaryColorOrTheme;
            }
        } else {
            primaryColor = primaryColorOrTheme;
        }
        secondaryColor = primaryColor;

        // then read unspecified colors from that theme
        themeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev378700.app444886.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, themeId), primaryColor);
        }

        // Play, pause, prev, next and the three text views take primaryColor. Shuffle and repeat
        // take secondaryColor until their indicator methods tint them again by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, it only records the request,
     * which onCreateOptionsMenu replays.
     */
    private void showRefreshProgress() {
        boolean pending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // menu item not created yet; start once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onPause() {
        // Saves the list scroll position and current track each time the screen leaves the
        // foreground.
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        // After returning from stopped, an expandable list is refreshed according to the manager's
        // last status. EXPANDED re-expands, SAVED reloads with a one-day maximum age of 86,400,000
        // ms, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio56670_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is busy and cancels the sync task before the
        // cache service reference is dropped. It then unbinds both services, unregisters the
        // receivers and forgets the cached views, so the next onStart begins clean.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio56670_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect local resources
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops the item and service references before the
        // activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog's scroll offset is read now from its live scroll view and stored in
        // trackInfoScrollY and the bundle, so the text can scroll back when the dialog is prepared
        // again.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", scrollY);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View src) {
        // Play sends the playlist's current index to the service, or 0 when there is no playlist.
        // Prev and next go through the service when it plays this list; otherwise they move the
        // local current index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
        // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes
        // ALL_TRACKS and shows the repeating_all_songs toast.
        if (src != null) {
            switch (src.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio56670");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.share:
                // set up default share intent
                String description = "";
                // The share text prefers the service's now-playing text and adds the current
                // item's url when it is shareable. Without a service track it describes the
                // playlist's current item, and when neither gives text it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ResourceNames.getAppName(this, appIconId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // save scroll position
                saveScrollPosition();
                // start refreshing data
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56670");
                break;
            case R.id.goto_current_track:
                // Scrolls the current row to the top of the list. A current index of -1 shows the
                // no_current_track toast instead.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog config;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                config = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                config = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                config = super.onCreateDialog(id);
                break;
        }
        return config;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the dialog has laid out
                            // the description; before layout the view has no height to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch when the progress dialog is shown. A live stream uses
                // StreamInfoTask2 on its url, unless the url equals lastUrl, in which case empty
                // info is shown at once. Assets are opened under the playlist folder and read by
                // AssetInfoTask, and any other item goes to StreamInfoTask. The task is kept in
                // metadataTask so that cancelling the dialog can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackUrl(item.url)) {
                            pendingItem = item;
                            AudioCallbacks.AudioListener callback = new Audio56670StreamInfoListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio56670TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                // Example: folder "a" and url "b.mp3" open the asset "a/b.mp3". A
                                // null or empty folder leaves the url unchanged.
                                String path = item.url;

                                if (playlist != null) {
                                    String folder = playlist.folder;
                                    if (folder != null && !"".equals(folder)) {
                                        path = folder + "/" + path;
                                    }
                                }

                                AssetFileDescriptor assetFD = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException ex) {
                                // An asset that cannot be opened clears the fetch state and is
                                // reported through a posted Runnable, which runs after this
                                // prepare call has returned.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio56670AssetMissingRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed after this call
                    // returns, and the info is reported as not got.
                    if (handler != null) {
                        handler.post(new Audio56670TrackInfoFailedRunnable(Audio56670.this));
                    }
                }
                break;
        }
    }

    /** The fetch of track info is over: nothing is pending. */
    void closePlayFilesPanel() {
        metadataTask = null;
        pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void closeShoutcastPanel() {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /** The dialog's text opens at its top. */
    void openTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the main thread. The posted
     * Runnable removes the progress dialog, fills the fields, shows the result dialog and records
     * the url in lastUrl. With real info, the song title follows the item title after a blank
     * line, for example "Radio", a blank line, then "Tune", and five status lines are built.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title = trackInfo.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    lastUrl = item.url;
                }
            });
        }
    }

    /**
     * The same listener is set on OK and on Cancel, and callers tell the two apart by the button
     * code. Dismissing the dialog calls onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveClickListener)
                .setNegativeButton(android.R.string.cancel, onPositiveClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the
     * player and with the cached files.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute. doInBackground reads playlist, cacheService and
         * audioService through it on the background thread.
         */
        Audio56670 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Nothing is done without both a playlist and a cache service. The returned Boolean
            // says whether any cache record changed.
            boolean modified = false;
            AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays this list, its current item marks the current row;
                    // otherwise AudioItem.empty() is compared with each row.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.itemAt(position);
                        if (item != null) {
                            String fileSrc = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (cacheService.isDownloaded(fileSrc)) {
                                CacheItem itemStatus = cacheService.getCacheItem(fileSrc);
                                // A retained record keeps its flag only while the device is
                                // connected and its file exists. A DOWNLOADED record that is not
                                // retained becomes retained when it passes the same test and is
                                // set to NONE otherwise; both outcomes count as changes.
                                if (itemStatus.retained) {
                                    boolean isValid = connected && cachedFileExists(cacheService, itemStatus.fileName);
                                    if (!isValid) {
                                        cacheService.setRetained(fileSrc, false);
                                        modified = true;
                                    }
                                } else if (itemStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = connected && cachedFileExists(cacheService, itemStatus.fileName);
                                    if (isValid) {
                                        cacheService.setRetained(fileSrc, true);
                                    } else {
                                        cacheService.setStatus(fileSrc, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = itemStatus.state;
                                // QUEUED records start downloading only on Wi-Fi and only for
                                // remote, non-live items. PLAYING or STREAMING records that are
                                // not the service's current track in this list are set to STOPPED.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(fileSrc, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current row's record then takes the service's state: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused. Any other
                            // state leaves the record as it is.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setStatus(fileSrc, state);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(fileSrc, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the retained and downloaded checks run, and no
                    // record is set to a playback state.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.itemAt(position);
                        if (item != null) {
                            String fileSrc = item.url;
                            if (cacheService.isDownloaded(fileSrc)) {
                                CacheItem itemStatus = cacheService.getCacheItem(fileSrc);
                                if (itemStatus.retained) {
                                    boolean isValid = connected && cachedFileExists(cacheService, itemStatus.fileName);
                                    if (!isValid) {
                                        cacheService.setRetained(fileSrc, false);
                                        modified = true;
                                    }
                                } else if (itemStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = connected && cachedFileExists(cacheService, itemStatus.fileName);
                                    if (isValid) {
                                        cacheService.setRetained(fileSrc, true);
                                    } else {
                                        cacheService.setStatus(fileSrc, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled()) {
                if (modified) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
