/*
 * Shows a list of audio tracks and relays playback choices to a bound AudioService. The shared
 * playlist field is built from resource arrays, or loaded and expanded by
 * Audio56667_PlaylistManager in the background. It is displayed in a RecyclerView through
 * PlaylistAdapter and handed to the service whenever a track is played. onStart binds AudioService
 * and AudioCacheService and registers local receivers for player state, ringtone results and
 * playlist manager results. onStop saves an expandable playlist, then unbinds the services and
 * unregisters the receivers it holds. The playlist is also read by a CacheSyncTask on a worker
 * thread, and track details are fetched in the background behind progress dialog 3, then shown in
 * dialog 2.
 */
package com.mivorio.dev378700.app444886;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.mivorio.dev378700.app444886.CacheItem.CacheState;
import com.mivorio.dev378700.app444886.Playlist.AdvanceTrigger;
import com.mivorio.dev378700.app444886.Playlist.ExpandMode;
import com.mivorio.dev378700.app444886.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app444886.Playlist.RepeatMode;
import com.mivorio.dev378700.app444886.Playlist.ShuffleMode;
import com.mivorio.dev378700.app444886.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev378700.app444886.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audio56667 extends MivorioActivity implements
        View.OnClickListener,
        ItemClickListener,
        ContextMenuListener {

	/**
	 * Nothing in this class reads this flag; it only starts out true.
	 */
	private static boolean loggingEnabled = true;
	/**
	 * One checker is shared by every instance of the screen; isParentReachable asks it about the
	 * key "material" to decide whether the toolbar may lead to a parent screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/* String constants. */
	/* Files */
	private static final String TRACKS_FILE = "Audio56667/playlist_2";
	/**
	 * When the cache service connects, this older cache file is merged into the shared
	 * "audio_cache.dat" record and then deleted, so its entries are not lost.
	 */
	private static final String CACHE_FILENAME = "Audio56667_cache.dat";
	/**
	 * Name of the file the playlist manager loads from, saves to and saves into after expanding;
	 * every manager intent built here passes this same name.
	 */
	private static final String PLAYLIST_FILENAME = "Audio56667_playlist.json";
	
	/* SharedPreferences */
	private static final String PREFS_NAME = "com.mivorio.dev378700.app444886.AudioActivity";
	
	/* Bundle keys */
	private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Keys for onSaveInstanceState and the restore block in onCreate; each key written there is
	 * read back under the same name, so renaming one on a single side silently drops that value
	 * across a rotation.
	 */
	private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	/* Views */
	protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition, loadListPosition and the go-to-current-track menu item can read or
     * set the scroll position of the list.
     */
    protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu keeps its refresh item, that is, when needRefresh was
	 * true as the menu was built; showRefreshAction and hideRefreshAction expand or collapse its
	 * action view to show that expansion is in progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Looked up lazily; updatePlayButtons keeps exactly one of the play and pause buttons visible
	 * at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looked up again on every updateSeekBar call and set to null in onStop, so a stale view from
	 * a stopped screen is never written to.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set to null by playTrack and onStop; the next setTrackTitle finds the view again, and
	 * updateSeekBar treats a null here as a sign that the title should be refreshed from the
	 * service.
	 */
	private TextView titleView;
	/**
	 * Content of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it in and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/* Custom colors and color handling */
	private int swatchColor;
	/**
	 * Stays -1 until onCreate resolves it through ResourceNames.getAppNameId; the share actions
	 * pass it to ResourceNames.getAppName when no track text is available.
	 */
	int licensedPackage = -1;

	/* Other variables */
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Codes 1 to 3 are also used as permission request codes, and onRequestPermissionsResult maps
	 * them back to RingtoneManager types; 50 marks the return from the system write-settings
	 * screen in onActivityResult.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Both pending fields use -1 for no request. They hold a ringtone request while a confirm
	 * dialog, permission prompt or system screen is open, so the request can resume afterwards;
	 * pendingRingtoneType carries the track position taken from the context menu item id, not a
	 * RingtoneManager type.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	
	/* Audio service and player */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Taken from the binder in onServiceConnected, so it is null until the first connection and
	 * again after onDestroy.
	 */
	private AudioService audioService;
	/**
	 * bindRequested turns true as soon as bindService is called, before any connection arrives,
	 * and stops a second bind in onStart; onStop clears both flags, unbinding even when the
	 * connection never came.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Each receiver field is null while its receiver is unregistered; onStart registers only a
	 * null one, so a repeated onStart never registers twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Text last written to the title view, even when the view is missing; saved in the bundle, and
	 * compared with the no_track string when playback stops or the now-playing text changes.
	 */
	private String statusText;
	/**
	 * Receivers registered through this manager only get broadcasts sent through
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

	/* Cache and cache service. */
	private AudioCacheService cacheService;
	/**
	 * Set from the return value of bindService in onStart, so a failed bind leaves it false and
	 * the next onStart tries again; set true once more on connection.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheManager loadTask;
	/**
	 * The list on screen. PlaylistManagerReceiver replaces it with the manager's result, and
	 * onServiceConnected replaces it with the service's own instance when both hold the same
	 * playlist, so the screen and the service may then change one shared object.
	 */
	private Playlist playlist;
	/**
	 * Decides whether the options menu keeps its refresh item; true for an expandable playlist and
	 * carried across rotation in the bundle.
	 */
	private boolean needRefresh;

	/**
	 * True when a refresh progress was asked for before the options menu existed;
	 * onCreateOptionsMenu then shows it once refreshMenuItem is set.
	 */
	private boolean progressWhenReady;

	/* Playlist manager */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/* Ringtone */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * This flag and the notification, alarm and share flags below gate context menu entries and
	 * their handlers; all start true and this class never reassigns them.
	 */
	private boolean ringtoneEnabled = true;

	/* Notification sound */
	private boolean notificationEnabled = true;

	/* Alarm sound */
	private boolean alarmEnabled = true;

	/* Share */
	private boolean shareEnabled = true;
	/**
	 * Controls the share item in the options menu, apart from shareEnabled, which governs the
	 * share entry in each track's context menu.
	 */
	private boolean shareMenuEnabled = true;
    
    /* Buttons and color */
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * Both icon colors are replaced by applyToolbarColor; the active color comes from
     * ThemeUtils.getInactiveColor and marks the off state of the shuffle and repeat indicators.
     */
    private int activeIconColor = 0xDFFFFFFF;
    
    /* Track info. */
	boolean showingTrackInfo;
	/**
	 * These texts fill dialog 2; showTrackInfo sets them, onPrepareDialog hides a row whose text
	 * is null or empty, and all of them are saved across rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog text; it is taken from the scroll view in onSaveInstanceState
	 * and applied again by a posted scrollTo when dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose details are being fetched; it is set before showDialog(3) so onPrepareDialog can
	 * start the fetch, and saved as a parcelable so the track is known again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared whenever a result is shown.
	 */
	PendingTask activeTask;
	/**
	 * volatile, so a write made on any thread is seen here; isNewBadHtml refuses to fetch stream
	 * info for a URI equal to this value.
	 */
	volatile String lastBadHtml;

	/* Playlist loading and saving. */
	private boolean playlistExpandable;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
	 * onServiceConnected and refreshList runs with a bound service consumes it once and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to start on a fresh launch when nothing else is playing; false on
	 * recreation or when the screen is opened from the notification.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configChanging;

	/* Handler to post track info results to the UI thread. */
	private final Handler handler = new Handler();
	
	/* Screen rotation. */
	private int lastRotation = -1;

	/**
	 * Private preferences that hold the shuffle and repeat modes; the list position lives in
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode name, defaulting to OFF; valueOf throws IllegalArgumentException for a
	 * name that is not a RepeatMode constant, and only setRepeatMode writes this key, using
	 * mode.name().
	 */
	private RepeatMode loadRepeatPref() {
		RepeatMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			ret = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return ret;
	}

	/**
	 * Same as loadRepeatPref for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private ShuffleMode loadShufflePref() {
		ShuffleMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			ret = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return ret;
	}

	/**
	 * Looks in order at the stored preference, the playlist, the service, and finally falls back
	 * to OFF; each later source is used only when the earlier one gave null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode ret = loadRepeatPref();
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.repeatMode;
			} else if (audioService != null) {
				ret = audioService.getRepeatMode();
			} else {
				ret = RepeatMode.OFF;
			}
		}
		return ret;
	}

	/**
	 * Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode ret = loadShufflePref();
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = ShuffleMode.SEQUENTIAL;
			}
		}
		return ret;
	}

    /* Event name for analytics. */
    private static String getEventName () {
        // Gives "audio_event", the lower-cased type name followed by "_event".
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56667_activity_title);
    }

    /* Enable parent activity icon in action bar. */
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * The playlist object is handed to the manager through its static setLoadedPlaylist, not in
     * the intent, so that call has to come before startService; the SAVE action then writes it
     * under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.action.SAVE", null,
                this, Audio56667_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio56667_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= 23) {
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}
	
    /**
     * Stores the request, then asks the user. The positive button opens the system write-settings
     * screen, and onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION resumes the stored
     * request once the grant is present.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingPermissionRequest = requestCode;
    	pendingRingtoneType = ringtoneType;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @SuppressLint("InlinedApi")
			@Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // Show system UI to allow the user to enable this permission for app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        Audio56667.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    // The negative button falls through to default, so any button other than
                    // positive drops the stored request.
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
			// Back or an outside touch also drops the request, so a later settings result cannot
			// run a request the user left.
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
        });
    }

	/**
	 * Builds the screen: it inflates the controls and wires them, restores saved state, then gets
	 * a playlist either by asking the manager to load one or by building it at once from
	 * resources. Binding and receiver registration wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Fetched first because every receiver registration and unregistration in onStart and
        // onStop goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56667_activity_title);
    	
		/* Inflate the playback controls view stub. */
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// NO_ID leaves the inflated layout with its own id, so later lookups such as
		// R.id.music_controls in onToolbarSwatchReady find it; if inflation returns null, the stub
		// is hidden instead.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		/* Set player buttons' OnClickListeners. */
		if (playButton == null) {
			// Every control uses this activity as its click listener, and onClick tells them apart
			// by view id.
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

		/* Set up playlist. */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that its size does not change with the adapter's contents, so
		// content changes need no full relayout.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (licensedPackage == -1) {
        	// Resolved only once per instance, while still -1.
        	licensedPackage = ResourceNames.getAppNameId(this);
        }
        
		boolean restoringTrackInfo = false;
		// restoringTrackInfo becomes true when dialog 2 was showing or a fetch was in progress;
		// either case makes the playlist load below use an age limit of 0.
		if (savedInstanceState != null) { // Restore last bad HTML and track info task.
			restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
			final AudioItem parcel = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			pendingItem = parcel;
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			// Puts the saved title text back into the title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_IS_EXPANDABLE);
		}

		/* Get the autoPlayTrack passed in the intent. */
		Intent intent = getIntent();
		// fromNotification marks a launch from the playback notification, which must not start
		// auto play.
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		/* On rotation don't set autoPlayPending. */
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded in the background, and the
		// refresh item is kept by setting needRefresh; 86400000 ms is 24 hours, and 0 is passed
		// when track info is being restored.
		if (!Audio56667_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio56667_track_types,
					R.array.Audio56667_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				/* Only accept a day-old playlist if not restoring the activity with track info. */
				if (!showingTrackInfo && !restoringTrackInfo) {
					startPlaylistLoad(86400000L);
				} else {
					startPlaylistLoad(0L);
				}
			} else {
				// A playlist that cannot expand is built here from the four resource arrays, using
				// the saved modes and this class as owner, and refreshList attaches it to the list
				// at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.key = TRACKS_FILE;
				PlaylistExpander tracks = expander.fromResources(this,  
						R.array.Audio56667_track_files,
						R.array.Audio56667_track_titles,
						R.array.Audio56667_track_descriptions,
						R.array.Audio56667_track_types);
				tracks.expandMode = ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				Playlist newPlaylist = tracks.build();
				playlist = newPlaylist;
				refreshList();
			}
		} else { // Playlist manager is loading playlist. Show refresh item.
			// While the manager is busy, a fresh start works out the expandable flag itself; a
			// recreation keeps the one restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio56667_track_types,
						R.array.Audio56667_track_files);
				needRefresh = playlistExpandable;
			}
			// The refresh progress is shown only while the manager is expanding, not while it is
			// only loading.
			if (Audio56667_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		/* Set volume controls for music stream. */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad layout.
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        
        /* Remember original orientation. */
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// lastRotation is left at -1 when no default display is returned.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Colors the controls from the theme before any toolbar swatch arrives.
		applyToolbarColor(-1);
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
	}

	/* Colors the player controls for the toolbar theme; -1 takes the color from the theme. */
	private void applyToolbarColor(int color) {
		// A color of -1 takes the text color of the toolbar theme, if the theme attribute
		// resolves; any other value is used as given. The active color is then derived from the
		// default one, so each call recolors every control.
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, themeId));
			}
		} else {
			defaultIconColor = color;
		}
		// The active color stays equal to the default one when the toolbar theme attribute does
		// not resolve.
		activeIconColor = defaultIconColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, themeId), defaultIconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultIconColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(defaultIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(defaultIconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background as it was, while the foreground color
		// is always passed on, so -1 there means the theme color.
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(foregroundColor);
	}
	
	/**
	 * contextMenuItemIndex is a track position. Checks run in order: storage mounted, playlist
	 * present, index valid, track not a stream, and telephony for a ringtone; each failure shows
	 * its own toast. Only then does SetRingtoneService get the item, folder and type, and its
	 * result comes back through SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int contextMenuItemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(contextMenuItemIndex))
						? playlist.getItem(contextMenuItemIndex) : null;
				if (item != null) {
					if (item.type.isStream()) {
						/* Can't set a ringtone from an online source. */
						Toast.makeText(Audio56667.this, getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						/* Can't set a ringtone on wifi only devices. */
						Toast.makeText(Audio56667.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						/* Start service to do the work. */
						Intent intent = new Intent(Audio56667.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					/* Could not get selected item. */
					Toast.makeText(Audio56667.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				/* No playlist. */
				Toast.makeText(Audio56667.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio56667.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
	}
	
	private static boolean isExternalStorageMounted() {
    	// True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount
    	// counts as not mounted.
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean cachedFileExists(String path) {
		// Checks against the currently bound cache service; false whenever it is not bound.
		return cachedFileExists(cacheService, path);
	}

	private static boolean cachedFileExists(AudioCacheService service, String path) {
		// Static so CacheSyncTask can check against its own copy of the service; false for a null
		// service or a null or empty path, otherwise the file at the service's mapped path must
		// exist.
		return service != null && path != null && path.length() > 0
				&& new File(service.getFilePath(path)).exists();
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A RINGTONE_SET broadcast toasts the type's name, with TYPE_RINGTONE used when the
			// extra is missing; an ERROR broadcast toasts the message text the service sent.
			if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
		
	}

	/* CacheSyncTask */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's fields
		 * directly from a worker thread.
		 */
		Audio56667 activity;
		
		/**
		 * Reconciles the cache records with the playlist and returns true when a record changed.
		 * File checks always run; when the audio service is bound it also queues downloads and
		 * moves playback states onto the current track.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			// Local copy, so the calls below keep using the service even if onStop sets the
			// activity's field to null while the loop runs.
			AudioCacheService cacheService = activity.cacheService;
			if ((playlist != null) && (cacheService != null)) {
				// Without Wi-Fi, cacheAllowed is false, so every exists check below is false:
				// retained tracks are marked unavailable and DOWNLOADED ones are reset to NONE.
				boolean cacheAllowed = NetworkState.isWifi();
				boolean queueAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					// playing means the service holds this same playlist; otherwise the current
					// item is the empty placeholder, so isSameTrack matches no track.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackName = item.uri;
							boolean equalItems = item.isSameTrack(audioItem);
							if (cacheService.isDownloaded(trackName)) {
								CacheItem cacheItem = cacheService.getCacheItem(trackName);
								// A retained file must still exist, with Wi-Fi allowed, or the
								// record is marked unavailable.
								if (cacheItem.retained) {
									boolean exists = cacheAllowed && cachedFileExists(cacheService, cacheItem.fileName);
									if (!exists) {
										cacheService.setAvailable(trackName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean exists = cacheAllowed && cachedFileExists(cacheService, cacheItem.fileName);
									if (exists) {
										cacheService.setAvailable(trackName, true);
									} else {
										cacheService.setState(trackName, CacheState.NONE);
									}
	                                changed = true;
								} 
								CacheState cacheState = cacheItem.state;
								// Queued tracks start downloading only when a connection is
								// present, and only when they are downloadable and not streams.
								if (queueAllowed && (cacheState == CacheState.QUEUED)) {
									/* Download the file. */
									if (item.isDownloadable() && (!item.type.isStream())) {
										cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
									/* If existing cache item is PLAYING or STREAMING but playback is stopped for this item change it to STOPPED. */
									if (!playing || !equalItems) {
										cacheService.setState(trackName, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This step sits outside the isDownloaded check, so the current track
							// gets PLAYING, STREAMING or PAUSED from the service even without a
							// cached file; a stopped service leaves its record as it was.
							if (playing && equalItems) {
								/* Set playing to PLAYING, streaming to STREAMING, paused to PAUSED. */
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setState(trackName, CacheState.STREAMING);
									} else {
										cacheService.setState(trackName, CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setState(trackName, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run, and continue skips tracks
					// whose record did not change, so changed stays false for them.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackName = item.uri;
							if (cacheService.isDownloaded(trackName)) {
								CacheItem cacheItem = cacheService.getCacheItem(trackName);
								if (cacheItem.retained) {
									boolean exists = cacheAllowed && cachedFileExists(cacheService, cacheItem.fileName);
									if (!exists) {
										cacheService.setAvailable(trackName, false);
									} else {
										continue;	// Nothing changed.
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean exists = cacheAllowed && cachedFileExists(cacheService, cacheItem.fileName);
									if (exists) {
										cacheService.setAvailable(trackName, true);
									} else {
										cacheService.setState(trackName, CacheState.NONE);
									}
								} else {
									continue;	// Nothing changed.
								}
                                changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService != null) {
				}
			}
			// Returned as a Boolean, which onPostExecute unboxes.
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the rows only when a record changed, so row badges follow the new cache
			// states.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}
	
	/* AudioCacheServiceReceiver */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/* Carries the service's current track over into a newly loaded playlist and hands it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns without touching the service when the service holds a different playlist from
		// the new one. When the service's list is not equal to the screen's list, the index is
		// carried over: the service's own index is kept while its item matches the service's
		// current item; otherwise the current item is looked up in the new list, first as an item
		// and then by URI. For example, service index 3 holding track B while the service plays C
		// uses the index of C in the new list, and -1 leaves that list's index unchanged.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist of its own gets the new one directly, with no index to
			// carry over.
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Make sure the current track will be the same.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// startPosition is reset to 0, as every other hand-over in this class does.
			audioService.startPosition = 0;
		}
	}
	
	/* PlaylistManagerReceiver */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED swap in the manager's playlist, NOT_LOADED starts an expansion,
		 * SAVED needs nothing, and ERROR collapses the refresh progress when expanding failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap and against the old list: true when the service has no
				// playlist or holds this same one.
				boolean playing = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				// Both modes are read before the swap, so their fallback uses the old list and the
				// loaded list takes the user's current modes rather than those in the file.
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				// The manager returns its result through a static field, not the intent.
				Playlist oldPlaylist = Audio56667_PlaylistManager.getLoadedPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
                    // Saving right after loading writes the current modes back into the playlist
                    // file.
                    savePlaylist();
					// Pushed to the service again when it was on this playlist, so the service
					// plays the newly loaded instance.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					/* Update the seek bar and make sure playButton is hidden as needed. */
					updateSeekBar();
			        
			        /* Blink the time while the service is paused on this playlist. */
			        if ((audioService != null) && isPlayingThisPlaylist() 
			        		&& (audioService.getState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
			        }
				}
			} else if ("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The file gave no usable playlist, so the tracks are expanded again from
				// resources.
				expandPlaylist();
			} else if ("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist oldPlaylist = Audio56667_PlaylistManager.getLoadedPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// No save follows here, because expandPlaylist asks the manager to save after
					// expanding.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist came back, so the progress always ends when an
				// expansion finishes.
				hideRefreshAction();
			} else if ("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException on a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING changes the screen.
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

	private void resetSeekBar() {
		// Finds the seek bar if needed, then shows a zero position and "0:00".
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/* AudioServiceReceiver */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this playlist, so a second
		 * playlist screen does not repaint this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {	// Not playing this playlist.
				return;
			}
			if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw, and an unknown name throws
				// IllegalArgumentException.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the service's now-playing text and the pause button, stops
					// blinking and puts the position back to zero.
					case Preparing: {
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
					}
					case Stopped: {
						resetSeekBar();
						updatePlayButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayButtons(true);
                        stopBlinking();
                        break;
					}
					// Paused shows the play button and starts blinking the current time.
					case Paused: {
						updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
						break;
					}
					default:
						break;
				}
				/* Update all visible views. */
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }

			} else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra, in the same units as the seek bar's max from
					// getDuration, sets both the bar and the time label.
					int parcel = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
					seekBar.setProgress(parcel);
					setCurrentTime(TimeFormatter.format(parcel));
				}
			} else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped, any other incoming
				// text is replaced by "" unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line, replacing the track name.
				String statusString = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
				if (statusString != null) {
					setTrackTitle(statusString);
				}
			}
		}
		
	}
	
	private boolean isPlayingThisPlaylist() {
		// Compares playlist identity through isSamePlaylist, so two different instances of one
		// playlist still count as the same.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/* ServiceConnection to attach to AudioService. */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Stores the service, adopts its playlist when it is the same one, or hands it this
		// playlist when the service has nothing, then carries out any pending auto play and
		// refreshes the controls.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			/* Save the service. */
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			/* Mark the component as bound. */
			serviceBound = true;

			/* Set the time indicator. */
			updateSeekBar();
			
			/* Blink the time while the service is paused on this playlist. */
			if ((audioService != null) && isPlayingThisPlaylist() 
					&& (audioService.getState() == PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist newList = audioService.getPlaylist();
				if ((newList != null) && (newList.size() != 0)) {
					// Adopting the service's instance lets the screen and service share one
					// current index and order, and the adapter is pointed at it too.
					if (playlist.isSamePlaylist(newList)) {
						playlist = newList;
						audioService.startPosition = 0;
						audioService.setTimedStop(isStoppedForTiming());
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				} else { // Audio service was not playing anything.
					// A service holding no tracks gets this playlist, so play buttons work at
					// once.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setTimedStop(isStoppedForTiming());
				}
				// Check for auto play.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// The indicators show the stored modes, which may differ from what the service last
			// used.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};
	
	/* ServiceConnection to attach to AudioCacheService. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Switches the service to the shared "audio_cache.dat" records, merges this screen's own
		// file in before deleting it, then starts a CacheSyncTask to match the records to the
		// list.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			/* Save the service. */
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			
			/* Mark the component as bound. */
			cacheBound = true;
			
			/* Load the cache files. */
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
			// Bring the cache's records in line with the list
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio56667.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the flag and loadTask are cleared; cacheService is set to null in onStop.
			loadTask = null;
		}
		
	};
	
    /* Blinks the current time text. */
    private Blinker blinker = new Blinker(new Runnable() {

		// Each run flips the current time between visible and invisible; the Blinker decides when
		// runs happen.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((textBlinkOn) ? View.VISIBLE : View.INVISIBLE);
				textBlinkOn = !textBlinkOn;
			}
		}
    	
    });
    private boolean textBlinkOn = false;

    /* Stop blinking. */
    private void stopBlinking () {
        // Does nothing until the current time view has been looked up; when it acts, the view is
        // left visible, so stopping during the invisible phase does not hide the time.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Dialog 2 shows track details and dialog 3 is the progress shown while they are fetched; any
	 * other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog ret = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                ret = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both the OK button and a cancel clear the flag, so a later
                                // rotation does not bring the details back.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
				break;
			case 3:
				/* Progress dialog. */
				ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress cancels the fetch and clears the pending item;
						// removeDialog makes the next showDialog(3) build a fresh dialog. Nothing
						// happens when no task is running.
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingItem = null;
                            removeDialog(3);
						}
					}
				});
                ret = progress;
				break;
			default:
				ret = super.onCreateDialog(id);
				break;
		}
		return ret;
	}

    /**
     * Runs before each showing. For 2 it copies the stored texts into the views, for 3 it starts
     * the fetch for pendingItem; dialog 2 is left unchanged when showingTrackInfo is false.
     */
    @Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section below follows one rule: a non-empty text shows its heading, line
				// and text, and a null or empty text hides all three with GONE.
				if (showingTrackInfo && (trackInfoView != null)) {
    		        TextView layoutTitle = (TextView) trackInfoView
    		        		.findViewById(R.id.title_text);
    		        if (layoutTitle != null) {
    		        	// A missing or empty title shows the track_has_no_title string instead.
    		        	layoutTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
    		        			? trackInfoTitle : getString(R.string.track_has_no_title));  
    		        }

    		        /* Artist */
    		        View layoutHeading = trackInfoView.findViewById(R.id.artist_heading);
    		        View layoutLine = trackInfoView.findViewById(R.id.artist_line);
    		        TextView layoutText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    		        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setText(trackInfoArtist);
		        			layoutText.setVisibility(View.VISIBLE);
    		        	}
    		        } else {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.GONE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.GONE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setVisibility(View.GONE);
    		        	}
    		        }

    		        /* Album */
    		        layoutHeading = trackInfoView.findViewById(R.id.album_heading);
    		        layoutLine = trackInfoView.findViewById(R.id.album_line);
    		        layoutText = (TextView) trackInfoView.findViewById(R.id.album_text);
    		        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setText(trackInfoAlbum);
		        			layoutText.setVisibility(View.VISIBLE);
    		        	}
    		        } else {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.GONE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.GONE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setVisibility(View.GONE);
    		        	}
    		        }

    		        /* Year */
    		        layoutHeading = trackInfoView.findViewById(R.id.year_heading);
    		        layoutLine = trackInfoView.findViewById(R.id.year_line);
    		        layoutText = (TextView) trackInfoView.findViewById(R.id.year_text);
    		        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setText(trackInfoYear);
		        			layoutText.setVisibility(View.VISIBLE);
    		        	}
    		        } else {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.GONE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.GONE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setVisibility(View.GONE);
    		        	}
    		        }

    		        /* Shoutcast */
    		        layoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    		        layoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
    		        layoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    		        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setText(trackInfoShoutcast);
		        			layoutText.setVisibility(View.VISIBLE);
    		        	}
    		        } else {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.GONE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.GONE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setVisibility(View.GONE);
    		        	}
    		        }

    		        /* Description */
    		        layoutHeading = trackInfoView.findViewById(R.id.description_heading);
    		        layoutLine = trackInfoView.findViewById(R.id.description_line);
    		        layoutText = (TextView) trackInfoView.findViewById(R.id.description_text);
    		        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.VISIBLE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setText(trackInfoDescription);
		        			layoutText.setVisibility(View.VISIBLE);
    		        	
	        			/* Restore the saved scroll position. */
	        			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	        			// Posted so the scroll runs after the new description has been laid out;
	        			// at this point the scroll view has no new height to scroll within.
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
    		        	if (layoutHeading != null) {
    		        		layoutHeading.setVisibility(View.GONE);
    		        	}
    		        	if (layoutLine != null) {
    		        		layoutLine.setVisibility(View.GONE);
    		        	}
    		        	if (layoutText != null) {
    		        		layoutText.setVisibility(View.GONE);
    		        	}
    		        }

                }
				break;
			case 3:
				// A stream is fetched with StreamInfoTask2 unless its URI equals lastBadHtml, in
				// which case the empty info is shown at once; a packaged asset is read by
				// AssetInfoTask, and any other track by StreamInfoTask.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isStream()) { // Stream.
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							final AudioCallbacks.AudioListener listener = new Audio56667StreamInfoListener(this, item);
							final StreamInfoTask2 task = new StreamInfoTask2(listener);
							activeTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoCallback listener = new Audio56667TrackInfoCallback(this, item);
						if (item.isAsset()) { // Asset.
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							activeTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// An asset path gets the playlist folder in front: a folder
								// "audio" and URI "a.mp3" open "audio/a.mp3", while a null or
								// empty folder leaves the URI as it is.
								if ((folder != null) && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								assetTask.execute(getAssets().openFd(fileName));
							} catch (IOException ex) {
								ex.printStackTrace();
								activeTask = null;
								pendingItem = null;
								Handler handler = this.handler;
								if (handler != null) {
									handler.post(new Audio56667AssetMissingRunnable(this, item));
								}
							}
						} else {
							StreamInfoTask urlTask = new StreamInfoTask(listener);
							activeTask = urlTask;
							urlTask.execute(item.uri);
						}
					}
				} else {
					// With no pending item there is nothing to fetch: the dialog goes and the info is reported as
					// not got. Posted, so it runs after showDialog returns.
					Handler handler = this.handler;
					// Posted, not run here, so it runs after showDialog has returned.
					if (handler != null) {
						handler.post(new Audio56667TrackInfoFailedRunnable(Audio56667.this));
					}
				}
				break;
			default:
				break;
		}
	}
	
	/** The fetch of track info is over: nothing is pending. */
	static void resetTrackInfoState(Audio56667 screen) {
		screen.activeTask = null;
		screen.pendingItem = null;
	}

	/** The track info dialog is built anew for its next showing. */
	static void updateTrackInfoState(Audio56667 screen) {
		screen.removeDialog(2);
	}

	/** The dialog's text opens at its top. */
	static void refreshTrackInfoViews(Audio56667 screen) {
		screen.trackInfoScrollY = 0;
	}

	private boolean isNewBadHtml(String uri) {
		// True for a non-null URI that differs from lastBadHtml; a null URI gives false, which
		// sends a stream straight to the empty-info path.
		return (uri != null) && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Clears the fetch state at once, then posts the display to the handler so it runs on the UI
	 * thread whatever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) { 
		activeTask = null;
		pendingItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Hide the "Getting track info" dialog.
					removeDialog(3);
					
					String format;
					// The check against empty() compares references, so only the exact object that
					// empty() returns counts as the empty result.
					if ((trackInfo2 != null) && (trackInfo2 != TrackInfo2.empty())) {
						String crlf = System.getProperty("line.separator");
						// With a song title, the dialog title becomes the track title, two
						// platform line separators, then the song: "Radio" and "Song" give
						// "Radio", a blank line, "Song".
						if (trackInfo2.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + trackInfo2.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero online value picks the online string; each following line is
						// formatted from one listener or bitrate field.
						format = ((trackInfo2.online != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + crlf
								+ getString(R.string.metadata_current_listeners,
										trackInfo2.currentListeners, trackInfo2.uniqueListeners) + crlf
								+ getString(R.string.metadata_peak_listeners,
										trackInfo2.peakListeners) + crlf
								+ getString(R.string.metadata_max_listeners,
										trackInfo2.maxListeners) + crlf
								+ getString(R.string.metadata_bitrate,
										trackInfo2.bitrate);
					} else {	// Empty result.
						trackInfoTitle = item.title;
						format = "";
					}
					trackInfoShoutcast = format;
					// Artist, album and year are set to "", so their rows are hidden in dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					/* Show the alert dialog with the track info. */
					showDialog(2);
					isNewBadHtml(item.uri);
				}
				
			});
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
	 * that track and logs a play event.
	 */
	@Override
	public final void onItemClick(final int view) {
		if (view < 0) {
			return;
		} else {
			playTrack(view);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio56667");
		}
		
	}
	
	/**
	 * The local list is reshuffled when SHUFFLE is chosen; the service's list is reshuffled only
	 * when no local list exists or its order differs from the local one. The mode is then stored,
	 * so the next getShuffleMode returns it.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
        Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
        }
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if ((mode == ShuffleMode.SHUFFLE) && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		/* Save the new shuffle mode. */
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is already stored when this method
				// returns.
				editor.commit();
			}
		}
		/* Show a toast with a message. */
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Gives the mode to the service first, then the local list, then the icon and the stored
	 * preference.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		/* Save the new repeat mode. */
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		/* Show a toast with a message. */
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateShuffleIcon(ShuffleMode mode) {
		// SHUFFLE keeps the current drawable in the default color; SEQUENTIAL sets the shuffle
		// drawable in the active color; any other mode gets the shuffle drawable in the active
		// color and returns early.
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color = defaultIconColor;
			switch (mode) {
				case SHUFFLE:
					/* Default icon color. */
					break;
					
				case SEQUENTIAL:
					/* Shuffle drawable, active icon color. */
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeIconColor;
					break;
					
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	

	private void updateRepeatIcon(RepeatMode mode) {
		// OFF shows the repeat drawable in the active color and ONE_TRACK shows the repeat-one
		// drawable in the default color. For ALL_TRACKS, the colorPrimary filter set in its case
		// is replaced by the filter applied after the switch, so it too ends in the default color.
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int color = defaultIconColor;
			switch (mode) {
				case OFF:
					/* Repeat drawable, active icon color. */
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeIconColor;
					break;
					
				case ONE_TRACK:
					/* Repeat one drawable, default icon color. */
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
					
				case ALL_TRACKS:
					/* Repeat drawable, default icon color. */
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
					
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The same listener serves both buttons, and callers tell them apart by the which argument; a
	 * back press goes to cancelListener instead.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Hands the manager a playlist built with the current modes and owner, then sends the four
	 * resource array ids so the manager expands the tracks and saves them to PLAYLIST_FILENAME;
	 * the result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		/* Expand the playlist in the background playlist manager service. */
		Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio56667_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.key = TRACKS_FILE;
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio56667_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56667_track_files);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56667_track_titles);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56667_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56667_track_types);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED when a stored playlist is returned and
	 * PLAYLIST_NOT_LOADED otherwise; maxAgeMillis is passed through unchanged.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		/* Load playlist in background. */
		Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.action.LOAD",
				null, this, Audio56667_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/*
	 * Refresh the list adapter.
	 */
	private void refreshList() {
		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap the playlist. The saved scroll position is applied
		// afterwards.
		if (recyclerView == null) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
        	int rowLayout = R.layout.audio_list_row_audio56667;
        	recyclerView.setAdapter(new PlaylistAdapter(this,
        			this, this, playlist, rowLayout));
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }

        loadListPosition();
        // Auto play runs only when the service is bound; otherwise onServiceConnected handles it.
        // A track from the intent is played only when the service is stopped, or paused on another
        // playlist.
        if ((playlist != null) && (audioService != null)) {
        	if (autoPlayTrack >= 0) {
        		boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped()
        				|| (audioService.isPaused() && !sameList)) {
        			// Start playing at autoPlayTrack.
        			playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	} else {
        		// Without a pending auto play this returns before clearing anything.
        		if (!autoPlayPending) {
        			return;
        		}
        		boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped()
        				|| (audioService.isPaused() && !sameList)) {
        			// Start playing at 0.
        			playTrack(0);
        		}
        	}
        	autoPlayPending = false;
        }
	}

	/**
	 * The current index moves even when no service is bound. With a service present, it gets this
	 * playlist and a play intent for the index, and is bound if no binding exists yet.
	 */
	private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so an index outside the adapter's range starts nothing.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setTimedStop(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null,
	                this, audioService.getClass());
			intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the cached view makes the next setTrackTitle find it again, and lets
			// updateSeekBar replace the title with the new now-playing text.
			titleView = null;
			
			/* Bind to the service if not bound yet, otherwise update the seek bar now. */
			if (!serviceBound) {
				bindRequested = true;
				// The bind uses the play intent itself; the seek bar is then updated by
				// onServiceConnected.
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	private static boolean isStoppedForTiming() {
		// Always false, so every setTimedStop call here passes false.
		return false;
	}

	private void setCurrentTime(String timeString) {
		// The view is looked up only once and then reused until onStop.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/* Set the track title and remember it as the status text. */
	private void setTrackTitle(String trackTitle) {
		// statusText changes even when the view is missing, so the saved state holds the latest
		// text.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			/* Do nothing. */
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			/* Do nothing. */
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int position,
				boolean userInput) {
			// Only user drags count. The service seeks only when it plays this playlist, while the
			// time label follows the drag whenever a service is bound.
			if (userInput) {
				if (audioService != null) {
		            if (isPlayingThisPlaylist()) {
		            	audioService.seekTo(position);
		            }
					setCurrentTime(TimeFormatter.format(position));
				}
			}
		}
	};
	
	/* Updates the seek bar every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		
		// Shows the service position and posts itself again after 1000 ms while the service keeps
		// playing, so the chain ends when playback stops. A position of -1 is passed to
		// setProgress, which ProgressBar clamps to 0.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
			    	int parcel = audioService.getCurrentPosition();
			    	if (parcel != -1) {
				    	seekBar.setProgress(parcel);
				        setCurrentTime(TimeFormatter.format(parcel));
				    } else {
				        seekBar.setProgress(parcel);
				        setCurrentTime("0:00");
				    }
					
				    if (audioService.isPlaying()) {
				    	seekBar.postDelayed(progressUpdater, 1000);
				    }
				}
			}
		}
	};

	private void updateSeekBar () {
			// With this playlist playing, the bar is enabled, sized to the duration and set to the
			// current position, the title is refreshed when missing, and the updater is started
			// while playing. Otherwise the bar is disabled, times read "0:00", the title reads
			// no_track and the rows are redrawn.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			if (seekBar != null) {
				if ((audioService != null) && isPlayingThisPlaylist()) {
					seekBar.setEnabled(true);
					if (audioService.hasTrack()) {
				    	seekBar.setMax(audioService.getDuration());
						if ((titleView == null) || (statusText == null)
								|| statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						int position = audioService.getCurrentPosition();
				    	if (position != -1) {
					    	seekBar.setProgress(position);
					        setCurrentTime(TimeFormatter.format(position));
					    } else {
					    	seekBar.setProgress(0);
					        setCurrentTime("0:00");
					    }
						int duration = audioService.getDuration();
						// A duration of -1 is shown as "0:00".
						setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
						
						if (audioService.isPlaying()) {
					    	seekBar.postDelayed(progressUpdater, 1000);
					    }
					} else {
						seekBar.setProgress(0);
					}
			    	seekBar.setOnSeekBarChangeListener(seekBarListener);
			        updatePlayButtons(audioService.isPlaying());
				} else { // Not playing this playlist.
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayButtons(false);
			        setCurrentTime("0:00");
			        setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
                    stopBlinking();
					/* Update all visible views. */
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				}
			}
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only when playing is true and the service plays this playlist; in
		// every other case the play button shows instead.
		boolean visible = false;
		if (playing) {
			if (isPlayingThisPlaylist()) {
				visible = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
        }
	}

	private void showToast(String message) {
		// Reuses one Toast, so a new message replaces the old one instead of queueing behind it.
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

	private Toast toast = null;
	/**
	 * Play hands this playlist to the service and starts it at the current index, or 0 without a
	 * playlist. Previous and next go through the service when it plays this playlist, and
	 * otherwise only move the local current index and redraw.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				/* Start playing the playlist at its current track. */
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
			        Intent intent = new Intent(audioService.getPlayAction(), null,
			                this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
			        startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio56667");
				}
			} else if (id == R.id.pause) {
				/* Pause the service. */
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
			                this, audioService.getClass());
		            startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				/* Stop the service. */
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
			                this, audioService.getClass());
		            startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
			                this, audioService.getClass());
		            startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
			                this, audioService.getClass());
		            startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				// Repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	private void loadListPosition() {
		// Reads the activity's own preferences, not PREFS_NAME, with 0 as the default position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, which is stored as 0; the player state and
			// current track are stored beside it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written only when a fetch is pending, so getParcelable in onCreate gives null otherwise.
		if (pendingItem != null) {
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is saved only while dialog 2 is showing; otherwise onCreate reads
		// the default 0.
		if (showingTrackInfo && (trackInfoView != null)) {       
            // Make sure to save the scrollY position of scrollview.
            final View top = trackInfoView.findViewById(R.id.scrollview);
            if (top != null) {
            	trackInfoScrollY = top.getScrollY();
            	outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(BUNDLE_KEY_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds the audio service once, binds the cache service and registers the three receivers,
		// then shows the seek bar state; with no service yet that is the idle state, and
		// onServiceConnected redraws it.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's return value records whether binding started.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
			// The DEFAULT category is added to each filter as well as the actions.
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app444886.Audio56667.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so it is restored after a return or a
		// rotation.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio56667_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		// Unbinding is needed even when only a bind was requested, because bindService registers
		// the connection before it connects.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels any running fetch, so a late result does not post into a destroyed screen.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With the menu built, the action view expands now; without it, progressWhenReady records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Also clears any pending request, so a menu built later shows no progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		/* Check the playlist manager's status when coming back. */
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio56667_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
			}
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is always shown as an action with its own icon; it is removed when
		// shareMenuEnabled is false.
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
		
		// The refresh item is kept only when needRefresh is set, and a progress asked for earlier
		// is shown now that the item exists.
		if (needRefresh) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry that matches each current mode; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL) ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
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
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for handled items; the shuffle entries leave ret false, so the superclass
		// also sees them.
		boolean ret = false;

		int id = item.getItemId();
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Audio56667.this, audioService.getClass());
					startService(serviceIntent);
				}
				ret = true;
				break;
				
			case R.id.goto_current_track:
				// An offset of 0 puts the current track's row at the top of the list.
				if (playlist != null && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ret = true;
				break;

			case R.id.refresh:
                // The list position is saved before expanding, so the refreshed list can open at
                // the same row.
                saveListPosition();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio56667");
                ret = true;
                break;
            
            case R.id.share: {
                String trackLabel = "";
                // With a track in the service, the text is listening_to around the now-playing
                // title, then a space and the URI when the item may be shared; without one, the
                // current list item is labelled; with nothing at all, listening_to around the app
                // name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem currentFile = audioService.getCurrentItem();
                    if ((currentFile != null) && currentFile.isShareable()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";	// Space between track label and stream URI.
                        }
                        trackLabel += currentFile.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(trackItem);
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, ResourceNames.getAppName(this, licensedPackage));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                ret = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries do nothing, and leave ret false, when there is no playlist.
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
			default:
				break;
		}
		
		return ret || super.onOptionsItemSelected(item);
	}


	/* Add a context menu to tracks. */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int view) {
		// Each entry's item id is the track position, and its group id picks the action: 6 info, 1
		// ringtone, 2 notification sound, 3 alarm, 4 share; the cache service adds its own
		// entries, and onContextItemSelected also handles groups 11 to 19.
		if ((playlist != null) && playlist.isValidIndex(view)) {
			AudioItem item = playlist.getItem(view);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                MenuItem menuItem = menu.add(6, view, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setAsRingtoneOrSound.
			if (ringtoneEnabled && hasTelephony()) {
				MenuItem menuItem = menu.add(1, view, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				MenuItem menuItem = menu.add(2, view, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				MenuItem menuItem = menu.add(3, view, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				MenuItem menuItem = menu.add(4, view, 0, R.string.audio_context_menu_share);
			}
			if (item != null && cacheService != null) {
				cacheService.addMenuItems(menu, item, view);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			// This value is the track position from the item id, not a ringtone type; it travels
			// as the ringtoneType argument and pendingRingtoneType until setAsRingtoneOrSound uses
			// it as the index.
			int ringtoneType = itemId;
			switch (item.getGroupId()) {
			case 1:	/* Ringtone */
				if (ringtoneEnabled) {
					// With the write-settings grant present, the storage check runs at once;
					// otherwise the user is first sent to the system settings screen.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_RINGTONE, ringtoneType);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, ringtoneType);
					}
				}
				break;
			case 2:	/* Notification Sound */
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, ringtoneType);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, ringtoneType);
					}
				}
				break;
			case 3:	/* Alarm Sound */
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, ringtoneType);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, ringtoneType);
					}
				}
				break;
			case 4:	/* Share */
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(ringtoneType);
						if (audioItem != null) {
							String trackLabel = buildTrackLabel(audioItem);
				            if (trackLabel.length() == 0) {
				            	trackLabel = getString(R.string.listening_to, ResourceNames.getAppName(this, licensedPackage));
				            }
			                intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							/* Could not get selected item. */
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						/* No playlist. */
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					/* Launch intent. */
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Sets the track as pending before showDialog(3), whose onPrepareDialog starts the
			// fetch.
			case 6:	/* Track Info. */
				AudioItem audioItem = null;
				if ((playlist != null) && ((audioItem = playlist.getItem(ringtoneType)) != null)) {
					pendingItem = audioItem;
					showDialog(3);
				}
                break;
            case 11: {    /* Download and play. */
                if (playlist != null) {
                    AudioItem track = playlist.getItem(ringtoneType);
                    if ((track != null) && track.isDownloadable() && !track.type.isStream()) {
                        // Separate request codes keep the two PendingIntents apart, because
                        // PendingIntents that differ only in extras would otherwise match one
                        // another.
                        int requestId = RequestCodes.next();
                        Playlist trackPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent trackIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY",
                                null, this, AudioService.class);
                        trackIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", ringtoneType);
                        trackIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null) {
                            trackIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        trackIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio56667_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent for reloading the playlist file goes along with the play
                        // intent.
                        Intent loadIntent = Audio56667_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        trackIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestId, trackIntent, 0);
                        if (intent != null) {
                            // A bound cache service gets the play PendingIntent with the download;
                            // otherwise the cache service is started with the URI and the same
                            // PendingIntent as its autoplay intent.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, intent);
                            } else { // Start service.
                                Intent startIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.uri);
                                startIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", intent);
                                /* Start downloading the file. */
                                startService(startIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio56667");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {   /* Cache for later. */
                if (playlist != null) {
                    AudioItem track = playlist.getItem(ringtoneType);
                    if ((track != null) && track.isDownloadable() && !track.type.isStream()) {
                        // Downloads the file without playing it; an unbound cache service is
                        // started with autoplay false.
                        if (cacheService == null) { // Start service.
                            Intent startIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.uri);
                            startIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                            startService(startIntent);
                        } else {
                            cacheService.download(track.uri);
                        }
                    }
                }
                break;
            }
            case 13: {   /* Remove from cache. */
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(ringtoneType);
                    if (track != null) {
                        // Removing from the cache cancels that track's download in the cache
                        // service.
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14: 	/* Start Here. */
            case 15: { /* Play This Track. */
				// Groups 14 and 15 both play the chosen track.
				if (ringtoneType != RecyclerView.NO_POSITION) { 	
					playTrack(ringtoneType);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio56667");
				}
                break;
            }
            case 16: {	/* Pause the track if it is the current track of this playlist. */
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ringtoneType)) {
					audioService.startPosition = 0;
					audioService.setTimedStop(isStoppedForTiming());
			        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
			                this, audioService.getClass());
		            startService(serviceIntent);
				}
                break;
            }
            case 17: {	/* Stop the track if it is the current track of this playlist. */
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ringtoneType)) {
					audioService.startPosition = 0;
					audioService.setTimedStop(isStoppedForTiming());
			        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
			                this, audioService.getClass());
		            startService(serviceIntent);
				}
                break;
            }
            case 18: { /* Rewind to the start. */
				if ((audioService != null) && (playlist != null)) {
	                boolean success = false;
					// The current track is sought to 0 and its stored progress cleared; for any
					// other track only the stored progress is cleared, which needs the cache
					// service. Rows redraw only when one of these was done.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ringtoneType)) {
						audioService.startPosition = 0;
						audioService.setTimedStop(isStoppedForTiming());
						audioService.seekTo(0);
		                if (cacheService != null) {
		                    cacheService.setProgress2(playlist.getUri(ringtoneType), 0);
		                }
						success = true;
					} else if (cacheService != null) {
	                    cacheService.setProgress2(playlist.getUri(ringtoneType), 0);
	                    success = true;
					}
					if (success) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
							adapter.notifyDataSetChanged();
				        }
					}
				}
                break;
            }
            case 19: { /* Delete the cached file. */
                if (playlist != null) {
                    AudioItem track = playlist.getItem(ringtoneType);
                    if (track != null) {
                        // Deletion goes to the bound cache service, or starts the service with a
                        // DELETE intent when it is not bound.
                        if (cacheService == null) { // Start service.
                            Intent startIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.uri);
                            startService(startIntent);
                        } else {
                            cacheService.deleteCache(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
			}
			// Returned for any handled group; an item id of -1 skips the dispatch and goes to the
			// superclass.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		/* Handle request code. */
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingRingtoneType != -1)) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Each request code picks a ringtone type, and pendingRingtoneType supplies the track
		// position; the pending fields are cleared after any code, including ones passed to the
		// superclass.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
            {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					/* Permission has been granted. Set the ringtone/sound. */
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
            }
			case REQUEST_SET_NOTIFICATION_SOUND:
            {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					/* Permission has been granted. Set the ringtone/sound. */
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
            }
			case REQUEST_SET_ALARM_SOUND:
            {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					/* Permission has been granted. Set the ringtone/sound. */
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
            }
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the request first so the permission result can resume it. Without the storage grant,
	 * a rationale dialog or the system prompt follows; with it, the sound is set at once and the
	 * stored request is cleared.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int ringtoneType) {
        pendingPermissionRequest = requestCode;
    	pendingRingtoneType = ringtoneType;
		// Check storage permission and request.
		boolean storagePermission = android.support.v4.content.ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if (!storagePermission) {
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								/* Request the permission. */
								ActivityCompat.requestPermissions(Audio56667.this,
						                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                pendingPermissionRequest);
								break;
								
							case Dialog.BUTTON_NEGATIVE:
				                default:
								pendingPermissionRequest = -1;
						    	pendingRingtoneType = -1;
								break;
						}
						
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
				    	pendingRingtoneType = -1;
					}
					
				});
	        } else {
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	        }
		} else {
			switch  (requestCode) {
            case REQUEST_SET_RINGTONE:
            {
				/* Permission has been granted. Set the ringtone/sound. */
				setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
            }
			case REQUEST_SET_NOTIFICATION_SOUND:
            {
				/* Permission has been granted. Set the ringtone/sound. */
				setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
            }
			case REQUEST_SET_ALARM_SOUND:
            {
				/* Permission has been granted. Set the ringtone/sound. */
				setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
            }
			default:
				break;
			}
	        pendingPermissionRequest = -1;
	    	pendingRingtoneType = -1;
		}
	}

    /**
     * Builds the title with any artist, album and year in parentheses, then the URI when the item
     * may be shared, and wraps the result in listening_to. For example, title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)" before wrapping; a track without a title falls back to
     * its URI.
     */
    private String buildTrackLabel(AudioItem trackItem) {
        String labelText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                labelText = trackTitle;
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;
                boolean commaNeeded = false;
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty.
                boolean attributesFound = ((trackArtist != null) && (trackArtist.length() > 0))
                        || ((trackAlbum != null) && (trackAlbum.length() > 0))
                        || ((trackYear != null) && (trackYear.length() > 0));
                if (attributesFound) {
                    labelText += " (";
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        labelText += trackArtist;
                        commaNeeded = true;
                    }
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (commaNeeded) {
                            labelText += ", ";
                            commaNeeded = false;
                        }
                        labelText += trackAlbum;
                        commaNeeded = true;
                    }
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (commaNeeded) {
                            labelText += ", ";
                            commaNeeded = false;
                        }
                        labelText += trackYear;
                        commaNeeded = true;
                    }
                    labelText += ")";
                }
                if (trackItem.isShareable()) {
                    if (labelText.length() > 0) {
                        labelText += " ";
                    }
                    labelText += trackItem.uri;
                }
            } else {    // Empty name. Just use the file name.
                String trackUri = trackItem.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    labelText = trackItem.uri;
                }
            }
        }
        // An empty label comes back as "", so callers can fall back to the app name.
        return labelText.length() > 0 ? getString(R.string.listening_to, labelText) : labelText;
    }

    private boolean hasTelephony() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
	
}
