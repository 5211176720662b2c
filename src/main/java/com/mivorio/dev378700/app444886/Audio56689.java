/*
 * Runs one playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService by starting it with action
 * intents and by listening to its local broadcasts. onStart binds the playback and cache services
 * and registers three local receivers, and onStop undoes each of these, so service updates reach
 * the screen only while it is started. Loading, expanding and saving run in
 * Audio56689_PlaylistManager, which passes playlists both ways through a static shared slot that
 * is read after its LOADED or EXPANDED broadcast. Shuffle and repeat modes, the list position and
 * the track-info dialog each persist separately.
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

public class Audio56689 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Named preferences file read and written through getPrefs, holding only the shuffle and
     * repeat modes. The list position, player state and current track go to the activity's own
     * getPreferences file instead, so the two sets are stored apart.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev378700.app444886.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Keys for the onSaveInstanceState and onCreate round trip. They carry the track-info dialog
     * fields, the last stream URL that gave no info, the status text and the refresh-action flags
     * across a configuration change.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_CONTENT = "LastBad7Html";
    private static final String BUNDLE_KEY_TRACK_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch extras read in onCreate. An AutoPlayTrack index of -1 (the default) means no track
     * was requested, and fromNotification suppresses the play-on-start behaviour.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev378700.app444886.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev378700.app444886.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev378700.app444886.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev378700.app444886.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev378700.app444886.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev378700.app444886.extra.AUTOPLAY";

    /**
     * Actions sent by the audio service and matched by AudioServiceReceiver. They are registered
     * through LocalBroadcastManager, so only broadcasts sent inside this process are received.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app444886.broadcast.ERROR";

    /**
     * Outcome broadcasts from SetRingtoneService, turned into toasts by SetRingtoneReceiver.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev378700.app444886.SetRingtoneService.ERROR";

    /**
     * Replies from the playlist manager. LOADED and EXPANDED mean a playlist is waiting in the
     * manager's shared slot, and NOT_LOADED makes the receiver fall back to expanding from
     * resources.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.broadcast.ERROR";

    /**
     * Used only when the cache service is not bound. The download or delete request is then sent
     * by starting AudioCacheService with one of these actions instead of calling it directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev378700.app444886.AudioCache.action.DELETE";

    /**
     * Kept apart from the permission request codes 1 to 3 so onActivityResult can tell a return
     * from the system settings page from any other result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request codes for the permission requests and the matching context menu groups.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each value doubles as the permission request code, so onRequestPermissionsResult can map the
     * code back to the sound type without any extra state.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. The group decides the action in onContextItemSelected, while the
     * item id of each entry carries the playlist index of the row, so one number identifies the
     * action and the other the track.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences each time the activity
     * becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours start equal; applyThemeColors replaces them once the toolbar theme is known,
     * giving active controls the toolbar text colour and inactive indicators a derived one.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once and the
     * share actions use it when a track yields no text.
     */
    private int appNameId = -1;
    /**
     * Mirrors the text last put in the title view through setTrackTitle. Other code compares it
     * with the no_track string to decide whether the title may be overwritten, and it is saved in
     * the bundle.
     */
    private String statusText;

    /**
     * The sound request that waits for a permission answer: the request type (1 to 3) and the
     * playlist index. -1 in either means nothing is pending; every outcome path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * True while the track-info dialog is meant to be visible. It is saved in the bundle so that,
     * after recreation, onPrepareDialog refills the dialog from the saved fields.
     */
    boolean showingTrackInfo;

    /**
     * Null until the options menu exists or when the refresh entry was removed.
     * startProgressWhenReady records a start request made while it was null, and
     * onCreateOptionsMenu honours it later.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Each switch starts true. Each one decides whether its context-menu entry is added and is
     * checked again when that entry is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blinker objects and flag
    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes the time
     * blink while playback is paused; stopBlinking stops it and forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is unwrapped to the service instance through its reference; the null
            // checks on audioService that follow cover an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Blinking is not kept across binds, so it is restarted here when the service is
            // already paused on this screen's playlist.
            boolean isCurrent = isPlayingThisPlaylist();
            if (audioService != null && isCurrent && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // When the service already holds a non-empty playlist that matches this one, the
            // activity adopts the service's instance so both share one current index and state;
            // otherwise the service is given this playlist. A non-matching, non-empty service list
            // is left as it is.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && (p.size() != 0)) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto play may only start when the service is stopped, or paused on some other
                // playlist, so playback the user already started is never cut off.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index from the launch intent wins over play-on-start. Both flags are
                // cleared whether or not playback started, so a later rebind does not replay.
                // Example: launched with AutoPlayTrack 3 while the service is stopped gives
                // playTrack(3).
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                        if (mayAutoPlay) playTrack(0);
                        autoPlayOnStart = false;
                    }
            }
            // The indicators are redrawn now that the service is connected, using the saved modes
            // or, failing those, the playlist's or the service's.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; onStop decides on unbinding from serviceBound and
            // bindingPending.
            serviceBound = false;
        }

    };

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is unwrapped the same way as for the audio service; cacheBound is set
            // here as well as from the bindService result in onStart.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both file calls come before the task starts, so the task works on the cache as these
            // calls leave it.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56689_cache.dat");
            // A fresh task is created for each connection because an AsyncTask runs only once. Its
            // activity field must be set before execute, since doInBackground reads the playlist
            // and both services through it; onStop cancels it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio56689.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    /**
     * Kept so onStop can cancel the running cache reconciliation.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheManager cacheManager;
    /**
     * True once bindService succeeded for the cache service; onStop unbinds only when it is set.
     */
    private boolean cacheBound;

    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection has not yet arrived. onStart skips a
     * second bind while it is set, and onStop unbinds when either flag is set.
     */
    private boolean bindingPending = false;

    /**
     * One toast is reused so rapid messages replace each other instead of queueing up.
     */
    private Toast toast = null;

    /**
     * Non-null means registered. onStart creates and registers each receiver, and onStop
     * unregisters it and clears the field, so each registration is paired with one unregistration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;


    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * play once the service and playlist are both available.
     */
    private boolean autoPlayOnStart;
    /**
     * Playlist index requested by the launch intent, or -1. refreshList and onServiceConnected
     * each consume it and reset it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display when the activity was created.
     */
    private int displayRotation = -1;

    /**
     * State of the track-info dialog. The fetch or the fallback fills these fields,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, or null. It is non-null only while the progress dialog
     * is up, which is why onCreate treats a saved value as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    PendingTask pendingTask;
    /**
     * URL of the last stream that gave no info. volatile makes writes on any thread visible to the
     * reads in isNewBadContent.
     */
    volatile String lastBadContent;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread
     * even when the poster runs elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Loads the playlist.
     */
    private void loadPlaylist(long maxAge) {
        // Start an asynchronous request to load and return the playlist.
        Intent loadIntent = new Intent("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.LOAD", null, this, Audio56689_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist, so a saved or expanded
        // playlist is what a later load finds. The maximum age lets the manager reject an older
        // file; onCreate passes 86400000 ms (24 hours) or 0.
        loadIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56689_playlist.json");
        loadIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The reply arrives as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver, which
        // then takes the playlist from the shared slot or expands it.
        startService(loadIntent);
    }

    /**
     * Sets the dialog fields if showing track info.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String title;
        // Artist, album and year are never filled by this method, so they stay empty and
        // onPrepareDialog hides those sections.
        String artist = "";
        String album = "";
        String year = "";
        String shoutcastInfo = "";
        // Both null and the shared empty instance (compared by identity) mean no stream info,
        // leaving only the item's own title and description.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineEnd = System.getProperty("line.separator");
            // The current song is put below the station title after a blank line. Example: station
            // title "Radio", song "Tune" gives "Radio", two line separators, then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
                title = audioItem.title + lineEnd + lineEnd + trackInfo.getSongTitle();
            } else {
                title = audioItem.title;
            }
            // Builds five lines joined by the system line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = getString(trackInfo.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + lineEnd +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnd +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnd +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            title = audioItem.title;
        }

        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcastInfo;
        trackInfoDescription = audioItem.description;
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress() {
        pendingTask = null;
        trackInfoItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void prepareTrackInfoDialog() {
        // Without removeDialog, showDialog would reuse the old dialog instance; removing it makes
        // onCreateDialog inflate a new trackInfoView, which onPrepareDialog then fills.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The dialog's text opens at its top. */
    void applyTrackInfoToViews() {
        // onPrepareDialog posts a scroll to this value, so resetting it here opens the text at the
        // top instead of at the last saved position.
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track info.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch is over once its result is here, so the pending fields are cleared at once;
        // otherwise onSaveInstanceState would save an item whose fetch already finished.
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted through the main-thread handler so the dialog calls run on the UI thread
            // whatever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes first, then the fields are set and showingTrackInfo
                    // raised before showDialog, because onPrepareDialog fills the views only when
                    // that flag is set.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadContent(item.uri);
                }
            });
        }
    }

    /**
     * Assigns the icon and color of the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any
            // other value restore the plain shuffle icon with the inactive tint.
            switch (playlistMode) {
                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets the current shuffle mode on the playlist and the audio service, updates the shuffle indicator, saves
     * the shuffle mode for use on next run, and displays a toast.
     * @param shuffleMode
     * @param message
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Turning shuffle on reorders the activity's list; switching to SEQUENTIAL only sets the
        // field, and no reordering happens here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null? audioService.getPlaylist(): null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity's
                // list, or when the activity has none, which avoids shuffling twice when the first
                // shuffle already gave both the same order.
                if (playlist != null? !p.hasSameOrder(playlist): true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name. savedShuffleMode reads it back with valueOf, so
                // renaming a ShuffleMode constant would make valueOf throw for a name saved
                // earlier.
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }
        // The options-menu path passes null, so choosing a mode there shows no toast, while the
        // indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat indicator based on the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and unknown values show the plain repeat icon tinted inactive; ONE_TRACK
            // switches to the repeat-one icon; ALL_TRACKS shows the plain icon tinted active, so
            // the colour tells OFF and ALL_TRACKS apart.
            switch (repeatMode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode in the audio service and the playlist, updates the indicator, saves the mode
     * and displays a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to both holders: the service through its setter and the activity's
        // playlist through the field, so it holds whichever list plays next.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; savedRepeatMode parses it back with valueOf, so the
                // names of the stored constants must stay stable.
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a confirmation dialog with the specified message.
     * @param message
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument, while
        // dismissing with back or a touch outside goes to the cancel listener. Both callers clear
        // the pending request in these cases.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Updates the play and pause button visibility based on the service and flag parameters.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only when the caller reports playback and the service is playing this
        // screen's playlist; when another list plays, this screen shows play.
        boolean isCurrent = isPlaying && isPlayingThisPlaylist();

        // The buttons are looked up lazily and cached, so the method works whether or not onCreate
        // has run its lookups.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A task that brings the cache status of the playlist items up to date.
     */
    final class PlaylistCacheTask extends AsyncTask  {

        /**
         * Set by cacheConnection before execute; the raw AsyncTask type makes the parameters and
         * the result plain Objects, and the result is always a Boolean.
         */
        Audio56689 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache status or retained mark changes, so onPostExecute
            // redraws the list only when needed.
            boolean updated = false;
            Playlist p = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService audio = activity.audioService;
            if (p != null && cache != null) {
                // Retained marks are kept only when NetworkState.isWifi() is true and the file
                // exists, while queued downloads restart when NetworkState.isConnected() is true.
                boolean includeCached = NetworkState.isWifi();
                boolean includeDownloads = NetworkState.isConnected();
                if (audio != null) {
                    // When the service plays another list, currentItem is the empty item, so
                    // isSameTrack is false for every row and no row is marked as playing.
                    boolean isCurrent = p.matches(audio.getPlaylist());
                    AudioItem currentItem = isCurrent? audio.getCurrentItem(): AudioItem.empty();
                    // The loop checks isCancelled on each pass, so onStop cancelling the task
                    // stops it between items.
                    for (int i = 0, count = p.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (cache.isDownloaded(key)) {
                                CacheItem cacheItem = cache.getCacheItem(key);
                                // A retained entry loses its mark as soon as the network test
                                // fails or its file is gone from disk.
                                if (cacheItem.retained) {
                                    if (!(includeCached && Audio56689.isCachedFile(cache, cacheItem.fileName))) {
                                        cache.setRetained(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (includeCached && Audio56689.isCachedFile(cache, cacheItem.fileName)) {
                                        cache.setRetained(key, true);
                                    } else {
                                        cache.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are sent to the downloader again only with a
                                // connection and only for downloadable items that are not live
                                // streams.
                                if (includeDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !current) {
                                        cache.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Outside the downloaded test, so even entries that were never
                            // downloaded get the live status. A stopped service leaves the status
                            // unchanged.
                            if (isCurrent && current) {
                                if (audio.isPlaying()) {
                                    if (audio.isStreaming()) {
                                        cache.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audio.isPaused()) {
                                    cache.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the retained and downloaded marks are
                    // reconciled; playback statuses are left alone.
                    for (int i = 0, count = p.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cache.isDownloaded(key)) {
                                CacheItem cacheItem = cache.getCacheItem(key);
                                if (cacheItem.retained) {
                                    if (!(includeCached && Audio56689.isCachedFile(cache, cacheItem.fileName))) {
                                        cache.setRetained(key, false);
                                    } else {
                                        // A retained entry that still passes the test needs no
                                        // change, so continue skips setting updated.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (includeCached && Audio56689.isCachedFile(cache, cacheItem.fileName)) {
                                        cache.setRetained(key, true);
                                    } else {
                                        cache.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Any other downloaded state is not touched without the audio
                                    // service.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground, and a task cancelled in onStop leaves the
            // list alone.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                        if (ra != null) {
                            // A full redraw is used because any row may have changed status during
                            // the pass.
                            ra.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * If external storage is not mounted, don't try to set anything.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or a removed card makes startSetRingtone
        // refuse with a toast.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the text to share for the specified item.
     * @param item
     * @return
     */
    private String describeItem(AudioItem item) {
        // An item with a title gives the title plus a bracketed list of the parts present.
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items also get a space and their URI appended, so the shared text points
                // at the source.
                boolean fileName = item.isRemote();
                if (fileName) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the URI alone is used, remote or not; with neither, the text
                // stays empty and the caller substitutes the app name.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in listening_to; an item with neither title nor URI yields
        // an empty string.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;

        return text;
    }

    // region Methods to check for and change app permissions at runtime.


    /**
     * Checks for WRITE_EXTERNAL_STORAGE permission every time it sets a sound. Asks for the permission,
     * showing a rationale first if needed, or performs the operation if the permission is granted.
     *
     * @param requestType
     * @param index
     */
    private void setSoundWithPermission(int requestType, int index) {
        // Save the specifics of the request if we need to ask for permission
        pendingType = requestType;
        // Stored before the permission check because, when a request is made, the answer arrives
        // later in onRequestPermissionsResult, which reads pendingIndex.
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // A rationale is shown first when the system asks for one. OK then requests the
                // permission with pendingType as the request code, while Cancel or dismissal
                // clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio56689.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {

                // The request type is used as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {

            // Execute the operation
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Retries the pending operation once the permission to write to external storage has been granted.
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is one of the REQUEST_SET constants. An empty grantResults array, as
        // for an interrupted request, is treated as a denial.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the index saved by setSoundWithPermission, since the callback carries
                    // only the request code.
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes not sent by this screen go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // In any case, reset the parameters to the default values.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the user to grant permission to write system settings, launching the Manage System Settings
     * page for the app if the user agrees.
     * @param requestType
     * @param index
     */
    private void requestWriteSettings(int requestType, int index) {
        // Save the specifics of the request if we need to ask for permission
        pendingType = requestType;
        // Saved so the sound can be set after the user returns from the settings page.
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system page for this app, and the answer comes back
                                // in onActivityResult with REQUEST_WRITE_SETTINGS.
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                                startActivityForResult(manageIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Called when the user returns from the Manage System Settings page. Retries the pending operation
     * if the permission to write settings has been granted.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the permission is read back with canWriteSettings, since
        // the user's choice is known only from the setting itself.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Retry the original operation
                if (pendingType != -1 && pendingIndex != -1) {
                    // Carries on with the storage-permission step, so the sound is set only after
                    // both permissions are in place.
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // super is called for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if the app has permission to write to system settings or if it is not Marshmallow.
     * @return Returns true if the app has permission to write to system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; on older systems writing settings was
        // granted at install time, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
                Settings.System.canWrite(this): true;
    }

    // endregion

    /**
     * Shows the playlist in the list, restores the list position and starts any pending auto play.
     */
    private void refreshList() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio56689));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        // Auto play needs both a playlist and the service; when the service is not bound yet,
        // onServiceConnected performs the same steps.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped or paused on another list.
                // Example: AutoPlayTrack 2 while the service is paused on this same list starts
                // nothing, but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns early and autoPlayOnStart is left as it
                // is.
                return;
            }
            // Reached after either auto-play branch, so a track-index request also clears
            // play-on-start.
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, or else the mode of the playlist or the service, or OFF.
     * @return the current repeat mode.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode supplies OFF when nothing is stored, so the playlist and service values
        // are reached only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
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

    /**
     * Returns the saved shuffle mode, or else the mode of the playlist or the service, or SEQUENTIAL.
     * @return the current playlist mode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // As with the repeat mode, the saved value (default SEQUENTIAL) wins whenever the
        // preferences exist.
        Playlist.ShuffleMode playlistMode = savedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Returns the saved repeat mode from the shared preferences, or null if the preferences are not available.
     * @return the saved repeat mode.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored string is not an exact
            // RepeatMode constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Returns the saved playlist mode from the shared preferences, or null if the preferences are not available.
     * @return the saved playlist mode.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same parsing as the repeat mode: an unknown stored name makes valueOf throw.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListIndex() {
        // Reads the per-activity preferences file, not the one from getPrefs. A missing entry
        // gives 0, the top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list state
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save the index of the first completely visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        // The player state and the current index are stored alongside the list
                        // position whenever a playlist exists.
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt(CURRENT_TRACK_KEY, currentTrack);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the current list is the same as the list being played.
     * @return Returns true if the current list is the same as the list being played.
     */
    private boolean isPlayingThisPlaylist() {
        // Uses Playlist.matches rather than identity, so a reloaded copy of the same playlist
        // still counts as the one being played.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true unless the device is known to have no phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns the name of the type of sound
     * @param type
     * @return
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are valid; any other value throws
        // IllegalArgumentException.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Updates the controls by updating the track title, the play/pause button states, and seekbar if this instance
     * is using the currently active playlist.
     */
    private void updateControls() {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only when the service plays this screen's playlist; otherwise
            // every control is reset below.
            boolean switchable = audioService != null && isPlayingThisPlaylist();
            if (switchable) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The title is overwritten only when there is no title view, no status text or
                    // only the no_track text, so an error message set from a broadcast is kept.
                    // playTrack clears titleView to force this refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String titleText = audioService.getNowPlayingText();
                        setTrackTitle(titleText);
                    }
                    String currentStr = "0:00";
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown, shown as 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentStr = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentStr);
                    String totalStr = "0:00";
                    total = audioService.getDuration();
                    if (total != -1) {
                        totalStr = TimeFormatter.format(total);
                    }
                    setTotalTime(totalStr);
                    // Starts the one-second progress loop while playing; progressUpdater reposts
                    // itself after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. fromUser filters out the setProgress
                // calls from the updater and broadcasts, so only a drag seeks the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The service seeks only while this list is still current, but the
                            // time label follows the drag either way.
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
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reposts itself after 1000 ms while the service plays. Pausing or stopping
            // ends the loop, and so does onStop clearing seekBar, since the null check then skips
            // the repost.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts playback of the selected item within the playlist, binding to the service if it isn't bound yet.
     * @param track the index of the track to play
     */
    private void playTrack(int track) {
        if (playlist != null) {
            // The activity's index is set first because the same playlist object is handed to the
            // service below.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a track index the adapter has no item for starts
        // nothing.
        AudioItem newItem = recyclerViewAdapter != null? (AudioItem) recyclerViewAdapter.getItem(track): null;
        if (newItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // Started as well as bound, so playback can go on after the activity unbinds in
                // onStop; the track index travels in the intent.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra(EXTRA_TRACK_INDEX, track);
                startService(serviceIntent);
                // Clearing the cached title view makes updateControls take the service's
                // now-playing text for the new track.
                titleView = null;
                // When not yet bound, updateControls runs from onServiceConnected instead.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Sets the text of the current time view.
     * @param currentTime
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
     * Sets the text of the total time view.
     * @param totalTime the total time as text.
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
     * Sets the title of the track labeled as current.
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the bundle and the no_track
        // comparisons see the latest title.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Returns the name of the analytics event.
     * @return the name of the event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources and save it afterwards.
     */
    private void expandPlaylist() {
        // The current modes are captured now so the expanded list keeps the user's shuffle and
        // repeat choices.
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist.RepeatMode repeatMode = currentRepeatMode();

        Intent expandIntent = new Intent("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56689_PlaylistManager.class);

        // The builder's configuration travels through the manager's static shared slot, while the
        // intent carries only resource ids and file options.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio56689/playlist_24";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.ownerClassName = getClass().getName();
        Audio56689_PlaylistManager.setSharedPlaylist(builder.build());

        // Pass on the configuration for the expander
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56689_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56689_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56689_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56689_track_types);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56689_playlist.json");
        // Saving after expanding writes the playlist file, so a later loadPlaylist can use it
        // instead of expanding again.
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The refresh indicator runs until the EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        startRefreshProgress();
    }

    /**
     * Saves the playlist items.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev378700.app444886.Audio56689.PlaylistManager.action.SAVE", null, this, Audio56689_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56689_playlist.json");
        // Hand the playlist to the playlist manager.
        Audio56689_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Turns off blinking and shows the current time view.
     */
    private void stopBlinking() {
        // Visibility is forced back on because the blinker may have stopped at the invisible
        // phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a message in a reused toast. Null or an empty string shows nothing.
     * @param message
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text, and each later message replaces that
                // text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void applyThemeColors(int toolbarThemeColor) {
        // -1 means no colour was given, so the toolbar's text colour is read from the toolbar
        // theme overlay; without an overlay, activeColor keeps its previous value.
        if (toolbarThemeColor == -1) {
            int toolbarOverlayId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarOverlayId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarOverlayId));
                activeColor = toolbarThemeColor;
            }
        }
        else {
            activeColor = toolbarThemeColor;
        }

        // Inactive starts equal to active and, when the overlay exists, is derived from it.
        inactiveColor = activeColor;
        int toolbarOverlayId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarOverlayId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarOverlayId), activeColor);
        }

        // Apply the color to the various views.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * Set the sound of the specified type to the item at the index requested in the playlist.
     * @param index the index of the item to set
     * @param soundType the type of sound to set
     */
    private void startSetRingtone(int index, int soundType) {
        // The checks run in order: mounted storage, a playlist, a valid index and item, not a live
        // stream, then the ringtone rule. Each failure ends with its own toast.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (isPhoneDevice() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService does the work; its outcome comes back as a
                        // RINGTONE_SET or ERROR broadcast, shown by SetRingtoneReceiver while the
                        // activity is started.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);

                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(
                    "Audio",
                    "Play",
                    "Audio56689");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index, and each uses the index as item id so
        // onContextItemSelected can find the track again.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists; a null item gets the
                // generic header.
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the switch and a phone device.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(GROUP_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
            // When the cache service is bound, it adds its own entries for this item and index.
            if (item != null && cacheService != null) {
                cacheService.addMenuItems(menu, item, index);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56689_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles the player control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                
                // Play hands the playlist to the service and resumes at the playlist's current
                // index, or 0 without a playlist. This path does not bind, so it needs a connected
                // service.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null? playlist.getCurrentIndex(): 0);
                        serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(
                                "Audio",
                                "Play",
                                "Audio56689");
                    }
                    break;

                // Pause and stop send only the action; the resulting state arrives later as a
                // STATE_CHANGED broadcast.
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // When the service plays this list it moves the track itself; otherwise only the
                // local current index moves and the rows are redrawn, with no playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) {
                                ra.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            // Same as previous, with a MANUAL advance trigger passed to the
                            // playlist.
                            playlist.next(Playlist.AdvanceTrigger.MANUAL);
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) {
                                ra.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Change the state of the shuffle mode to its opposite.
                    Playlist.ShuffleMode playlistMode = currentShuffleMode();
                    // Toggles between the two modes; any mode that is not SEQUENTIAL counts as on
                    // and is turned off.
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        playlistMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Step through the states: OFF, ONE_TRACK, ALL_TRACKS, OFF, etc.
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            // Change to ONE_TRACK
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            // Change to ALL_TRACKS
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            // Change to OFF
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 means the entry did
        // not come from a row, so the superclass handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // The settings permission is checked first, then the storage permission.
                    // Example: on API 23 or later without the settings permission, a dialog opens
                    // the settings page, and onActivityResult then resumes with
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;

            case GROUP_SHARE_TRACK:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    String selectedItem = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            selectedItem = describeItem(audioItem);
                            // An item that gives no text is shared as "listening to" with the app
                            // name.
                            if (selectedItem.length() == 0) {
                                String appName = ResourceNames.getAppName(this, appNameId);
                                selectedItem = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the track and plays it when the download is done.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones;
                        // with flags 0, an equal intent with the same request code would give back
                        // the existing PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        // The play intent carries the index, the playlist id, the manager's action
                        // prefix, the title and a PendingIntent that reloads the playlist file, so
                        // playback can start after the download even if this activity is gone.
                        Intent playIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56689_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio56689_PlaylistManager.createLoadIntent(this, "Audio56689_playlist.json");
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with the download action and the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(
                                    "Audio",
                                    "Play",
                                    "Audio56689");
                            // Success leaves the case here, so the error toast below is reached
                            // only when the PendingIntent is null.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same fallback as above: start the cache service with an intent when it
                        // is not bound, without autoplay.
                        if (cacheService == null) {
                            Intent newCacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            newCacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            newCacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(newCacheIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; when it is not bound, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_PLAY:
            case GROUP_PLAY_STREAM:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                    "Audio",
                    "Play",
                    "Audio56689");
                break;

            case GROUP_PAUSE:
                // Pause and stop act only when this row is the current track of the list the
                // service plays, so another row's entry cannot stop unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Moves the playback position of the track back to the start.
            case GROUP_RESET_POSITION:
                // The current track is sought to 0 and its saved progress cleared; for any other
                // track only the stored progress is cleared, which needs the cache service. The
                // audio service must be bound in both cases.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound service, or else starts the cache service with the delete
            // action.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteCacheIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(deleteCacheIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the action bar with its icon, or removed when sharing is
        // off.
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

        // The refresh entry exists only for expandable playlists; a progress start requested
        // before the menu existed begins now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, true);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entry that matches the current mode, so the menu reflects
        // preferences changed through the indicator buttons too.
        Playlist.ShuffleMode playlistMode = currentShuffleMode();
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode = currentRepeatMode();
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or reports that none is
                // current.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshList restores it once the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Audio",
                        "Refresh",
                        "Audio56689");
                break;

            case R.id.share:
                String selectedItem = "";
                // Prefers the service's now-playing text and, for a remote item, adds its URI.
                // This text comes from whatever the service plays, which may be another screen's
                // list.
                if (audioService != null && audioService.hasTrack()) {
                    selectedItem = audioService.getNowPlayingText();
                    if (selectedItem == null || selectedItem.length() == 0 || selectedItem.equals(getString(R.string.no_track))) {
                        selectedItem = "";
                    } else {
                        selectedItem = getString(R.string.listening_to, selectedItem);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (selectedItem.length() > 0) {
                            selectedItem += " ";
                        }
                        selectedItem += audioItem.uri;
                    }
                } else {
                    // Without a track in the service, the current playlist item is described
                    // instead; an empty result falls back to the app name below.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            selectedItem = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (selectedItem.length() == 0) {
                    String appName = ResourceNames.getAppName(this, appNameId);
                    selectedItem = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, selectedItem);
                startActivity(shareIntent);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                Playlist.RepeatMode repeatMode;
                switch (itemId) {
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case R.id.repeat_mode_off:
                    default:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                }
                // Without a playlist the choice is not applied and the item goes on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = itemId == R.id.shuffle_mode_on?
                        Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // handled is false here, so super.onOptionsItemSelected also runs for the shuffle
                // entries.
                handled = false;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not reopen the dialog.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are filled only while the flag is set. Each section below shows its
                // heading, divider and text together when the value is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title is always shown, with a fallback text for an empty title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                            trackInfoTitle: getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position of the dialog.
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The fetch starts here, on each showing of the progress dialog, from the item
                // stored by onContextItemSelected or restored in onCreate.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream is queried unless its URL is the last one that gave no info; a
                        // repeat of that URL goes straight to an empty result.
                        if (isNewBadContent(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new TrackInfoAudioListener(this, item));
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            break;
                        }
                        // Track info has already been attempted on this URL and failed.
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                    trackInfoItem = item;
                    TrackInfoCallback trackInfoListener = new TrackInfoDialogCallback(this, item);
                    // Asset items are read through a file descriptor from the app's assets,
                    // located under the playlist folder.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            if (playlist == null) {
                                // Without a playlist the folder is unknown, so this throw sends
                                // the case into the same fallback as a failed open.
                                throw new IOException("Playlist not loaded");
                            }
                            String folder = playlist.folder;
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            break;

                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // The fallback shows the track's own title and description without
                                // metadata.
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                            break;
                        }
                    }
                    // Any other item is queried by its URI.
                    StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    break;
                }
                // No item was stored, so the failure runnable is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoFailureRunnable(Audio56689.this));
                }
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarThemeColor) {
        // -1 means no swatch colour, leaving the control bar's background as it was; the theme
        // colour is passed on even when it is -1.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout from here supplies every view that onCreate looks up after super.onCreate.
        setContentView(R.layout.audio_main);
    }

    private boolean retainingInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean validTrackInfo = false;

        setToolbarTitle(R.string.Audio56689_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout; if
            // inflation returns nothing, the stub is hidden.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // All transport and indicator buttons route to onClick, which switches on the view id.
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
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, which setHasFixedSize tells it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceNames.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadContent = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_CONTENT);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_TRACK_ITEM);
            // A saved item means a fetch was in progress; that later makes the load accept no
            // cached file age beyond 0.
            if (trackInfoItem != null) {
                validTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // The title is restored at once, so updateControls keeps it unless it is the no_track
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Play-on-start applies only to a fresh launch not from a notification. Example: launched
        // from the home screen gives true; a rotation, which supplies a bundle, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio56689_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56689_track_types, R.array.Audio56689_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only accept a cached playlist up to a day old unless track info is being shown.
                long maxAgeMillis = !showingTrackInfo && !validTrackInfo? 86400000L: 0;
                loadPlaylist(maxAgeMillis);

            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays
                // and shown without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio56689/playlist_24";
                builder = builder.fromResources(this, R.array.Audio56689_track_files, R.array.Audio56689_track_titles, R.array.Audio56689_track_descriptions, R.array.Audio56689_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are derived here, since no bundle supplied them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56689_track_types, R.array.Audio56689_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Start the refresh indicator at the correct state if necessary.
            if (Audio56689_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        if (mDisplay != null) {
            displayRotation = mDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList and restoreListIndex can
        // return to it.
        saveListState();
        retainingInstance = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity comes back from stopped, it catches up with the manager: an EXPANDED
        // status triggers another expansion, and SAVED reloads the file if it is at most 24 hours
        // old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio56689_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested only once until the connection arrives or onStop resets the flags.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;

            // Binding creates the service if it isn't running
            Intent serviceIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false, so onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and clears the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio56689.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio56689.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio56689.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives, so the screen first shows the idle state until
        // onServiceConnected calls it again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on each stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio56689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The reconciliation task is cancelled before the cache service it uses is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Also unbinds a bind still in progress, and clears both flags so onStart binds again.
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared, so updateControls looks them up again and the progress
        // loop stops at its null check.
        titleView = null;
        seekBar = null;

        // The refresh animation stops on each stop, and startProgressWhenReady is cleared with it.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so it does not deliver to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the activity flags.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending, which onCreate reads as a fetch to
        // resume.
        if (trackInfoItem != null) {
            bundle.putParcelable(BUNDLE_KEY_TRACK_ITEM, trackInfoItem);
        }
        bundle.putString(BUNDLE_KEY_LAST_BAD_CONTENT, lastBadContent);
        bundle.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt(BUNDLE_KEY_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(BUNDLE_KEY_INFO_TITLE, trackInfoTitle);

        bundle.putString(BUNDLE_KEY_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_KEY_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_KEY_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_KEY_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_KEY_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A success toast names the sound type, using TYPE_RINGTONE when the extra is missing;
            // an error shows the service's message.
            String intentAction = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(intentAction)) {
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if (BROADCAST_RINGTONE_ERROR.equals(intentAction)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts are ignored while the service plays another screen's list.
            if (! isPlayingThisPlaylist()) {
                // Ignore messages when this isn't the playlist currently being played.
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(intentAction)) {
                String serviceStateStr = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws on an unknown state name, and throws NullPointerException when
                // the state extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceStateStr);
                switch (state) {
                    // Preparing already shows pause and resets the progress, since the new track
                    // has not started yet.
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

                    case Playing:
                        // updateControls restarts the one-second progress loop for the now-playing
                        // track.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Pause shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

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
                        // A stopped service clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after each state change so the playing mark follows the
                // service.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(intentAction)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intentAction)) {
                String trackTitle = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text shows no_track; a non-empty text while the service is stopped
                // blanks the title unless it already shows no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);

            } else if (BROADCAST_TRACK_CHANGED.equals(intentAction)) {
                // Nothing to do.

            } else if (BROADCAST_ERROR.equals(intentAction)) {
                // The error text replaces the title, and updateControls keeps it because it
                // differs from no_track.
                String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Takes over a loaded or expanded playlist and syncs it with the service, or expands the playlist if it could not be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(intentAction)) {
                // Computed against the old playlist before it is replaced: the new list becomes
                // the service's when the service has none or plays the previous one.
                boolean makeCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded list arrives through the manager's shared slot and takes the saved
                // modes, not the modes stored in the file.
                Playlist p = Audio56689_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before the list is shown so the service's current track is
                    // marked in the new list.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Saved again so the file holds the synced modes and current index.
                    savePlaylist();
                    if (makeCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Restart the blinking if paused
                    if (audioService != null) {
                        boolean isCurrent = isPlayingThisPlaylist();
                        if (isCurrent && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intentAction)) {
                // No usable file was found, so the playlist is built anew from resources.
                expandPlaylist();

            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(intentAction)) {
                // Same takeover as for LOADED, without saving, since the expand request already
                // asked the manager to save, and the refresh indicator stops afterwards.
                boolean makeCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Audio56689_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (makeCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();

            } else if (BROADCAST_PLAYLIST_SAVED.equals(intentAction)) {
                // Nothing to do.

            } else if (BROADCAST_PLAYLIST_ERROR.equals(intentAction)) {
                // Only ERROR_EXPANDING needs handling, to stop the refresh indicator; valueOf
                // throws on an unknown status name.
                String statusStr = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands the playlist to the service, keeping the current track if the service plays the same list.
     * @param tobeSynced
     */
    private void syncPlaylist(Playlist tobeSynced) {
        // Without a service or a playlist nothing is handed over.
        if (audioService != null && tobeSynced != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the activity's, no index repair is needed; a
                // service list that does not match the new one at all is left alone, and the
                // method returns without handing over.
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.matches(tobeSynced)) {
                        return;
                    }
                    // Check that the index is still valid.
                    int index = existingPlaylist.getCurrentIndex();
                    if (index != -1 ? !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem()) : true) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = currentItem != null? tobeSynced.indexOf(currentItem): -1;
                        if (index == -1 && currentItem != null) {
                            index = tobeSynced.indexOf(currentItem.uri);
                        }
                    }
                    // A result of -1 or out of range leaves the new list's own current index.
                    if (tobeSynced.isValidIndex(index)) {
                        tobeSynced.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which saveListState later
                // stores.
                tobeSynced.playerState = audioService.getState();
            }
            // The service always ends with the new list when this point is reached.
            audioService.setPlaylist(tobeSynced);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts the progress indicator on the refresh menu item. If the action isn't available yet
     * then it will be started when it appears.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            // Expanding the action view shows the refresh item's progress view.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true; // Start the animation when the action appears
        }
    }

    /**
     * Stops the progress indicator on the refresh menu item.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears any deferred start too, so a later menu creation does not start the animation.
        startProgressWhenReady = false;
    }

    private boolean isCachedFile(String cachedFile) {
        return isCachedFile(cacheService, cachedFile);
    }

    /**
     * The same check against the given cache service.
     */
    private static boolean isCachedFile(AudioCacheService service, String cachedFile) {
        // A cached file counts only with a service, a non-empty name and a file that exists at the
        // service's path.
        return service != null
            && cachedFile != null && cachedFile.length() > 0
            && new File(service.getFilePath(cachedFile)).exists();
    }

    /**
     *
     * @param trackUrl
     * @return true if no track info has been attempted on this content, or false otherwise
     */
    private boolean isNewBadContent(String trackUrl) {
        // A null URL returns false, so it is never queried; with no bad URL recorded, any non-null
        // URL counts as new.
        return trackUrl != null? !trackUrl.equals(lastBadContent): false;
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        /**
         * Static, so it holds the activity only through this explicit owner field.
         */
        final Audio56689 owner;
        final AudioItem track;

        ShowTrackInfoRunnable(Audio56689 audio, AudioItem item) {
            owner = audio;
            track = item;
        }

        @Override
        public final void run() {
            // Shows only the track's own title and description. Unlike the callback, prepareTrackInfoDialog runs
            // here before the fields are filled.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.resetTrackInfoProgress();
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = track.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            // Resets the saved scroll to 0 so the fallback dialog opens at its top.
            owner.applyTrackInfoToViews();
            owner.showingTrackInfo = true;
            // showingTrackInfo is set first because onPrepareDialog fills the views only while it
            // is true.
            owner.showDialog(DIALOG_TRACK_INFO);
        }

    }
}
