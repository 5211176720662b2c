/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with transport buttons, a seek bar, and shuffle and repeat indicators. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by the
 * Audio56691_PlaylistManager service. That service reports back through local broadcasts, and both
 * sides hand the playlist over with setSharedPlaylist and getSharedPlaylist. Services are bound
 * and receivers registered in onStart and released in onStop. Binding the AudioCacheService starts
 * a CacheSyncTask that reconciles each track's cache state. The context menu routes per-track
 * actions: setting a sound after permission checks, sharing, downloads, and a track info dialog
 * whose data is fetched in the background and kept in fields that survive recreation.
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
import android.content.pm.PackageManager;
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
 * Implements the listener interfaces itself, so the same instance is the click listener for every
 * transport button and is passed three times to PlaylistAdapter, as item click and context menu
 * listener, in refreshPlaylistView.
 */
public class Audio56691 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Carries only in-process broadcasts; the three receivers are registered on it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist is handled by the playlist manager (load, expand, save) rather than
     * built directly; kept across recreation and checked by onStop before saving and by onRestart
     * before looking for updates.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; consumed
     * once, by the player connection or by refreshPlaylistView, to start track 0 when the service
     * is idle.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress should appear once the options menu exists;
     * showRefreshButton sets it when refreshItem is still null, and onCreateOptionsMenu acts on
     * it.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps its refresh action; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * The activity's playlist. The player connection may replace it with the service's own
     * instance when isSameAs holds, and playlist broadcasts replace it with the manager's shared
     * playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheManager metadataLoader;
    /**
     * Takes the result of bindService in onStart, so it is already true while the connection is
     * pending, not only after onServiceConnected.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is true from the bindService call, serviceBound from onServiceConnected;
     * onStop unbinds when either is set, so a connection still in progress is released too.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * The last text passed to setTrackTitle, saved across recreation; several checks compare it
     * with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog is up; its OK button and cancel both clear it, and
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, read from the live view in onSaveInstanceState
     * and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings below are what the info dialog displays; they are saved and
     * restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; parcelled into the saved state so that after
     * recreation onCreate treats the dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the loading dialog's cancel listener and onDestroy can
     * cancel it.
     */
    PendingTask pendingTask;
    /**
     * Set by TrackInfoLoadListener.onError to the content returned by a failed status request;
     * isNewHtml compares a track's uri with it. Declared volatile so a write made on another
     * thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Holds the sound type of a pending sound request, 1 ringtone, 2 notification or 3 alarm,
     * which also serves as the permission request code; -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the pending sound request, not a RingtoneManager type; -1
     * when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * -1 means not yet set; onCreate fills it, and it is passed to ResourceNames.getAppName for
     * the fallback share text.
     */
    int accentColor = -1;
    /**
     * Static, so every instance of this activity shares the one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    // Context menu and share action switches
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Governs the share action in the toolbar, while shareMenuEnabled governs the share entry in
     * the context menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Runs each time the player service binds. It syncs the service's playlist with the
     * activity's, then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder carries a reference to the service, and its get may return null, which is
            // why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons now that the service's state can be read.
            updateSeekBar();

            // Resume the blinking time display if the service is paused on this playlist
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Get service status
            if (playlist != null && audioService != null) {
                Playlist playlistForBroadcast = audioService.getPlaylist();
                // A service with no tracks adopts this activity's playlist from its start.
                if (playlistForBroadcast == null || playlistForBroadcast.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(playlistForBroadcast)) {
                    playlist = playlistForBroadcast;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlistForBroadcast);
                }

                // Auto-play may only start when the service is stopped, or paused on another
                // playlist; a track already playing or paused here is left alone. For example,
                // paused on this same playlist gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index takes precedence over autoPlayPending. Both are
                // cleared after this single attempt even when canAutoPlay declined, so a later
                // reconnect does not start playback.
                if (autoPlayIndex >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Called after the service is known because getShuffleMode and getRepeatMode can fall
            // back on the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds; it prepares the service's cache data and then starts a
     * CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Calls switchTo with the shared cache file, then mergeAndDelete with the per-activity
            // one; the sync task is started only after both calls return.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56691_cache.dat");
            // A new task starts on every connection. Its activity field must be set before
            // execute, because doInBackground reads the playlist and services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio56691.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Remember last status message
    private Toast toast = null;

    // Handle desktop theme
    private int baseColor = 0xDFFFFFFF;
    /**
     * baseColor paints active controls and text; tintColor paints shuffle and repeat indicators
     * when they are off. Both start as the same translucent white until applyToolbarTheme runs.
     */
    private int tintColor = 0xDFFFFFFF;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is expected to set the layout, since the views looked up below exist
        // right after this call.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Show toolbar
        setToolbarTitle(R.string.Audio56691_activity_title);

        // Initialize transport area controls
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // A stub is present only before its first inflation. An inflated id of -1 (View.NO_ID)
        // lets the inflated controls keep their own id, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only if not cached already; the same lazy lookup is used in
        // updatePlayPauseButtons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change,
        // which happens on every notifyDataSetChanged below.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ResourceNames.getAppNameId(this);

        // Restore saved state
        boolean restoringTrackInfo;
        // Restores the fields written in onSaveInstanceState; each key here must match the one
        // used there.
        if (savedInstanceState != null)
        {
            // restoringTrackInfo becomes true when the info dialog was showing or a fetch was
            // pending, and it later lowers the playlist's age limit.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore getting track info state
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            // Restore track info dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status at once, before the service connects and updateSeekBar may
            // replace it.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        // Check for auto-play intent extra
        Intent startIntent = getIntent();
        boolean fromNotification;
        if (startIntent != null) {
            // A negative default means no track was asked for.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else
            fromNotification = false;
        // For example, a fresh start from the launcher gives true, while recreation after rotation
        // or a start from the notification gives false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading or expanding, the playlist is either requested
        // from it or built here; otherwise the activity waits for the manager's broadcasts.
        if (!Audio56691_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlist can be automatically expanded, restore from JSON or create from assets
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56691_track_types, R.array.Audio56691_track_files);
            if (playlistExpandable) {
                // Add refresh action for user playlist management
                needRefresh = true;

                // Attempt to load playlist from JSON file (no older than 24 hours unless restoring track info)
                long ageMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(ageMillis);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio56691/playlist_26";
                expander = expander.fromResources(this, R.array.Audio56691_track_files, R.array.Audio56691_track_titles, R.array.Audio56691_track_descriptions, R.array.Audio56691_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = (getClass().getName());
                playlist = expander.build();
                // Creates or updates the adapter, restores the scroll position and may auto-play
                // if the service is already bound.
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, the flags are recomputed only on a fresh start; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56691_track_types, R.array.Audio56691_track_files);
                needRefresh = playlistExpandable;
            }
            // If the stored refresh item does not exist yet, showRefreshButton sets startProgress
            // so the menu shows the progress once it is created.
            if (Audio56691_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Apply volume control to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save screen orientation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Kept in lastRotation; a null display leaves it at -1.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady reapplies the theme once
        // a palette color is known.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56691_activity_title);
    }
    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the ad into the same content layout used by onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Taps start playback of the tapped row through playTrack; negative positions, such as
     * RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Validate selection
        if (position < 0)
            return;

        // Set the playlist to start at the selected track index
        playTrack(position);

        // Send analytics event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56691");
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, which
     * onContextItemSelected decodes. That method also handles groups 11 to 19, which this method
     * does not add itself.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Populate the context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, as reported by
            // hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The cache service can add its own entries only while it is bound.
            if (item != null && cacheService != null)
                cacheService.addMenuItems(menu, item, position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 marks an item
        // this activity did not add.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // Attempt to set ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound takes two grants. The write settings check comes first here,
                    // and setSoundWithPermission then checks storage permission. For example, on
                    // API 23 or later without the settings grant, the settings screen opens and
                    // onActivityResult resumes the request.
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                // Attempt to set notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                // Attempt to set alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                // Launch Android share dialog with selected track
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // describeTrack returns an empty string when the track has neither
                            // title nor uri, and the app name text is used instead.
                            String selectedItemString = describeTrack(selectedItem);
                            if (selectedItemString.length() == 0)
                                selectedItemString = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, selectedItemString);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                // Load track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;
            case 11:
                // Request a download and set up a pending play action
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be fetched to the
                    // cache.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                        // A fresh request code for each PendingIntent keeps it from matching and
                        // replacing an earlier pending intent with the same action.
                        int requestCode = RequestCodes.next();

                        // Create the play action and service intent
                        Intent startServiceIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
                        startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
                        startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", playlist.id);
                        startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56691_PlaylistManager.getKeyPrefix());

                        // If a title is available, add it to make the notifications look better
                        String trackTitle = selectedItem.title;
                        if (trackTitle != null && !trackTitle.isEmpty())
                            startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", trackTitle);

                        // Add load intent
                        Intent loadIntent = Audio56691_PlaylistManager.createLoadIntent(this, "Audio56691_playlist.json");
                        startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Create the download action pending intent
                        PendingIntent downloadAction = PendingIntent.getService(this, requestCode, startServiceIntent, 0);

                        if (downloadAction != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent, which also starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, downloadAction);
                            } else {
                                Intent downloadServiceIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", selectedItem.uri);
                                downloadServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                downloadServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", downloadAction);
                                startService(downloadServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio56691");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Request a download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                        // Same direct-call-or-intent choice as above, but with AUTOPLAY false and
                        // no play intent.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadServiceIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", selectedItem.uri);
                            downloadServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                            startService(downloadServiceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Request a de-queue
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            // Both groups lead to playing the chosen row.
            case 14:
            case 15:
                // Play the selected item
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56691");
                break;
            case 16:
                // Pause playing track
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
                break;
            case 17:
                // Stop playing track
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
                break;
            // Resets saved progress to zero. For the current track of the playing playlist the
            // service also seeks to 0; for any other track only the cached progress is reset, and
            // that needs the bound cache service.
            case 18:
                // Reset track position
                if (audioService != null && playlist != null) {
                    boolean changedState = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        changedState = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changedState = true;
                    }

                    // The list is redrawn only if a progress value was actually reset.
                    if (changedState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Request removal of cached copy of file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteServiceIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", selectedItem.uri);
                            startService(deleteServiceIntent);
                        }
                    }
                }
                break;
            // Groups not handled here go to the base class. Handled groups return true even when
            // their action was switched off or skipped.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Runs on every showDialog. For the info dialog it fills the view from the trackInfo fields;
     * for the loading dialog it starts a new fetch, so each showing issues its own request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // trackInfoView is set when onCreateDialog builds the info dialog.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
        {
            // Set fields
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream status, description) has a
            // heading, a divider line and a text view; all three are shown when the text is
            // non-empty and gone otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the dialog's layout, and it reads
					// trackInfoScrollY when the post runs.
					ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						final ScrollView scrollView2 = scrollView;
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView2.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_TRACK_INFO_LOADING)
        {
            // Copied to a final local for the tasks and runnables created below.
            final AudioItem item = pendingItem;
            if (item != null)
            {
				if (item.type.isStream())
				{
					// Only request stream info if the last request did not fail on this source
					if (isNewHtml(item.uri))
					{
						// Save requested item just before attempting request
						pendingItem = item;

						// Load stream info in background, on success or failure we will hide the dialog
						StreamInfoTask2 task = new StreamInfoTask2(new TrackInfoLoadListener(this, item));
						// Kept so the loading dialog's cancel listener and onDestroy can cancel
						// the task.
						pendingTask = task;
						task.execute(item.uri);
						return;
					}

					// Show the track info without stream details (hides progress dialog)
					showTrackInfo(item, TrackInfo.empty());
				}
                else
                {
                    pendingItem = item;

                    // The callback receives the fetched tags on success and then replaces the
                    // loading dialog with the info dialog.
                    TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);

                    // An asset is opened as a file descriptor under the playlist folder when one
                    // is set. For example, folder Audio56691/playlist_26 and uri a.mp3 open
                    // Audio56691/playlist_26/a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try
                        {
                            String fileName = item.uri;
                            String mediaFolder = playlist != null ? playlist.folder : null;
                            if (mediaFolder != null && !"".equals(mediaFolder))
                                fileName = mediaFolder + "/" + fileName;
                            task.execute(getAssets().openFd(fileName));
                        }
                        catch (IOException e)
                        {
                            // On failure the item's own title and description are shown, on a
                            // later pass of the handler.
                            e.printStackTrace();
                            // Clearing the pending fields lets a later request start from a clean
                            // state.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoRefreshRunnable(Audio56691.this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other non-stream track is read by uri through StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // Hide the progress dialog after it has been shown, and report that the info was not got
                handler.post(new ErrorToastRunnable(Audio56691.this));
            }
        }
    }

    // Generate AudioPlayer dialogs
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Activity caches each built dialog by id until removeDialog is called; prepareTrackInfo
        // removes the info dialog so its next showing inflates a fresh view.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent and kept in a field, because onPrepareDialog fills it
                // and onSaveInstanceState reads its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_TRACK_INFO_LOADING:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running fetch, clears the pending fields and discards the
                // dialog; when no task is pending nothing further happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop loading information
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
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
     * Inflates the options menu, shows share as a toolbar action with its icon when enabled, and
     * keeps the refresh item only when needRefresh. A refresh progress requested before the menu
     * existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
                showRefreshButton();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entry that matches the current mode each time the menu is about to show.
     * For example, SEQUENTIAL checks shuffle_mode_off and ALL_TRACKS checks repeat_mode_all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set current shuffle and repeat modes
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubMenu.findItem(shuffleItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any other value, keep repeat_mode_off.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatSubMenu.findItem(repeatItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or shows a toast when no track
                // is current.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Signal that the event has been handled
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition can return to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56691");

                // Signal that the event has been handled
                handled = true;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.OFF;
                switch (item.getItemId()) {
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    default:
                        break;
                }
                // The mode is applied and the event marked handled only when a playlist exists;
                // otherwise the base class sees the item too.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);

                    // Signal that the event has been handled
                    handled = true;
                }
                break;

            // Builds the share text. While the service is active it uses the now playing text,
            // plus the current uri if shareable; otherwise the description of the playlist's
            // current item; and if both are empty, the app name text.
            case R.id.share:
                // Launch Android share dialog with selected track
                String selectedItemString = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        selectedItemString = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (selectedItemString.length() > 0)
                            selectedItemString += " ";
                        selectedItemString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    selectedItemString = describeTrack(selectedItem);
                }
                if (selectedItemString.length() == 0)
                    selectedItemString = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, selectedItemString);
                startActivity(intent);

                // Signal that the event has been handled
                handled = true;
                break;

            // handled is left false in this branch, so super.onOptionsItemSelected is also called.
            // No status toast is passed.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }

                // Signal that the event has been handled
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list's scroll position, player state and current track so restoreListPosition can
     * return to them.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are read back in onCreate. The parcelled pendingItem is saved only while a
     * fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save track info state
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view, so the value saved is the one the user
        // left.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save action bar button status
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save current overall status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * A paletteColor of -1 leaves the control background alone; the controls' colors are reapplied
     * either way, with accentColor as the new base color.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int accentColor)
    {
        // Check for non-default palette color
        if (paletteColor != -1)
        {
            toolbarColor = paletteColor;

            // Change music controls to match toolbar
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(accentColor);
    }

    /**
     * Applies the given control color (or the toolbar theme's text color for -1) to the transport controls
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, themeResId));
        } else {
            baseColor = color;
        }
        // tintColor starts equal to baseColor and is replaced by the theme's inactive variant when
        // the toolbar theme resolves; only shuffle and repeat indicators use it here.
        tintColor = baseColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, themeResId), baseColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(baseColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(baseColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(baseColor);
    }

    /**
     * Records the request, then either sets the sound at once if storage permission is held, or
     * asks for the permission with the sound type as request code. onRequestPermissionsResult
     * finishes it using the stored position.
     */
    private void setSoundWithPermission(final int type, final int position) {
        // Store pending request details
        pendingRequestCode = type;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                final String request_text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio56691.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through...
                            default:
                                // Declining the explanation drops the pending request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(request_text, permissionListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have the permission
            switch (type) {
                // Maps the context menu group to the RingtoneManager type passed to setRingtone.
                case 1: {
                    // Handle ringtone selection
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    // Handle notification sound selection
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    // Handle alarm sound selection
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request code 50 matches the settings screen opened by requestWriteSettingsPermission. If the
     * grant was given, the stored request resumes through setSoundWithPermission, which goes on to
     * the storage permission check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case 50: {
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type set earlier. An empty grantResults array means the
     * request was cancelled. The pending fields are cleared after every result, including unknown
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ringtone
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Notification
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Alarm
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Handle unknown requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear current pending request
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Turns the sound service's result broadcasts into toasts. The type defaults to ringtone when
     * the extra is missing, and getSoundTypeName throws for any value other than the three
     * RingtoneManager types it knows.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcast = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(broadcast))
            {
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(broadcast)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Updates the controls and list from the audio service's broadcasts. Every broadcast is
     * ignored while the service plays another playlist or no playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcast = intent.getAction();

            // Disregard updates for other playlists
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(broadcast)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the name is null or is not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Indicate that a new track is prepared for playback
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Passing true shows the pause button, since this playlist is the one
                        // playing.
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Indicate that a track is playing
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                        break;

                    // Passing false shows the play button again.
                    case Paused:
                        // Indicate that a stream is paused
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (blinker != null)
                            blinker.start();
                        break;

                    // seekBar may have been cleared in onStop, so it is looked up again before
                    // resetting.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideCurrentTime();

                        // Clear title of current file
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        // Do nothing for all other states
                        break;
                }
                // Rows are redrawn after every state change so their playing, paused or stopped
                // look follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(broadcast)) {
                // Nothing is updated after onStop has cleared seekBar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
                // Update the current track title
                String data = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped a new title is
                // blanked unless no_track is already showing, so the title appears when the next
                // track starts.
                if (data == null || data.length() == 0)
                    data = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // If stopped, wait until new track starts rolling before showing title
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        data = "";
                }
                setTrackTitle(data);
            }
            else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(broadcast)) {
            }
            else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(broadcast)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Walks the playlist on a background thread and brings each track's cache state in line with
     * the files on disk and the player's state. It returns whether anything changed, and
     * onPostExecute redraws the list if so.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio56691 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheChanged = false;
            // Held locally, as onStop may clear the activity's reference while this loop runs.
            AudioCacheService cacheService = activity.cacheService;

            if (activity.playlist != null && cacheService != null)
            {
                // Network state is read once for the whole pass.
                boolean online = NetworkState.isConnected();
                boolean onWifi = NetworkState.isWifi();

                // Update cached status and state
                if (activity.audioService != null)
                {
                    // Save current track, if any
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update all track statuses
                    int size = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel(true) call in onStop ends
                    // the walk early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String fullUri = track.uri;
                            boolean processCurrentTrack = track.isSameTrack(currentTrack);

                            if (cacheService.isDownloaded(fullUri))
                            {
                                // Verify the cached file is still present
                                CacheItem cacheItem = cacheService.getCacheItem(fullUri);
                                // A retained entry keeps its cached flag only while online and
                                // while its file exists. For example, when offline, online is
                                // false, so setCached(false) runs and cacheChanged becomes true.
                                if (cacheItem.retained)
                                {
                                    if (!(online && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        cacheService.setCached(fullUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (online && activity.cachedFileExists(cacheItem.fileName))
                                        cacheService.setCached(fullUri, true);
                                    else
                                        cacheService.setState(fullUri, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Start queued downloads
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream())
                                        cacheService.download(track.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !processCurrentTrack)) {
                                    // Stop any non-current playing tracks
                                    cacheService.setState(fullUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Process current track, overriding other cached status logic
                            if (playingCurrentPlaylist && processCurrentTrack)
                            {
                                if (activity.audioService.isPlaying()) {
                                    // Current track may be streamed or local
                                    if (activity.audioService.isStreaming())
                                        cacheService.setState(fullUri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setState(fullUri, CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.setState(fullUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Verify any cached tracks are still valid
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String fullUri = track.uri;
                            if (cacheService.isDownloaded(fullUri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(fullUri);
                                if (cacheItem.retained)
                                {
                                    if (!(online && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setCached(fullUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (online && activity.cachedFileExists(cacheItem.fileName))
                                        cacheService.setCached(fullUri, true);
                                    else
                                        cacheService.setState(fullUri, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService2 = activity.cacheService;
            }

            // Boxed to Boolean, which onPostExecute unboxes.
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            // Refresh playlist display if anything changed
            if (!isCancelled() && cacheChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Applies the playlist manager's results: adopts the loaded or expanded playlist, hands it to
     * the service and updates the controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event))
            {
                // The service is updated automatically only if it has no playlist or is playing
                // the activity's previous one.
                boolean autoUpdate = false;
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist))
                        autoUpdate = true;
                }

                // Hold onto modes from usage prior to load
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Load playlist
                Playlist p2 = Audio56691_PlaylistManager.getSharedPlaylist();
                if (p2 != null)
                {
                    playlist = p2;

                    // Initialize with current modes from usage prior to load
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Hands the new playlist to the service, carrying over the service's current
                    // track and state.
                    loadPlaylistSorted(playlist);

                    // Update list without losing scroll position
                    refreshPlaylistView();

                    // Update indicator colors
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    if (audioService != null && autoUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update controls
                    updateSeekBar();

                    // Blink the current time while paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event))
                expandPlaylist();
            else if ("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event))
            {
                boolean autoUpdate = false;
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist))
                        autoUpdate = true;
                }

                // Hold onto modes from usage prior to expansion
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist p2 = Audio56691_PlaylistManager.getSharedPlaylist();
                if (p2 != null)
                {
                    playlist = p2;

                    // Initialize with current modes from usage prior to expansion
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    loadPlaylistSorted(playlist);
                    refreshPlaylistView();

                    // Update indicator colors
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioService != null && autoUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh progress stops after expansion even when no shared playlist was
                // available.
                hideRefreshButton();
            }
            else if ("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event))
            {
            }
            else if ("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.ERROR".equals(event))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws if the status string is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh indicator
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new playlist to the service, carrying over the selected track from the service's playlist
         */
        private void loadPlaylistSorted(Playlist p2)
        {
            if (audioService == null || p2 == null) {
                return;
            }

            Playlist otherList = audioService.getPlaylist();
            if (otherList != null)
            {
                Playlist.prepare();

                if (!otherList.matches(playlist))
                {
                    if (!otherList.isSameAs(p2))
                        return;

                    // Use the service's selection unless it no longer matches its current track
                    int trackIndex = otherList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(otherList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            // Try to match by item or by file name
                            trackIndex = p2.indexOf(currentTrack);
                            // Falls back to matching the uri when the item itself is not found.
                            if (trackIndex == -1)
                                trackIndex = p2.indexOf(currentTrack.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    // Select the track if it still appears in the updated list
                    if (p2.isValidIndex(trackIndex))
                        p2.setCurrentIndex(trackIndex);
                }

                // Carry over the service's state
                p2.playerState = audioService.getState();
            }

            audioService.setPlaylist(p2);
            audioService.startPosition = 0;
        }
    }

    /**
     * Seeds the manager's shared playlist with a freshly configured expander, then asks the
     * manager to expand it from the four resource arrays and save the result. The shared playlist
     * is set before startService so the manager has it when the intent arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56691_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio56691/playlist_26";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio56691_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56691_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56691_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56691_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56691_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56691_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress shown here is stopped by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status,
        // or by onStop.
        showRefreshButton();
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Binds both services and registers the three receivers. Each step is guarded by its field, so
     * a repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Keeps the boolean result of bindService, so a failed bind leaves cacheBound false
            // and a later onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiver to listen for updates from the audio service
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Set up receiver for ringtone results
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Set up receiver to listen for updates from Audio56691_PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter plIntentFilter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plIntentFilter.addAction("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plIntentFilter.addAction("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plIntentFilter.addAction("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plIntentFilter.addAction("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.broadcast.ERROR");
            plIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, plIntentFilter);
        }

        // Before the service connects this shows the idle state: disabled seek bar, zero times and
        // the no_track title.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless the manager is busy with it
        if (playlistExpandable && !Audio56691_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop any current caching task
        if (cacheTask != null) {
            // The sync task is cancelled before the cache service is unbound, since the task calls
            // into that service.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With cacheService null, later context menu actions use the intent fallbacks instead
            // of direct calls.
            cacheService = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop receiving service updates
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear receiver views
        titleText = null;
        seekBar = null;

        // Stop the refresh indicator
        hideRefreshButton();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        // Stop a running track info task
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * On return to the activity, an EXPANDED status from the manager triggers another expansion,
     * and a SAVED status reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Check for updates from the manager
            PlaylistStatus status = Audio56691_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The shared playlist must be set before startService, because the manager saves that instance
     * under the given file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.action.SAVE", null, this, Audio56691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56691_playlist.json");
        Audio56691_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Dispatches the transport buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v){
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and starts at its current index, or at 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                startService(startServiceIntent);

                // Send event to analytics engine
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56691");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startServiceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startServiceIntent);
            }
        } else if (id == R.id.prev) {
            // Go to the previous track, in the service or in the playlist
            if (isPlayingCurrentPlaylist()) {
                Intent startServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Go to the next track, in the service or in the playlist
            if (isPlayingCurrentPlaylist()) {
                Intent startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, with a status toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
            // own toast.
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMillis) {
        // Ask the playlist manager to load the playlist, if not older than the given age
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56691.PlaylistManager.action.LOAD", null, this, Audio56691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56691_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Gets the current shuffle mode from the most relevant current object
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Gets the current repeat mode from the most relevant current object
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Creates the adapter on first use, with this activity as its listeners, or gives the existing
     * one the new playlist, then restores the scroll. If the service is bound it runs the same
     * auto-play rule as the player connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // If possible, keep the same adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56691));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // If requested, auto-play this track or the first track
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Consumed by the first auto-play attempt, whether or not playback started.
     */
    private int autoPlayIndex = -1; // If >= 0, start playing automatically at this index

    /**
     * A private preferences file that holds the repeat and shuffle modes; list position is kept
     * separately by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws if the stored string is not a RepeatMode constant.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores it.
     * commit writes synchronously on the calling thread. A null or empty message shows no toast,
     * as when the options menu calls this.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // Set the repeat mode on the service and the playlist
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Update control colors
        updateRepeatIndicator(mode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show status
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling when SHUFFLE is
     * chosen. When the service's playlist already has the same order as this one after shuffling,
     * it is not shuffled a second time. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // Set the shuffle mode on the playlist and the service's playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlist2.hasSameOrder(playlist)))
                playlist2.shuffle();
        }

        // Update control colors
        updateShuffleIndicator(mode);

        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show status
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Creates one toast and later changes only its text, so a fast run of status messages does not
     * queue separate toasts.
     */
    private void showToast(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * A null source never counts as new, so no stream request is made for it.
     */
    private boolean isNewHtml(String htmlSource) {
        return htmlSource != null && !htmlSource.equals(lastBadHtml);
    }

    /**
     * Called from CacheSyncTask's background thread. Returns false while the cache service is
     * unbound or the name is empty.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void prepareTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The dialog's text opens at its top. */
    void bindTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fields at once, then on the main handler closes the loading dialog,
     * builds the dialog texts and shows it. For example, item title Radio with song title Song
     * gives Radio, a blank line, then Song; the stream status text has five lines.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Clear requested item immediately
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String shoutcastInfo;
                    String title;
                    String property = System.getProperty("line.separator");
                    // Compared by reference with what TrackInfo.empty() returns, which makes the
                    // dialog show only the item's own title and description.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        title = item.title;
                        shoutcastInfo = "";
                    } else {
                        if (trackInfo.getSongTitle().length() > 0)
                            title = item.title + property + property + trackInfo.getSongTitle();
                        else
                            title = item.title;

                        // A non-zero online value selects the online status text.
                        shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += property + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfo += property + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastInfo += property + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastInfo += property + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // After a successful result for a source not equal to lastBadHtml, the field
                    // is cleared.
                    if (trackInfo != null && trackInfo != TrackInfo.empty() && isNewHtml(item.uri))
                        lastBadHtml = null;
                }
            });
        }
    }

    /**
     * Expanding the refresh action view shows its progress. When the menu item does not exist yet,
     * startProgress defers this until onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else
            startProgress = true;
    }

    private void hideRefreshButton() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgress = false;
    }

    /**
     * Below API 23 no separate grant is needed, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Stores the request and explains the need; OK opens the system write settings screen for this
     * package with request code 50, and any other choice clears the request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Store pending request details
        pendingRequestCode = type;
        pendingRingtoneType = position;

        // Show an explanation to the user asynchronously; after the user
        // sees the explanation, open the write settings screen.
        final String request_text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // fall through...
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(request_text, permissionListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String request_text, DialogInterface.OnClickListener permissionListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(request_text)
                .setPositiveButton(android.R.string.ok, permissionListener)
                .setNegativeButton(android.R.string.cancel, permissionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Each run of the blinker's runnable flips the current time between visible and invisible
     * while playback is paused; hideCurrentTime stops it and makes the time visible.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeText.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time, then reposts itself one second later while the
     * service is playing; it stops when playback stops or after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Schedule updater next second if active
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks up the seek bar and, if the service plays this playlist, sets its range to the track
     * duration, shows position, total time and title, installs the drag listener and starts the
     * updater. Otherwise it shows the idle state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    // Scrubber bar
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when no title view is known yet or when
                    // the shown text is missing or no_track.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Track duration
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // Drags seek the service only while it plays this playlist, and the current time
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar2, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar2) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar2) {
                    }
                });

                // audioService is non-null in this branch, as checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No active playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until the current time view has been found by setCurrentTime.
     */
    private void hideCurrentTime() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * SHUFFLE keeps the current icon in the active color; SEQUENTIAL and any other value restore
     * the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the plain repeat icon in
     * the active color, and OFF or any other value the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Despite the parameter name, true asks for the pause button. It is shown only when this
     * playlist is the one playing; for example, true while another playlist plays still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean paused) {
        boolean showPauseButton = paused && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The view is looked up once and cached; the cache is not cleared in onStop.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * holds the last title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(title);
    }

    /**
     * Checks, in order, that external storage is mounted, the position is valid, the track is not
     * a stream, and a ringtone has a phone radio. It then starts SetRingtoneService, whose result
     * returns through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        // Check storage status
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check selected item
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
                audioItem = playlist.getItem(position);

            if (audioItem != null) {
                // Ensure ringtone is not a stream
                if (audioItem.type.isStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Ensure ringtone is possible
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service to set ringtone or other sound
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the position, then plays it if the adapter yields an item and the service is bound.
     * Without the service only the selection moves.
     */
    private void playTrack(int position) {
        // Start the new song
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter0 = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newTrack = adapter0 != null ? (AudioItem) adapter0.getItem(position) : null;
        if (newTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startServiceIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
                startService(startServiceIntent);

                // Cleared so the next title update looks up the view again.
                titleText = null;

                // Bind to the audio service
                if (!serviceBound) {
                    serviceBinding = true;
                    Intent intent = startServiceIntent;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateSeekBar();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;
        return hasTelephony;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences together with the playlist's state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedPosition == RecyclerView.NO_POSITION)
                savedPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the scroll position is restored here; the stored player state and current track are not
     * read back.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(savedPosition);
        }
    }

    /**
     * Gets a "listening to" text for the specified track, with title, artist, album and year
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            description = track.title;
            if (description != null && description.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear)
                        description += year;
                    description += ")";
                }
                if (track.isShareable())
                    description += (description.length() > 0 ? " " : "") + track.uri;
            } else {
                description = track.uri;
                if (description == null || description.length() == 0)
                    description = "";
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Receives the result of an asset or file info task. It closes the loading dialog, stores
     * title, artist, album and year, and shows a freshly built info dialog starting at the top.
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback {

    	final Audio56691 owner;
    	final AudioItem item;

    	TrackInfoDialogCallback(Audio56691 activity, AudioItem i) {
    		owner = activity;
    		item = i;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo ti) {
    		owner.removeDialog(DIALOG_TRACK_INFO_LOADING);
    		owner.resetTrackInfo();
    		owner.trackInfoTitle = item.title;

    		// A null result clears artist, album and year, so the dialog shows only title and
    		// description.
    		if (ti != null) {
    			owner.trackInfoArtist = ti.artist;
    			owner.trackInfoAlbum = ti.album;
    			owner.trackInfoYear = ti.year;
    		} else {
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;

    		owner.bindTrackInfo();
    		owner.showingTrackInfo = true;
    		// The old info dialog is removed before showDialog so it is rebuilt with a fresh view.
    		owner.prepareTrackInfo();
    		owner.showDialog(DIALOG_TRACK_INFO);
    	}

    }

    /**
     * Receives the result of a stream status request and passes it to showTrackInfo on success or
     * failure.
     */
    static final class TrackInfoLoadListener implements AudioCallbacks.AudioListener {

    	final Audio56691 owner;
    	final AudioItem item;

    	TrackInfoLoadListener(Audio56691 activity, AudioItem i) {
    		owner = activity;
    		item = i;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo2 ti) {
    		owner.showTrackInfo(item, ti);
    	}

    	@Override
    	public final void onError(String contentHtml, int responseCode) {

    		// Keep the returned content only for these two error codes.
    		if ((responseCode == AudioCallbacks.ERROR_CONNECTION) ||
    				(responseCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE)) {
    			owner.lastBadHtml = contentHtml;
    		}
    		// A cancelled request leaves the dialogs alone, since the cancel listener has already
    		// removed the loading dialog; any other error shows the track with no stream details.
    		if (responseCode != AudioCallbacks.ERROR_CANCELLED)
    			owner.showTrackInfo(item, TrackInfo.empty());
    	}

    }
}
