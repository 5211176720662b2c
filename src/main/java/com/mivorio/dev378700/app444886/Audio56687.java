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
 * This activity displays a list of audio files and buttons to play them.
 * It uses a Playlist to control the way the tracks are selected.
 * All data will be supplied by AudioItem instances within a Playlist instance.
 * On Android 6.0 and later, the user may be asked for permission to write to the
 * external storage and to change the system settings before a track can be set
 * as the ringtone, notification sound or alarm.
 */
public class Audio56687 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // permission request codes
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    // context menu groups
    private static final int CONTEXT_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_SET_AS_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_GET_FILE_INFO = 6;
    private static final int CONTEXT_START_TRACK_AND_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD_TO_CACHE = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_NEXT = 15;
    private static final int CONTEXT_PAUSE_TRACK = 16;
    private static final int CONTEXT_STOP_TRACK = 17;
    private static final int CONTEXT_RESTART_TRACK = 18;
    private static final int CONTEXT_REMOVE_FROM_CACHE = 19;

    private static boolean sLogging = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Held statically, so every instance of this activity shares one checker; isParentReachable
     * passes it this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    // background color of the music controls, from the toolbar swatch
    private int toolbarColor;
    /**
     * -1 marks the value as not yet set. onCreate then fills it from ResourceNames.getAppNameId,
     * and both share paths hand it to ResourceNames.getAppName to build the fallback text when no
     * track text is available.
     */
    int accentColor = -1; // invalid color; used when sharing

    // the text currently shown as the track title
    private String statusText;

    // when the user asks to set a sound and we don't yet have the needed
    // permission, remember what to do once it is granted
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the list position of the track, not a RingtoneManager type:
     * every caller stores the menu item's position here, and setAsSound later receives it as its
     * position argument. Both pending fields return to -1 when a request finishes, is refused or
     * is cancelled, and onActivityResult continues only when both differ from -1.
     */
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // for progress and current time and headphone controls
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBindRequested is set as soon as bindService is called, serviceBound only when
     * onServiceConnected runs. onStart binds only when both are false, so a connection still
     * pending is not requested twice. onStop unbinds when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // for caching
    private boolean cacheServiceBound;
    /**
     * cacheServiceBound first holds the return value of bindService in onStart and is set again on
     * connection; while it is true, onStart does not bind again. cacheService is non-null only
     * between onServiceConnected and onStop, so each use checks it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    // for loading and saving the playlist
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    // --- context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // for blinking the current time while paused
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted through it
     * from task callbacks run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler uiHandler = new Handler();

    private CacheSyncTask cacheSyncTask;

    // track info dialog
    private View trackInfoView;
    /**
     * The track info fields feed onPrepareDialog. setTrackInfo writes them, onSaveInstanceState
     * saves them and onCreate reads them back, so an open info dialog shows the same text and
     * scroll position after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the moment the context menu asks
     * for info until showTrackInfo, stopQueueMarquee, a missing asset or a cancel clears it. It is
     * saved as a Parcelable, so onCreate can tell that a fetch was under way when the activity was
     * destroyed.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, if any. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    PendingTask infoTask;
    /**
     * Compared with a stream URI in isNewHtml. When they are equal, onPrepareDialog skips the
     * network query and shows empty info at once. The value survives recreation through the saved
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True when the list comes from Audio56687_PlaylistManager rather than from the resource
     * arrays alone. It selects the load, save and refresh paths in onCreate, onRestart and onStop,
     * and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. refreshList
     * or onServiceConnected then plays track 0 once, if the service's state allows it, and clears
     * the flag.
     */
    private boolean autoPlayPending;
    private int lastRotation = -1;
    private boolean retainingInstance;

    // recycler stuff
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshItem ran before onCreateOptionsMenu had found the refresh item, so
     * onCreateOptionsMenu calls showRefreshItem again. The flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set only when the list is
     * expandable; otherwise the item is removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show text. onPrepareDialog fills nothing when it is
     * false, and the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;

    // this holds the data for the tracks
    private Playlist playlist;

    private AudioCacheManager pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Starting tints for the controls, used until updateControlColors replaces them from the
     * toolbar swatch or theme. inactiveTint becomes a dimmer variant when the theme resolves, and
     * is used for shuffle and repeat while they are off.
     */
    private int activeTint = 0xDfffffff;
    private int inactiveTint = 0xDfffffff;

    // if this is >= 0, the indicated track is played once the service is connected
    private int autoPlayTrack = -1;

    // ServiceConnection for communication with the service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef.get(), which can return null; the
            // checks on playerService below cope with that. updateSeekBarState runs first, so the
            // controls reflect the service's current track before any auto play.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // set our progress, duration, title and play button state
            // from the service
            updateSeekBarState();

            // Blinking resumes when the service is paused on this activity's list, as in the
            // PLAYLIST_LOADED path.
            if ((playerService != null) && isPlayingThisPlaylist() && (playerService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            // see if we need to set the service's playlist to ours
            if ((playlist != null) && (playerService != null)) {
                Playlist p = playerService.getPlaylist();

                // A service with a non-empty list that matches ours wins: the activity adopts the
                // service's Playlist object, so both hold one instance and the adapter shows the
                // service's current index. An empty or missing service list is replaced by ours. A
                // non-empty list that does not match is left alone, so the service keeps playing
                // another playlist.
                if ((p != null) && (p.size() != 0)) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                } else {
                    // send our playlist to the service
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over the generic auto play of track
                // 0. Both flags are cleared once used, so a later reconnect (after onStop unbinds
                // and onStart binds again) does not restart playback. As in refreshList, a track is
                // played only when the service is stopped, or paused on a different playlist.
                boolean playingSamePlaylist = playlist.matches(playerService.getPlaylist());
                // When the service already holds a matching list, as after the adoption above,
                // playingSamePlaylist is true, so a paused service stays paused and only a stopped
                // one is started. Example: the service is paused on another playlist and the
                // intent gave track 2; canAutoPlay is true and track 2 plays.
                boolean canAutoPlay = playerService.isStopped() || (playerService.isPaused() && !playingSamePlaylist);

                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators are refreshed last, once the service is known; they read the saved
            // modes first, then fall back to the list or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // ServiceConnection for communication with the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is switched to "audio_cache.dat" and the entries of
            // "Audio56687_cache.dat" are merged into it before CacheSyncTask starts, so the task
            // reads the combined cache states. The task is started here, not in onStart, because
            // it needs cacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56687_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio56687.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    // blinks the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each call flips the current time between visible and invisible; titleBlinkVisible
            // holds the state the next call will set. Blinker schedules the calls, and
            // stopBlinking forces the view back to visible.
            if (currentTimeView != null) {
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service's position and shows it on the seek bar and as formatted text. It
            // reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop. A position of -1 shows "0:00".
            if (playerService == null)
                return;

            if (seekBar != null) {
                final int position = playerService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (playerService.isPlaying()) {
                    // Call ourselves again after one second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the whole life of the activity: onStart registers the three receivers with it
        // and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio56687_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The music controls are inflated from a ViewStub. View.NO_ID leaves the inflated layout's
        // own id in place instead of giving it the stub's id. If inflation yields nothing, the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other controls only need a click listener, which routes every button to
        // onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ResourceNames.getAppNameId(this);

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // This restores the state saved by onSaveInstanceState. gettingTrackInfo is true when
            // the info dialog was open or a fetch was still running, and it later picks the age
            // limit passed to requestPlaylistLoad.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back at once. In its playing branch, updateSeekBarState
            // later overwrites it with the service's text only when it is missing or equals the
            // "no track" string.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // A track index from the launching intent, -1 when absent. onServiceConnected or
            // refreshList plays it once and resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: a first launch from the launcher gives true, while a launch from the
        // notification or a recreation after rotation gives false, so playback is not started
        // again.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When no load is running, the list is either requested from the manager (if expandable)
        // or built now from the resource arrays. When a load from an earlier instance is still
        // running, its broadcast will deliver the list to PlaylistManagerReceiver, so only the
        // flags are set and the progress shown.
        if (!Audio56687_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56687_track_types, R.array.Audio56687_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms normally, and 0 when the info dialog was open or a
                // fetch was running.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio56687/playlist_22";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio56687_track_files,
                        R.array.Audio56687_track_titles, R.array.Audio56687_track_descriptions,
                        R.array.Audio56687_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation, playlistExpandable was restored from the saved state; only a
                // fresh start computes it here, and the refresh action follows it.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio56687_track_types,
                        R.array.Audio56687_track_files);
            }

            if (Audio56687_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // The controls are tinted from the toolbar theme now; onToolbarSwatchReady may tint them
        // again once a swatch color is known.
        updateControlColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A -1 background means there is no swatch color, so the controls keep their background.
        // updateControlColors still runs, and a -1 foreground there falls back to the theme's text
        // color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        updateControlColors(foregroundColor);
    }

    // tints the music controls; -1 means use the toolbar theme's color
    private void updateControlColors(int color) {
        // If the theme attribute does not resolve, activeTint keeps its previous value (0xDfffffff
        // at first), so the -1 sentinel is never used as a tint.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, themeRes));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }

        // inactiveTint is a dimmed form of activeTint only when the toolbar theme resolves;
        // otherwise it equals activeTint. Shuffle and repeat get it here, and
        // updateShuffleIndicator and updateRepeatIndicator tint them again by mode afterwards.
        inactiveTint = activeTint;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, themeRes), activeTint);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeTint);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeTint);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeTint);
    }

    private void updatePlayPauseButtons(final boolean tryingToPlay) {
        // we're showing the pause button if we're trying to play
        // and the service's playlist is the same as ours
        final boolean show = tryingToPlay && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateSeekBarState() {
        // The seek bar is looked up on every call, so this also works after onStop cleared the
        // field. With a service playing this list, the bar is enabled and loaded from the service;
        // otherwise the controls are reset to an idle "no track" state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (playerService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (playerService.hasTrack()) {
                seekBar.setMax(playerService.getDuration());

                // The service's now-playing text is taken only when no title is known or the title
                // is the "no track" placeholder, so a title restored from saved state or set by a
                // broadcast is kept.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(playerService.getNowPlayingText());

                final int position = playerService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = playerService.getDuration();

                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                // The once-a-second updater starts when playback is running; it stops reposting
                // itself when the service is no longer playing.
                if (playerService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }

            // Handle user seeking
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (playerService != null)) {
                        if (isPlayingThisPlaylist()) {
                            playerService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            // Idle state: the bar cannot be dragged, both times read "0:00", the title becomes the
            // "no track" string, blinking stops, and the rows are redrawn so none shows a playing
            // state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        // These setters find their view once and cache it. onStop clears titleView, so that view
        // is looked up again after a restart.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, because onSaveInstanceState saves
        // it and other code compares it with the "no track" string.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void stopBlinking() {
        // The blinker may have left the time invisible, so stopping it always ends with the view
        // visible. Nothing happens before currentTimeView has been looked up.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // if we have a title and an artist or album or year, we'll build a String
    // like this: Title (Artist, Album, Year), leaving out the missing parts;
    // also append a space and the URI if it should be displayed
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". An item whose
        // display URI is shown gets a space and the URI appended. Without a title the URI alone is
        // used. A non-empty result is put in the listening_to format.
        String text = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }

        // An empty result stays empty rather than being wrapped, so callers can test length() == 0
        // and put the app name in its place.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;

        return text;
    }

    // shows a dialog with a WRITE_EXTERNAL_STORAGE permission rationale message
    // if the permission is not already granted, or goes ahead with setting
    // the sound if the permission is already granted
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        // The code and position are stored first, because the rationale dialog and the system
        // permission prompt finish asynchronously, and onRequestPermissionsResult reads them back.
        // When the permission is already held, the sound is set at once.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user's
            // OK in a confirm dialog; otherwise the system prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is clicked, so it
                                // still carries the code stored at the start of this method.
                                ActivityCompat.requestPermissions(Audio56687.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener l = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, l);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Nothing is left pending after a direct call, so a later onActivityResult does not repeat
        // it.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    // tell PlaylistManager to load the saved playlist
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks Audio56687_PlaylistManager to load "Audio56687_playlist.json" with the given age
        // limit. PlaylistManagerReceiver handles the PLAYLIST_LOADED broadcast by installing the
        // list, and PLAYLIST_NOT_LOADED by starting expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.action.LOAD", null, this, Audio56687_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56687_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // fills in the track info fields for a live stream
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;

        // The info counts as absent when it is null or is the very object returned by
        // TrackInfo2.empty(); the comparison is by reference.
        if ((info != null) && (info != TrackInfo2.empty())) {
            final String lineSep = System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune". With no song title, only "Radio" is shown.
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // There is one status line each for online state, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined by the platform line separator.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSep +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // shows the track info dialog for a live stream on the UI thread
    /** The fetch of track info is over: nothing is pending. */
    void stopQueueMarquee() {
        infoTask = null;
        pendingTrack = null;
    }

    /** The dialog's text opens at its top. */
    void startQueueMarquee() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built anew for its next showing. */
    void stopMarqueeListener() {
        // removeDialog drops the cached Dialog, so the next showDialog goes through onCreateDialog
        // again and inflates a new trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch state is cleared on the calling thread, then the dialog work is posted to the
        // UI thread, so this can be called from a task callback.
        infoTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    // showingTrackInfo has to be set before showDialog, because onPrepareDialog
                    // fills nothing while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // copies the current track of the service's playlist into the given playlist,
    // then hands the playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has a list, the new
        // list's current index and player state are aligned with it before the service receives
        // the new list. With no service list, the new list is handed over as it is.
        if ((playerService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = playerService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            // The index is carried only when the service's list is not isEqualTo this activity's
            // current list but matches the new one. A service list that matches neither means the
            // service plays another playlist, and the method returns without handing anything
            // over.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(newPlaylist))
                    return;

                int index = servicePlaylist.getCurrentIndex();

                // The service list's own index is trusted only when its item is the service's
                // current item. Otherwise the current item is looked up in the new list, first as
                // an item, then by URI. Example: service index -1 while item X plays, and X is at
                // position 5 of the new list, so the index becomes 5.
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                    AudioItem current = playerService.getCurrentItem();

                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                            index = newPlaylist.indexOf(current.uri);
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The player state is copied even when no index was carried, so the new list records
            // the service's state, which saveListPosition later stores.
            newPlaylist.playerState = playerService.getState();
        }

        playerService.setPlaylist(newPlaylist);
        playerService.startPosition = 0;
    }

    private boolean isCachedFile(String path) {
        AudioCacheService service = cacheService;
        // The cache file name is resolved through the cache service. The result is false when the
        // service is not bound or the name is null or empty.
        return (service != null) && (path != null) && (path.length() > 0) && new File(service.getFilePath(path)).exists();
    }

    private void playTrack(int position) {
        // The list's index moves first, even when the checks below stop the play.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Play goes ahead only when the adapter has an item at this position and a service
        // reference exists. The list is handed to the service before the play intent, which
        // carries the position as the track index.
        if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null && (playerService != null)) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // playerService can still be set while unbound, since onStop leaves it. In that case
            // the service is bound again, and onServiceConnected refreshes the UI instead of this
            // method.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBarState();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays the track and logs one Play event.
        if (position < 0)
            return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56687");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the track position and the group id carries the action;
        // onContextItemSelected reads them back that way. Only groups 1 to 4 and 6 are added here,
        // and the cache service may add its own items for the same track.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GET_FILE_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report telephony; setAsSound checks this
        // again before setting a ringtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        if ((item != null) && (cacheService != null)) {
            cacheService.addMenuItems(menu, item, position);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands this activity's list to the service and starts the current index, or 0
        // without a list, with player type 0. Pause and stop only send the service's action.
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;

                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56687");
            }
        } else if (id == R.id.pause) {
            if (playerService != null)
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
        } else if (id == R.id.stop) {
            if (playerService != null)
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service. Otherwise
            // only the local list's cursor moves and the rows are redrawn, so the next play starts
            // from there.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each step shows a toast naming the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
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
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // Position -1 marks an item not added by this activity's context menus, so the superclass
        // handles it. Unknown groups also go to the superclass, and every handled group returns
        // true.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Set this track as the ringtone, notification sound or alarm sound

            case CONTEXT_SET_AS_RINGTONE: {
                if (!ringtoneEnabled)
                    break;

                // Setting a sound needs two steps. The WRITE_SETTINGS grant through the system
                // screen comes first when it is missing, then WRITE_EXTERNAL_STORAGE through
                // requestRingtonePermission. onActivityResult chains the second step after the
                // first.
                if (canWriteSettings())
                    requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);

                break;
            }

            case CONTEXT_SET_AS_NOTIFICATION: {
                if (!notificationEnabled)
                    break;

                if (canWriteSettings())
                    requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);

                break;
            }

            case CONTEXT_SET_AS_ALARM: {
                if (!alarmEnabled)
                    break;

                if (canWriteSettings())
                    requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);

                break;
            }

            case CONTEXT_SHARE: {
                if (!shareEnabled)
                    break;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // The share text is built as for the options menu's share; an item that
                        // yields no text falls back to the app's name in the listening_to format.
                        String title = buildNowPlayingText(audioItem);

                        if (title.length() == 0)
                            title = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
                break;
            }

            // Get and display the file/stream information (name, artist, album).
            case CONTEXT_GET_FILE_INFO: {
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);

                    if (mediaItem != null) {
                        // Only the track is recorded here; showDialog leads to onPrepareDialog,
                        // which starts the actual fetch for pendingTrack.
                        pendingTrack = mediaItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }

            // play the file, and start downloading it to the cache
            case CONTEXT_START_TRACK_AND_DOWNLOAD: {
                if (playlist == null)
                    break;

                AudioItem mediaItem = playlist.getItem(position);

                // Only downloadable tracks that are not live streams can be fetched to the cache.
                if ((mediaItem == null) || !mediaItem.isDownloadable() || mediaItem.type.isLiveStream())
                    break;

                // The Intent to play the track.
                int playRequestCode = RequestCodes.next();
                Playlist playlist = this.playlist;
                String fileName = mediaItem.title;

                // The play intent targets AudioService with the track index, player type 0, the
                // list id, the manager's action prefix and the title when known. A nested
                // PendingIntent for loading "Audio56687_playlist.json" travels with it, and each
                // PendingIntent gets its own request code from RequestCodes.next.
                Intent playIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);

                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);

                if (playlist != null)
                    playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", playlist.id);

                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56687_PlaylistManager.getActionPrefix());

                if ((fileName != null) && !fileName.isEmpty())
                    playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", fileName);

                // the intent to send to PlaylistManager to obtain the playlist
                Intent loadIntent = Audio56687_PlaylistManager.createLoadIntent(this, "Audio56687_playlist.json");

                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                PendingIntent autoPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                // getService can return null; then nothing is downloaded and an error toast is
                // shown.
                if (autoPlay == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // With the cache service bound, the download starts through a direct call.
                // Otherwise an intent with the same URI, auto-play flag and PendingIntent starts
                // the service. The other cache actions below follow the same bound-or-intent
                // pattern.
                if (cacheService != null) {
                    cacheService.startDownload(mediaItem.uri, false, true, autoPlay);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", mediaItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", autoPlay);

                    startService(cacheIntent);
                }

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56687");
                break;
            }

            // download the track to the cache
            case CONTEXT_DOWNLOAD_TO_CACHE: {
                if (playlist == null)
                    break;

                AudioItem mediaItem = playlist.getItem(position);

                if ((mediaItem == null) || !mediaItem.isDownloadable() || mediaItem.type.isLiveStream())
                    break;

                if (cacheService == null) {
                    Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", mediaItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                } else {
                    cacheService.download(mediaItem.uri);
                }

                break;
            }

            case CONTEXT_CANCEL_DOWNLOAD: {
                if ((playlist == null) || (cacheService == null))
                    break;

                AudioItem mediaItem = playlist.getItem(position);

                if (mediaItem != null)
                    cacheService.cancelDownload(mediaItem.uri);

                break;
            }

            // Play the indicated track.
            case CONTEXT_PLAY:
            case CONTEXT_PLAY_NEXT: {
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56687");
                break;
            }

            // Pause the indicated track if it's what's currently playing.
            case CONTEXT_PAUSE_TRACK: {
                if ((playerService == null) || (playlist == null))
                    break;

                // Pause and stop act only when the service plays this list and the position is
                // playable; otherwise the choice does nothing.
                if (playlist.matches(playerService.getPlaylist()) && playlist.isPlayable(position)) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }

                break;
            }

            // Stop the indicated track if it's what's currently playing.
            case CONTEXT_STOP_TRACK: {
                if ((playerService == null) || (playlist == null))
                    break;

                if (playlist.matches(playerService.getPlaylist()) && playlist.isPlayable(position)) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }

                break;
            }

            // restart the indicated track, or reset its saved progress
            case CONTEXT_RESTART_TRACK: {
                if ((playerService == null) || (playlist == null))
                    break;

                boolean listChanged = false;

                // On the list the service plays, the track is sought to 0 and its saved progress
                // reset. On another list, only the saved progress is reset, and only when the
                // cache service is bound. The rows are redrawn only when something changed.
                if (playlist.matches(playerService.getPlaylist()) && playlist.isPlayable(position)) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    playerService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setProgress2(playlist.getUri(position), 0);

                    listChanged = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(position), 0);
                    listChanged = true;
                }

                if (listChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }

            // remove this track from the cache
            case CONTEXT_REMOVE_FROM_CACHE: {
                if (playlist == null)
                    break;

                AudioItem mediaItem = playlist.getItem(position);

                if (mediaItem == null)
                    break;

                if (cacheService == null) {
                    Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", mediaItem.uri);
                    startService(cacheIntent);
                } else {
                    cacheService.deleteCache(mediaItem.uri);
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The current track is scrolled to the top of the list, or a toast says there is
                // none.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                String title = "";

                // The share text prefers the service's now-playing text, unless it is the "no
                // track" string, plus the current item's URI when it is shareable. Example: text
                // "Song (A)" and a shareable URI u give the listening_to format of "Song (A)",
                // then a space and u. Without a service track, the local list's current item is
                // used; without any text, the app name.
                if ((playerService != null) && playerService.hasTrack()) {
                    String text = playerService.getNowPlayingText();

                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, text);

                    AudioItem item2 = playerService.getCurrentItem();

                    if ((item2 != null) && item2.isShareable()) {
                        if (title.length() > 0)
                            title += " ";

                        title += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    title = buildNowPlayingText(playlist.getCurrentItem());

                if (title.length() == 0)
                    title = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56687");
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report false, so the superclass also sees them after the mode
                // is set; the repeat items do so only when there is no list.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            default: {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem submenuItem;

        if (shuffleMode != null) {
            submenu = shuffleMode.getSubMenu();

            if (submenu != null) {
                int id;

                // The submenu entry that matches the current mode is checked; OFF is the fallback
                // for repeat.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                submenuItem = submenu.findItem(id);

                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            submenu = repeatMode.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                submenuItem = submenu.findItem(id);

                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current track are saved each time the activity
        // leaves the foreground.
        saveListPosition();
        retainingInstance = false;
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the ad is refreshed and the manager's status picks the
        // step. EXPANDED starts expandPlaylist again, and SAVED reloads the file with the 86400000
        // ms age limit. Other states leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio56687_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // if we're waiting for track info, remember which track it is for
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // save the scroll position of the track info dialog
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0 and BIND_AUTO_CREATE; the connection
        // callback does the rest.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so there is one registration per start. Each filter
        // must list every action its receiver tests.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The controls are reset or refreshed now. If the service is not connected yet, this shows
        // the idle state until onServiceConnected calls it again.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding, so a save does not overlap those operations.
        if (playlistExpandable && !Audio56687_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // The player service is unbound even when only a bind was requested. Both flags are then
        // reset, so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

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

        // Dropping the cached views makes the next updates look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, and the service reference dropped, when the activity
        // is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        playerService = null;

        super.onDestroy();
    }

    private SharedPreferences getPrefs() {
        // The mode preferences live in their own private file, separate from the getPreferences(0)
        // file that holds the list position.
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", 0);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        // A missing key yields OFF here and SEQUENTIAL for shuffle. A stored string that is not a
        // constant name makes valueOf throw IllegalArgumentException.
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            return null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // if there's a saved repeat mode, return it
        Playlist.RepeatMode mode = readSavedRepeatMode();

        // Because the saved value has a default, the fallbacks below are reached only when
        // getPrefs returns null; the same holds for getShuffleMode.
        if (mode != null)
            return mode;

        // if there's a playlist, return its repeat mode
        if (playlist != null)
            return playlist.repeatMode;

        // if the service is running, return its repeat mode
        if (playerService != null)
            return playerService.getRepeatMode();

        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // if there's a saved shuffle mode, return it
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        if (mode != null)
            return mode;

        // if there's a playlist, return its shuffle mode
        if (playlist != null)
            return playlist.shuffleMode;

        // if the service is running, return its shuffle mode
        if (playerService != null)
            return playerService.getShuffleMode();

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Turning shuffle on reshuffles the local list every time. The service's list is
        // reshuffled only when there is no local list or its order differs from the local one, so
        // a shared or already aligned list is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // reshuffle each time the user turns it on
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = playerService != null ? playerService.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !p.hasSameOrder(playlist))
                    p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is written with commit, so it is stored before the toast appears and before
        // getShuffleMode next reads it.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The repeat mode goes to the service first, then to the local list, the indicator and the
        // preferences.
        if (playerService != null)
            playerService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                // SHUFFLE keeps the current drawable and only tints it active; other modes reset
                // the shuffle drawable and tint it inactive.
                case SHUFFLE: {
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both
                // tinted active. OFF and any other value use the plain icon tinted inactive.
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentCol = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(accentCol);
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text) {
        if ((text == null) || (text.length() <= 0))
            return;

        // One Toast is reused, so a new message replaces the text shown instead of queueing
        // another toast.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = 0;

            // The first fully visible row is stored, or 0 when no row is fully visible. When a
            // list exists, its player state and current index are stored with it.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION) index = first;

            final SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This is the central test for whether UI actions go to the service: the service and the
        // list both exist, and the service's list matches this one.
        return (playerService != null) && (playlist != null) && playlist.matches(playerService.getPlaylist());
    }

    // Set this track as the ringtone, notification sound or alarm sound.
    private void setAsSound(final int position, final int type) {
        // Checks run in order: external storage mounted, a list, a valid item, not a live stream,
        // and telephony for a ringtone. Each failure shows its own toast and nothing is sent to
        // SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // a ringtone can't be set on a device without telephony
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0, WRITE_SETTINGS needs no user grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(final int code, final int ringtoneType) {
        pendingRequestCode = code;
        pendingRingtoneType = ringtoneType;

        // setting a sound requires WRITE_SETTINGS

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's WRITE_SETTINGS grant; request
                        // code 50 brings the return to onActivityResult.
                        Intent iWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        iWriteSettings.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(iWriteSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // set the sound only when the user grants WRITE_EXTERNAL_STORAGE
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // The sound is set only when the first result is a grant; an empty result array
                // counts as a refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending fields are cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // returning from the WRITE_SETTINGS screen
                if (canWriteSettings()) {
                    // Returning from the settings screen: with WRITE_SETTINGS now granted and a
                    // request still pending, the storage permission step runs next. Without the
                    // grant, the request is dropped.
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // "soundType" means ringtone, notification sound or alarm sound
    private String soundTypeLabel(int soundType) {
        int stringRes;

        // Any other type throws, so callers must pass one of the three RingtoneManager types.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringRes);
    }

    private void expandPlaylist() {
        // Expansion is delegated to Audio56687_PlaylistManager. A list built from the expander's
        // key, modes and owner is set as its current playlist, and the intent carries the resource
        // array ids, the file name and a request to save after expanding. The refresh item shows
        // progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent expandIntent = new Intent("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56687_PlaylistManager.class);

        // create the playlist that will be expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio56687/playlist_22";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio56687_PlaylistManager.setCurrentPlaylist(expander.build());

        // pass the resource IDs so PlaylistManager can build a playlist from them
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56687_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56687_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56687_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56687_track_types);

        // the name of the saved playlist file
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56687_playlist.json");

        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // show the progress in the refresh action
        showRefreshItem();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.action.SAVE", null, this, Audio56687_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56687_playlist.json");
        // The list travels through the manager's static setCurrentPlaylist, not in the intent, so
        // it is set before the service is started.
        Audio56687_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as click and menu listener, and is later
        // only given the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56687));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto play needs both a list and a service. When either is missing, autoPlayTrack and
        // autoPlayPending stay set, so onServiceConnected can use them.
        if (playlist == null || playerService == null)
            return;

        // A launch track index wins over auto play of track 0, and either starts only when the
        // service is stopped, or paused on another playlist. Example: the service is paused on
        // this list and autoPlayTrack is 4; nothing plays, and the index is still reset to -1.
        if (autoPlayTrack >= 0) {
            boolean playingSamePlaylist = playlist.matches(playerService.getPlaylist());

            if (playerService.isStopped() || (playerService.isPaused() && !playingSamePlaylist))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending)
                return;

            boolean playingSamePlaylist = playlist.matches(playerService.getPlaylist());

            if (playerService.isStopped() || (playerService.isPaused() && !playingSamePlaylist))
                playTrack(0);
        }

        // autoPlayPending is cleared once a service was present, whether a track started or not.
        autoPlayPending = false;
    }

    private void showRefreshItem() {
        // With the refresh item known, its action view is expanded to show progress; before the
        // menu exists, the request is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // the menu isn't created yet, so we have to wait to make the call
            startProgressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an always-visible action with the share icon, or removed when
        // sharing is off.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable lists, and a progress request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // start the progress now if it was requested before the menu existed
            if (startProgressPending)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Creates the track info dialog and the "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A new view is inflated each time the dialog is created, and trackInfoView points
                // to it, so onPrepareDialog and onSaveInstanceState reach the current one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_INFO: {
                final ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;

                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the running fetch, forgets its track, and
                // removes the dialog so it is built anew next time.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * Called just before a dialog is displayed. Fills in the track info dialog,
     * or starts getting the track info for the pending track.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled while showingTrackInfo is false or before onCreateDialog has
                // inflated the view.
                if (!showingTrackInfo || (trackInfoView == null))
                    return;

                TextView text;
                View detailView;
                View detailSeparatorView;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                detailView = trackInfoView.findViewById(R.id.artist_heading);
                detailSeparatorView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, separator line and text are shown together when the
                // value is non-empty and hidden together otherwise. Artist, album, year, stream
                // status and description all follow this pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (detailView != null) detailView.setVisibility(View.VISIBLE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailView != null) detailView.setVisibility(View.GONE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                detailView = trackInfoView.findViewById(R.id.album_heading);
                detailSeparatorView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (detailView != null) detailView.setVisibility(View.VISIBLE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailView != null) detailView.setVisibility(View.GONE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                detailView = trackInfoView.findViewById(R.id.year_heading);
                detailSeparatorView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (detailView != null) detailView.setVisibility(View.VISIBLE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailView != null) detailView.setVisibility(View.GONE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                detailView = trackInfoView.findViewById(R.id.shoutcast_heading);
                detailSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (detailView != null) detailView.setVisibility(View.VISIBLE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailView != null) detailView.setVisibility(View.GONE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                detailView = trackInfoView.findViewById(R.id.description_heading);
                detailSeparatorView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (detailView != null) detailView.setVisibility(View.VISIBLE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // return to the scroll position at which the user left
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // It restores the offset saved in onSaveInstanceState, or the 0 set by
                        // showTrackInfo.
                        if (sv != null) sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (detailView != null) detailView.setVisibility(View.GONE);
                    if (detailSeparatorView != null) detailSeparatorView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_GETTING_INFO: {
                // This case starts the fetch for pendingTrack each time the progress dialog is
                // about to show.
                final AudioItem item = pendingTrack;

                // Without a pending track the progress dialog is closed and the info reported as not
                // got. The removal is posted
                // because this runs while the dialog is being shown.
                if (item == null) {
                    if (uiHandler != null) uiHandler.post(new Audio56687TrackInfoFailedRunnable(Audio56687.this));
                    break;
                }

                // for a live stream, get the info from the server
                if (item.type.isLiveStream()) {
                    // Streams whose URI equals lastBadHtml skip the network query and show empty
                    // info at once. Other streams are queried with StreamInfoTask2 and answered
                    // through Audio56687StreamInfoListener.
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;

                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio56687StreamInfoListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                    break;
                }

                // it's not a live stream, so read the file's info
                pendingTrack = item;
                TrackInfoCallback listener = new Audio56687TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the list's folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with a null
                        // or empty folder, "a.mp3" itself is opened.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;

                        // openFd throws IOException for a missing asset; the handler below clears
                        // the fetch and shows the item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;

                        if (uiHandler != null)
                            uiHandler.post(new Audio56687AssetMissingRunnable(Audio56687.this, item));
                    }
                } else {
                    // Items that are neither streams nor assets are read from their URI by
                    // StreamInfoTask with the same callback.
                    StreamInfoTask fileTask = new StreamInfoTask(listener);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }

                break;
            }
        }
    }

    private boolean isNewHtml(final String html) {
        // A null URI is never new; any other URI is new unless it equals lastBadHtml.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Dialog ids used with showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog; other ids go to the superclass.
     */
    protected final static int DIALOG_GETTING_INFO = 3;
    protected final static int DIALOG_TRACK_INFO = 2;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // updates the cache states of the playlist's tracks
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task runs once per cache-service connection and aligns the cache states of this
         * list's tracks with the files on disk and with the player. activity must be set before
         * execute, and the task reads activity fields from a background thread. It returns whether
         * any state changed.
         */
        Audio56687 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService cacheService = activity.cacheService;

            if ((activity.playlist != null) && (cacheService != null)) {
                // onWifi and the connection flag held in metered come from NetworkState and steer
                // the retention and queued-download rules below.
                final boolean onWifi = NetworkState.isWifi();
                final boolean metered = NetworkState.isConnected();

                if (activity.playerService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty().
                    // isCurrentPlaylist is then false as well, so no track in this list gets a
                    // playback state.
                    final AudioItem current = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(current);

                        if (cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // Retained entries lose retention unless the device is on Wi-Fi and
                            // the cached file is present. Plain DOWNLOADED entries become retained
                            // under that same condition and otherwise return to NONE. Example: a
                            // DOWNLOADED entry whose file is missing goes to NONE.
                            if (cacheItem.retained) {
                                if (!(onWifi && activity.isCachedFile(cacheItem.fileName))) {
                                    cacheService.setRetained(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.isCachedFile(cacheItem.fileName))
                                    cacheService.setRetained(uri, true);
                                else
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // QUEUED tracks that are downloadable and not streams are downloaded
                            // while connected. PLAYING or STREAMING entries that are not the
                            // service's current track in this list are set to STOPPED.
                            if (metered && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.download(item.uri);
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    (!isCurrentPlaylist || !isCurrentTrack)) {
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the service's current track in this list gets a playback state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves it unchanged.
                        if (!isCurrentPlaylist || !isCurrentTrack)
                            continue;

                        CacheItem.CacheState state;

                        if (activity.playerService.isPlaying()) {
                            state = activity.playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        } else {
                            if (!activity.playerService.isPaused())
                                continue;
                            state = CacheItem.CacheState.PAUSED;
                        }

                        cacheService.setStatus(uri, state);
                        changed = true;
                    }
                } else {
                    // Without a service, only the retention rules run and playback states are left
                    // as they are.
                    final int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            if (cacheItem.retained) {
                                if (onWifi && activity.isCachedFile(cacheItem.fileName))
                                    continue;

                                cacheService.setRetained(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (onWifi && activity.isCachedFile(cacheItem.fileName))
                                    cacheService.setRetained(uri, true);
                                else
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The rows are redrawn on the UI thread only when something changed and the task was
            // not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isServiceList is taken before the list is replaced. It is true when the service
                // has no list or holds the old one, and only then does the service receive the new
                // list below.
                boolean isServiceList = (playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().matches(playlist));

                // keep the repeat and shuffle modes of this activity
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list replaces the current one but keeps the modes read beforehand. It
                // is then synced with the service, shown, and saved back through the manager.
                Playlist loadedList = Audio56687_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (isServiceList) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    updateSeekBarState();

                    if ((playerService != null) && isPlayingThisPlaylist()
                            && (playerService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }

            if ("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built by expansion instead.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServiceList = (playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio56687_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServiceList) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // The refresh progress ends whether or not a list came back.
                hideRefreshItem();
                return;
            }

            if (!"com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev378700.app444886.Audio56687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status ends the refresh progress; the status string must
                // be a PlaylistStatus name for valueOf to succeed.
                String value = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");

                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle broadcasts while the service plays our playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);

                // stateName must be a PlaybackState name. Preparing shows the new title and the
                // pause button with the time at 0:00. Stopped resets progress, Playing reloads the
                // seek bar, and Paused shows play and starts blinking the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it is not already the "no track" string.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the broadcast, 0 when missing, and is shown on the bar
                    // and as text.
                    int progress = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }

            if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the "no track" string. A non-empty text is blanked while
                // the service is stopped and a real title is shown, matching the Stopped case
                // above.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((playerService != null) && (playerService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title; a missing message
                // leaves the title unchanged.
                String value = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");

                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The type defaults to TYPE_RINGTONE, one of the three values soundTypeLabel
                // accepts, so a missing extra cannot make it throw.
                Toast.makeText(context, getString(R.string.sound_set, soundTypeLabel(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives cache-related broadcasts for Audio56687.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
