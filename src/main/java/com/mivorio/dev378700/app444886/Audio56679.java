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

import com.mivorio.dev378700.app444886.AudioService.PlaybackState;
import com.mivorio.dev378700.app444886.Playlist.AdvanceTrigger;
import com.mivorio.dev378700.app444886.Playlist.ExpandMode;
import com.mivorio.dev378700.app444886.Playlist.RepeatMode;
import com.mivorio.dev378700.app444886.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter's
 * item-click and context-menu listener, so every tap on a row or control lands in the methods
 * below.
 */
public class Audio56679 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Used only by isParentReachable, which asks it whether the parent is reachable under the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker featureChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed dialogs; showDialog with one of these leads to onCreateDialog once and
     * onPrepareDialog on each showing.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending sound request.
     */
    private static final int REQUEST_SETTINGS_FOR_RINGTONE = 50;
    /**
     * These three codes do double duty: they name the kind of sound being set and are passed as
     * the runtime permission request code, so onRequestPermissionsResult can map the result
     * straight back to a RingtoneManager type.
     */
    private static final int RUNTIME_RINGTONE_PERMISSION = 1;
    private static final int RUNTIME_NOTIFICATION_PERMISSION = 2;
    private static final int RUNTIME_ALARM_PERMISSION = 3;

    /**
     * 24 * 60 * 60 * 1000 milliseconds, passed as the maximum age of a saved playlist when asking
     * the playlist manager to load it.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * The text shown in the track title view; also restored after a configuration change.
     */
    private String statusText;

    /**
     * Background color from onToolbarSwatchReady, painted on the music controls bar.
     */
    private int toolbarSwatchColor;

    // Color used for the playback controls, track title and times
    private int activeColor = 0xdfffffff;

    // Color used for the shuffle and repeat indicators when they are off
    private int inactiveColor = 0xdfffffff;

    /**
     * -1 until onCreate fills it from ResourceNames.getAppNameId; it is passed back to
     * ResourceNames.getAppName when share text needs a fallback.
     */
    int accentColor = -1;

    // Views that we refer to a lot
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters below and cached; clearing one forces the
     * next setter to look it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Receiver for broadcasts from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for broadcasts from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receiver for broadcasts from Audio56679_PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // LocalBroadcastManager used to register and unregister broadcast receivers
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the cache service connects and cancelled in onStop; it holds a back reference to
     * this activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState, so it is
     * only meaningful once the info dialog has been created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, saved across recreation and applied after the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * Field texts for the info dialog; an empty or null value hides that field's heading, divider
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up; OK and cancel clear it, and it is saved so a recreated
     * activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; set before showing the progress dialog, read by
     * onPrepareDialog to start the fetch, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so onDestroy or cancelling the progress dialog can stop it.
     */
    PendingTask pendingTask;

    // The HTML of the last stream that was not a valid Shoutcast stream
    volatile String lastBadHtml;

    // Whether the playlist is expanded and saved by the playlist manager
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch not from a notification; it is cleared once refreshList or
     * onServiceConnected has acted on it, so autoplay happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;

    /**
     * Feature switches: the first four gate the context-menu entries for sounds and sharing, and
     * shareMenuEnabled decides whether the toolbar Share action is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by each blinker tick; starting at false means the first tick hides the current time.
     */
    private boolean blinkVisible = false;

    /**
     * One toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;

    /**
     * The sound request waiting on a permission: its code (one of the RUNTIME_* values) and track
     * position, or -1 for none. Both are set before asking and reset once the request resolves or
     * is refused.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1; it takes priority over
     * autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate.
     */
    int lastRotation = -1;

    // Keep track of how to refresh a progress when it becomes available
    private boolean progressPending;
    /**
     * The toolbar refresh item, kept only when refreshNeeded is true, so showRefreshAction can
     * expand its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for an expandable playlist; it decides whether the refresh item stays in the options
     * menu.
     */
    private boolean refreshNeeded;

    /**
     * The playlist shown in the list; it may be replaced by the service's copy or by one delivered
     * from the playlist manager.
     */
    private Playlist playlist;

    // Used to find views in the list
    protected RecyclerView recyclerView;
    /**
     * Used for scrolling to saved or current positions and for reading the first visible row in
     * saveListState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on its thread; dialog work from fetch callbacks is posted through
     * it.
     */
    private final Handler uiHandler = new Handler();

    // Whether we're bound (or binding) to the AudioService
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart and playTrack don't bind twice; onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBinding = false;

    /**
     * Set from the binder in onServiceConnected; it is not cleared on disconnect, only in
     * onDestroy.
     */
    private AudioService audioService;

    /**
     * Connection to the AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // The binder carries a reference to the service; code below checks audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set serviceBound FIRST so other modules know whether we're bound
            serviceBound = true;

            // Pass the binding info to the UI
            refreshPlaybackUi();

            // Paused playback of this playlist shows a blinking current time, matching the Paused
            // case of AudioServiceReceiver.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                // If we're paused, blink the current time
                startBlinking();
            }

            // Reconcile the activity's playlist with whatever the service already holds: adopt the
            // service's copy when it is the same playlist, or hand ours over when the service has
            // none or an empty one.
            if (Audio56679.this.playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's instance keeps the list showing the service's current
                    // index and player state rather than a stale local copy.
                    if (Audio56679.this.playlist.matches(playlist)) {

                        // The service is already playing this playlist, so use its copy
                        Audio56679.this.playlist = playlist;
                        // Each hand-over in this class resets the service's start position and
                        // turns its autoplay off; playback starts only through an explicit play
                        // intent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter still points at the old instance, so it is given the adopted
                        // one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {

                    // Send this playlist to the service
                    audioService.setPlaylist(Audio56679.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay is allowed when the service is stopped, or when it is paused and the
                // playlist it held when this connection arrived differs from what it holds now; a
                // paused session of this playlist is left for the user to resume.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track requested by the launch intent wins over plain autoplay of track 0. Both
                // flags are cleared whether or not playback started, so a later reconnect doesn't
                // replay.
                if (autoPlayTrack >= 0) {

                    // Handle restarting from a notification
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {

                    // Handle autoplay on start
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators depend on getShuffleMode and getRepeatMode, which can fall back to
            // the playlist or the service that is now available.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the AudioCacheService
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // Set the primary and backup cache file names used for this activity
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56679_cache.dat");
            // The sync task reads activity.audioCacheService, so it starts only now that the field
            // is set.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio56679.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            loadTask = null;
        }
    };

    AudioCacheManager loadTask;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so it may not exist yet when
            // blinking starts.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick flips visibility: from false the first tick hides the time, the next
                // shows it, and so on until resetBlink stops the blinker.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time and reposts itself every 1000 ms while the service
     * reports playing; it stops rescheduling once playback stops or after onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                // Get the progress
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is set to it anyway,
                    // which ProgressBar clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // If playback is continuing, update again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio56679_activity_title);
    }

    /**
     * Get the type of this activity for Analytics.
     * @return the name to appear in the category field of Analytics events
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the list of parent class names.
     * @return an array of String class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this is a detail activity.
     * @return true if activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the app's parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when featureChecker reports it for the "material"
        // key.
        return featureChecker.isReachable(this, "material");
    }

    /**
     * Returns whether this activity has a toolbar.
     * @return true for a toolbar, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This is called when a menu item is selected
     * @param   item    the menu item that was selected
     * @return  true if the menu item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch leaves unhandled fall through to super.onOptionsItemSelected on
        // return.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Scrolls so the current track is the first visible row (offset 0); with no current
            // track (index -1) a toast says so.
            if (playlist != null && playlist.getCurrentIndex() != -1)
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
        {

            // Save the current position - the user may be far down the list
            saveListState();

            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio56679");
            handled = true;
            break;
        }
        // Builds the share text from the service when it has a prepared track, from the local
        // current item otherwise, and from the app name as a last resort.
        case R.id.share: {
            String status = "";
            if (audioService != null && audioService.isPrepared()) {

                // Pick up the current title
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder isn't a real title, so it is not shared; with a title
                // "Song" the text becomes listening_to formatted with "Song".
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    status = getString(R.string.listening_to, trackTitle);
                }

                // Add the address of the current item
                AudioItem item2 = audioService.getCurrentItem();
                // Only remote items add their address, separated by a space, e.g. the "Song" text
                // above followed by " " and the item's uri.
                if (item2 != null && item2.isRemote()) {
                    if (status.length() > 0) status += " ";
                    status += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service track, describeItem formats the playlist's current
                // item, including its artist, album and genre when present.
                status = describeItem(playlist.getCurrentItem());
            }

            // Make sure there's some sort of status
            if (status.length() == 0) {
                status = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
            }
            // Share
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                // The stop action string and the service class are taken from the bound instance,
                // so the intent reaches the same service.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            // A null description means no toast; handled stays false, so
            // super.onOptionsItemSelected also receives these items.
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat changes need a local playlist; without one handled stays false and the item
            // goes to super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        default:
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Initialize the options menu
     * @param   menu    the menu to be created
     * @return  the calling method's return value for creating a menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The inflated menu is trimmed below: Share becomes an action or is removed, and Refresh
        // is kept only for expandable playlists.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            // Show the Share button as an action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item so showRefreshAction can expand it; if progress was requested
        // before the menu existed (progressPending), it is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            // Dropping the reference makes showRefreshAction record the request as pending instead
            // of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Called whenever the menu is about to be shown.
     * @param   menu    the menu we're about to show
     * @return  super.onPrepareOptionsMenu result
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle submenu entry matching the current mode: SEQUENTIAL checks
        // shuffle_mode_off, any other mode checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and OFF
                // or any other value checks repeat_mode_off.
                RepeatMode mode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK: menuItem = R.id.repeat_mode_single; break;
                case ALL_TRACKS: menuItem = R.id.repeat_mode_all; break;
                default: break;
                }
                item = subMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called just before an activity is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and the playlist state on every pause, so restoreListIndex has a
        // position after any return.
        saveListState();
        configurationChanging = false;
    }

    /**
     * Called when an activity returns to the foreground
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the state of the activity in case we get destroyed while in the background.
     * @param   outState    the Bundle where we will save state information
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to rebuild the info dialogs and the progress state goes into the
        // bundle; onCreate reads the same keys back.
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as its item; after recreation the managed progress dialog
        // is shown again and onPrepareDialog starts a new fetch for it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a progress request made before the menu existed, and whether the refresh item
        // is needed, survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     *  Called when an activity starts
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, with BIND_AUTO_CREATE
            // creating the service if needed.
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // The flag takes bindService's result, so a failed bind leaves it false and onStop
            // doesn't unbind; onServiceConnected sets it true again.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Register for service state change broadcasts
        if (audioServiceReceiver == null) {
            // Receives the service's state, now-playing text, position, track-change and error
            // broadcasts; AudioServiceReceiver tells them apart by action.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");

            // Additional actions
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");

            // Set the category for the filters
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the dynamic receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Start listening for results from SetRingtoneService's broadcasts
        if (setRingtoneReceiver == null) {
            // Receives the result of a SetRingtoneService request started from setAsSound.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");

            // Additional actions
            intentFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");

            // Set the category for the filters
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the dynamic receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Start listening for results from Audio56679_PlaylistManager's broadcasts
        if (playlistManagerReceiver == null) {
            // Receives the playlist manager's results for the load, save and expand requests sent
            // by loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.PLAYLIST_LOADED");

            // Additional actions
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.ERROR");

            // Set the category for the filters
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the dynamic receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refresh the UI information
        refreshPlaybackUi();
    }

    /**
     * Resets the playback buttons and seekbar and other track info.
     */
    private void refreshPlaybackUi() {
        // Update the SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // If there's no service or it's playing a different playlist, we're not active
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // Only a prepared player has a duration and position to show; otherwise the bar
                // just resets.
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown or it shows
                    // no_track; playTrack clears titleView, which also lets this line fill in the
                    // new track's text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Track how far along we are
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 from the service shows as "0:00".
                    setTotalTime(totalTime != -1 ?
                            TimeFormatter.format(totalTime) :
                            "0:00");

                    // If playback is happening, update progress in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh; it captures no state of its own and
                // reads audioService when called.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // Only seek on user changes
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
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved through the manager on stop, unless the manager is
        // already saving or expanding.
        if (playlistExpandable) {

            // If the playlist manager isn't doing something, be sure to save any changes
            if (!Audio56679_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Quit any cache task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers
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

        // Clear the view references
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressPending.
        hideRefreshAction();
    }

    /**
     * Called before an activity is destroyed
     */
    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not reach a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color, so the controls keep their current
        // background; the foreground color is applied either way.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is created.
     * @param   savedInstanceState  the activity's saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcaster
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio56679_activity_title);

        // The ViewStub is replaced by the music_controls layout; with NO_ID as the inflated id,
        // the inflated view keeps the id from its own layout.
        ViewStub playViews = (ViewStub) findViewById(R.id.music_controls);
        if (playViews != null) {
            playViews.setLayoutResource(R.layout.music_controls);
            playViews.setInflatedId(View.NO_ID);
            View inflated = playViews.inflate();
            if (inflated == null) {
                playViews.setVisibility(View.GONE);
            }
        }

        // Each control button reports to onClick, which dispatches on the view id.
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

        // Assign the prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Assign the next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Assign the shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Assign the repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceNames.getAppNameId(this);
        }

        // True when the info dialog was showing or a fetch was pending before recreation; it makes
        // the playlist load below accept only a fresh save.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the progress dialog was up, so it counts as getting
            // track info.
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
            // The saved title is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // The activity may have been started with a track to play, or from the notification
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the intent carries no track; onServiceConnected or refreshList consumes it.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch: a rotation gives a non-null bundle and a
        // notification sets fromNotification, both giving false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is busy, the playlist will arrive through its broadcast, so neither a
        // load nor a local build starts here.
        if (!Audio56679_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check the playlist type
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56679_track_types,
                    R.array.Audio56679_track_files);

            if (playlistExpandable) {

                // The playlist is expandable. Load it through the Audio56679_PlaylistManager
                refreshNeeded = true;
                // maxAge is ONE_DAY normally and 0 when the info dialog or a fetch was active,
                // e.g. after rotating with the dialog open the load asks for a maximum age of 0
                // ms.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY : 0);
            }
            else {

                // Not expandable -- create the playlist now
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist.
                playlistExpander.key = "Audio56679/playlist_14";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio56679_track_files,
                        R.array.Audio56679_track_titles,
                        R.array.Audio56679_track_descriptions,
                        R.array.Audio56679_track_types);
                playlistExpander.expandMode = ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        }
        else {
            // Only a fresh launch computes the flags here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {

                // The playlist manager is busy; the playlist arrives by broadcast when it's done
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio56679_track_types,
                        R.array.Audio56679_track_files);
            }

            // Expanding -- show the progress
            if (Audio56679_PlaylistManager.isExpanding(this)) {
                // The refresh progress is shown or recorded as pending until PLAYLIST_EXPANDED or
                // an ERROR_EXPANDING status hides it.
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Load the colors from the toolbar theme, if present
        applyToolbarTheme(-1);
    }

    /**
     * We're losing the activity because of a rotation, etc.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and cleared in onPause.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Hook for dialog creation
     * @return  the Dialog instance to be shown
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:

            // Create the View and store in member variable we can access when preparing
            // the dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later save doesn't
                            // record the dialog as open.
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
        case GETTING_TRACK_INFO_DIALOG:
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // Stop fetching the track info
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            // Fields are filled on each showing because the dialog is created once and reused;
            // when not showing, nothing is filled.
            if (showingTrackInfo && trackInfoView != null) {

                // Fields: title, artist, album, year, shoutcast, description
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title falls back to track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, Shoutcast and description each have a heading, a divider
                // and a text view, shown together when the value is non-empty and hidden together
                // otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Set the scroll after showing the text so it doesn't get clipped
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description case returns after posting the scroll, so the scroll
                        // runs after layout.
                        return;
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                return;
            }
            break;

        case GETTING_TRACK_INFO_DIALOG:
        {
            // Starts the fetch that matches the item kind: Shoutcast info for live streams, asset
            // metadata for packaged files, stream metadata for the rest.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {

                    // Live streams: ask the server for its Shoutcast info, unless it's known not to have any
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        // The listener receives the stream's info and owns the rest of the flow;
                        // pendingTask lets cancel and onDestroy reach the task.
                        StreamInfoTask2 task = new StreamInfoTask2(new Audio56679StreamInfoListener(this, audioItem));
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showStreamInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoCallback listener = new Audio56679TrackInfoCallback(Audio56679.this, audioItem);

                // Get the metadata from the asset file or from the address
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        // The fetch has failed before starting, so nothing stays pending; the
                        // posted runnable shows the track without metadata.
                        pendingTask = null;
                        pendingItem = null;

                        // Show what we know about the track without its metadata
                        if (uiHandler != null) {
                            uiHandler.post(new Audio56679AssetMissingRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Remote items are read from their address by StreamInfoTask with the same
                // callback as assets.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // again and the info reported as not got. This is posted because it is still being
            // shown at this point.
            if (uiHandler != null) {
                uiHandler.post(new Audio56679TrackInfoFailedRunnable(Audio56679.this));
            }
            break;
        }
        default:
        }
    }

    /**
     * We're returning from the write settings screen
     * @param   requestCode the constant we sent with the request
     * @param   resultCode  the result code
     * @param   data    any Intent information received as part of the return
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        case REQUEST_SETTINGS_FOR_RINGTONE:
            // Back from the write-settings screen: if the permission now holds and a request is
            // pending, the storage-permission step follows; otherwise the request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the RUNTIME_* value passed to requestPermissions, which selects the
        // RingtoneManager type for the track stored in pendingPermissionTrack.
        switch (requestCode) {
        case RUNTIME_RINGTONE_PERMISSION:
        {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case RUNTIME_NOTIFICATION_PERMISSION:
        {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case RUNTIME_ALARM_PERMISSION:
        {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Every outcome, granted or not, clears the pending request.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }


    /**
     * Reload or expand the playlist if the playlist manager has a newer version.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists come from the manager, so only they are checked for a newer
        // version on restart.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio56679_PlaylistManager.getStatus(this);
            // EXPANDED starts another expansion; SAVED reloads with the one-day limit; any other
            // status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    /**
     * Returns true if this app can write settings. Always returns true for older Android versions
     * @return true if this app has permission to write settings, or if the device is pre-M
     */
    private boolean canWriteSettings() {
        // Before Android M, writing system settings is granted at install time, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;

    }

    /**
     * Returns true if this specific device has some version of telephony
     * @return whether the device has a phone
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if external storage is available
     * @return true if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Handles clicks on the playback controls and indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {

                // Play hands the local playlist to the service and asks it to play the current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio56679");
                }
            } else if (id == R.id.pause) {

                // Pause the current song
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {

                // Stop the current song
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // Change to the previous song
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {

                // Change to the next song
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL marks the move as a user action for Playlist.next.
                    playlist.next(AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast describing the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode currentMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                switch (currentMode) {
                case OFF : setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
                case ALL_TRACKS : setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
                case ONE_TRACK : setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
                default:
                break;
                }
            }
        }
    }

    /**
     * Called when a list item is clicked.
     * @param   position    the chosen position
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56679");
    }

    /**
     * Builds the context menu for a list item.
     * @param   menu        the context menu
     * @param   position    the position of the item in the playlist
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id picks the action and the item id carries the position, so
        // onContextItemSelected reads the index from getItemId; group 6 is track info, 1 to 3 the
        // sound types and 4 sharing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone; notification and alarm entries only check
            // their switches.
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
            // The cache service adds its own entries for the item; onContextItemSelected handles
            // groups 11 to 19, which the calls above don't add.
            if (audioItem != null && audioCacheService != null) {
                audioCacheService.addMenuItems(menu, audioItem, position);
            }
        }
    }

    /**
     * Get the description of an item
     * @param   audioItem   an AudioItem instance
     * @return  a descriptive string
     */
    private String describeItem(AudioItem audioItem) {
        // Builds "title (artist, album, genre)" with only the parts present, then the uri for
        // remote items; e.g. title "Song", artist "A", genre "G" gives "Song (A, G)". A non-empty
        // result is wrapped with listening_to; an empty one is returned as is.
        String trackTitle = "";

        if (audioItem != null) {
            String fileTitle = audioItem.title;

            // Only proceed if there's a title
            if (fileTitle != null && fileTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String genre = audioItem.genre;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                String newTitle = fileTitle;
                // The parenthesis opens only if at least one of artist, album or genre is
                // non-empty, and the parts are comma-separated in that order.
                if (hasArtist || hasAlbum || hasGenre) {
                    newTitle = newTitle + " (";

                    if (hasArtist) {
                        newTitle = newTitle + artist;
                        if (hasAlbum) {
                            newTitle = newTitle + ", " + album;
                        }
                        if (hasGenre) {
                            newTitle = newTitle + ", " + genre;
                        }
                    }
                    else if (hasAlbum) {
                        newTitle = newTitle + album;
                        if (hasGenre) {
                            newTitle = newTitle + ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        newTitle = newTitle + genre;
                    }
                    newTitle += ")";
                }

                // Add the address
                if (audioItem.isRemote()) {
                    if (newTitle.length() > 0) {
                        newTitle += " ";
                    }
                    newTitle += audioItem.uri;
                }

                trackTitle = newTitle;
            }

            // Without a title, use the address
            else {
                // Without a title the uri alone is used. With neither, the result is empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }


    /**
     * Check that we have permission to write external storage. If permission is granted,
     * set the sound; otherwise ask the user for it.
     * @param   buttonType  the request: RUNTIME_RINGTONE_PERMISSION, RUNTIME_NOTIFICATION_PERMISSION or RUNTIME_ALARM_PERMISSION
     * @param   position    an index into the playlist
     */
    private void setSoundWithPermission(int buttonType, final int position) {
        // Second step of setting a sound: storage permission. With it granted the sound is set at
        // once; without it a request is made, after an explanation if the user refused before, and
        // onRequestPermissionsResult continues.
        final int finalButtonType = buttonType;
        // Stored first so the permission callback and the dialog handlers know which sound and
        // track the request is for.
        pendingPermissionCode = buttonType;
        pendingPermissionTrack = position;

        // If permission is granted, we don't need to ask
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If the user denied permission previously, explain why we need it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending RUNTIME_* value, so
                                    // onRequestPermissionsResult maps the grant back to the sound
                                    // type.
                                    ActivityCompat.requestPermissions(Audio56679.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;

                                // The negative button falls through to default, which drops the
                                // pending request.
                                case DialogInterface.BUTTON_NEGATIVE:

                                    // User rejected the request
                                default:
                                    pendingPermissionCode = -1;
                                    pendingPermissionTrack = -1;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // User rejected the request
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    buttonType);
            return;
        }

        // Permission is granted
        switch (finalButtonType) {
        case RUNTIME_RINGTONE_PERMISSION: setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        break;
        case RUNTIME_NOTIFICATION_PERMISSION: setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        break;
        case RUNTIME_ALARM_PERMISSION: setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        break;
        default:
        break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Set the track as a ringtone, alarm, or notification (depending on type)
     * @param position the index of the list the user clicked on
     * @param type the ringtone type: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, or RingtoneManager.TYPE_NOTIFICATION
     */
    private void setAsSound(int position, int type) {
        // The sound is set only with mounted external storage, a valid item that is not a live
        // stream, and, for a ringtone, a phone; each refusal shows its own toast.
        if (isExternalStorageMounted()) {

            // Get the item
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {

                    // A live stream can't be used as a sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }

                    // A device without telephony has no ringtone
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    // Call the SetRingtoneService to perform the action
                    else {

                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // result comes back to SetRingtoneReceiver as RINGTONE_SET or ERROR.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     * @param   maxAge  the maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent playlistLoadIntent = new Intent(
                "com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.action.LOAD",
                null,
                this,
                Audio56679_PlaylistManager.class);
        playlistLoadIntent.putExtra(
                "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56679_playlist.json");
        playlistLoadIntent.putExtra(
                "com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(playlistLoadIntent);
    }

    /**
     * Ask the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The application context keeps the intent independent of this activity instance.
        Intent playlistExpandIntent = new Intent(
                "com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio56679_PlaylistManager.class);
        // A skeleton playlist with the shared key and the current modes is stored in the manager,
        // which fills it from the resource arrays sent in the extras.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio56679/playlist_14";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio56679_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistExpandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56679_track_files);
        playlistExpandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56679_track_titles);
        playlistExpandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56679_track_descriptions);
        playlistExpandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56679_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56679_playlist.json");
        // The manager saves the expanded playlist itself, so the PLAYLIST_EXPANDED handler does
        // not call savePlaylist.
        playlistExpandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent(
                "com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.action.SAVE",
                null,
                this,
                Audio56679_PlaylistManager.class);
        playlistSaveIntent.putExtra(
                "com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56679_playlist.json");

        // Make sure the most recent version of the playlist has been stored
        Audio56679_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Sets the adapter for the playlist and starts any pending autoplay.
     */
    private void refreshList() {
        // Before onCreate has found the list view, nothing can be shown.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context-menu listener; later
        // playlists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56679));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        // Autoplay runs here only when the service is already bound; otherwise onServiceConnected
        // handles the same flags. The rule matches: play only when the service is stopped, or
        // paused on a different playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            // Plain autoplay is spent once evaluated with a bound service, played or not.
            autoPlayOnStart = false;
        }
    }

    /**
     * Starts the player playing the specified track.
     * @param position  the index of the track in the playlist
     */
    private void playTrack(int position) {
        // The local current index moves first so the list marks the chosen row even if playback
        // can't start.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        // Playback needs both an adapter item at the position and a service; otherwise only the
        // local index has changed.
        if (audioItem != null && audioService != null) {

            // Make sure the service has the most recent playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev378700.app444886.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Clearing titleView lets refreshPlaybackUi take the new track's now-playing text.
            titleView = null;
            // If the service isn't bound yet, the same play intent binds it, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String message) {
        // statusText is saved in the bundle, so the shown title survives recreation.
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Resets the seekbar and the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows the play button or the pause button.
     * @param   playing true if the current playlist is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service plays this playlist; otherwise
        // the play button shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and shows the current time.
     */
    private void resetBlink() {
        // Without the time view, neither stopping nor restoring visibility is done.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the colors of the toolbar theme to the playback controls.
     * @param   color   the active color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int color) {
        // -1 takes the active color from the toolbar theme's text color; without that theme
        // attribute, activeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarTheme));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // Inactive color defaults to the active one and is derived from the toolbar theme when the
        // attribute resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarTheme), activeColor);
        }
        // Play, pause, prev, next and both time labels take the active color; the shuffle and
        // repeat indicators start with the inactive one until their update methods recolor them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Return an event name based on the type of activity.
     */
    private static String analyticsEventName() {
        String caller = "Audio";
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return caller.toLowerCase() + "_event";
    }

    /**
     * Get the name associated with a ringtone type
     * @param   ringtoneType    RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return  the String entry of the type
     */
    private String soundTypeName(int ringtoneType) {
        int resourceID;
        // Only the three RingtoneManager types are known; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: resourceID = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: resourceID = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: resourceID = R.string.alarm_sound; break;
        default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceID);
    }

    /**
     * Load the saved repeat mode
     * @return  the stored mode, or null without preferences
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // With preferences present, a missing key gives OFF, so getRepeatMode's fallbacks apply
        // only when getPrefs returns null. A stored name must match a RepeatMode constant, because
        // valueOf throws otherwise.
        return preferences != null
                ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * Load the saved shuffle mode
     * @return  the stored mode, or null without preferences
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // Same as loadRepeatMode with "PLAYLIST_MODE", defaulting to SEQUENTIAL.
        return preferences != null
                ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Load the repeat mode from the settings, the playlist or the AudioService
     */
    private RepeatMode getRepeatMode() {
        // Precedence is stored preference, then the playlist's mode, then the service's, then OFF.
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * Load the shuffle mode from the settings, the playlist or the AudioService
     */
    private ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode, ending with SEQUENTIAL.
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes, apart from the activity preferences
        // used for the list position.
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scroll the list to the saved position.
     */
    private void restoreListIndex() {
        // Reads the position written by saveListState, defaulting to the top row.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Save the list position and the playlist state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) first = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored next to
                        // the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows a short message, reusing the same toast.
     */
    private void showToast(String message) {
        // Empty or null messages show nothing.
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
     * Updates the shuffle indicator for the given mode.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the icon and uses the active color; SEQUENTIAL and any other value use
            // the plain shuffle icon in the inactive color.
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator for the given mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active,
            // ALL_TRACKS the plain icon active.
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Set the shuffle mode of the current playlist and of the service's playlist.
     * Updates the icon and optionally displays a description of the new mode.
     * @param   shuffleMode SEQUENTIAL or SHUFFLE
     * @param   description a text description of the new mode, or null if no notification is needed
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String description) {
        // The new mode goes to the local playlist, to the service's playlist, to the indicator and
        // to preferences, in that order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles the local playlist each time.
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only if its order differs from the local
                // one; without a local playlist it is always reshuffled.
                boolean matchesLocal = playlist != null ? playerPlaylist.hasSameOrder(playlist) : false;
                if (!matchesLocal) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any later read in this
                // activity.
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Save the repeat mode of the AudioService and update the indicator
     * @param   repeatMode  OFF, ONE_TRACK or ALL_TRACKS
     * @param   description a text description of the new mode, or null if no notification is needed
     */
    private void setRepeatMode(RepeatMode repeatMode, String description) {
        // Repeat mode goes to the service, the local playlist, the indicator and preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the button argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns whether the playlist selected and the one playing in the AudioService is the same.
     * @return true if they match, false if any of them are not present or they're different
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when the service or the playlist is missing, or when Playlist.matches says they
        // differ.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns whether a cached file exists on the device.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = audioCacheService;
        // True only with the cache service bound, a non-empty name and an existing file at the
        // path the service reports.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Reports whether an address differs from the last one that had no Shoutcast info
     * @param html  the string we want to check
     * @return  true if this does NOT match the lastBadHtml value
     */
    private boolean isNewHtml(String html) {
        // A null address is never new; any other address is new unless it equals lastBadHtml.
        return html != null && !(html.equals(lastBadHtml));
    }

    /**
     * Fills the track info fields from a stream's Shoutcast info.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The stream info is compared by reference with TrackInfo2.empty().
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A stream title is placed under the item title after a blank line, e.g. "Station",
            // separator, separator, "Song"; with an empty stream title only the item title
            // remains.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The Shoutcast block lists online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams have no artist, album or year, so these are emptied and onPrepareDialog hides
        // their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /** The dialog's text opens at its top. */
    void applyTrackInfoToViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track info dialog for a stream.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch is over when this runs, so nothing stays pending; the dialog switch is posted
        // through uiHandler.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and
                    // scrolling restarts at the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Brings the current track and state of the service's playlist into the given playlist
     * and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service, carrying over the service's current track
        // and player state when the service plays a matching playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist differs from the old local one, it must match the
                // new one or nothing is handed over.
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int newCurrentIndex = current.getCurrentIndex();
                    // If the service's index doesn't point at the item it plays, the item is
                    // looked up in the new playlist, first as an item and then by uri. E.g. index
                    // 3 holds another track and the playing track sits at 5: the new current index
                    // becomes 5.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(current.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(audioItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            newCurrentIndex = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The player state is copied from the service whenever the service has a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Show the progress action in the ActionBar
     */
    private void showRefreshAction() {
        boolean pending;
        // With the menu item known, its action view expands now; otherwise progressPending becomes
        // true and onCreateOptionsMenu calls this method again once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Hide the progress action in the ActionBar
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist position that onCreateItemContextMenu or the cache service
        // put there; -1 goes to super.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {

            // Track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog so onPrepareDialog starts the fetch
                        // for it.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Ringtone
            case 1:
                // Sounds need two permissions: writing system settings first, then storage.
                // requestWriteSettings leads through onActivityResult back to
                // setSoundWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RUNTIME_RINGTONE_PERMISSION, index);
                        break;
                    }
                    requestWriteSettings(RUNTIME_RINGTONE_PERMISSION, index);
                }
                break;

            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RUNTIME_NOTIFICATION_PERMISSION, index);
                        break;
                    }
                    requestWriteSettings(RUNTIME_NOTIFICATION_PERMISSION, index);
                }
                break;

            // Alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RUNTIME_ALARM_PERMISSION, index);
                        break;
                    }
                    requestWriteSettings(RUNTIME_ALARM_PERMISSION, index);
                }
                break;

            // Share
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackTitle = describeItem(audioItem);
                            // An item with neither title nor uri falls back to the app name text.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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

            // Download the track and play it when it's ready
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play is offered for downloadable items that are not live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A separate request code per PendingIntent keeps them distinct, because
                        // intents differing only in extras would otherwise resolve to the same
                        // PendingIntent.
                        int streamingRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track, the player type, the playlist id, the
                        // manager's key prefix and the title, so the service can play it once the
                        // download completes.
                        Intent playIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio56679_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                        }

                        // Lets the service load the playlist when it isn't loaded yet
                        Intent loadIntent = Audio56679_PlaylistManager.createLoadIntent(this, "Audio56679_playlist.json");
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playWhenReady = PendingIntent.getService(this, streamingRequestCode, playIntent, 0);

                        if (playWhenReady != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // intent starts it with the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playWhenReady);
                            }

                            // Otherwise, send an intent to start the service and cache the file
                            else {
                                intent = new Intent(
                                        "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev378700.app444886.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev378700.app444886.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT",
                                        playWhenReady);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio56679");
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Plain download uses the same limits as download-and-play; it goes through
                    // the bound service or a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev378700.app444886.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev378700.app444886.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                // Groups 14 and 15 both play the track, exactly as a row click does.
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56679");
                break;

            // Pause
            case 16:
                // Pause and stop act only on the track the service is playing from this playlist;
                // other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Play from the beginning
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing track, the player seeks to 0 and its saved progress resets;
                    // for another track only the saved progress resets. Rows are redrawn when
                    // something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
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

            // Delete download
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting uses a DELETE intent when the cache service isn't bound.
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev378700.app444886.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Every recognised group reports the item as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Ask the user to allow this app to write system settings
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        // Stores the pending request, then asks the user; OK opens the system write-settings
        // screen for the package, and the answer arrives in onActivityResult.
        pendingPermissionCode = ringtoneType;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Open the system screen for this app's write settings permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                            startActivityForResult(intent, REQUEST_SETTINGS_FOR_RINGTONE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            // User rejected the request
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // User rejected the request
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Receives the broadcasts of the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about a playlist other than this one are ignored, so this screen shows
            // only its own playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Process the state change
            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws
                // otherwise.
                PlaybackState status = PlaybackState.valueOf(statusName);
                switch (status) {
                case Preparing:
                    // While preparing, the pause button shows and the position resets to "0:00".
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    resetBlink();
                    // On stop the title is blanked unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing does a full refresh, which also restarts the progress updater.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;

                case Paused:
                    // Paused shows the play button and starts the blinking time.
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Refresh the list to show the new status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // The play position has changed
            else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int newProgress = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newProgress);
                    setCurrentTime(TimeFormatter.format(newProgress));
                }
            }

            // The playing text has changed
            else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text arriving while the service is stopped
                // and a title is shown blanks the title instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }

            // The track has changed
            else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message leaves it unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra is read as TYPE_RINGTONE for the confirmation toast.
                Toast.makeText(context, getString(R.string.sound_set, soundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service gets the loaded playlist if it has none or is playing this one
                boolean shouldPlay = audioService != null ?
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist) :
                        false;

                // Keep the current repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded playlist through its static current playlist;
                // a null one leaves the screen unchanged.
                Playlist playlist2 = Audio56679_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before refreshList so the list shows the current track carried
                    // over from the service.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // Make sure the ui components refresh properly
                    updateIndicators();

                    // Saved again so the kept repeat and shuffle modes are stored with the
                    // playlist.
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // Paused playback of this playlist starts the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        // If we're paused, blink the current time
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is expanded from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, without saving here, because expandPlaylist
                // asked the manager to save after expanding.
                boolean shouldPlay = audioService != null ?
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist) : false;

                // Keep the current repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist2 = Audio56679_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager delivered no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app444886.Audio56679.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get the status if possible
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise; only ERROR_EXPANDING reacts, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
     * Brings the cache states of the playlist's items up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56679 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Both checks are taken once before the loop: missing storage unretains cached
                // files, and no network skips queued downloads.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (audioService != null) {
                    // Without a match, AudioItem.empty() stands in for the playing item, so no row
                    // counts as playing.
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop checks isCancelled each step, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(currentItem);
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // Retained entries whose file is gone lose the retained mark;
                                // DOWNLOADED entries become retained if the file exists, else
                                // their state drops to NONE.
                                if (cacheItem.retained) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with a network and when
                                // downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item gets STREAMING or PLAYING from the service; a
                            // paused one gets PAUSED, and any other service state leaves it
                            // unchanged.
                            if (isCurrent && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed to Boolean as the task's result.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // On the main thread, the rows are redrawn only when the task wasn't cancelled,
            // something changed and the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
