/*
 * Shows one playlist of audio tracks in a RecyclerView, with a control bar and menus that drive
 * playback through a bound AudioService and track download state through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved in the background by Audio56680_PlaylistManager, whose results come back as local
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes all of
 * it. The fields playlist, audioService and cacheService are shared by the connection callbacks,
 * the receivers, the menus and the background CacheSyncTask. Row context menus can set a track as
 * ringtone, notification or alarm sound through a write-settings then storage permission chain,
 * share text, manage downloads, or fetch track info shown in dialogs 2 and 3. Shuffle and repeat
 * modes are kept in SharedPreferences so they outlive the playlist objects.
 */
package com.mivorio.dev378700.app444886;

import android.Manifest;
import android.app.AlarmManager;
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
 * Acts as the click listener for every control-bar button and as both item-click and context-menu
 * listener for the playlist rows; refreshList passes this same instance three times when it
 * creates the PlaylistAdapter.
 */
public class Audio56680 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * -1 marks the value as unset; onCreate fills it from ResourceNames.getAppNameId, and both
     * share paths pass it to ResourceNames.getAppName to build their fallback text.
     */
    int accentColor = -1;
    /**
     * Sound kind waiting for a permission answer (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending. The kind also serves as the permission request code, which is how
     * onRequestPermissionsResult tells the three kinds apart.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1. It is always set and
     * cleared together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences on each onStart; it starts as STREAM.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Last step before a track becomes a sound. It records the kind and track, and if storage
     * write access is missing it asks for it and returns, leaving the pending pair for
     * onRequestPermissionsResult. With access it maps kind 1, 2 or 3 to the matching
     * RingtoneManager type, calls setTrackAsSound and clears the pending pair; any other kind only
     * clears it.
     */
    private void handleStoragePermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that an explanation is due, so a confirm dialog comes first and
            // the system request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending kind is passed as request code, so a grant
                                        // for kind 2 arrives in onRequestPermissionsResult under
                                        // case 2 and reads pendingTrackIndex from there.
                                        ActivityCompat.requestPermissions(
                                                Audio56680.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Cancel and any other button drop the pending request, so a
                                    // later permission result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: ask at once, again with the kind as request code.
                ActivityCompat.requestPermissions(
                        Audio56680.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // Returns without clearing the pending pair, because the permission callback still
            // needs the kind and the track.
            return;
        }

        switch (ringtoneType) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only when access was already granted; nothing is left to wait for.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One Toast reused by showToast, so quick successive messages replace each other on screen
     * instead of queueing; it is created on first use.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and for active shuffle and repeat states. applyToolbarTheme
     * replaces it and derives inactiveColor from it.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

// =========== playlist-related things ================

    private Playlist playlist;
    /**
     * True when the resource track list needs expansion by the playlist manager. Then the playlist
     * arrives by background load or expansion and is saved in onStop; otherwise onCreate builds it
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * Background sweep started on every cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while dialog 2 is showing track info. It is saved across recreation and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Info fetch running for dialog 3, or null. The progress dialog's cancel and onDestroy both
     * cancel it.
     */
    PendingTask infoTask;
    /**
     * This and the following trackInfo strings are the texts dialog 2 shows. showTrackInfo fills
     * them and onSaveInstanceState keeps them; an empty or null field hides its heading, divider
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and saved as a Parcelable,
     * and a non-null value on restore counts as info in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog; it is saved on recreation and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheManager loadTask;

// =========== audio-related things ================

    private AudioService audioService;
    /**
     * Cache service taken from its binder; null until connected and again after onStop. Each use
     * checks it and, where needed, falls back to starting the service with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a start and stop pair never registers a receiver
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Turns true only in onServiceConnected. Together with bindPending it keeps onStart from
     * binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set before each bindService on the playback connection and cleared only in onStop, covering
     * the gap before the connection callback runs.
     */
    private boolean bindPending = false;
    /**
     * Looked up again in every updateControls call and nulled in onStop; progressUpdater checks it
     * for null, so nulling it ends the polling loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blink phase of the current-time view, flipped on each Blinker tick.
     */
    private boolean titleVisible = false;
    private TextView titleView;
    /**
     * Last text put in the title, kept even when the view is missing and stored in the saved
     * state. It is compared with the no_track string to decide whether now-playing text may
     * replace it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches for the row context menu and for its handlers; each starts as true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean canShareMenu = true;
    /**
     * Last background swatch from onToolbarSwatchReady, also painted on the control bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * True on a fresh start that was not opened from a notification. Once both playlist and
     * service exist, track 0 plays if the service is stopped or is paused on another playlist.
     */
    private boolean autoPlayPending;
    /**
     * Index from the AutoPlayTrack intent extra, or -1. It takes priority over autoPlayPending and
     * is used once, when playlist and service are both ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh item of the options menu, whose action view serves as a progress indicator. It is
     * null until the menu exists, and stays null when no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Preference file holding REPEAT_MODE and PLAYLIST_MODE under a fixed name, unlike the
     * per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. valueOf throws if the stored
     * name is not a RepeatMode constant. Returns null only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * Preferences win. The playlist, then the service, then OFF are consulted only when
     * loadRepeatMode gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Applies the mode to the service and to the local playlist, repaints the icon, stores it with
     * a synchronous commit, then shows a non-empty message. The options-menu path passes null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the stored shuffle mode under the PLAYLIST_MODE key, or SEQUENTIAL when none is
     * stored. Like loadRepeatMode, it returns null only without a preferences object and throws on
     * an unknown name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Same order as getRepeatMode: preferences first, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Sets the mode on both the local playlist and the service's playlist, and reshuffles each one
     * when shuffle turns on. The service's list is not reshuffled when isSameAs matches it to the
     * local one, which was just shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.isSameAs(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's own preferences. findFirstCompletelyVisibleItemPosition gives -1 when no
     * row is fully visible, and that is stored as 0. Nothing is stored before the layout manager
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Scrolls back to the stored row, or to row 0 when none is stored. Only listIndex is read
     * here; the stored player state and track are not.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSameAs this activity's. Most UI updates
     * driven by the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Toggles the current-time view between visible and invisible on each tick, which makes it
     * blink while paused; stopBlink makes it visible again.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Handler created with the activity on the main thread; info results and failures are posted
     * through it so they run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Defines callbacks for audio service binding, passed to bindService()
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the controls and starts blinking if this
        // playlist is paused. It then reconciles playlists: a service with nothing to play gets
        // ours, a service list that isSameAs ours replaces ours, and any other list is left to
        // keep playing. Finally pending auto-play runs and the shuffle and repeat icons are
        // repainted.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the audio service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can give null, which is why the following steps check audioService
            // again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // Blink while paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlistService = audioService.getPlaylist();
                // The service has nothing to play: give it this playlist from position 0 without
                // auto-resume.
                if (playlistService == null || playlistService.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(playlistService)){
                    // Replace the current playlist with the one playing
                    playlist = playlistService;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is switched to the service's object so the rows follow what is
                    // actually playing.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistService);
                    }
                }
                // Auto-play never interrupts: it is allowed when the service is stopped, or paused
                // on a different playlist. For example, a service paused on this same list gives
                // false, so reopening the screen does not restart it.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent outranks the default track 0. The flags are
                // cleared here whether or not playback started, so a later refreshList does not
                // play again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

       }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at audio_cache.dat, calls mergeAndDelete with this
     * activity's own cache file name, and starts a CacheSyncTask to reconcile the rows with the
     * cache. Disconnect only clears flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the cache service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56680_cache.dat");
            // A new task is created on each connection; onStop cancels the previous one before
            // unbinding.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio56680.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Guard chain before handing off to SetRingtoneService. Storage must be mounted, a playlist
     * and a valid index must exist, live streams are refused, and a ringtone is refused without a
     * phone radio; each failure shows a long toast. On success it starts the service with the
     * item, the playlist folder and the RingtoneManager type, and the outcome comes back through
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index, including the -1 left once the pending state is cleared,
                // gives null and leads to the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the check passes; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device reporting no phone
     * type loses the ringtone option.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0 /* PHONE_TYPE_NONE */;
    }

    /**
     * Records the pending kind and track, then asks the user to open the system write-settings
     * screen for this package. The answer returns to onActivityResult under request code 50, which
     * resumes with handleStoragePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                                // Code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false. It is static,
     * and CacheSyncTask also calls it from its background thread.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds an empty playlist shell with the current shuffle and repeat modes and this class name
     * as id, publishes it through the manager's static setter, then starts the manager with the
     * resource array ids to fill it and a filename to save it under. The result arrives as
     * PLAYLIST_EXPANDED. The refresh animation starts here and stops on that broadcast or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Start expanding job
        Intent expandIntent = new Intent(
                "com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio56680_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio56680/playlist_15";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The shell must be in the manager's static slot before startService, since the intent
        // itself carries no playlist.
        Audio56680_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56680_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56680_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56680_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56680_track_types);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56680_playlist.json");
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through the same static slot and asks it to write
     * Audio56680_playlist.json.
     */
    private void savePlaylist() {
        // Start the save job
        Intent saveIntent = new Intent(
                "com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.action.SAVE",
                null,
                this,
                Audio56680_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56680_playlist.json");
        Audio56680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Asks the manager to read Audio56680_playlist.json, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs
     * the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the load job
        final Intent loadIntent = new Intent(
                "com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.action.LOAD",
                null,
                this,
                Audio56680_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56680_playlist.json");
        loadIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Syncs the service's playlist state into the newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track over into a newly loaded list. When the service's
        // list does not match the old local playlist but isSameAs the new one, its own index is
        // kept if it still points at the item being played; otherwise the item is looked up in the
        // new list by object, then by uri. A service list unrelated to both makes the method
        // return without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (! audioServicePlaylist.matches((Object) playlist)) {
                    if (! audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: the service's list says index 3 but is playing an item that now
                    // sits at index 5. areSame fails, indexOf finds 5, and the new list's current
                    // index becomes 5.
                    if (currentIndex == -1 ||
                            ! AudioItem.areSame(
                                    audioServicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                // Look up by uri
                                currentIndex = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // This runs whenever the service has a playlist, including when that list matched
                // the old local one.
                newPlaylist.playerState = audioService.getState(); // sync playing/paused state
            }
            // Also reached when the service had no playlist, which then receives the new list
            // starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56680_activity_title);
    }

    /**
     * The view is looked up on first use and cached in its field; a missing view is skipped
     * without error.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the total time; the cached view is also the one the blinker and
     * stopBlink act on.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches saved state
     * and the no_track checks.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shows pause only when playing and the service's playlist is this activity's; while another
     * list plays, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingThis = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingThis ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingThis ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE only changes the tint to active and keeps whatever drawable is set. SEQUENTIAL and
     * any other value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ONE_TRACK swaps in the repeat-one drawable with the active tint. ALL_TRACKS uses the plain
     * repeat drawable with the active tint. OFF and any other value use the plain drawable with
     * the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and current time and
     * showing 0:00 when the position is -1. It schedules itself again only while isPlaying, so a
     * pause ends the loop and updateControls starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPos = audioService.getCurrentPosition();
                    if (playPos != -1 ) {
                        seekBar.setProgress(playPos);
                        setCurrentTimeText(TimeFormatter.format(playPos));
                    } else {
                        seekBar.setProgress(playPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next run is posted on the seek bar; onStop nulls the field, so a run
                        // after that stops at the null check.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the control bar, wires the control clicks, sets up the list, restores dialog and
     * status state, and reads the auto-play extras. It then picks how the playlist arrives. If the
     * manager is already busy, only flags and the refresh animation are set. An expandable list is
     * loaded in the background. Otherwise the playlist is built here from resource arrays and
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56680_activity_title);

        // Set up the control bar contents for play/pause/previous/next
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file rather than
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton previousButton =
                (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceNames.getAppNameId(this);
        }

        // True when the restored state was showing info or was still fetching it; below, this
        // forces a max age of 0.
        boolean willShowTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            willShowTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                willShowTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored status text goes straight back into the title, so an error message or
            // now-playing text survives a rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A missing extra gives -1, meaning no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity (non-null saved state) or a launch from the playback notification
        // never auto-plays track 0.
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // A load or expansion started by an earlier instance will still broadcast its result, so
        // no new job starts here. Expandability is recomputed only on a fresh start, since saved
        // state already holds it.
        if (Audio56680_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio56680_track_types, R.array.Audio56680_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio56680_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Skip the load delay when track info is being shown
            long maxAgeMillis = willShowTrackInfo || showingTrackInfo ?
                    0 :
                    AlarmManager.INTERVAL_DAY;

            // Expandable lists go through the manager in the background with a max age of one day,
            // or 0 when track info is involved.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio56680_track_types, R.array.Audio56680_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(maxAgeMillis); // Can be slow, do in background
            } else {
                // Static track list: built on the main thread from the four resource arrays with
                // the stored shuffle and repeat modes, and with the same class-name id that
                // expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio56680/playlist_15";
                Playlist.Builder loaded = builder.fromResources(
                        this,
                        R.array.Audio56680_track_files,
                        R.array.Audio56680_track_titles,
                        R.array.Audio56680_track_descriptions,
                        R.array.Audio56680_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }

        // Allow switching music volume anytime
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1); // default
    }

    /**
     * Binds the playback service once (guarded by serviceBound and bindPending) and the cache
     * service, registers the three local receivers if they are absent, then refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the audio service
        streamMode = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && bindPending == false) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev378700.app444886.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Binding with the START action and player type 0, with BIND_AUTO_CREATE creating the
            // service if it is not running.
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value of bindService becomes the flag, so a refused bind leaves
            // cacheBound false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver to monitor progress updates from the service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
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

        // Receiver for ringtone results
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Receiver to update the playlist
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If audioService is still null here, the controls reset to the no-track state; the
        // connection callback refreshes them again.
        updateControls();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a menu built later does not resume an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * saved row, then runs pending auto-play under the same rules as the connection callback.
     * Without both playlist and service it stops there, leaving the auto-play flags for the
     * connection callback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio56680);
            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (! autoPlayPending) {
                // No auto-play is pending: return before the flag is cleared.
                return;
            } else {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sweep,
     * unbinds both services, unregisters the receivers and drops cached views. audioService itself
     * is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && ! Audio56680_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding so the background loop stops calling into the cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Unbind from the service
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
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
        // Dropping these views makes the next updateControls look them up again and ends
        // progressUpdater's loop.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Rebuilds the control bar from the service. When this playlist is the service's, the seek bar
     * is enabled; if the player is active it gets the duration as maximum, the current position
     * and times, and polling restarts while playing. Otherwise everything resets to 0:00 and
     * no_track, blinking stops and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view, no status, or the no_track text, so an error message already in
                    // the title is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int playPos = audioService.getCurrentPosition();
                    String currentTimeString;
                    if (playPos != -1) {
                        seekBar.setProgress(playPos);
                        currentTimeString = TimeFormatter.format(playPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(duration != -1 ?
                        TimeFormatter.format(duration) :
                        "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else { // if player not active
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is the service's, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn so they reflect the change to the non-playing state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it halts the blinker and
     * leaves the time visible.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles playback broadcasts from the service and ignores every one while the service plays
     * another playlist. STATE_CHANGED updates buttons, blinking and title per state;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title. TRACK_CHANGED is registered but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update the music control indicators to reflect the current track.
            if (! isPlayingCurrentPlaylist()) {
                return; // do not update if not played from this activity
            } else if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets progress, so the
                    // previous track's position does not linger while the next one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop the title is blanked, unless it already reads no_track.
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start(); // start blinking for Paused state
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track marks follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int playPos = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPos);
                    setCurrentTimeText(TimeFormatter.format(playPos));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlaying = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while stopped becomes empty unless
                // the title already reads no_track, matching the Stopped case above.
                if (newNowPlaying == null || newNowPlaying.length() == 0) {
                    newNowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        newNowPlaying = "";
                    }
                }
                setTitleText(newNowPlaying);
           } else if (! "com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
           }
        }
    }

    /**
     * Shows a long toast for SetRingtoneService results: success names the sound type from the
     * RINGTONE_TYPE extra (ringtone if the extra is missing), and errors show the service's
     * message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // getSoundTypeLabel throws IllegalArgumentException for any type other than
                // ringtone, notification or alarm.
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeLabel(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Installs the playlist the manager produced. LOADED and EXPANDED both adopt the manager's
     * list with the stored repeat and shuffle modes, sync it into the service, and refresh the
     * list and icons. LOADED also saves the list back and refreshes the controls, while EXPANDED
     * stops the refresh animation. NOT_LOADED starts an expansion, and ERROR stops the animation
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update the list to reflect the current track.
            if ("com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // list or holds the old local one, in which case the service is given the new list
                // below.
                boolean matchCurrent =
                    (audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read before the swap, because getRepeatMode and getShuffleMode can
                // fall back to the playlist's own fields.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // A null result leaves the old playlist in place.
                Playlist newPlaylist = Audio56680_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is written back after a load so the stored file carries the current
                    // modes.
                    savePlaylist();
                    if (matchCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Blink while paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); // cache not saved, expand
            } else if ("com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchCurrent =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio56680_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops even when no playlist came back, so the animation never keeps running
                // after a finished expansion.
                stopRefreshAnimation();
            } else if (! "com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.mivorio.dev378700.app444886.Audio56680.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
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
     * Derives the control colors. With -1 the active color is the toolbar theme's text color, left
     * unchanged if the theme attribute is absent; otherwise it is the swatch itself. The inactive
     * color starts equal to the active one and is adjusted by ThemeUtils when a toolbar theme
     * exists.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarThemeId));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarThemeId), activeColor);
        }

        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview;
        textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
    }

    /**
     * Marks the index as current, gets the item through the adapter, hands the playlist to the
     * service and starts playback at that index with a play-action intent. Without an adapter item
     * or a service, only the current index moves. If the service is not bound, the same intent is
     * used to bind, and the connection callback refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) :
                null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Request to start playback
            Intent playbackIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playbackIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
            startService(playbackIntent);

            // Ensure updateControls will reset the title text
            titleView = null;

            // Binding here also sets bindPending, so onStart and onStop treat it like the normal
            // bind.
            if (! serviceBound) {
                bindPending = true;
                bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Gives audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes are ignored; any other row tap plays that track and logs a Play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56680");
    }

    /**
     * True only with a connected cache service and a non-empty file name whose path exists on
     * disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Example: title "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)".
     * A remote item then appends a space and its uri. Without a title, the uri alone is used; with
     * neither, the text is empty. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean isAlbum = albumName != null && albumName.length() > 0;
                boolean isArtist = artistName != null && artistName.length() > 0;
                boolean isYear = year != null && year.length() > 0;
                if (isAlbum || isArtist || isYear) {
                    title += " (";
                    if (isAlbum) {
                        title += albumName;
                        if (isArtist) {
                            title += ", ";
                            title += artistName;
                        }
                        if (isYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (isArtist) {
                        title += artistName;
                        if (isYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (isYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // The listening_to wrapper is skipped for empty text, so callers can test the length and
        // substitute the app-name fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Builds the row menu with the action as group id and the row index as item id, so
     * onContextItemSelected reads the action from the group and the track from the id. Group 6 is
     * track info, and groups 1 to 4 are ringtone, notification, alarm and share; the cache service
     * adds its own items when connected. An invalid index or missing playlist leaves the menu
     * empty.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int index) {
        final int MENU_GROUP_INFO = 6;

        if (playlist == null || ! playlist.isValidIndex(index)) {
            return; // track not found
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden without a phone radio, matching the refusal in
        // setTrackAsSound.
        if (canSetRingtone && hasPhoneRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        if (item != null && cacheService != null) {
            cacheService.addMenuItems(menu, item, index);
        }
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by the button constant;
     * back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelRes);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after recreation
     * or after a playlist refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it stays true from a
        // retain until the next pause.
        configRetained = false;
    }

    /**
     * Writes the track info fields, dialog flags, refresh flags and status text under the keys
     * onCreate reads back. The scroll offset is read from the dialog only while it is showing;
     * otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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

    /**
     * Return from the write-settings screen (code 50). If the grant now holds and a request is
     * pending, it continues to the storage check; a refusal drops the pending request. Other codes
     * go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound kinds from handleStoragePermission; on a grant the
     * pending track is set as that sound. An empty result array, as on an interrupted request, or
     * a denial does nothing. The pending pair is cleared for every code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps. Play hands the local playlist to the service and starts at its
     * current index (0 without a playlist). Prev and next steer the service only while it plays
     * this playlist; otherwise they move the local current index and redraw the rows. Shuffle
     * toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always replaces the service's playlist, so pressing it here switches
                    // playback to this list even if another one was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", startTrackIndex);
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio56680");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without playback of this list, only the highlighted current track moves; the
                    // next Play starts from it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean material = helper.isReachable(this, "material");

        return material;
    }

    /**
     * Keeps or removes the share and refresh items. The refresh item is remembered for the
     * progress animation, and a deferred animation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (canShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat value falls to OFF through the default label placed before it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleTopMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleTopMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleTopMenuItem.getSubMenu();
            if (null != shuffleSubMenu) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleCheckedMenuItem = shuffleSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleCheckedMenuItem != null) {
                    shuffleCheckedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatTopMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatTopMenuItem != null) {
            SubMenu repeatSubMenu = repeatTopMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatCheckedMenuItem =  repeatSubMenu.findItem(id);
                if (repeatCheckedMenuItem != null) {
                    repeatCheckedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and starts a new expansion; go-to scrolls the current track
     * to the top. Repeat items apply silently and only with a playlist; shuffle items apply
     * silently but leave handled false, so the superclass also sees them. Share builds text from
     * the playing item or from the local current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56680");
                handled = true;
                break;
            case R.id.goto_current_track:
                // A current index of -1 means there is no current track, which is reported with a
                // toast instead.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String title = "";
                // While the service is active, its now-playing text is shared, plus the uri of a
                // remote item, even if it plays another activity's playlist.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            ! nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem(); // Not necessarily playing
                    title = buildNowPlayingText(item1);
                }
                // Falls back to listening_to with the app name, so the shared text is never empty.
                title = (title.length() != 0) ?
                        title :
                        getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row index and the group id is the action. Sound actions go through the
     * write-settings check, then the storage permission; share sends that row's text; groups 11 to
     * 19 drive downloads, playback and the cache. An id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        boolean handled = id != -1;
        if (handled) {
            final int MENU_GROUP_INFO = 6;
            final int groupId = item.getGroupId();
            if (groupId == MENU_GROUP_INFO) { // display track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem; // saved in onSaveInstanceState
                        showDialog(3); // = getting track info
                    }
                }
            } else {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                // Write-settings access is already granted, so go straight to the
                                // storage permission step.
                                handleStoragePermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2:
                        if (canSetNotificationSound) {
                            if (canWriteSettings()) {
                                handleStoragePermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    case 3:
                        if (canSetAlarmSound) {
                            if (canWriteSettings()) {
                                handleStoragePermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    case 4:
                        if (canShare) {
                            if (playlist != null) {
                                final AudioItem item1 = playlist.getItem(id);
                                if (item1 != null) {
                                    String title = buildNowPlayingText(item1);
                                    title = (title.length() != 0) ?
                                            title :
                                            getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, title);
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
                    case 11: // download and play when ready
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next();
                                // PendingIntents that differ only in extras would otherwise be
                                // treated as the same one.
                                int activityRequest = RequestCodes.next();
                                Playlist newPlaylist = playlist;
                                String title = audioItem.title;
                                // The play intent carries the track index, the playlist id, the
                                // manager's action prefix and a PendingIntent that reloads the
                                // saved playlist file; it is handed to the download as its
                                // autoplay action.
                                Intent playIntent =
                                        new Intent(
                                                "com.mivorio.dev378700.app444886.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                                if (newPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", newPlaylist.id);
                                }
                                playIntent.putExtra(
                                        "com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio56680_PlaylistManager.getActionPrefix());
                                if (title != null && ! title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio56680_PlaylistManager.createLoadIntent(this, "Audio56680_playlist.json");
                                playIntent.putExtra(
                                        "com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pending = PendingIntent.getService(
                                        this,
                                        activityRequest,
                                        playIntent,
                                        0);
                                // A null PendingIntent skips the download and shows a toast
                                // instead.
                                if (pending != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(
                                                audioItem.uri,
                                                false,
                                                true,
                                                pending);
                                    } else {
                                        // Without a bound cache service the same download is
                                        // requested by intent with AUTOPLAY true; startService
                                        // creates the service to handle it.
                                        intent = new Intent(
                                                "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                        intent.putExtra(
                                                "com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", pending);
                                        startService(intent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio56680");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12: // download via context menu
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                // Plain download without playback: by intent with AUTOPLAY false
                                // when the cache service is not bound, otherwise directly.
                                if (cacheService == null) {
                                    intent =
                                            new Intent(
                                                    "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13: // cancel download via context menu
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15: // play selected via context menu
                        playTrack(id);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio56680");
                        break;
                    case 16: // pause via context menu
                        // Pause and stop act only on the row that is the current track of this
                        // playlist while the service holds it; other rows do nothing.
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17: // stop via context menu
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    case 18: // replay via context menu
                        if (audioService != null && playlist != null) {
                            boolean updateViews = false;
                            // For the current track the player seeks to 0 and the cache's stored
                            // progress resets. For other rows only the stored progress resets, and
                            // only with a cache service.
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0); // reset to start
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(id), 0);
                                }
                                updateViews = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                                updateViews = true;
                            }
                            if (updateViews) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19: // delete cached file via context menu
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Without a bound cache service the delete is requested by intent;
                                // otherwise the service deletes directly.
                                if (cacheService == null) {
                                    intent =
                                            new Intent(
                                                    "com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCache(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown group: marked unhandled so the superclass gets the item.
                        handled = false;
                        break;
                }
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    private boolean configRetained;
    /**
     * Stream uri that isNewBadHtml compares against; it is carried through saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false. Example:
     * lastBadHtml null and uri "x" gives true.
     */
    private boolean isNewBadHtml(String uri) {
        boolean newBadHtml =
                uri != null &&
                ! uri.equals(lastBadHtml);
        return newBadHtml;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On return to a stopped activity with an expandable list, the manager's stored status
     * decides: EXPANDED starts a new expansion, SAVED reloads the file with a one-day max age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio56680_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records that this instance is being retained across a configuration change; onPause clears
     * it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background swatch of -1 leaves the control bar color alone. The foreground swatch always
     * goes to applyToolbarTheme, where -1 falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBg, int swatchFg) {
        if (swatchBg != -1) {
            toolbarColor = swatchBg;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchFg);
    }

    /**
     * Dialog 2 shows track info in a freshly inflated view kept in trackInfoView and clears
     * showingTrackInfo on OK or cancel. Dialog 3 is an indeterminate progress box whose cancel
     * stops the fetch and removes the dialog, so the next showing is built anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
                case 2: { // track info
                    LayoutInflater factory = LayoutInflater.from(this);
                    final int trackInfoDialogLayout = R.layout.audio_track_info;
                    // trackInfoView is reused by onPrepareDialog and onSaveInstanceState and is
                    // replaced each time dialog 2 is created.
                    trackInfoView = factory.inflate(trackInfoDialogLayout, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int buttonId) {
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
                    break;
                } case 3: { // show progress while loading info
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                gettingTrackInfo = null;
                                // removeDialog rather than a plain dismiss, so onCreateDialog
                                // builds the box again next time.
                                removeDialog(3);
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
     * For dialog 2, fills each field and hides the heading, divider and text of any empty one. For
     * dialog 3, starts the info fetch for gettingTrackInfo: live streams use StreamInfoTask2
     * unless their uri equals lastBadHtml, in which case empty info is shown at once. Assets are
     * opened inside the playlist folder and read by AssetInfoTask, and other items go to
     * StreamInfoTask. Each fetch path returns early once started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // The title falls back to track_has_no_title when empty.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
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
                        // Restore the saved scroll position once laid out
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
            }
        } else if (id == 3) {
            // Prepare runs on every showing, so each showDialog(3) starts a new fetch for the
            // recorded item.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        StreamInfoTask2 task = new StreamInfoTask2(new Audio56680StreamInfoListener(this, audioItem));
                        infoTask = task;
                        task.execute(new String[] {audioItem.uri});
                        return;
                    }
                    // TrackInfo2.empty() makes showTrackInfo skip the stream statistics and show
                    // only the title and description.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfo = audioItem;
                TrackInfoCallback fileCallback = new Audio56680TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(fileCallback);
                    infoTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder Audio56680/playlist_15 and uri a.mp3 open
                        // Audio56680/playlist_15/a.mp3; with a null or empty folder the uri is
                        // opened as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackInfo = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio56680AssetMissingRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(fileCallback);
                infoTask = task;
                task.execute(new String[] {audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed on a later loop turn, after
            // this prepare call returns, and the info is reported as not got.
            if (uiHandler != null) {
                uiHandler.post(new Audio56680TrackInfoFailedRunnable(Audio56680.this));
            }
        }
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress() {
        infoTask = null;
        gettingTrackInfo = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /** The dialog's text opens at its top. */
    void applyTrackInfoToViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives the fetched info. It clears the fetch state at once, then on the UI thread removes
     * the progress box, composes the dialog texts and shows dialog 2. Real info puts the stream's
     * song title under the item title and builds status, listener, peak, maximum and bitrate
     * lines; null or empty info leaves only title and description. Artist, album and year are
     * always blanked, so their rows stay hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        infoTask = null;
        gettingTrackInfo = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // remove cancel progress box

                    String shoutcasts;
                    // Compares by identity with the shared empty instance, which the live-stream
                    // path in onPrepareDialog passes.
                    if (info != null && info != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: item title Radio and song Tune give Radio, two line separators,
                        // then Tune.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                audioItem.title + eol + eol + info.getSongTitle() :
                                audioItem.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcasts = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcasts = "";
                    }

                    trackInfoShoutcast = shoutcasts;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Root view of dialog 2, set in onCreateDialog and null until then.
     */
    private View trackInfoView;

    // Updates the cache states of the playlist items in the background
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the task reads; set right after construction and before execute.
         */
        Audio56680 activity;

        /**
         * Reconciles each row's cache entry with the disk and the player. A retained entry whose
         * file is gone, or whose storage is unmounted, loses retention; a downloaded entry becomes
         * retained if its file exists and resets to NONE otherwise. With a service bound, queued
         * downloads start when the network is connected, PLAYING or STREAMING marks on rows not
         * being played become STOPPED, and the playing row gets STREAMING, PLAYING or PAUSED.
         * Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean storageReady = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrent = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and the isCurrent checks below keep every row from being marked as playing.
                    AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked on each step, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(current);
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current item is stale and becomes STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the row's
                                    // status alone and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk check runs; no download starts and no
                    // playback mark changes.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            // A cancelled task skips the redraw, since onStop has already dropped the services it
            // ran against.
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
