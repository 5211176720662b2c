/*
 * Shows one playlist of audio tracks as a list under a control panel with play, pause, previous,
 * next, shuffle, repeat and a seek bar, and lets a long press set a track as ringtone,
 * notification or alarm sound, share it, cache it or show its details. Playback runs in
 * AudioService and download state lives in AudioCacheService: onStart binds both and registers
 * three local broadcast receivers, and onStop undoes all of it, so UI updates arrive only between
 * those two calls. The playlist either comes straight from resource arrays in onCreate or is
 * loaded or expanded by Audio56677_PlaylistManager, which answers with broadcasts. Whichever
 * playlist arrives is handed to the service only when the service has none or an identical one.
 * Shuffle and repeat modes are kept in shared preferences, and those stored values override
 * whatever the local and service playlists carry. onCreate must set broadcastManager before
 * onStart runs, because onStart registers every receiver through it.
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

public class Audio56677 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared preferences file that getPrefs opens for the shuffle and repeat modes;
     * the list position and track state go to the activity's own getPreferences file instead, so
     * the two sets of keys never mix.
     */
    private static final String AudioActivity = "com.mivorio.dev378700.app444886.AudioActivity";
    /**
     * Key for the shuffle mode's enum name; setShuffleMode writes the same text as a literal, so
     * the constant and that literal must stay equal or the saved mode is never read back.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which saveListPosition stores the playlist's current index; nothing in this class
     * reads it back.
     */
    private static final String currentTrack = "currentTrack";
    /**
     * Key under which saveListPosition stores the name of the playlist's player state.
     */
    private static final String playerState = "playerState";
    /**
     * Key for the repeat mode's enum name; setRepeatMode writes the same text as a literal, so the
     * two must stay equal.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key for the first fully visible list row, written by saveListPosition and read by
     * restoreListPosition with 0 as the default.
     */
    private static final String listIndex = "listIndex";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Looked up once in onCreate; many methods call getAdapter on it without a null check, so they
     * depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The screen's own playlist. onServiceConnected may replace it with the service's instance
     * when the two are the same, and the manager broadcasts replace it with the loaded or expanded
     * one.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string before the title is overwritten, and it is saved across recreation.
     */
    private String statusText;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * -1 means not yet set; onCreate fills it from ResourceNames.getAppNameId, and the share
     * fallback passes it to getAppName.
     */
    int accentColor = -1;

    private int toolbarColor;

    /**
     * Menu group of a tone request that is waiting on a permission dialog or the system settings
     * screen; -1 means nothing is waiting. It is cleared together with pendingTrack after every
     * outcome.
     */
    private int pendingType = -1;
    /**
     * Track index that goes with pendingType; -1 when nothing is waiting.
     */
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls; both colors start equal and applyToolbarColors recomputes them
     * from the toolbar theme or swatch.
     */
    private int onColor = 0xdfffffff;
    /**
     * Tint for inactive indicators (shuffle off, repeat off); it equals onColor whenever no
     * toolbar theme resolves.
     */
    private int offColor = 0xdfffffff;

    /**
     * Set only once the connection callback has delivered the service; cleared in onStop and on
     * disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
     * while the connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility that the next blink tick will apply to the current-time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Takes the return value of bindService in onStart, so a bind the system refused is never
     * unbound; the connection callback sets it again.
     */
    private boolean cacheBound;
    private final Handler handler = new Handler();
    /**
     * The running metadata fetch for the track info dialog, or null; cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    PendingTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while the track info dialog is on screen; onPrepareDialog fills the dialog's views only
     * when it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is used up by
     * whichever of onServiceConnected or refreshList first runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from a notification; it plays track 0 once,
     * under the same conditions as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist the manager must expand; the playlist then
     * comes from the manager's saved file and is saved again in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Remembers that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
     * can start the refresh animation once the item exists.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;
    /**
     * The trackInfo fields hold the text of the track info dialog; they are filled by
     * showTrackInfo and by the fetch callbacks, read by onPrepareDialog, and saved so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is pending. onPrepareDialog
     * reads it to start the fetch, and it is saved as a Parcelable.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the dialog's text; captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Only ever cleared, on cache disconnect; nothing here assigns it.
     */
    private AudioCacheManager infoLoader;

    /**
     * Receives the playback service. On connect it refreshes the controls, reconciles the two
     * playlists, then runs any pending auto-play, so auto-play always sees the playlist the
     * service ended up with.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or this cast throws; the null checks below cover
            // a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the controls first show whatever the
            // service is already doing.
            updateSeekBarState();
            // A service paused on this screen's playlist makes the current time blink, matching
            // what the Paused broadcast does.
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Make sure that playlist is in sync with service's current playlist
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist and
                // starts from position 0.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setDebug(false);
                }
                else {
                    // Keep service's playlist if identical to our own
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setDebug(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Auto-play is allowed when the service is stopped, or paused on another playlist.
                // For example, a service paused on this same playlist is left alone, so reopening
                // the screen does not restart it.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track wins over the generic pending flag; both are cleared even when
                // auto-play is not allowed, so auto-play is tried at most once.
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

            // Indicators are refreshed last so they reflect the modes after the playlist swap.
            updateShuffleAndRepeat();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at its data file, and starts a background pass that
     * brings cache records in line with the playlist. Because onStart binds and onStop unbinds,
     * this pass runs on every start.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache is switched to the shared file first, then the per-screen file is passed
            // to mergeAndDelete, in that order.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56677_cache.dat");
            // Bring the cache's records in line with the list
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back reference from its
            // worker thread.
            cacheSyncTask.activity = Audio56677.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // infoLoader is dropped along with the binding.
            infoLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate
            // shown and hidden; nothing happens before the label has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only for a non-null value that differs from lastHtml; null input always gives false.
     * onPrepareDialog uses it to decide whether to query a live stream again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for that name. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Below API 23 writing system settings needs no special access, so the answer is true; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio when the type is ringtone. The item, playlist folder and type then go to
     * SetRingtoneService, whose answer comes back through SetRingtoneReceiver. type must be one of
     * the three RingtoneManager types, because getRingtoneTypeLabel throws for any other.
     */
    private void setRingtone(int track, int type) {

        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        // An index outside the playlist leaves audioItem null and ends in the could-not-get-item
        // toast below.
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                audioItem = playlist.getItem(track);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type needs a phone radio; notification and alarm sounds can be set
            // on any device.
            if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent startIntent = new Intent(this, SetRingtoneService.class);
            startIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", audioItem);
            startIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            startIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
            startService(startIntent);
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request first so any permission callback can finish it. There are three paths:
     * explain then ask, ask directly, or act now when storage access is already granted. The menu
     * group doubles as the permission request code, so onRequestPermissionsResult maps it back;
     * for example GROUP_SET_ALARM is 3, the request code is 3, and a grant sets TYPE_ALARM.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code here, the same value the
                                        // direct request below passes as type.
                                        ActivityCompat.requestPermissions(
                                                Audio56677.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    // The negative button clears the pending request, as
                                    // cancelling the dialog does.
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Each menu group maps to its RingtoneManager type; any other value does nothing, yet
            // the pending pair is still cleared below.
            switch (type) {
                case GROUP_SET_RINGTONE:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_SET_NOTIFICATION:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_SET_ALARM:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks for the write-settings access that tones need on API 23 and later. After confirmation
     * the system screen for this package opens with request code 50, and onActivityResult checks
     * again and replays the saved type and track. A refusal or a cancel clears both.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // Save in case we must reschedule later
        pendingType = type;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch system settings dialog
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app directly rather
                            // than the general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                            Audio56677.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    /**
     * The positive and negative buttons share one listener, which tells them apart by the which
     * argument; the separate cancel listener covers back press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Turns a RingtoneManager type into its user-visible label; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION :
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE :
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM :
                label = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return label;
    }

    /**
     * A device whose TelephonyManager cannot be obtained counts as having a phone radio, so the
     * ringtone option is not hidden on that basis; otherwise any phone type except NONE counts.
     */
    private boolean hasCellular() {
        // Get Telephony Manager
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return true;

        boolean isCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return  isCellular;
    }

    /**
     * Fills the dialog fields from the item and optional stream statistics. The statistics count
     * only when the object is non-null and not the very instance TrackInfo2.empty() returns, since
     * != compares references. Artist, album and year are cleared, so onPrepareDialog hides those
     * sections.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo2) {
        String shoutcastDescription;

        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            // The stream's song title, when present, follows the item title after a blank line;
            // for example title "Radio" and song "Song" give "Radio", two line breaks, then
            // "Song".
            trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo2.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate, each taken from a format string.
            shoutcastDescription = getString(trackInfo2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastDescription = "";
        }

        trackInfoShoutcast = shoutcastDescription;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void prepareTrackInfoDialog() {
        // Dropping the cached dialog makes the next showDialog call onCreateDialog again, which
        // inflates a new trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The dialog's text opens at its top. */
    void applyTrackInfoToViews() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a fetch callback off the UI thread. It clears the pending fetch at once,
     * then posts to the main handler to close the progress dialog, fill the fields and show the
     * result. The shared-field writes inside the posted block therefore happen on the UI thread.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo2) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, trackInfo2);
                    // A new result always opens at the top; onPrepareDialog posts a scroll to this
                    // value.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reuses a single Toast, so quick repeated presses replace the text instead of queueing
     * several toasts; null or empty messages are ignored.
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
     * Handles the playlist manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's playlist and hand it to the service, PLAYLIST_NOT_LOADED falls back to expanding
     * from resources, and ERROR stops the refresh animation when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playNow = false;
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service if it has none or the same one
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playNow = true;
                    }
                }
                // Modes are read before the field is replaced; stored preferences take precedence,
                // so the loaded file's own modes are overwritten.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio56677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist becomes the screen's playlist and is passed through
                    // setPlaylistFromBroadcast so the service's current track is kept when the two
                    // match.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromBroadcast(playlist);
                    refreshList();
                    updateShuffleAndRepeat();
                    // The loaded playlist is saved again so the file carries the modes just
                    // applied.
                    savePlaylist();

                    // playNow can only be true when audioService was non-null above, and then the
                    // service is given this playlist from position 0.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarState();
                    // Same paused-blink rule as onServiceConnected, applied to the new playlist.
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the track resources
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service if it has none or the same one
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playNow = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio56677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromBroadcast(playlist);
                    refreshList();
                    updateShuffleAndRepeat();

                    // No save here: expandPlaylist already asks the manager to save after
                    // expanding.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops on every expansion answer, even when no playlist
                // came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; valueOf throws for any name that is not a
                // constant, and only ERROR_EXPANDING leads to any action.
                String statusName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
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

    /**
     * Shows the result of SetRingtoneService: on success a toast naming the tone type, with
     * ringtone as the default when the extra is missing; on error the service's own message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeLabel(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when both sides exist and the local playlist isSameAs the service's. It gates
     * seeking, previous and next, the pause button, and every AudioServiceReceiver event.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or missing storage counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AudioActivity, MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL, so the result is null only when no preferences object comes
     * back; a stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Fallback order is stored preference, then local playlist, then service, then SEQUENTIAL. The
     * later branches run only when loadShufflePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A missing key yields OFF; as with shuffle, the result is null only without a preferences
     * object, and an unknown stored name throws.
     */
    private Playlist.RepeatMode loadRepeatPref() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Same fallback chain as getShuffleMode: preference, local playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Moves the seek bar and time label once a second while the service plays. It reschedules
     * itself only while isPlaying holds, so the chain ends on the first tick after playback stops;
     * updateSeekBarState starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar itself, so the tick runs on the UI thread.
                        seekBar.postDelayed(progressRunnable, 1000); // Repeat every sec
                    }
                }
            }
        }
    };

    /**
     * Starts the blink of the current-time label, used while the screen's playlist is paused.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and forces the label visible, since the last tick may have left it hidden;
     * nothing happens before the label has been looked up.
     */
    private void hideCurrentTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the cached reference.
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
     * Views are looked up on first use and cached; onStop and playTrack clear some of the cached
     * references so they are found again.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives recreation and
     * later no_track comparisons see it.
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

    /**
     * Shows the refresh item's progress by expanding its action view; if the menu is not built
     * yet, the request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing when the item exists and clearing the flag always means a late menu build will
     * not start the animation.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Reacts only to user drags. The service seeks only when it plays this screen's playlist, but
     * the time label follows the drag in either case.
     */
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isServicePlaylist()) {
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
    };

    /**
     * Exactly one of play and pause is visible: pause only while the service plays this screen's
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws all controls from the service. When the service is missing or plays another
     * playlist, the bar is disabled and everything resets to zero and no_track. Otherwise the bar
     * is enabled, and once the service is prepared its maximum is the duration, the times are
     * shown and the tick chain is started if playback is running. The seek bar is looked up again
     * on every call.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                hideCurrentTimeBlink();
                // The list is redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Progress uses the same units as the service's position and duration, so the
                    // bar spans exactly one track.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's now-playing text only when no title
                    // is shown yet, nothing was stored, or the placeholder is showing, so an error
                    // message stays visible. Clearing titleView, as playTrack does, forces the
                    // replacement.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        // Starts the per-second tick chain; each call while playing adds its own
                        // post.
                        seekBar.postDelayed(progressRunnable, 1000); // Repeat every sec
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The drag listener is attached only in the enabled branch.
                seekBar.setOnSeekBarChangeListener(seekbarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint, SHUFFLE keeps the current icon in
     * the active tint, and any other value gets the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton1 = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton1 != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton1.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
                case SHUFFLE:
                    color = onColor;
                    break;
                default:
                    shuffleButton1.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton1.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton1.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist takes the mode and is reshuffled when shuffling is turned on. The
     * service's playlist takes the mode too, but it is reshuffled only when its order differs from
     * the local one, so a shared or already matching order is not shuffled twice. The mode is then
     * stored with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Same key text as the PLAYLIST_MODE constant that loadShufflePref reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint; any other value gets the
     * inactive tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = onColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through its setter and the local playlist through its field; then
     * the mode is stored with commit and the message toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                // Same key text as the REPEAT_MODE constant that loadRepeatPref reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Draws both indicators from the resolved modes, so stored preferences decide what they show.
     */
    private void updateShuffleAndRepeat() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Marks the index current in the local playlist even when nothing plays. The item is fetched
     * through the adapter, so refreshList must have set one. Then the service receives the
     * playlist and a play command with TRACK_INDEX. When not yet bound, it also binds, and the
     * connection callback redraws the controls.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setDebug(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing the cached title view makes the next updateSeekBarState replace the title
            // with the service's now-playing text.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    // Gives the service the given playlist, keeping its current track when the playlists match
    private void setPlaylistFromBroadcast(Playlist playlist) {
        // When the service holds a playlist, Playlist.prepare runs first. If the service's
        // playlist does not match this.playlist and is not the same as the new one, the method
        // returns and the service keeps its own. If it is the same, the service's current item is
        // located in the new playlist, first by its index, then by the item, then by its uri, and
        // made current there. The service's state is copied over and the new playlist handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index counts only when it is set and still points at the item
                    // the service is playing. For example, a service playing uri U at index 4
                    // while the new list holds U at index 2 gets index 2 through indexOf.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries the service's playback state, which saveListPosition
                // later stores.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Publishes a playlist built from the expander as the manager's current one, then asks the
     * manager service to expand the four resource arrays and save the result to the json file, and
     * starts the refresh animation. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56677_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio56677/playlist_12";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio56677_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        int filesResId = R.array.Audio56677_track_files;
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", filesResId);

        int titlesResId = R.array.Audio56677_track_titles;
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

        int descriptionsResId = R.array.Audio56677_track_descriptions;
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);

        int typesResId = R.array.Audio56677_track_types;
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56677_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Publishes the screen's playlist as the manager's current one before starting the save, since
     * the save intent carries only the file name. The PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.action.SAVE", null, this, Audio56677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56677_playlist.json");

        Audio56677_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The first call creates the adapter with this screen as item click, context menu and owner
     * listener; later calls only swap the playlist. It then scrolls to the saved row and runs any
     * pending auto-play under the same rules as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56677));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so the list returns to the first fully visible row saved in
        // onPause.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; both
                // auto-play values are used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && (!matchesService))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!matchesService))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // ContextMenuListener

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        // Each item's id is the track index and its group is the action, which
        // onContextItemSelected decodes. Track info needs a non-null item, the ringtone entry also
        // needs a phone radio, and the cache service adds its own entries from groups 11 to 19.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasCellular()) {
                    menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
                if (item != null && audioCacheService != null) {
                    audioCacheService.addMenuItems(menu, item, index);
                    // Group 13 forces a new download here; this screen offers no cancel.
                    menu.removeGroup(GROUP_FORCE_DOWNLOAD);
                }
            }
        }
    }

    /**
     * Handles the control panel buttons. Play, pause and stop go to the service as start commands,
     * while previous and next move the service when it plays this screen's playlist and otherwise
     * only the local highlight.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over the local playlist first, so a service busy with
                    // another playlist switches to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the playlist's current index, or 0 when there is no
                    // playlist.
                    startIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio56677");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isServicePlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Without the service only the local current index moves; redrawing the list
                    // shows the new highlight and nothing starts to play.
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // The MANUAL trigger marks the step as a user action.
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example two taps from
                // OFF reach ALL_TRACKS, each tap with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56677");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Loads an ad into the content ad layout once the base class signals the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final int groupId = R.id.contentAdLayout;
        LinearLayout layout = (LinearLayout) findViewById(groupId);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancels an unfinished metadata fetch so its callback does not reach the destroyed screen,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Ids for the showDialog managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Groups 1 to 3 also serve as the storage-permission request codes that
     * onRequestPermissionsResult maps back to a tone type.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = GROUP_SET_RINGTONE + 1;
    private static final int GROUP_SET_ALARM = GROUP_SET_RINGTONE + 2;
    private static final int GROUP_SHARE = GROUP_SET_RINGTONE + 3;
    /**
     * Works out to 6.
     */
    private static final int GROUP_TRACK_INFO = GROUP_SET_RINGTONE + 5;
    /**
     * Groups 11 to 19 match the entries the cache service adds to the context menu.
     */
    private static final int GROUP_CACHE_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK = 12;
    private static final int GROUP_FORCE_DOWNLOAD = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE_SELECTED = 16;
    private static final int GROUP_STOP_SELECTED = 17;
    private static final int GROUP_RESET_SELECTED = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    /**
     * The item id is the track index given in onCreateItemContextMenu, and -1 goes to the base
     * class. Every group handled here returns true even when nothing was done, and unknown groups
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            case GROUP_SET_RINGTONE : {
                // Tones first need write-settings access, then storage permission; each step
                // replays the same group and index when it completes.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, index);
                    }
                }
            } break;

            case GROUP_SET_NOTIFICATION : {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, index);
                    }
                }
            } break;

            case GROUP_SET_ALARM : {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM, index);
                    }
                }
            } break;

            case GROUP_TRACK_INFO : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // starts the fetch from trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } break;

            case GROUP_SHARE : {
                if (shareEnabled) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // An item with no title and no uri is shared as the app-name message
                            // instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
            } break;

            // Starts a download that plays the track when finished. The callback is a
            // PendingIntent for AudioService's play action carrying the index, playlist id,
            // manager prefix, title and a nested PendingIntent that reloads the playlist file.
            // Each PendingIntent gets a fresh request code, so an older one with the same action
            // is not reused with stale extras.
            case GROUP_CACHE_TRACK : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int callbackRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent callbackTriggerIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
                        callbackTriggerIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
                        callbackTriggerIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            callbackTriggerIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        callbackTriggerIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56677_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            callbackTriggerIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", trackTitle);
                        }

                        // Send intent to the playlist manager to load the playlist
                        Intent loadIntent = Audio56677_PlaylistManager.createLoadIntent(this,
                            "Audio56677_playlist.json");
                        callbackTriggerIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent callbackIntent = PendingIntent.getService(this, callbackRequestCode, callbackTriggerIntent, 0);
                        if (callbackIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD command carries the same callback with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, callbackIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", callbackIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio56677");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            case GROUP_DOWNLOAD_TRACK : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Plain download without playback afterwards, either by command when
                            // unbound or by direct call.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
            } break;

            case GROUP_FORCE_DOWNLOAD : {
                // Works only with a bound cache service; there is no command fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.startDownload(audioItem.uri, true, false, null);
                    }
                }

            } break;

            case GROUP_PLAY_NOW :
            case GROUP_PLAY_SELECTED : {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56677");
            } break;

            case GROUP_PAUSE_SELECTED : {
                // Pause and stop act only when the service plays this screen's playlist and the
                // chosen row is its current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setDebug(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

            } break;

            case GROUP_STOP_SELECTED : {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setDebug(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

            } break;

            // Resets the stored progress of the chosen track to 0; when that track is the one the
            // service holds, playback also seeks to 0. The list is redrawn only when something was
            // reset.
            case GROUP_RESET_SELECTED : {
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setDebug(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        stopped = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            case GROUP_DELETE_CACHED : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file, by command when unbound or by direct call.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }

            } break;

            default : {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * DIALOG_TRACK_INFO inflates a new trackInfoView each time it is created, and both OK and
     * cancel clear showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog
     * whose cancel stops the fetch and removes the dialog so the next showing is rebuilt.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            } break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a fetch was actually running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides its heading, rule and text when the field
     * is empty. For the progress dialog, starts the fetch for trackInfoItem: live streams only
     * when isNewHtml allows it, assets from the app's assets, and anything else by uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream is queried only when isNewHtml accepts its uri; otherwise the
                    // dialog opens at once with no stream statistics.
                    if (item.type.isLiveStream()) {
                        // Live streams: only query the stream again if it hasn't failed before
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio56677StreamInfoListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                            break;
                        }
                        showTrackInfoDialog(item, TrackInfo2.empty());
                        break;
                    }

                    trackInfoItem = item;
                    TrackInfoCallback metadataListener = new Audio56677TrackInfoCallback(this, item);

                    // Assets are opened under the playlist's folder. For example folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3", and a null or empty folder opens
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullFilename = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            AssetFileDescriptor afd = getAssets().openFd(fullFilename);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            // A missing asset clears the pending fetch and posts the asset-missing
                            // message instead of a dialog.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio56677AssetMissingRunnable(this, item));
                            }
                        }
                        break;
                    }

                    // Everything else is read by uri through StreamInfoTask.
                    StreamInfoTask fileInfoTask = new StreamInfoTask(metadataListener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(item.uri);
                }
                else {
                    // No pending item means there is nothing to fetch, so the failure message is
                    // posted.
                    if (handler != null) {
                        handler.post(new Audio56677TrackInfoFailedRunnable(Audio56677.this));
                    }
                }
            } break;
        }
    }

    /**
     * Builds "T (A, L, Y)" from title, artist, album and year, leaving out any that are empty. For
     * example, title "T" with only album "L" gives "T (L)". Remote items add a space and the uri.
     * With no title the uri alone is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Worked case with artist and year but no album: "T (A, Y)". Each field after the
                // first is preceded by a comma and a space.
                if (haveArtist || haveAlbum || haveYear) {
                    String attrText = title + " (";
                    if (haveArtist) {
                        attrText = attrText + artist;
                        if (haveAlbum) {
                            attrText = attrText + ", " + album;
                            if (haveYear) {
                                attrText = attrText + ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                attrText = attrText + ", " + year;
                            }
                        }
                    }
                    else {
                        if (haveAlbum) {
                            attrText = attrText + album;
                            if (haveYear) {
                                attrText = attrText + ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                attrText = attrText + year;
                            }
                        }
                    }
                    attrText = attrText + ")";

                    title = attrText;
                }

                if (item.isRemote()) {
                    // A remote item with title "T" and artist "A" becomes "T (A)", a space, then
                    // the uri.
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    description = title;
                }
            }
            else {
                // An item with neither a title nor a uri gives an empty string, which callers
                // replace with the app-name message.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Value isNewHtml compares against; volatile, so a write on another thread is seen by the UI
     * thread. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * Returned by getHandleCustomWindowColor.
     */
    private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_CUSTOM_WINDOW_COLOR;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the controls panel unpainted; the foreground, -1 included, goes to
     * applyToolbarColors, which falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarFgColor) {
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarFgColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Toolbar enabled
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Not a detail activity
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Background pass that brings cache records in line with the files on disk and with playback.
     * With a service it also clears stale playing marks, retries queued downloads on Wi-Fi and
     * marks the current track; without one it only checks files. It returns whether anything
     * changed, and onPostExecute redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56677 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            boolean needUpdate = false;

            if (currentPlaylist != null && audioCacheService != null) {

                // Connectivity is read once per pass; the second flag comes from
                // NetworkState.isWifi.
                boolean hasConnectivity = NetworkState.isConnected();
                boolean hasLastConnectivity = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean isService = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), and the current-track block further down is also gated by
                    // isService.
                    AudioItem currentPlayingItem = isService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    String uri;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentPlayingItem);

                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A retained item is marked unavailable unless there is
                                // connectivity and its file still exists; this pass never marks it
                                // available again.
                                if (cacheItem.retained) {
                                    if (!(hasConnectivity && activity.isCachedFile(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Have a cached file, make sure it still exists
                                    if (hasConnectivity && activity.isCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are retried only on Wi-Fi and only for
                                // downloadable items that are not live streams.
                                if (hasLastConnectivity && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued for download, try again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isService || !isCurrent)) {
                                    // Marked as playing but not the current playlist or item so update it
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves the mark
                            // as it is.
                            if (isService && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setState(uri, state);
                                    needUpdate = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setState(uri, state);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, with the same rules as above.
                    int count = currentPlaylist.size();
                    String uri;
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (!(hasConnectivity && activity.isCachedFile(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Have a cached file, make sure it still exists
                                    if (hasConnectivity && activity.isCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean result is unboxed here; a cancelled task skips the redraw.
            Boolean needUpdate = (Boolean)result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56677_activity_title);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * access granted the saved request is replayed, which may next ask for storage permission;
     * without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group. A grant sets the tone for pendingTrack, and an empty
     * result array, as on cancel, does nothing. The pending pair is cleared afterwards in every
     * case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case GROUP_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case GROUP_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Saves the list position and playlist state so refreshList and the next launch can return to
     * them.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Get current position and playlist state
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Turns playback service broadcasts into control updates. Every event is ignored unless the
     * service plays this screen's playlist, so a second screen's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlaylist()) {
                // Ignore events for other playlists
                return;
            }

            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");

                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);

                // stateName must be a PlaybackState constant name; valueOf throws for null or for
                // any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and zero progress before audio starts, and
                    // stops any blink left from a pause.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        hideCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playback stopped
                    case Stopped: {
                        // Stopped resets progress and the buttons, and blanks the title unless it
                        // already shows no_track.
                        resetProgress();

                        updatePlayPauseButtons(false);
                        hideCurrentTimeBlink();

                        // Clear the title unless it already shows no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playback started
                    case Playing: {
                        // Playing redraws everything, which sets the duration and restarts the
                        // tick chain.
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        hideCurrentTimeBlink();

                        break;
                    }

                    // Playback paused
                    case Paused: {
                        // Paused shows play and starts the blink; the tick chain has already ended
                        // because isPlaying is false.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so the row marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, with 0 when the
                    // extra is missing.
                    final int currentTime = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
            }
            else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text from a stopped service is blanked
                // when something other than no_track is already shown, so an old title does not
                // reappear.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Don't display a leftover title while the service is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                // A service error message takes the title's place until the next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // Save current list index and playlist state
    private void saveListPosition() {
        // Remember current list position in SharedPreferences
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible (-1). The
            // playlist's state and current index are added when a playlist exists, and commit
            // writes synchronously.
            int listIndexValue = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndexValue == -1)
            {
                listIndexValue = 0;
            }
            SharedPreferences listInfoPrefs = getPreferences(MODE_PRIVATE);
            if (listInfoPrefs != null) {
                SharedPreferences.Editor listInfoEditor = listInfoPrefs.edit();
                if (listInfoEditor != null) {
                    listInfoEditor.putInt(listIndex, listIndexValue);

                    // Save the current playlist info
                    if (playlist != null) {
                        listInfoEditor.putString(playerState, playlist.playerState.name());
                        listInfoEditor.putInt(currentTrack, playlist.getCurrentIndex());
                    }

                    listInfoEditor.commit();
                }
            }
        }
    }

    /**
     * Every key written here is read back in onCreate, except that the scroll position is captured
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds the playback service once with the START action, binds the
     * cache service, registers the three receivers through broadcastManager, then redraws the
     * controls. At that point the service is usually not connected yet, so the controls start
     * disabled until onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value decides cacheBound, so a refused bind is not unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver for audio service messages to update user interface
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for ringtone set messages
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }

        }

        // Register a broadcast receiver for playlist manager messages
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters all three receivers, drops the cached views and stops the
     * refresh animation. Each step is guarded, so a partial start is undone without errors.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (! Audio56677_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // Unbinds when a bind was only requested, since the connection may still arrive.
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences listInfoPrefs = getPreferences(MODE_PRIVATE);
        if (listInfoPrefs != null) {
            int listIndexValue = listInfoPrefs.getInt(listIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndexValue);
            }
        }
    }

    /**
     * Refresh saves the list position and then re-expands the playlist. Go-to-current scrolls the
     * current row to the top. Stop, shuffle, repeat and share follow the panel's rules. Anything
     * not marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56677");
                handled = true;
            } break;
            case R.id.goto_current_track: {
                // A current index of -1 means no current track, which shows a toast instead of
                // scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            } break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.share: {
                String message = "";

                // A prepared service supplies the now-playing text, unless that text is the
                // no_track placeholder, and remote items add their uri. Otherwise the current item
                // is described. Anything still empty becomes the app-name message.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + item1.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(i);

                handled = true;
            } break;
            default: {
                handled = false;
            } break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A foreground of -1 takes the text color of the toolbar theme, and any other value is used as
     * is. The inactive color comes from the theme's inactive shade of that color, or equals it
     * when no theme resolves. Playback buttons, title and times get the active tint, and the
     * shuffle and repeat indicators start inactive until updateShuffleAndRepeat redraws them.
     */
    private void applyToolbarColors(int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                onColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarTheme));
            }
        }
        else {
            onColor = toolbarForegroundColor;
        }

        offColor = onColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            offColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarTheme), onColor);
        }

        ImageView playButton1 = (ImageView)findViewById(R.id.play);
        if (playButton1 != null) {
            playButton1.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton1 = (ImageView)findViewById(R.id.pause);
        if (pauseButton1 != null) {
            pauseButton1.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(onColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(onColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(onColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs only for an expandable playlist. An EXPANDED status re-expands and returns, and a SAVED
     * status reloads the file with a maximum age of 86400000 ms, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio56677_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Make sure the playlist is loaded from the saved file
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the json file subject to maxAge in milliseconds; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56677.PlaylistManager.action.LOAD", null, this, Audio56677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56677_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Initializes the Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: broadcastManager is set first because onStart registers receivers through
        // it. Then come the controls and list, restored state, auto-play flags and the playlist
        // source, then volume keys, ad, rotation and colors.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56677_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of
            // overwriting it.
            stub.setInflatedId(View.NO_ID);
            View panelContent = stub.inflate();
            if (panelContent == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Set only when still -1.
        if (accentColor == -1) {
            accentColor = ResourceNames.getAppNameId(this);
        }

        // True while track info is shown or being fetched
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A restored fetch item counts as pending even when the info dialog was not showing.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // Get intent that launched this activity
        Intent intent = getIntent();

        boolean fromNotification = false;

        // Check for intent extras, if any
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a fresh launch that did not come from a
        // notification; recreation or reopening from a notification never starts playback by
        // itself.
        autoPlayPending = (savedInstanceState == null && (!fromNotification));

        // When the manager is idle: an expandable playlist is loaded from its file with a one-day
        // maximum age, or 0 when track info was showing or pending; any other playlist is built
        // straight from the four resource arrays and shown at once.
        if (!Audio56677_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56677_track_types, R.array.Audio56677_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio56677/playlist_12";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio56677_track_files, R.array.Audio56677_track_titles, R.array.Audio56677_track_descriptions, R.array.Audio56677_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        }
        else {
            // When the manager is busy, a fresh launch only recomputes the expandable flags; the
            // manager's broadcast delivers the playlist later, and a running expansion turns the
            // refresh animation on.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio56677_track_types, R.array.Audio56677_track_files);
            }

            // See if we need to start the progress animation
            if (Audio56677_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Control audio with hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final int groupId = R.id.contentAdLayout;
        LinearLayout layout = (LinearLayout)findViewById(groupId);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded when a display is available.
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so theme colors apply until onToolbarSwatchReady runs.
        applyToolbarColors(-1);
    }

    /**
     * The share item is always shown as an action when visible. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the resolved modes; any repeat mode besides ONE_TRACK
     * and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK :
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

}
