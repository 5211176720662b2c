/*
 * Runs a playlist screen: a RecyclerView of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, a per-row context menu and a track info dialog. onCreate builds the
 * list from resource arrays, or asks Audio56693_PlaylistManager to load or expand it. onStart
 * binds AudioService and AudioCacheService and registers three local receivers, and onStop undoes
 * all of it. onServiceConnected reconciles the activity's list with the service's and runs any
 * pending autoplay. After that, service broadcasts drive the controls. Several flows span calls
 * through shared fields: pendingSoundType and pendingTrackIndex carry a ringtone request through
 * permission prompts, and pendingItem with currentTask carries a track info fetch from the context
 * menu into onPrepareDialog.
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

/**
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter; refreshList passes this for all three roles when
 * it creates the adapter.
 */
public class Audio56693 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * List the adapter shows. It is replaced when PlaylistManager broadcasts a loaded or expanded
     * list. onServiceConnected swaps it for the service's own instance when the two report
     * isSameAs, so activity and service then share one current index and state.
     */
    private Playlist playlist;
    private ImageButton playButton, pauseButton;
    private  TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Phase of the paused-time blink. Each blinker tick shows the elapsed time when this is true
     * and hides it when false, then flips it.
     */
    private boolean blinkOn = false;
    private AudioService audioService;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop. It says
     * whether audioService came from a live connection.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call on playbackConnection. onStart does not bind a second
     * time while a connection is pending, and onStop still unbinds when the connection never
     * arrived.
     */
    private boolean serviceBindRequested = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * onServiceConnected or refreshList consumes it, whichever first has both a list and a
     * service, and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. Playback then starts at
     * track 0 once the list and service are both ready.
     */
    private boolean autoPlayOnStart;
    private int rotation = -1;
    /**
     * Whether the track resources need expansion through PlaylistManager. It is kept across
     * recreation and decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Refresh progress was asked for before the refresh menu item existed. onCreateOptionsMenu
     * shows it once the item is found.
     */
    private boolean refreshRunning;
    /**
     * Whether the options menu keeps its refresh item. It is set only when the list is expandable
     * and restored from saved state.
     */
    private boolean needRefresh;
    /**
     * Last text handed to setTrackTitle. It survives recreation, and broadcasts compare it with
     * the no_track string to decide whether a message in the title may be replaced.
     */
    private String statusText;
    private int controlsBackgroundColor;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Colors the play and pause buttons, the title and the times, and shows active shuffle or
     * repeat. The starting value stays only until applyThemeColors finds a toolbar theme or is
     * given a color.
     */
    private int accentColor = -536870913;
    /**
     * Colors shuffle and repeat when they are off. applyThemeColors derives it from accentColor.
     */
    private int tintColor = -536870913;
    /**
     * Created with the activity on its main thread. Posted runnables such as the info dialog code
     * therefore run on the UI thread even when a background task posts them.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate fills it from ResourceNames.getAppNameId. It is passed to
     * ResourceNames.getAppName for the fallback share text.
     */
    int themeColor = -1;

    /**
     * True while the track info dialog is meant to be up. It is saved across recreation, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Restored from saved state and compared by hasNewHtml. A live stream whose url equals it gets
     * the empty info dialog instead of a new fetch. It is volatile so a write on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. Setting it before showDialog(DIALOG_TRACK_INFO_PROGRESS)
     * lets onPrepareDialog know what to fetch. It is saved across recreation so an interrupted
     * fetch restarts.
     */
    AudioItem pendingItem;
    /**
     * Running info task. Cancelling the progress dialog or destroying the activity cancels it and
     * clears it.
     */
    PendingTask currentTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager infoTask;

    /**
     * Bound cache service. It is null until cacheConnection connects and again after onStop.
     * Callers test it and fall back to start intents or skip the action.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so a pending binding is also unbound in onStop.
     */
    private boolean cacheBound;

    /**
     * Dialog ids for the managed showDialog and removeDialog calls: one for the info dialog and
     * one for the progress shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * File name PlaylistManager uses to load, save and expand this list. It is also baked into the
     * load intent handed to the service for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio56693_playlist.json";
    /**
     * Shuffle and repeat keys live in the named file from getPrefs.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * List scroll, player state and current track live in the activity-private getPreferences file
     * instead.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Classes this activity may treat as its parent, from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Media player service connection.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        /**
         * Called when we have connected to the service.
         * @param className Component name
         * @param service Binder object
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. If get() yields null, the later checks
            // skip all list work, and refreshPlaybackUi shows the idle state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before any list reconciliation, so the seek bar, times and title show the
            // service's state as soon as the connection exists.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A service paused on this list restarts the blink, because a recreated activity
                // has lost the running blinker.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Allow service to bind without specifying a playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's list without autostart. The later
                // playTrack or the play button then has a list to play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Switch activity to use service playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent takes precedence over the fresh-start default
                // of track 0. Both flags are cleared so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // Indicators are painted from stored preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when we have disconnected from the service.
         * @param arg0 Component name
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService and serviceBindRequested stay, so onStop
            // still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Plays one row: it sets the list's current index, hands the list to the service, and sends a
     * play intent carrying TRACK_INDEX. Nothing is sent unless the adapter has an item at
     * trackIndex and the service exists; the current index has been set by then anyway. For
     * example, trackIndex 3 with a bound service starts the service with extra 3 and refreshes the
     * controls right away.
     */
    private void playTrack(final int trackIndex) {
        // Force service playlist to match activity playlist
        // and start playback, then bind to audioService.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
            // startService keeps playback alive when the activity unbinds in onStop.
            startService(intent);
            // Dropping the cached title view forces setTrackTitle to look it up again.
            titleView = null;
            // When not yet bound, the same intent is used to bind, so onServiceConnected does the
            // UI refresh instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Listen for AudioService broadcasts that need to
    // cause Activity updates.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles AudioService broadcasts that need to
     * cause Activity updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore playback broadcasts if not for us.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows play and ends the blink.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If we have a message for the title, keep it.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // any audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through refreshPlaybackUi, which reads the new duration and
                    // starts the one-second progress ticker.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Force refresh of recycler view to show play indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move both the seek bar and the elapsed text. They are dropped
                // while the seek bar is unknown, e.g. after onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text while stopped becomes empty
                // when a status message is shown, so that message is not replaced by a stale
                // title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // If we have a message for the title, keep it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this list.
     * Otherwise play shows; e.g. isPlaying true for another screen's list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean switchToPause = (isPlaying && isPlayingThisPlaylist());
        // Views are looked up lazily, so calls before the controls are inflated do nothing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (switchToPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (switchToPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the blink and leaves the time visible, so a stop or resume never leaves it hidden
     * mid-phase. Nothing happens while currentTimeView is unknown.
     */
    private  void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the elapsed time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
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

    // Sets time elapsed since start of track.
    private void setCurrentTime(String time) {
        // Lazy lookup; the text is dropped when the view does not exist.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Sets total time of current track.
    private void setTotalTime(String time) {
        // Lazy lookup, like setCurrentTime.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Syncs all playback controls with the service. The seek bar is looked up on every call
     * because onStop clears it. Without a seek bar nothing else is touched.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Live values are used only when the service plays this list. Otherwise the controls show
        // the idle state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar's range is the track duration, so progress values from the service
                // and from broadcasts map straight onto it.
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view exists
                // yet, no status is set, or the status is no_track.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                // -1 from the service means no position, so the bar and elapsed time reset to
                // zero.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                // -1 duration shows 0:00 as the total.
                if (dur != -1) {
                    setTotalTime(TimeFormatter.format(dur));
                } else {
                    setTotalTime("0:00");
                }
                // The ticker is started only while audio plays, so paused or preparing tracks do
                // not poll.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Only user drags seek, and only when this list
            // is playing; the elapsed text follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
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
            });

            // Play or pause button reflects the service's current state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Force refresh of recycler view to remove play indicator.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Used to update progress indicator.
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int pos) {
        // A negative position, e.g. -1 for a row no longer in the adapter, is ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        analyticsEventName();
        getActivityTitleForAnalytics();
        // Records a play event under the fixed player name.
        Analytics.trackEvent("Audio", "Play", "Audio56693");
    }

    /**
     * Builds the row's context menu. Every entry uses the row index as its item id and its action
     * as the group id; onContextItemSelected reads both back. Nothing is added for an index
     * outside the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.itemAt(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Can work out info from local file or stream.
                menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone only on devices with a phone.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(MENU_GROUP_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
            // The cache service adds entries of its own for this row and gets the same index for
            // their ids.
            if (item != null && audioCacheService != null) {
                audioCacheService.addMenuItems(menu, item, pos);
            }
        }
    }

    /**
     * Share group id, outside the 1 to 3 range used as permission request codes.
     */
    final static int MENU_GROUP_SHARE = 4;
    /**
     * Feature switches for the context menu entries. All start enabled and nothing here changes
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share action in the toolbar menu, separate from the share context entry.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The request code is the menu group id (1, 2 or 3) passed by requestStoragePermission. A
     * grant sets the pending track as the matching sound type; e.g. code 2 granted calls
     * setAsSound with TYPE_NOTIFICATION. The pending pair is cleared after every result, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Stores the pending pair first, because the permission answer comes back later through
     * onRequestPermissionsResult. There are three outcomes: a rationale dialog, a direct request,
     * or, with permission already held, setting the sound at once.
     */
    private void requestStoragePermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group id doubles as the request code, which is how
                                // onRequestPermissionsResult knows which sound type was asked for.
                                ActivityCompat.requestPermissions(Audio56693.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair so a later result cannot act
                                // on it.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Backing out of the dialog also clears the pending pair.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    clickHandler, cancelHandler);

            } else {
                // No need to ask user why this permission is required.
                // Request it right away.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        } else {
            // Have permission. Make it so.
            switch (soundType) {
                case MENU_GROUP_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * These three group ids are also used as permission request codes, so they must stay distinct
     * from REQUEST_WRITE_SETTINGS_PERMISSION and from other codes the superclass handles.
     */
    final static int MENU_GROUP_SET_RINGTONE = 1;
    final static int MENU_GROUP_SET_NOTIFICATION = 2;
    final static int MENU_GROUP_SET_ALARM = 3;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_TRACK = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_REPLAY = 18;
    private final static int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * -1 in either field means no sound request is waiting.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    
    /**
     * Before API 23 there is no runtime write-settings grant, so it is treated as allowed. From
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    
    /**
     * Asks the user to open the system write-settings screen for this package. OK starts that
     * screen for a result, and cancel or decline clears the pending pair. The chain continues in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {

        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            clickHandler, cancelHandler);
    }

    /**
     * After the settings screen returns, the grant is tested directly instead of trusting
     * resultCode. If allowed and a request is waiting, the storage permission step follows with
     * the same type and track. Otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean hasCellular() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument. Back or
     * touch-outside goes to cancelHandler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener
                                       cancelHandler) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * True only when the storage state is MEDIA_MOUNTED; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return (storageState != null && storageState
            .equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Converts a RingtoneManager type to its display name. Any other value throws. The callers
     * pass only the three types, and the receiver defaults a missing extra to TYPE_RINGTONE.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks, in order, mounted storage, a list, a valid item, a non-live item, and a phone radio
     * for ringtones. Each failure ends with a toast. If all pass, SetRingtoneService gets the
     * item, the list folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            // A local copy keeps the checks and the intent on one list even if the field is
            // replaced meanwhile.
            final Playlist playlist = this.playlist;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.itemAt(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            // Can't set live stream as ringtone.
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
                return;
            }
            // Ringtone only on devices with a phone.
            if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }
            // The work runs in a service, so it can finish after this screen is gone.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the outcome of SetRingtoneService as a toast. It is registered in onStart and
     * unregistered in onStop, so results that arrive while stopped are not shown.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The success toast names the sound type; a missing type extra is read as a
                // ringtone.
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The menu item id is the row index and the group id the action, as set up in
     * onCreateItemContextMenu. Id -1 and unknown groups go to super. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String playerName = "Audio56693";

        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Get data from selected menu item.
        switch (item.getGroupId()) {
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem file = playlist.itemAt(index);
                        if (file != null) {
                            // Share text comes from describeTrack. An empty result, e.g. an item
                            // without title or url, falls back to listening_to with the app name.
                            String msg = describeTrack(file);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ResourceNames.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Ringtone, notification and alarm each need write-settings access first and storage
            // access second. Either chain ends in setAsSound for this row.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, index);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                // Selected Track Info on context menu.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.itemAt(index);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                // Pause current track from context menu.
                if (audioService != null) {
                    // Pause and stop act only when this row is the current track of the list the
                    // service plays; otherwise the entry does nothing.
                    boolean isCurrent = (playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index));
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                // Stop current track, so next PLAY will start from beginning instead of
                // resuming paused position, if any.
                if (audioService != null) {
                    boolean isCurrent = (playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index));
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_REPLAY:
                // Rewind the current track and reset the saved position to zero.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index));
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_TRACK:
                // Selected Play from context menu.
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", playerName);
                break;
            // Only downloadable, non-live items are fetched. A bound cache service is called
            // directly. Otherwise a start intent with AUTOPLAY false lets the service download on
            // its own.
            case MENU_GROUP_DOWNLOAD:
                // Selected Download from context menu.
                if (playlist != null) {
                    final AudioItem pi = playlist.itemAt(index);
                    if (pi != null && pi.isDownloadable() && !pi.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.download(pi.url);
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", pi.url);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Builds a play intent for this row with the playlist id, manager key prefix, optional
            // title and a pending load intent, so the service can rebuild the list when the
            // download finishes. That intent is wrapped as a PendingIntent and handed over with
            // the download.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Selected Download & Play from context menu.
                if (playlist != null) {
                    final AudioItem pi = playlist.itemAt(index);
                    if (pi != null && pi.isDownloadable() && !pi.type.isLiveStream()) {
                        // Create intent to play this item and wrap it in a pending intent,
                        // which is handed over together with the url for the download.
                        int playRequestCode = RequestCodes.next();
                        // Non-null here, because the enclosing check already required a list.
                        final Playlist servicePlaylist = playlist;

                        final String title = pi.title;
                        Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
                        // Player type 0 matches the value onStart and the play button send.
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            intent.putExtra(
                                "com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        String prefix = Audio56693_PlaylistManager.getKeyPrefix();
                        intent.putExtra(
                            "com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                        }
                        // The load intent points PlaylistManager at the same file this activity
                        // saves to.
                        Intent loadIntent = Audio56693_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent,
                            0);

                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(pi.url, false, true, playIntent);
                            } else {
                                // When AudioCacheService can't be reached, send download
                                // intent with autoPlay enabled.
                                intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", pi.url);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", playerName);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem pi = playlist.itemAt(index);
                    if (pi != null) {
                        audioCacheService.cancelDownload(pi.url);
                    }
                }
                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem pi = playlist.itemAt(index);
                    if (pi != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(pi.url);
                        } else {
                            Intent intent;
                            intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", pi.url);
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

    @Override
    protected void onUserLeaveHint() {
    }

    private static final String analyticsActivityType = "Audio";

    /**
     * Lower-cases the type name and appends "_event": "Audio" gives "audio_event".
     */
    private static String analyticsEventName() {
        return analyticsActivityType.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56693_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return analyticsActivityType;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        int menuId = R.menu.audio_list_options_menu;
        inflater.inflate(menuId, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows the refresh progress on the refresh menu item, or remembers
     * to do so once the menu item is available.
     */
    private void showRefreshAction() {
        // Without the menu item, the flag is set so onCreateOptionsMenu applies the progress
        // later. With it, the action view expands now and the flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRunning = false;
        } else {
            refreshRunning = true;
        }
    }

    /**
     * Also clears the flag, so a menu rebuilt later does not show stale progress.
     */
    private void hideRefreshAction() {
        // Show refresh button without progress indicator.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRunning = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem2 = subItem.findItem(modeId);
                if (subItem2 != null) {
                    subItem2.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem2 = subItem.findItem(modeId);
                if (subItem2 != null) {
                    subItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                // Share text prefers the service's track: listening_to with the now-playing title,
                // plus the url when shareable; e.g. title "X" and url "u" give the formatted title
                // followed by " u". Without a service track, the list's current item goes through
                // describeTrack. Empty text falls back to the app name.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (msg.length() > 0) msg += " ";
                        msg += item2.url;
                    }
                } else if (playlist != null) {
                    if (playlist.currentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        msg = describeTrack(item2);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ResourceNames.getAppName(
                        this,themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position, then re-expands the list from resources.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                String playerName = "Audio56693";
                Analytics.trackEvent("Audio", "Refresh", playerName);
                break;
            }
            // The chosen shuffle mode is applied here, and super still sees the item.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = item.getItemId() == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            // Scrolls the current track to the top, or reports that there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat modes need a list; without one the item goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Sets the mode on the activity's list and shuffles it for SHUFFLE. The service's list gets
     * the same mode and is shuffled only when there is no activity list or hasSameOrder reports
     * their orders differ. The mode is then persisted with a synchronous commit, and the toast
     * shows only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Colors the shuffle button: accent for SHUFFLE; for SEQUENTIAL or any other mode the default
     * icon is set and tinted. SRC_IN replaces the icon's color while keeping its shape.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One toast is reused, so quick taps replace its text instead of queuing several toasts.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The mode goes to the service first, then to the activity list, the indicator and
     * preferences. The service and list updates are skipped when either is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in accent, ALL_TRACKS the repeat icon in accent, and OFF
     * or anything else the repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            int resId;
            switch (mode) {
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = accentColor;
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = tintColor;
                    break;
            }
            button.setImageDrawable(getResources().getDrawable(resId));
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing value reads as OFF. valueOf throws if a stored name matches no mode. null is
     * returned only when getPrefs gives none.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null? Playlist.RepeatMode.valueOf(
            prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing value reads as SEQUENTIAL, with the same null and throw rules as the repeat
     * preference.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null? Playlist.ShuffleMode.valueOf(
            prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * A fixed file name is used instead of the activity-private file. Shuffle and repeat are
     * stored there, and scroll state is not.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev378700.app444886.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The list's mode, then the service's, then SEQUENTIAL are used
     * only when loadShufflePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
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
     * Same order as getShuffleMode, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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

    @Override
    public void onClick(View v) {
        String playerName = "Audio56693";
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the activity's list to the service and starts at its current
                    // index, or 0 without a list. Unlike playTrack, the service must already be
                    // known.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", playerName);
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
                // With the service on this list, previous and next go through the service.
                // Otherwise only the activity list's index moves, and the rows are redrawn to show
                // it.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        // Force list view adapter to show new position.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // MANUAL marks the step as the user's own, as opposed to an automatic
                        // advance.
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        // Force list view adapter to show new position.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles shuffle and shows a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // at each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the share text from the item. Example: title "Song", album "A", no artist, year
     * "1999", url "u" gives "Song (A, 1999) u". An item without a title contributes only its url.
     * A non-empty name is wrapped in the listening_to format; an empty one is returned as it is.
     */
    private String describeTrack(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                name = title;
                // The parenthesis holds album, artist and year in that order, joined by ", " and
                // skipping empty ones. For example artist "B", year "2001" and no album give "Song
                // (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            name += artist;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else if (hasYear) {
                            name += year;
                        }
                    }
                    name += ")";
                }
                // The url is appended after a space only for shareable items.
                if (item.isShareable()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }
            } else {
                // Without a title the url is used alone, shareable or not. An empty url leaves the
                // name empty.
                final String emptyTitle = item.url;
                if (emptyTitle != null && emptyTitle.length() > 0) {
                    name = item.url;
                }
            }
        }
        return name.length() > 0 ? getString(R.string.listening_to, name) : name;

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The superclass runs first, then an ad is loaded into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bottomLayout);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56693_activity_title);
        // Inflates the controls layout into the stub. NO_ID keeps the id from the layout on the
        // inflated root instead of replacing it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wires every control button to onClick. Buttons missing from the layout are skipped.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; the later calls assume it. Fixed size tells
        // RecyclerView that item changes do not resize the list itself.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ResourceNames.getAppNameId(this);
        }
        // The local flag is also true when a pending info request was saved. The field keeps only
        // the saved dialog state. The local value picks the playlist max age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo |= (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status message is put back into the title at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Launch extras: an explicit track to play and whether a notification opened the
            // screen.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay at track 0 only on a fresh start not from a notification. For example,
        // recreation after rotation has saved state, so autoplay stays off.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Unless PlaylistManager is already loading, expandable resources are loaded from the
        // saved file. Max age 0 forces a reload when track info was showing or pending; otherwise
        // 24*60*60*1000 = 86,400,000 ms, one day. Plain resources are built into a list here and
        // shown at once.
        if (!Audio56693_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio56693_track_types,
                R.array.Audio56693_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = (this.showingTrackInfo || showingTrackInfo)? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key and id match expandPlaylist, so a list built here and one expanded later
                // describe the same playlist.
                expander.key = "Audio56693/playlist_28";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Audio56693_track_files,
                        R.array.Audio56693_track_titles,
                        R.array.Audio56693_track_descriptions,
                        R.array.Audio56693_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = this.getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // Loading basic playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56693_track_types,
                    R.array.Audio56693_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio56693_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,  (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ( (WindowManager) getSystemService(
            WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * -1 means take the toolbar theme's text color as accent, if the theme resolves. Any other
     * color becomes accent directly. tintColor becomes the theme's inactive variant of the accent,
     * or the accent itself without a theme. Both are then painted onto the controls.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Asks PlaylistManager to load the saved file if it is no older than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.action.LOAD", null,
            this,
            Audio56693_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks PlaylistManager to rebuild the list from the four resource arrays and save it
     * afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio56693_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio56693/playlist_28";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        // Stash prototype playlist in PlaylistManager for later retrieval.
        Audio56693_PlaylistManager.setCachedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio56693_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio56693_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio56693_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio56693_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * True when the service's list is the same list as this activity's by isSameAs. It says
     * nothing about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Scrolls back to the row saveListState stored, or to row 0 when none was stored.
     */
    private void restoreListIndex() {
        int firstListIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstListIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstListIndex);
            }
        }
    }

    /**
     * Points the adapter at the current list, creating the adapter on first use, and restores the
     * saved scroll position. Pending autoplay runs only when the service is bound and either
     * stopped or paused on a different list. Otherwise the flags stay for onServiceConnected.
     */
    private void refreshList() {
        // Without a recycler there is nothing to show and autoplay is not attempted.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as click, item and context-menu
            // listener; later calls only swap its list.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio56693);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                // Check for playback state to see if we should activate player.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayOnStart) {
                return;
            } else {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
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

    /** Set while this activity's state is retained for a configuration change. */
    private boolean retainingInstance = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fields shown by the track info dialog. showShoutcastInfo and the info callbacks fill them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If getting track info, keep the request across a restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog scroll is measured only while the dialog shows and its view exists. Otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll and player state are stored whenever the screen leaves the foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task and dropping the service reference keep late callbacks from
        // working on a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio56693_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache reconcile task is cancelled before the cache service it uses is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unbind from playback service.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped. onStart's refreshPlaybackUi and the lazy lookups find them
        // again.
        titleView = null;
        seekBar = null;
        // The refresh progress is cleared so it does not persist into the next start.
        hideRefreshAction();
    }

    /**
     * The list is stashed in PlaylistManager before SAVE starts, so the service writes this exact
     * list to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.action.SAVE", null, this,
            Audio56693_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Stash playlist in PlaylistManager for later retrieval.
        Audio56693_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, e.g. an empty list or no fully visible
            // row, becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    // Player state and current index are stored only when a list exists.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is re-read at each start so preference changes apply.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to playback service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when the binding was requested, so onStop unbinds even if
            // the connection never completes.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and removed in onStop. The
        // DEFAULT category is added to every filter.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs before the service connects on a fresh start, so the controls show idle until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Transfers the playback state of the audio service's playlist to the
     * new playlist, when both represent the same list, then hands the new
     * playlist to the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the old activity list, it must be the
                // same list as the new one, or the service is left untouched. The service's
                // current index is kept if its item matches the service's current item. Otherwise
                // the new list is searched by item, then by url. For example, the service at index
                // 4 playing an item found at 6 in the new list sets the new index to 6.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currTrack = servicePlaylist.currentIndex();
                    if (currTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.itemAt(currTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currTrack = newPlaylist.indexOf(item);
                            if (currTrack == -1) {
                                currTrack = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            currTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currTrack)) {
                        newPlaylist.setCurrentIndex(currTrack);
                    }
                }
                // The service's playback state is copied into the new list before the service
                // takes it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Switches to the playlist provided by the PlaylistManager, keeping
     * the audio service's playback state where it plays the same list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced. It is true when the service has no list
                // or plays the old one, and false when there is no service or it plays another
                // list.
                boolean isPlaylistSame = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist));

                // Modes come from preferences and override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio56693_PlaylistManager.getCachedPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again at once through PlaylistManager.
                    savePlaylist();

                    if (isPlaylistSame) {
                        // The service receives the new list only when it played the old one or had
                        // none.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // After a reload, a service paused on this list restarts the blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except there is no save here, because the expand
                // request asked the manager to save after expanding. Progress is hidden even when
                // no list came back.
                boolean isPlaylistSame = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio56693_PlaylistManager.getCachedPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.Audio56693.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh progress. valueOf throws if the status
                // name matches no PlaylistStatus.
                final String statusName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists on return: if the manager's status is EXPANDED, expand again; if
        // SAVED, load with a one-day max age. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio56693_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000*60*60*24 = 86,400,000 ms, well within int range.
                final long oneDay = 1000 * 60 * 60 * 24;

                loadPlaylist(oneDay);
            }
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // AudioCache plumbing.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when we have connected to the service.
         * @param className Component name
         * @param service Binder object
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service reference is set before the reconcile task starts, because the task
            // reads it from the activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56693_cache.dat");
            // The task gets this activity so it can read the list, both services and the recycler.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio56693.this;
            cacheTask.execute();
        }

        /**
         * Called when we have disconnected from the service.
         * @param arg0 Component name
        */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // audioCacheService keeps its reference after a disconnect; onStop clears it.
            infoTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** The fetch of track info is over: nothing is pending. */
    void cancelTrackInfoRequest() {
        currentTask = null;
        pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void refreshControls() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The dialog's text opens at its top. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch at once, then posts to the UI thread. The posted code removes the
     * progress dialog and fills the dialog fields. Artist, album and year are blanked so their
     * sections hide, and the scroll resets to the top.
     */
    void showShoutcastInfo(final AudioItem pi, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            // Show dialog to user.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newline = System.getProperty("line.separator");

                    String shoutcast = "";
                    // With null info, or the object TrackInfo2.empty() returns, only the item
                    // title shows. Otherwise a non-empty song title follows the item title after
                    // two line separators.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = pi.title;
                    } else {
                        trackInfoTitle = (info.getSongTitle().length() > 0)?
                            (pi.title + newline + newline + info.getSongTitle()) : pi.title;
                        // A non-zero online value selects the online status line, followed by
                        // lines for listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.online != 0?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate,
                            info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pi.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(pi.url);
                }});
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both dismissal paths clear showingTrackInfo, so a recreated activity
                        // does not reopen the dialog.
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and clears the pending
                // item. With no task running, the dialog is not removed here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Audio56693StreamInfoListener(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showShoutcastInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new Audio56693TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // The asset path is the folder and url joined by "/"; e.g. folder "music"
                        // and url "a.mp3" give "music/a.mp3". A null or empty folder uses the url
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // On failure the dialog still appears, showing only the item's title
                            // and description.
                            handler.post(new Audio56693AssetMissingRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // Removal, and the report that the info was not got, is posted so it runs after this
            // prepare call returns rather than from inside it.
            if (handler != null) {
                handler.post(new Audio56693TrackInfoFailedRunnable(Audio56693.this));
            }
        }
    }

    /**
     * Needs the bound cache service and a non-empty name, then checks that the file exists at the
     * service's path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache flags for every row on a background thread and stops early when cancelled.
     * With wifi and the file on disk, downloads are retained; otherwise they lose retention.
     * Queued items start downloading when a network exists. Play status follows the service's
     * current track. The result says whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio56693 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean isWifiConnected = NetworkState.isWifi();
                boolean isNetworkAvailable = NetworkState.isConnected();
                AudioCacheService cache = activity.audioCacheService;
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean isPlaylistSame = playlist.isSameAs(service.getPlaylist());
                    // Outside the list the service plays, AudioItem.empty() stands for the current
                    // track, so no row is treated as playing.
                    AudioItem currentTrackItem = isPlaylistSame ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem pi = playlist.itemAt(i);
                        if (pi != null) {
                            String uri = pi.url;
                            boolean itemIsCurrentTrackItem = pi.isSameTrack(currentTrackItem);
                            if (cache.isDownloaded(uri)) {
                                CacheItem item = cache.getCacheItem(uri);
                                // A retained download stays retained only on wifi with its file
                                // present.
                                if (item.retained) {
                                    if (!(isWifiConnected && activity.isCachedFileAvailable(item.fileName))) {
                                        cache.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiConnected && activity.isCachedFileAvailable(item.fileName)) {
                                        cache.setRetained(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued rows start downloading only with a network and only for
                                // downloadable, non-live items.
                                if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (pi.isDownloadable() && !pi.type.isLiveStream()) {
                                        cache.download(pi.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Not playing anymore. Turn it off!
                                    if (!isPlaylistSame || !itemIsCurrentTrackItem) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylistSame && itemIsCurrentTrackItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem pi = playlist.itemAt(i);
                        if (pi != null) {
                            String uri = pi.url;
                            if (cache.isDownloaded(uri)) {
                                CacheItem item = cache.getCacheItem(uri);
                                if (item.retained) {
                                    if (!(isWifiConnected && activity.isCachedFileAvailable(item.fileName))) {
                                        cache.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiConnected && activity.isCachedFileAvailable(item.fileName)) {
                                        cache.setRetained(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean)result;
            // If items were changed, force update of state indicators.
            // Do this only if the task was not canceled.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Kept so onStop can cancel the task before the cache service is unbound.
     */
    private CacheUpdateTask cacheTask;

}
