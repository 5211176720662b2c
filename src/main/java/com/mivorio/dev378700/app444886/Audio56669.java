/*
 * Runs a screen that lists audio tracks and controls their playback through a bound AudioService,
 * with a second bound AudioCacheService for downloads. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of this; it may also save the playlist
 * first. The playlist is either built straight from resource arrays or, when it is expandable,
 * requested from Audio56669_PlaylistManager. That manager answers its load, expand and save
 * requests with broadcasts, which PlaylistManagerReceiver turns into the shown list and shares
 * with the service. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * screen's playlist and the service's. Context menu entries set a track as a system sound, share
 * it, fetch its info into a dialog or drive the cache, after any needed settings and storage
 * permissions.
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

public class Audio56669 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission prompt. Each one also selects the sound type that
     * setRingtone applies once access is granted: 1 for ringtone, 2 for notification sound, 3 for
     * alarm sound.
     */
    private static final int WRITE_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int WRITE_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int WRITE_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone request once the user returns.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The loading dialog is shown
     * while a track's info is fetched in the background, and the track info dialog then shows the
     * result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Passed to applyThemeColors when no highlight color is known, so the toolbar theme's text
     * color is used instead.
     */
    private static final int HIGHLIGHT_COLOR_NONE = -1;

    /**
     * Intent extra naming a track index to play once the playlist and the service are both ready.
     * When it is absent, onCreate stores -1, which means no track.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * When this extra is true, onCreate leaves autoPlayPending false, so opening the screen from a
     * notification never starts track 0 on its own.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys up to PREFS_PLAYLIST_EXPANDABLE go in the instance-state Bundle that
     * onSaveInstanceState writes and onCreate reads. The keys after that are stored in shared
     * preferences instead.
     */
    private static final String PREFS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREFS_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREFS_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String PREFS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREFS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREFS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREFS_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREFS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREFS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREFS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREFS_STATUS_TEXT = "StatusText";
    private static final String PREFS_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PREFS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREFS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Stored in the preferences file from getPrefs as enum constant names, and turned back into
     * enums with valueOf.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Written by saveScrollPosition to this activity's own preferences from getPreferences;
     * restoreScrollPosition reads back the list index.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_TRACK_NUM = "currentTrack";

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Resource id of the app name. onCreate resolves it once while it is still -1, and share texts
     * use it when a track gives no text of its own.
     */
    int appNameRes = -1;
    /**
     * Vertical scroll offset of the track info dialog's text. It is saved across recreation,
     * reapplied after layout in onPrepareDialog, and reset to 0 by showTrackInfo for a new track.
     */
    int trackInfoScrollY;
    /**
     * Pending ringtone request, kept while a permission prompt or the settings screen is open. The
     * first field holds the request code (1 to 3) and the second the playlist index from the
     * context menu; both are -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;
    /**
     * Texts for the sections of the track info dialog. onPrepareDialog hides a section's heading,
     * divider and text together when its value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the list goes through Audio56669_PlaylistManager (load, expand and save). It also
     * decides whether the refresh item, the onRestart reload and the onStop save apply.
     */
    private boolean playlistExpandable;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own instance
     * when both hold the same source, and from then on changes made through either side are seen
     * by both.
     */
    private Playlist playlist;
    private AudioCacheManager cacheStatusHelper;
    /**
     * Last text put in the title view. Several handlers compare it with the no_track string to
     * decide whether a new now-playing text should replace it.
     */
    private String statusText;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then shows the spinner, and showRefreshAction and hideRefreshAction
     * clear the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is only set for expandable lists and is
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel actions and restored in onCreate so the dialog can be shown again after
     * recreation.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True on a fresh start that did not come from a notification. Track 0 is then played once the
     * list and the service meet, but only if the service is stopped or paused on another list.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int toolbarSwatch;

    /**
     * One Toast is reused, so a new mode message replaces the one already on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Highlight colors active controls and texts, and tint colors inactive shuffle and repeat
     * indicators. applyThemeColors recomputes both.
     */
    private int highlightColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound turns true when the connection arrives, while serviceBindRequested keeps
     * onStart from binding a second time while the first bind is still pending. onStop unbinds if
     * either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds the return value of bindService from onStart, so it can be true before cacheConnection
     * has delivered the service.
     */
    private boolean cacheServiceBound;

    /**
     * Switches for the context menu actions. onCreateItemContextMenu adds only the enabled
     * entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Blink phase of the current-time view; the blinker's runnable flips it on each run.
     */
    private boolean titleVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * The menu's refresh item. It is null until the menu is built and also when the menu has no
     * refresh item; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Background fetch of track info for pendingItem. It is cancelled when the loading dialog is
     * cancelled or the activity is destroyed.
     */
    PendingTask infoTask;
    /**
     * isNewUrl compares against this; a stream whose source equals it gets empty info instead of a
     * new fetch. volatile makes a write to it visible to other threads.
     */
    volatile String lastBadUrl;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK that is waiting to be played. It goes back to -1 once
     * it has been considered, whether it played or not.
     */
    private int autoPlayTrack = -1;

    /**
     * Item whose info is being fetched. It is saved with the instance state so that onCreate can
     * treat the info as still being restored.
     */
    AudioItem pendingItem;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // On connect this stores the service, refreshes the controls and reconciles the two
        // playlists. If the service already holds tracks from the same source, the screen adopts
        // the service's instance; if it holds none, it gets the screen's list. A pending auto-play
        // then runs only when the service is stopped, or is paused on another list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The null checks below cover the case
            // where that reference yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Share the playlist with the service, then handle any pending auto-play.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the screen and the service share the
                    // current index and order. A non-empty list from another source is left
                    // untouched on both sides.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it takes the screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }

                // Example: a stopped service gives true. A service paused on this same list gives
                // false, so the paused track is not replaced by track 0.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over the default track 0. Both flags are
                // cleared here, so a later refreshPlaylistView does not play again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the saved modes now that the service's state is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect this points the service at the shared cache file and calls mergeAndDelete for
        // this screen's own file name. It then starts a CacheSyncTask to bring the cache states in
        // line with the list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56669_cache.dat");
            // Bring the cache's records in line with the list
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio56669.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference here; onStop clears it when it unbinds.
            cacheServiceBound = false;
            cacheStatusHelper = null;
        }
    };

    /**
     * Each run toggles the current-time view between visible and invisible. The blinker is started
     * when playback pauses, and stopBlink ends it with the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the time label, then reposts itself
     * after 1000 ms while the service is playing. The loop ends on its own once playback stops, or
     * once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the label shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Rescheduling happens only while playing, which ends the loop after a pause or a
                // stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns the event name audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
     */
    private String getRingtoneTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(label);
    }

    /**
     * Looks the view up on first use and caches it, and does nothing if the layout has no such
     * view. onStop does not clear this cache, unlike titleView.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes trackNum current, gives the service this screen's list and starts the service with a
     * play intent carrying the index. Nothing is sent if the adapter has no item at that index or
     * the service is not connected. If the service is not bound yet, the same intent is used to
     * bind, and onServiceConnected refreshes the controls; otherwise they refresh at once.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            // The index is set even when nothing is played below, so the list's current marker
            // moves regardless.
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNum) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            Class<?> cls = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, cls);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Dropping the cached view makes refreshPlaybackUi treat the title as unset and take
            // the new now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept and saved with the
     * instance state even when there is no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Back from the system write-settings screen. If access is now granted, the stored ringtone
     * request goes on to the storage check; otherwise it is dropped. Only that request code is
     * handled here, and every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackType != -1) {
                        checkWriteStoragePermission(permissionRequestCode, permissionTrackType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar by view id. Play sends this list and its current index to the
     * service, or index 0 when there is no list. Prev and next go through the service only while
     * it plays this list; otherwise they just move the list's own current index and redraw the
     * rows. Shuffle toggles between two modes, and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this list first, so Play starts from it even when the
                // service was holding another list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Class<?> cls = audioService.getClass();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, cls);
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56669");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Class<?> cls = audioService.getClass();
                Intent intent = new Intent(audioService.getPauseAction(), null, this, cls);
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Class<?> cls = audioService.getClass();
                Intent intent = new Intent(audioService.getStopAction(), null, this, cls);
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, pressing prev or next leaves it alone and only
            // moves the highlighted row.
            if (isPlayingThisPlaylist()) {
                Class<?> cls = audioService.getClass();
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, cls);
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Class<?> cls = audioService.getClass();
                Intent intent = new Intent(audioService.getNextAction(), null, this, cls);
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: OFF becomes ONE_TRACK, a second tap gives ALL_TRACKS and a third returns to
            // OFF, each with its own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each context menu item carries the playlist position as its item id and the action as its
     * group id, as set by onCreateItemContextMenu and cacheService.addMenuItems. An id of -1 or an
     * unknown group goes to the superclass. Every handled group returns true, even when its checks
     * made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case 1: // Ringtone.
                if (ringtoneEnabled) {
                    // Without write-settings access the user is first sent to the system screen,
                    // and onActivityResult continues from there. With it, the storage permission
                    // is checked next, and the track index travels in permissionTrackType.
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(WRITE_RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(WRITE_RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                break;

            case 2: // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(WRITE_NOTIFICATION_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(WRITE_NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                break;

            case 3: // Alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(WRITE_ALARM_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(WRITE_ALARM_PERMISSION_REQUEST, index);
                    }
                }
                break;

            case 4: // Share
                // Shares describeItem's text for the chosen track, or a line saying the app is
                // being listened to when that text is empty. A missing playlist or item shows an
                // error toast instead and starts nothing.
                if (shareEnabled) {
                    int errorId = 0;
                    String shareText = "";

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            shareText = describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ResourceNames.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // Track info.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // pendingItem has to be set before showDialog, because onPrepareDialog
                        // reads it to pick and start the fetch.
                        pendingItem = selectedItem;
                        showDialog(LOADING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11: // Play from cache, stream if necessary
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Only for remote tracks that are not streams. A PendingIntent is built that
                    // later plays this index through AudioService; it carries the playlist id, the
                    // manager's key prefix, the title and a second PendingIntent that asks the
                    // manager to load the saved list file. The cache service receives it with the
                    // download, either directly while bound or through a DOWNLOAD intent.
                    if (selectedItem != null && selectedItem.isRemote()
                            && !selectedItem.type.isStream()) {
                        // PendingIntents with the same action, component and request code are
                        // matched to earlier ones no matter what their extras hold, so each intent
                        // gets a fresh code from RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;

                        String title = selectedItem.title;

                        Intent autoPlayIntent = new Intent(
                                "com.mivorio.dev378700.app444886.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio56669_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio56669_PlaylistManager.createLoadIntent(this,
                                "Audio56669_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(
                                this, requestCode, autoPlayIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise an intent starts
                            // the service with the same source, auto-play flag and play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.source, false, true,
                                        playIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                        selectedItem.source);
                                cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio56669");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case 12: // Download to cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Same remote, non-stream rule as playing from the cache, but with auto-play
                    // turned off.
                    if (selectedItem != null && selectedItem.isRemote()
                            && !selectedItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.source);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", selectedItem.source);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling works only through a bound cache service; there is no intent route
                // for it.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.source);
                    }
                }
                break;

            case 14: // Play
            // Both groups play the chosen index exactly as a row tap does.
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56669");
                break;

            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                    // Sent only when the service plays this list and the index is playable. The
                    // intent carries no index, so the service pauses or stops whatever track it is
                    // on.
                    if (sameSource && playlist.isPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Class<?> cls = audioService.getClass();
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, cls);
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                    if (sameSource && playlist.isPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Class<?> cls = audioService.getClass();
                        Intent intent = new Intent(audioService.getStopAction(), null, this, cls);
                        startService(intent);
                    }
                }
                break;

            case 18: // Restart
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                    // Same source and current item: the player seeks to 0 and the stored cache
                    // position is reset too. Otherwise only the stored position is reset, so a later
                    // play starts from the beginning.
                    if (sameSource && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        restarted = true;
                    }
                    // Rows are redrawn only when something was reset, so that they show the
                    // change.
                    if (restarted) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // A bound service deletes the file directly; otherwise a DELETE intent
                        // carries the source to it.
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.source);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", selectedItem.source);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores the dialog and status fields, reads the
     * auto-play extras and then gets a playlist in one of three ways. It asks the manager to load
     * the saved expandable list, builds the list directly from resource arrays, or, when the
     * manager is already busy, waits for its broadcast. The service bindings come later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56669_activity_title);

        // The control bar is inflated in place of the stub. With NO_ID, the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list view and its layout manager are set up before any playlist arrives, since
        // refreshPlaylistView and the scroll helpers depend on them.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = ResourceNames.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;
        // A recreated screen that was showing or fetching track info counts as restoring it, and
        // the load below is then given a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PREFS_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(PREFS_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PREFS_TRACK_INFO_ITEM);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(PREFS_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREFS_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREFS_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREFS_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREFS_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREFS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREFS_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREFS_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PREFS_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREFS_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREFS_PLAYLIST_EXPANDABLE);
        }
        // Extras are read only when an intent exists; otherwise autoPlayTrack keeps -1.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // A recreated screen or a notification tap never auto-plays track 0; only an explicit
        // autoPlayTrack can still start playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // The screen starts its own work only when the manager is neither loading nor expanding.
        if (!Audio56669_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56669_track_types, R.array.Audio56669_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, expanding it if needed.
                needRefreshAction = true;
                // The max age is 1*24*60*60*1000 = 86,400,000 ms, which is one day, or 0 while
                // track info is being restored. The result arrives as a LOADED or NOT_LOADED
                // broadcast.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 1 * 24 * 60 * 60 * 1000);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays with the saved modes and shown at once. Its key and id match the ones
                // startPlaylistExpand uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio56669/playlist_4";
                expander = expander.fromResources(this,
                        R.array.Audio56669_track_files, R.array.Audio56669_track_titles,
                        R.array.Audio56669_track_descriptions, R.array.Audio56669_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example with work started before recreation, and
            // its broadcast will bring the list. A fresh start recomputes the expandable flag
            // because there is no saved value for it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio56669_track_types, R.array.Audio56669_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show waiting for playlist load/expansion to complete.
            if (Audio56669_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady may later replace them.
        applyThemeColors(HIGHLIGHT_COLOR_NONE);
    }

    /**
     * Builds each dialog once per id. The info dialog's OK and cancel both clear showingTrackInfo,
     * so a later recreation does not reopen it. Cancelling the loading dialog while a fetch runs
     * stops the fetch and removes the dialog, so the next request builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(Audio56669.this);
                // The view is inflated without a parent because the dialog provides the container.
                // It is kept so that onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio56669.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case LOADING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Audio56669.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar when the share action is enabled and removed
     * otherwise. The refresh item stays only when needRefreshAction is set, and a spinner request
     * made before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Group ids here match the cases in onContextItemSelected, and the item id is the position,
     * which tells the handler which track to use. The ringtone entry needs a phone, and the cache
     * entries come from the cache service only while it is bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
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
        if (item != null && cacheService != null) {
            cacheService.addMenuItems(menu, item, position);
        }
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56669_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns true for handled items and passes the rest to the superclass. The repeat entries act
     * only when a playlist exists, and Stop sends the service a stop intent when one is connected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Class<?> clazz = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio56669.this, clazz);
                    startService(intent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text unless it equals the no_track string,
                // then appends the source of a shareable current item. Example: the title Song
                // with a shareable source gives the listening_to text for Song, a space and the
                // source.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the list's current item is described instead; with
                    // nothing at all, the app name is used.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceNames.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.goto_current_track:
                // Scrolls the current row to the top of the list, or shows a toast when no track
                // is current.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistView return to it when the
                // expanded list arrives.
                saveScrollPosition();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56669");
                result = true;
                break;

            default:
                break;
        }
        if (result) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll position and the current track across leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For the loading dialog, starts the right background fetch for pendingItem: stream info for
     * streams with a new URL, asset info for files in the app's assets, or stream info for other
     * sources. For the info dialog, fills each section from the track info fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case LOADING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // A stream whose source equals lastBadUrl skips the fetch and shows empty
                        // info right away.
                        if (isNewUrl(item.source)) {
                            pendingItem = item;
                            AudioCallbacks.AudioListener shoutcastListener = new Audio56669StreamInfoListener(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(shoutcastListener);
                            infoTask = task;
                            task.execute(new String[]{item.source});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio56669TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String source = item.source;
                                // Assets are opened under the playlist's folder when it has one.
                                // Example: folder music and source a.mp3 give music/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + source : source;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and reports the failure
                                // through a runnable posted to the handler, after the dialog has
                                // been prepared.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler == null) {
                                    return;
                                }
                                handler.post(new Audio56669AssetMissingRunnable(this, item));
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.source});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so a failure runnable is
                    // posted instead.
                    if (handler == null) {
                        return;
                    }
                    handler.post(new Audio56669TrackInfoFailedRunnable(Audio56669.this));
                }
                break;

            case TRACK_INFO_DIALOG:
                // The info dialog is filled only when it is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View hr = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    hr = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    hr = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hr = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    hr = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; before that, the content would not yet be tall enough to
                            // reach the saved offset.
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the radio entries that match the current modes. Any repeat mode other than ALL_TRACKS
     * or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int toCheck = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem tmp = subMenu.findItem(toCheck);
                if (tmp != null) {
                    tmp.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int toCheck;
                switch (mode) {
                    case ALL_TRACKS:
                        toCheck = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        toCheck = R.id.repeat_mode_single;
                        break;

                    default:
                        toCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem tmp = subMenu.findItem(toCheck);
                if (tmp != null) {
                    tmp.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code picks the sound type, and permissionTrackType holds the track index. An
     * empty result, as when the prompt is interrupted, or a denial does nothing. The pending state
     * is cleared afterwards in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case WRITE_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    /**
     * When the screen returns after being stopped and its list is expandable, the manager's status
     * decides what happens. An expanded list is expanded again, a saved one is loaded with a
     * one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio56669_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status fields that onCreate reads back. The scroll offset is read from
     * the dialog only while it is showing; otherwise it is not saved, and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(PREFS_TRACK_INFO_ITEM, pendingItem);
        }
        outState.putString(PREFS_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(PREFS_SHOWING_TRACK_INFO, showingTrackInfo);

        // Preserve scrolled position from AlertDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PREFS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PREFS_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PREFS_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PREFS_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PREFS_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PREFS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PREFS_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PREFS_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(PREFS_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PREFS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(PREFS_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, and registers each of the three local receivers only if it is not yet
     * registered. It ends by refreshing the controls. onStop undoes each step, so the two methods
     * must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Class<?> clazz = AudioService.class;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, clazz);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value of bindService is stored, so onStop unbinds exactly when this bind
            // succeeded.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These actions must match the service's broadcasts exactly. An intent that carries no
            // category still passes the CATEGORY_DEFAULT filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then undoes what
     * onStart set up. Cached views are dropped, and clearing seekBar ends the progress loop at its
     * next run.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio56669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending cache sync.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * An argb of -1 means there is no swatch, so the control bar keeps its background, but the
     * colors are still reapplied from color.
     */
    @Override
    protected void onToolbarSwatchReady(int argb, int color) {
        if (argb != -1) {
            toolbarSwatch = argb;
            LinearLayout tmp = (LinearLayout) findViewById(R.id.music_controls);
            if (tmp != null) {
                tmp.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Takes highlightColor from the argument or, for HIGHLIGHT_COLOR_NONE, from the toolbar
     * theme's text color, keeping the previous value when the theme attribute is missing.
     * tintColor is the theme's inactive variant of it. Play, pause, prev, next and the time and
     * title texts get the highlight; shuffle and repeat start with the tint, which their update
     * methods may change.
     */
    private void applyThemeColors(int highlightColor) {
        if (highlightColor == HIGHLIGHT_COLOR_NONE) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, themeResId));
                this.highlightColor = highlightColor;
            }
        } else {
            this.highlightColor = highlightColor;
        }

        tintColor = this.highlightColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, themeResId), this.highlightColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
    }

    /**
     * Before API 23 no special access is needed, so the result is true; from API 23 on, the
     * system's per-app write-settings switch decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request first. If writing to storage is already allowed, the sound is set
     * at once and the pending state is cleared. Otherwise the permission is requested, through an
     * explanation dialog first when the system says one is due, and the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void checkWriteStoragePermission(int id, int type) {
        permissionRequestCode = id;
        permissionTrackType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Show an explanation to the user asynchronously. After the user
            // sees the explanation, the permission is requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio56669.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                id);
            }
        } else {
            // Permission is already held, so the request code maps straight to its RingtoneManager
            // type.
            switch (id) {
                case WRITE_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_ALARM_PERMISSION_REQUEST:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing maxAge in
     * milliseconds. The outcome comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Class<?> clazz = Audio56669_PlaylistManager.class;
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.action.LOAD",
                null, this, clazz);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56669_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /** The fetch of track info is over: nothing is pending. */
    static void resetTrackInfoState(Audio56669 screen) {
        screen.infoTask = null;
        screen.pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    static void prepareTrackInfoDialog(Audio56669 screen) {
        screen.removeDialog(TRACK_INFO_DIALOG);
    }

    /** The dialog's text opens at its top. */
    static void updateTrackInfoViews(Audio56669 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then closes the loading dialog and fills the info fields on
     * the main thread. Empty info keeps the item's title and leaves the stream section blank;
     * otherwise the fetched song title and the stream's status, listener counts and bitrate are
     * added. Artist, album and year are always blanked here, and the description comes from the
     * item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(LOADING_TRACK_INFO_DIALOG);
                String title;
                String shoutcast;
                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                    title = item.title;
                    shoutcast = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    // Example: the item title Radio with the song Tune gives Radio, two line
                    // breaks, then Tune; an empty song title leaves just Radio.
                    title = trackInfo.getSongTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                            : item.title;
                    String status = getString(trackInfo.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast = status
                            + lineSeparator + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                }
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNewUrl(item.source);
            }
        });
    }

    /**
     * Returns false for null and for the source stored in lastBadUrl. With lastBadUrl null, any
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean isCachedFileAvailable(String fileName) {
        return isCachedFileAvailable(cacheService, fileName);
    }

    /**
     * True only for a bound service, a non-empty name and a file that exists at the path the
     * service gives for it. The service is passed in as an argument, so CacheSyncTask can use the
     * copy it took.
     */
    private static boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is filled
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Class<?> clazz = Audio56669_PlaylistManager.class;
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.action.SAVE",
                null, this, clazz);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56669_playlist.json");
        Audio56669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-stream item
     * and, for the ringtone type, a phone. The first check that fails shows its toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type, and
     * SetRingtoneReceiver reports the outcome.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            service.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and this list, redraws the indicator, stores the mode's name
     * and shows message when it is non-empty. The options menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles this list, and reshuffles the service's list unless it already
     * has the same order. Turning shuffle off only changes the mode here and reorders neither
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null
                        ? !servicePlaylist.hasSameOrder(playlist)
                        : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows message only when it is non-empty, reusing the single toast created on first use.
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

    /**
     * Fills the manager's slot with a list built from an expander that has the key, modes and id
     * but no resource arrays. It then asks the manager to expand from the four arrays and save the
     * result to the list file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void startPlaylistExpand() {
        Class<?> clazz = Audio56669_PlaylistManager.class;
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), clazz);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio56669/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio56669_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56669_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56669_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56669_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56669_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56669_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Sequential gets the tint, and shuffle gets the highlight while keeping whichever drawable
     * the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = highlightColor;
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint, ONE_TRACK the repeat-one icon in the highlight,
     * and ALL_TRACKS the plain icon in the highlight.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the list into it, then restores the
     * saved scroll position. With a connected service it settles auto-play as onServiceConnected
     * does: a requested track plays only when the service is stopped or paused on another list,
     * and both flags are cleared afterwards. With neither flag set, nothing more happens.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio56669));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Check whether track load pending or not already playing/paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
                    playTrack(0);
                }
            } else {
                // Already decided what to do.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded list to the service without losing its place. A service holding a
     * list from another source is left alone. For the same source, the current index comes from
     * the service's list while it still points at the service's current item; otherwise that item,
     * then its source, is looked up in the new list. Example: the service is on item X at index 3,
     * the new list has X at 5, so 5 becomes current.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers have already assigned loadedPlaylist to playlist, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service plays the same source, so make sure the playlist knows its current index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.source);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's state before replacing the service's list.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF when none is stored. The stored string must name a
     * RepeatMode constant, as setRepeatMode writes it.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same as readSavedRepeatMode, with SEQUENTIAL as the default and names written by
     * setShuffleMode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The saved preference comes first. The playlist's or the service's mode is consulted only
     * when no preferences object is returned, and OFF is used when neither exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, falling back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Builds title (album, artist, year) from the parts that are present, appends the source for a
     * shareable item, and uses the bare source when there is no title. A non-empty result is
     * wrapped in listening_to. Example: title Song, album Live and artist Band with no year give
     * Song (Live, Band).
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = itemTitle + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                } else {
                    title = itemTitle;
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.source;
                }
            } else {
                itemTitle = item.source;
                if (itemTitle != null && itemTitle.length() > 0) {
                    title = item.source;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Scrolls so the saved row is visible, or the first row when nothing was saved. It uses this
     * activity's own preferences, not getPrefs.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. With a playlist, its player state and current index are saved too.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, scrollIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_TRACK_NUM, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only when both exist and the service's list has the same source as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. While the service
     * plays this list, the bar is enabled, its max is set to the duration, and the now-playing
     * text replaces an unset or no_track title. The once-a-second updater is started while
     * playing, and user seeks are sent to the service. Otherwise everything is reset to 0:00 and
     * no_track, the blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop clears it. A layout without a seek bar gets
        // no updates at all.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                String currentTime;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                // A duration of -1 shows 0:00 as the total.
                int duration = audioService.getDuration();
                String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // The label follows the user's drag even when another list is playing, but
                    // seeking is sent only for this list.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTime(currentTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The pause button shows only when playing and the service plays this list; exactly one of the
     * two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view or, before the menu exists, records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Leaves the time view visible, so a stop during the invisible phase does not leave it hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps play the tapped position; a negative position means no row and is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56669");
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back presses
     * and outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system screen for this package's write-settings access, and on return
     * onActivityResult resumes the stored request. Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int id, int type) {
        permissionRequestCode = id;
        permissionTrackType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                        + "com.mivorio.dev378700.app444886"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                });
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reacts to the service's broadcasts only while it plays this screen's list. State changes
     * update the buttons, blinking and title, then redraw the rows; position changes move the bar;
     * error messages become the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                // The STATE extra holds the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // A pause keeps the play button visible and makes the current time blink
                        // until playing or stopping resumes.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        // Preparing already shows pause and resets the time, so the controls
                        // respond before playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is cleared on stop, while no_track is kept.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a real title already
                // shown is replaced by an empty string instead of the new text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                // The error message is shown in the title line; a missing message leaves the title
                // unchanged.
                String title = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Toasts SetRingtoneService's outcome: the sound type's label on success, with the ringtone
     * type when the extra is missing, or the service's error message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeLabel(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list becomes the screen's list with the
     * saved modes, goes to the service through updateServicePlaylist and is shown. A loaded list
     * is saved right away. NOT_LOADED starts an expansion, and both EXPANDED and an
     * ERROR_EXPANDING status hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: true when the service holds
                // no list or one from the same source. A missing service gives false, so the
                // direct set below is skipped.
                boolean changePlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    changePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static slot rather than through
                // the intent.
                Playlist loadedPlaylist = Audio56669_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update original playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // When the service had no list or the same source, it is also given the new
                    // list directly, replacing what updateServicePlaylist left in place.
                    if (changePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changePlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    changePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio56669_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update original playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (changePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev378700.app444886.Audio56669.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; statuses other than
                // ERROR_EXPANDING are ignored here.
                String statusStr = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to bring the cache service's per-track records in line with the list
     * and the network. It works on references copied in onPreExecute on the main thread, so later
     * changes to the screen's fields do not affect a running pass. doInBackground returns whether
     * any record changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since onPreExecute reads it.
         */
        Audio56669 activity;
        private Playlist syncPlaylist;
        private AudioCacheService syncCache;
        private AudioService syncAudio;

        @Override
        protected final void onPreExecute() {
            syncPlaylist = activity.playlist;
            syncCache = activity.cacheService;
            syncAudio = activity.audioService;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            Playlist playlist = syncPlaylist;
            AudioCacheService cacheService = syncCache;
            AudioService audioService = syncAudio;
            if (playlist != null && cacheService != null) {
                // Wifi allows downloaded files to be kept, and any connection allows queued
                // downloads to start.
                boolean canWIFIDownload = NetworkState.isWifi();
                boolean canMobileDownload = NetworkState.isConnected();

                if (audioService != null) {
                    // The service counts as playing this list when its list has the same source;
                    // only then can a row be the current one.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    AudioItem item = isPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {

                        AudioItem podcastItem = playlist.getItem(i);
                        if (podcastItem != null) {
                            String source = podcastItem.source;
                            boolean isCurrentItem = podcastItem.isSameTrack(item);
                            if (cacheService.isDownloaded(source)) {
                                CacheItem cacheItem = cacheService.getCacheItem(source);
                                if (cacheItem.retained) {
                                    // Only keep retained files that are still available on Wifi.
                                    if (!(canWIFIDownload && isCachedFileAvailable(syncCache, cacheItem.fileName))) {
                                        cacheService.setRetained(source, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A plain downloaded record becomes retained on wifi when its
                                    // file exists; otherwise it drops to NONE. Example: on mobile
                                    // data a DOWNLOADED record is reset to NONE.
                                    if (canWIFIDownload && isCachedFileAvailable(syncCache, cacheItem.fileName)) {
                                        cacheService.setRetained(source, true);
                                    } else {
                                        cacheService.setStatus(source,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote tracks that are not streams start downloading
                                // whenever any connection exists.
                                if (canMobileDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (podcastItem.isRemote()
                                            && !podcastItem.type.isStream()) {
                                        cacheService.download(
                                                podcastItem.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentItem)) {
                                    // Not the active item, so it is no longer playing.
                                    cacheService.setStatus(source,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // For the current track: playing a stream gives STREAMING, playing
                            // otherwise gives PLAYING, and paused gives PAUSED. In any other
                            // service state the record is left as it is.
                            if (isPlaying && isCurrentItem) {
                                // Item is current, so update cache state.
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(source, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no service, the same retention rules apply, but no playback states are
                    // set.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem podcastItem = playlist.getItem(i);
                        if (podcastItem != null) {
                            String source = podcastItem.source;
                            if (cacheService.isDownloaded(source)) {
                                CacheItem cacheItem = cacheService.getCacheItem(source);
                                if (cacheItem.retained) {
                                    if (canWIFIDownload && isCachedFileAvailable(syncCache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setRetained(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canWIFIDownload && isCachedFileAvailable(syncCache, cacheItem.fileName)) {
                                        cacheService.setRetained(source, true);
                                    } else {
                                        cacheService.setStatus(source,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and the unboxing hold.
            Boolean metadataUpdated = (Boolean) result;
            if (!isCancelled() && metadataUpdated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
