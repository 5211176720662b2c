/*
 * Main playback screen for one fixed set of audio tracks. It shows them in a RecyclerView and
 * drives a bound AudioService by sending it start-service intents. The playlist is either built
 * directly from resource arrays or obtained from Audio56674_PlaylistManager, which loads, expands
 * and saves it and answers with local broadcasts. The shared fields playlist, audioService and
 * cacheService tie the parts together: onStart binds the audio and cache services and registers
 * three local receivers, and onStop saves, cancels the cache task, unbinds and unregisters.
 * Service broadcasts and a one-second poll keep the seek bar, times, title and play/pause buttons
 * current. Context-menu actions run through permission dialogs, sharing, cache downloads and a
 * track-info flow that spans two dialogs and a background task.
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
 * Main activity. Displays a list of tracks and allows user to pick the one to play.
 */
public class Audio56674 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes passed to ActivityCompat.requestPermissions and echoed back to
     * onRequestPermissionsResult, where each one selects the RingtoneManager type that setAsSound
     * applies. The same values sit in permissionRequestCode while a rationale dialog or the
     * settings screen is open.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_ALERT = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to pick up
     * the pending sound request once the user returns.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;
    /**
     * Context-menu group ids: onContextItemSelected switches on the group, and the item id carries
     * the track index. onCreateItemContextMenu itself adds only the track info, ringtone,
     * notification, alarm and share groups; the other groups are only handled here, for items that
     * cacheService.addMenuItems may add to the same menu.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_SELECTION = 14;
    private static final int MENU_GROUP_PLAY_SELECTION_NO_TOUCH = 15;
    private static final int MENU_GROUP_PAUSE_SELECTION = 16;
    private static final int MENU_GROUP_STOP_SELECTION = 17;
    private static final int MENU_GROUP_RESTART_SELECTION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Track-info dialog text. showTrackInfo fills these fields, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation. showTrackInfo always sets
     * artist, album and year to empty, so after a fetch onPrepareDialog hides those three rows.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;


    private static boolean defaultEnabled = true;

    /**
     * A single checker shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, which is why nearly every playback path checks it first.
     */
    private AudioService audioService;

    /**
     * The three receivers are created and registered in onStart, then unregistered and set back to
     * null in onStop, so each is registered at most once while the activity is started.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the return value of bindService in onStart, before the connection callback arrives.
     * onStop uses it to decide whether to call unbindService.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;

    private AudioCacheManager cacheManager;

    /**
     * Resource id of the app name, looked up once in onCreate while still -1. The share paths use
     * it when a track yields no now-playing text.
     */
    int fallbackTextId = -1;

    /**
     * Remembers which sound type and track the user chose while a rationale dialog, the permission
     * prompt or the settings screen is open. -1 means nothing is pending. Every outcome (grant,
     * denial, cancel, negative button) resets both fields to -1.
     */
    private int permissionRequestCode = -1;

    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    private Toast toast = null;

    /**
     * Both start at a fixed default until applyThemeColors replaces them. themeColor tints the
     * active controls and text; themeAccentColor is the inactive variant used for the shuffle and
     * repeat indicators when they are off.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceStarting becomes true as soon
     * as bindService is called and stays true until onStop. Together they keep onStart from
     * binding twice while a connection is still pending.
     */
    private boolean serviceBound = false;

    private boolean serviceStarting = false;

    /**
     * Set when the activity returns a retained instance across a configuration change, and cleared
     * in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * The options-menu refresh item, kept only while refreshNeeded is true. startRefreshAnimation
     * expands its action view; while it is still null the start is recorded in
     * progressStartPending instead.
     */
    private MenuItem refreshItem;

    private Playlist playlist;

    /**
     * Whether the options menu keeps the refresh item. It is true for playlists that need
     * expanding and is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Whether the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads or builds the list, and it gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consume it once both the playlist and the service exist.
     */
    private boolean autoPlayPending;

    /**
     * A refresh animation was requested before the options menu existed. onCreateOptionsMenu
     * replays it, and the flag survives recreation.
     */
    private boolean progressStartPending;

    private TextView titleView;

    private SeekBar seekBar;


    /**
     * These flags gate both the context-menu entries and their handlers; the ringtone entry also
     * requires hasPhoneService.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When true the toolbar share item is always shown as an action with its icon; when false it
     * is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, which is the UI thread, so runnables posted
     * from track-info callbacks run where they may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Posted with a one-second delay by updatePlayerUi and updatePosition. updatePosition posts it
     * again only while the service reports playing, so polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio56674.this.audioService != null) {
                Audio56674.this.updatePosition();
            }
        }
    };

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is reset
     * to -1 after its first use in refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Builds the share text for one track from its metadata. Example: title "Song", album "A",
     * year "1999", no composer gives "Song (A, 1999)"; a remote item then gets " " and its uri
     * appended. With no title the uri alone is used. Either result is then wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem selection) {
        String str = "";

        if (selection != null) {
            String title = selection.title;
            if (title != null && title.length() > 0) {
                String album = selection.album;
                String year = selection.year;
                String composer = selection.composer;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                // Only the fields that are present go in the parentheses, joined by ", ". With
                // just a year and a composer the result is "Song (1999, C)"; with none of the
                // three, no parentheses are added.
                if (hasAlbum || hasYear || hasComposer) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                        if (hasComposer) title += ", " + composer;
                    } else if (hasYear) {
                        title += year;
                        if (hasComposer) title += ", " + composer;
                    } else if (hasComposer) {
                        title += composer;
                    }
                    title += ")";
                }
                // The title is non-empty inside this branch, so a remote item always gets a space
                // between the title and the uri.
                if (selection.isRemote()) {
                    str = (title.length() > 0 ? title + " " : title) + selection.uri;
                } else {
                    str = title;
                }
            } else {
                String uri = selection.uri;
                if (uri != null && uri.length() > 0) {
                    str = selection.uri;
                }
            }
        }
        // A non-empty text goes through the listening_to format; an empty one (null selection,
        // or no title and no uri) is returned as it is.
        return str.length() > 0 ? getString(R.string.listening_to, str) : str;
    }

    /**
     * Second step of setting a sound: it needs write access to external storage. The code and
     * index are stored first because the dialog callbacks and onRequestPermissionsResult read them
     * later. If the permission is already held, the sound is applied at once and the pending state
     * is cleared.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system says a rationale is due. The positive button re-requests with the
                // stored code; the negative button or a cancel drops the pending request.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio56674.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // The result of this prompt arrives in onRequestPermissionsResult under the same
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code other than the three sound codes applies nothing, but the pending state is
            // still cleared below.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_ALERT:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis as
     * the age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.LOAD",
                null, this, Audio56674_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56674_playlist.json");
        loadIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState and applied
     * in onPrepareDialog through a posted runnable, so the scroll happens after the restored text
     * has been laid out.
     */
    int trackInfoScrollY;

    /**
     * Root view of the track-info dialog, inflated afresh each time onCreateDialog builds that
     * dialog.
     */
    View trackInfoView;

    /**
     * pendingItem is the track whose info is being fetched; it is saved across recreation so the
     * progress dialog can restart the fetch. pendingTask is the running background task, which
     * progress-dialog cancellation and onDestroy cancel. showingTrackInfo tells onPrepareDialog to
     * fill the info view.
     */
    AudioItem pendingItem;
    PendingTask pendingTask;
    boolean showingTrackInfo;
    /**
     * A live stream whose uri equals this value skips the network fetch in onPrepareDialog and
     * shows empty info. The field is volatile, so a write from any thread is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /** The fetch of track info is over: nothing is pending. */
    static void clearTrackInfo(Audio56674 screen) {
        screen.pendingTask = null;
        screen.pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    static void refreshTrackInfo(Audio56674 screen) {
        // Discards the cached dialog so onCreateDialog inflates a new trackInfoView the next time
        // it is shown.
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The dialog's text opens at its top. */
    static void applyTrackInfo(Audio56674 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Receives the result of a track-info fetch, possibly off the UI thread, so all view work is
     * posted to handler. It clears the pending fetch, closes the progress dialog, fills the dialog
     * fields and shows the info dialog. The check against TrackInfo2.empty() is by identity.
     * Example: station title "Radio" with song "Tune" becomes "Radio", two line separators, then
     * "Tune".
     */
    void showTrackInfo(final AudioItem selection, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = selection.title
                                    + lineSep
                                    + lineSep
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = selection.title;
                        }
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastText = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = selection.title;
                        shoutcastText = "";
                    }
                    // Only the station status and description come from this fetch; artist, album
                    // and year are blanked, so onPrepareDialog hides their rows.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selection.description;

                    // Start the new track info at the top.
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(selection.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, so the list on screen and
     * the list being played follow the same order. The mode is then shown on the icon, persisted
     * and announced. A null or empty message shows no toast, which is what the options-menu paths
     * pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If the service's list already has the same order as the freshly shuffled
                    // screen list, it is not shuffled a second time, so both keep one order. With
                    // no screen list the service list is always shuffled.
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // Stored under PREF_PLAYLIST_MODE so getShuffleMode reads it back on later launches;
        // commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive accent tint. SHUFFLE keeps the current
     * drawable and applies the active theme color. Any other value falls back to the inactive
     * look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = themeAccentColor;
                    break;

                case SHUFFLE:
                    color = themeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive tint. ONE_TRACK switches to the
     * repeat-one drawable in the active color. ALL_TRACKS uses the plain repeat drawable and ends
     * in the active color through the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = themeAccentColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the screen list, the icon and the stored
     * preference. A null message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener instead, so callers clear pending state in both
     * places.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service is on this screen's playlist, so playback of another list leaves play showing.
     * Both buttons are looked up lazily and then cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean usePauseButton = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the bound cache service to map a cache file name to a path. A null or empty name, or
     * no service, counts as missing. CacheUpdateTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on devices that need the user's grant to modify system
     * settings. The positive button opens this package's write-settings screen; the return lands
     * in onActivityResult with REQUEST_MODIFY_SETTINGS, which continues into
     * requestSoundPermission using the stored code and index.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Class to respond to messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * RINGTONE_SET shows a toast naming the sound type, defaulting to ringtone if the extra is
         * missing; ERROR shows the service's message. getSoundTypeName throws for any other type
         * value.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Class to respond to messages from Audio56674_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
         * align it with the service and redraw. LOADED also saves the list and refreshes the
         * player UI. NOT_LOADED falls back to expanding from resources. ERROR stops the refresh
         * spinner only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                    // Computed before playlist is replaced, because it must compare the service's
                    // list with the old screen list. It is also true when the service has no
                    // playlist at all.
                    Playlist p = audioService != null ? audioService.getPlaylist() : null;
                    boolean isPlaying = audioService != null &&
                            (p == null || p.matches(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // The manager hands the result over through a static current playlist rather
                    // than in the broadcast extras.
                    Playlist list = Audio56674_PlaylistManager.getCurrentPlaylist();
                    if (list != null) {
                        playlist = list;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // sortPlaylist runs before refreshList so the new list already carries the
                        // service's current track and state when the adapter draws it.
                        sortPlaylist(playlist);
                        refreshList();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        savePlaylist();
                        // The new list goes to the service only when the service was on this
                        // screen's list or had none, so playback of another list is left alone.
                        if (isPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        updatePlayerUi();
                        // A paused service on this list gets the blinking time label back after
                        // the list swap.
                        if (audioService != null && isCurrentPlaylistPlaying() && audioService
                                .getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                } else if ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // No saved playlist was usable, so it is rebuilt from resources, which also
                    // starts the refresh spinner.
                    expandPlaylist();
                } else if ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                    Playlist p = audioService != null ? audioService.getPlaylist() : null;
                    boolean isPlaying = audioService != null &&
                            (p == null || p.matches(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist list = Audio56674_PlaylistManager.getCurrentPlaylist();
                    if (list != null) {
                        playlist = list;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        sortPlaylist(playlist);
                        refreshList();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        // Unlike LOADED, the list is not saved here; expandPlaylist asks the
                        // manager to save after expanding.
                        if (isPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else if ("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String status = intent.getStringExtra(
                            "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws if the status string is not a PlaylistStatus name. Every
                        // other status is ignored.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                        }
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
     * Mirrors audio-service broadcasts onto the player controls. STATE_CHANGED resets buttons and
     * rows, POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                // Broadcasts about a list other than this screen's are dropped entirely, so
                // another screen's playback never changes these controls.
                if (!isCurrentPlaylistPlaying()) {
                    return;
                }

                if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                    // preparePlayerUi throws if the state extra is null or not a PlaybackState
                    // name. The rows are redrawn afterwards so the adapter can show the new state.
                    preparePlayerUi(state);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = null;
                    String nowPlayingText = intent
                            .getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string. While stopped, the new text
                    // replaces the title only if the title is unset or shows no-track; otherwise
                    // the title is blanked. In any other state the text is shown as given.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            trackTitle = nowPlayingText;
                        } else {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = nowPlayingText;
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra(
                            "com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the text instead of queueing
     * separate toasts. Null or empty messages show nothing.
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
     * A color of -1 means derive the active color from the toolbar theme's text color; any other
     * value is used directly. The accent is then the theme's inactive variant of that color, or
     * equal to it if no toolbar theme resolves. The loop of lookups repaints every control, so it
     * must run after the control stub is inflated.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemeFor(this, resId));
            }
        } else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemeFor(this, themeId), themeColor);
        }

        // Recolor buttons.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in this order, with a toast for each failure: external storage mounted, playlist
     * present, index valid with an item, not a live stream, and a phone radio if the type is
     * ringtone. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and it reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        AudioItem item = null;
        if (isStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones need telephony; notification and alarm sounds are allowed
                        // on devices without a phone radio.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time labels are looked up lazily and then cached.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Also records the text in statusText, which other methods compare with the no-track string to
     * decide whether a new title may overwrite it, and which is saved across recreation. titleView
     * is set back to null in playTrack and onStop, so the next call looks the view up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Returns "audio_event"; callers do not use the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws for a null or unknown state name. Paused shows play and starts blinking. Playing does
     * a full updatePlayerUi and shows pause. Preparing shows the service's text, shows pause and
     * zeroes the position. Stopped zeroes the position, shows play and blanks the title unless it
     * already shows no-track.
     */
    private void preparePlayerUi(String state) {
        switch (AudioService.PlaybackState.valueOf(state)) {
            case Paused:
                updatePlayButtons(false);
                if (blinker != null) {
                    blinker.start();
                }
                break;

            case Playing:
                updatePlayerUi();
                updatePlayButtons(true);
                stopBlinking();
                break;

            case Preparing:
                if (audioService != null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                updatePlayButtons(true);
                stopBlinking();
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                String timeString = "0:00";
                setCurrentTime(timeString);
                break;

            case Stopped:
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                timeString = "0:00";
                setCurrentTime(timeString);
                updatePlayButtons(false);
                stopBlinking();
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                }
                break;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, including inside SetRingtoneReceiver.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56674");
    }

    /**
     * The current index is set on the playlist before anything else, so the rows show the choice
     * even when the service is missing. The item comes from the adapter, so nothing plays without
     * an adapter. The service gets this list with start position 0 and auto-resume off, then a
     * play intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Forces setTrackTitle to look the title view up again.
                titleView = null;
                // audioService is non-null here, so this branch covers a service that was bound
                // earlier and then disconnected; the connection callback refreshes the UI once it
                // reconnects.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private ServiceConnection serviceConnection;

    {
        // Built in an instance initializer so the callbacks can use the activity's fields.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Bound to AudioService; get its instance from the binder.
                ServiceBinder binder = (ServiceBinder) service;
                // The binder holds a reference to the running service instance, so the screen
                // calls it directly rather than through messages.
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;

                // Update the player controls.
                updatePlayerUi();

                // If the audio service is paused, blink the play indicator.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService
                        .getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // If the service has a playlist, see if we need to update it.
                if (playlist != null && audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // An empty or missing service playlist is seeded with this screen's list. A
                    // matching list is taken from the service so both share one object with the
                    // service's position. An unrelated list is left in place.
                    if (p == null || p.size() == 0) {
                        // Audio service doesn't have a playlist. Seed it with ours.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.matches(p)) {
                        // The audio service is playing our playlist. Use the one kept in the audio service.
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Also update the playlist adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                    // Autoplay may start only when the service is stopped, or paused on some other
                    // list. It never interrupts this list while paused or any list while playing.
                    // For example, a service playing another screen's list gives false, so neither
                    // branch plays but both still clear their requests.
                    boolean mayAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        // Play the track requested by the launching intent.
                        if (mayAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // The icons read the stored modes, so they look the same whether or not the
                // playlists were reconciled above.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
            }
        };
    }

    /**
     * Holds the cache service for cache-state updates and context-menu actions. cacheBound was
     * already set from bindService in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // switchTo and mergeAndDelete are called with the two cache file names before
            // CacheUpdateTask is started, so the task reads records after that step.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56674_cache.dat");
            // Bring the cache's records in line with the list
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio56674.this;
            cacheTask.execute();
        }

        // Only the flags and cacheManager are reset; cacheService keeps its old reference until
        // onStop clears it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * The running cache reconciliation, cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Seeds the manager's static current playlist with an empty builder result (key, modes, id),
     * then asks the service to fill it from the four resource arrays and save it afterwards. The
     * reply is PLAYLIST_EXPANDED or ERROR, and both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio56674_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio56674/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio56674_PlaylistManager.setCurrentPlaylist(builder.build());
        // The resource ids travel as extras; the manager reads the file, title, description and
        // type arrays itself.
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56674_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56674_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56674_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56674_track_types);
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56674_playlist.json");
        expandIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as both the click and the context-menu
     * listener, and later only swaps in the current playlist. The saved scroll row is restored
     * each time.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int listLayout = R.layout.audio_list_row_audio56674;
        if (adapter == null) {
            // Use our extended list row layout.
            adapter = new PlaylistAdapter(this,
                    this, this, playlist, listLayout);
            recyclerView.setAdapter(adapter);
        } else {
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both the list and the service. If either is missing, the request stays
        // pending for onServiceConnected. The same stopped-or-paused-elsewhere rule as
        // onServiceConnected applies.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                // An explicit track request is consumed whether or not it played, and then the
                // fall-through also clears autoPlayPending.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed named preference file holding the repeat and shuffle modes. The list position uses
     * getPreferences, which is per-activity, instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode defaults to OFF whenever preferences exist, so the fallbacks below apply only
     * when getSharedPreferences returns null. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * As with repeat mode, the stored value wins and defaults to SEQUENTIAL; a stored name that is
     * not a ShuffleMode constant throws in valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to 0 if none was saved.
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
     * Saves the first fully visible row and, when a playlist exists, its player state and current
     * index. Nothing is saved without a layout manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (for example an empty list) is stored as row 0, so restoreListPosition
            // gets a valid target.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Central guard for whether the service's list is this screen's. It uses matches rather than
     * identity, so a reloaded copy of the same list still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant exists for writing system settings, so the result is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Static so CacheUpdateTask can call it from its background thread without the activity.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise the request is parked
     * in progressStartPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshItem != null) {
            start = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressStartPending = start;
    }

    /**
     * Collapses the spinner if shown and also drops a start that was still pending.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Adjusts UI elements to set the current player's UI.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while it plays another list, every control is reset to the
            // idle look with the no-track title, and the rows are redrawn.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                String timeString = "0:00";
                setCurrentTime(timeString);
                setTotalTime(timeString);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // With a track loaded, the seek bar range becomes the duration and the current
            // position is applied. A position of -1 shows 0:00, and a duration of -1 shows 0:00 as
            // the total.
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when there is none yet or it reads
                // no-track, so an error or status message already shown stays.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeString;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second poll only while audio is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it plays this list, but the current-time
            // label follows the thumb in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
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
            // Done last so the buttons reflect the service's state after the controls are set.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs from progressRunnable. It moves the seek bar and the time label, then schedules the
     * next tick only while the service still reports playing.
     */
    private void updatePosition() {
        if (seekBar != null) {
            // Update current position.
            int position = audioService.getCurrentPosition();
            String timeString;
            if (position != -1) {
                seekBar.setProgress(position);
                timeString = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                timeString = "0:00";
            }
            setCurrentTime(timeString);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    }

    /**
     * Hands the list to the manager through its static current playlist before starting the save,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.action.SAVE",
                null, this, Audio56674_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                "Audio56674_playlist.json");
        Audio56674_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a replacement list to the service without losing its place. When the service's list
     * differs from the old screen list but matches the new one, the new list's current index is
     * set to the track the service is on. The service's state is then copied over and the list
     * installed. An unrelated service list returns early and keeps its own list.
     */
    private void sortPlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // The comparison is against the old playlist field, not against list, so a service
                // already on the old list skips the index search and only takes the state and the
                // new list.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.matches(list)) {
                        return;
                    }
                    // Find the track the audio service is on in the new list.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item at that index is the current
                    // item. Otherwise the current item is looked up in the new list by item, then
                    // by uri. Example: index -1 with the current item's uri at position 4 of the
                    // new list makes 4 current.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(activePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackIndex = list.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOf(nowPlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (list.isValidIndex(trackIndex)) {
                        // Target it as the current track to play next.
                        list.setCurrentIndex(trackIndex);
                    }
                }

                // Use the new list but copy the state from the service version.
                list.playerState = audioService.getState();
            }
            // Also reached when the service has no list, so the service always ends up with the
            // new list unless the early return above was taken.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * Needs the time view; it leaves the label visible so stopping never strands it in the hidden
     * half of a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Its runnable toggles the current-time label on each tick to show the paused state; start and
     * stop come from the pause paths and stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ALARM, trackIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                            R.string.audio_context_menu_share);
                }
                // The bound cache service may add its own entries for the same track.
                if (item != null && cacheService != null) {
                    cacheService.addMenuItems(menu, item, trackIndex);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56674_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String typeName = "Audio";
        return typeName;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestSoundPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always installs this screen's list, taking the service over from any other
                // list it held.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Play or resume now.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56674");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode. Repeat cycles
            // OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;
        int originalTrackIndex = item.getItemId();
        if (originalTrackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The fetch itself starts in onPrepareDialog for the progress dialog, using
                // pendingItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(originalTrackIndex);
                        if (selection != null) {
                            pendingItem = selection;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // The three sound groups check the write-settings grant first; without it they go
                // to requestSettingsPermission, which later resumes into requestSoundPermission.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_RINGTONE, originalTrackIndex);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_RINGTONE,
                                    originalTrackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_ALERT, originalTrackIndex);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_ALERT,
                                    originalTrackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_ALARM, originalTrackIndex);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_ALARM,
                                    originalTrackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        String nowPlayingText = null;
                        if (playlist != null) {
                            AudioItem selectedItem =
                                    playlist.getItem(originalTrackIndex);
                            if (selectedItem != null) {
                                nowPlayingText = buildNowPlayingText(selectedItem);
                                // buildNowPlayingText returns empty for a track with neither title
                                // nor uri, so the app name is used instead.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ResourceNames.getAppName(this, fallbackTextId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and play, offered only for downloadable tracks that are not live
                // streams. A play intent naming this list and the manager prefix is wrapped in a
                // PendingIntent, together with a PendingIntent that reloads the saved playlist
                // JSON. The pending play goes to the cache service, directly when it is bound or
                // through a DOWNLOAD intent with AUTOPLAY true.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(originalTrackIndex);
                        if (selection != null && selection.isDownloadable()
                                && !selection.type.isLiveStream()) {
                            // Each of the two PendingIntents gets its own value from
                            // RequestCodes.next.
                            int requestCode = RequestCodes.next();
                            intent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX",
                                    originalTrackIndex);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio56674_PlaylistManager.getPrefix());
                            String trackTitle = selection.title;
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent =
                                    Audio56674_PlaylistManager.createLoadIntent(
                                            this, "Audio56674_playlist.json");
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0));
                            // Flags 0 means no PendingIntent flags. A null result shows an error
                            // instead of downloading.
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    String mediaUri = selection.uri;
                                    cacheService.startDownload(mediaUri, false, true,
                                            pendingPlayIntent);
                                } else {
                                    String mediaUri = selection.uri;
                                    intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                            mediaUri);
                                    intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio56674");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download without playing, either through the bound service or through a DOWNLOAD
                // intent with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(originalTrackIndex);
                        if (selection != null && selection.isDownloadable()
                                && !selection.type.isLiveStream()) {
                            String mediaUri = selection.uri;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                        mediaUri);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(mediaUri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it this does nothing.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem selection = playlist.getItem(originalTrackIndex);
                        if (selection != null) {
                            cacheService.cancelDownload(selection.uri);
                        }
                    }
                    break;

                // Both play groups behave alike and are logged as a play.
                case MENU_GROUP_PLAY_SELECTION:
                case MENU_GROUP_PLAY_SELECTION_NO_TOUCH:
                    playTrack(originalTrackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio56674");
                    break;

                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; otherwise the item is ignored.
                case MENU_GROUP_PAUSE_SELECTION:
                    if (audioService != null && playlist != null) {
                        boolean nowPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(originalTrackIndex);
                        if (nowPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP_SELECTION:
                    if (audioService != null && playlist != null) {
                        boolean nowPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(originalTrackIndex);
                        if (nowPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // On the current track the service seeks to 0 and the cached progress resets. For
                // any other row only the cached progress resets, and only with the cache bound.
                // Rows are redrawn only if something was reset.
                case MENU_GROUP_RESTART_SELECTION:
                    if (audioService != null && playlist != null) {
                        boolean reloadList = false;
                        boolean nowPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(originalTrackIndex);
                        if (nowPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(originalTrackIndex), 0);
                            }
                            reloadList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(originalTrackIndex), 0);
                            reloadList = true;
                        }
                        if (reloadList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached file for the track, through the bound service or a DELETE
                // intent.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(originalTrackIndex);
                        if (selection != null) {
                            String mediaUri = selection.uri;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                        mediaUri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(mediaUri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56674_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // After inflate, get references to the main buttons and wire their click handlers.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Configure recycler view to take advantage of fixed size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize assumes that adapter changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTextId == -1) {
            fallbackTextId = ResourceNames.getAppNameId(this);
        }

        // This local flag is also true when a fetch was pending, so restoring either dialog uses
        // the age limit 0 below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The play request rides in "AutoPlayTrack"; "fromNotification" suppresses the automatic
        // first-track play.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay the first track unless restoring saved state or launched from a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is already busy, no new load starts; its broadcast will arrive through
        // the receiver registered in onStart. On a fresh start the flags are computed here, and
        // the spinner shows only while expanding.
        if (Audio56674_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio56674_track_types,
                        R.array.Audio56674_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio56674_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // The manager is idle. An expandable list is loaded from its saved file, and the reply
            // decides whether to expand.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio56674_track_types,
                    R.array.Audio56674_track_files);
            if (playlistExpandable) {
                long maxAgeMillis = 0;
                // Passed as the maximum age for the saved playlist; it stays 0 when a track-info
                // dialog or fetch is being restored.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // One day.
                    maxAgeMillis = 86400000L;
                }
                refreshNeeded = true;
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expanding is built straight from the four resource arrays,
                // with no service round trip, and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio56674/playlist_9";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Audio56674_track_files,
                        R.array.Audio56674_track_titles,
                        R.array.Audio56674_track_descriptions,
                        R.array.Audio56674_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();

            }
        }

        // Handle volume controls through media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdHelper fills the content layout; onDelayedAdLoad repeats this later.
        AdHelper.loadAd(this, adContentLayout);

        Display display = ((WindowManager) getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a tint.
        applyThemeColors(-1);
    }

    /**
     * Dialog ids for the deprecated showDialog mechanism; the activity caches each dialog until
     * removeDialog discards it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task, cancelling the progress dialog just closes it and leaves
                        // pendingItem as it is.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base activity's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContentLayout);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls the current track to the top, or reports that there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the position first lets refreshList restore it when the expanded list
                // arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56674");
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Text from the service is preferred. Example: the service showing "Radio" on a
                // remote item with uri U gives the listening_to text for "Radio", a space, then U.
                // Without a service track, the playlist's current item is described. An empty
                // result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,
                                nowPlayingTitle);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ResourceNames.getAppName(this, fallbackTextId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the new description text has been laid
                        // out.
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem selection = pendingItem;
            if (selection != null) {
                // Live streams whose uri differs from lastBadHtml are queried with
                // StreamInfoTask2. A stream matching lastBadHtml gets empty info at once, which
                // shows just the title and description.
                if (selection.type.isLiveStream()) {
                    if (isNewHtml(selection.uri)) {
                        pendingItem = selection;
                        final AudioItem finalSelection = selection;
                        AudioCallbacks.AudioListener listener = new Audio56674StreamInfoListener(this, finalSelection);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(selection.uri);
                        return;
                    }
                    showTrackInfo(selection, TrackInfo2.empty());
                } else {
                    pendingItem = selection;
                    final AudioItem finalSelection = selection;
                    TrackInfoCallback listener = new Audio56674TrackInfoCallback(this, finalSelection);
                    // Tracks packaged as assets are read through an AssetFileDescriptor. Any other
                    // track is fetched by uri with StreamInfoTask.
                    if (selection.isAsset()) {
                        AssetInfoTask stuff = new AssetInfoTask(listener);
                        pendingTask = stuff;
                        try {
                            // The playlist folder is prefixed when set. Example: folder "tracks"
                            // and uri "a.mp3" open "tracks/a.mp3".
                            String filename = selection.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            stuff.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // A missing asset clears the fetch and reports on the UI thread
                            // through a posted runnable.
                            if (handler != null) {
                                handler.post(new Audio56674AssetMissingRunnable(this, finalSelection));
                            }
                        }
                    } else {
                        StreamInfoTask stuff = new StreamInfoTask(listener);
                        pendingTask = stuff;
                        stuff.execute(selection.uri);
                    }
                }
            } else {
                // No pending item, for example after the fetch was cleared, is reported as a
                // failed lookup.
                if (handler != null) {
                    handler.post(new Audio56674TrackInfoFailedRunnable(Audio56674.this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem child = submenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem child = submenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_ALERT:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Audio56674_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View target = trackInfoView.findViewById(R.id.scrollview);
            if (target != null) {
                trackInfoScrollY = target.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read here, but the bind intent below carries a fixed PLAYER_TYPE of
        // 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService if necessary.
        if (!serviceBound && !serviceStarting) {
            // BIND_AUTO_CREATE creates the service if needed. The START action and the extra reach
            // it through the bind intent.
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for app <-> service messages.
        if (audioReceiver == null) {
            // TRACK_CHANGED is registered but has no branch in AudioServiceReceiver, so it arrives
            // and is ignored.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listen for app <-> ringtone service messages.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for app <-> playlist service messages.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56674.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually shows the idle controls until onServiceConnected calls it again with the service
        // in place.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio56674_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Unbinds even if the connection never completed, because bindService was already called
        // while serviceStarting was set.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeTint) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeTint);
    }

    private int toolbarColor;

    /**
     * Mirrors the title text set through setTrackTitle; it is saved across recreation and compared
     * with the no-track string before the title is overwritten.
     */
    private String statusText;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Brings the cache state of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Runs doInBackground off the UI thread, reading this activity's fields directly. With a
         * service it reconciles file presence, resumes queued downloads, stops stale playing
         * states and marks the now-playing track. Without one it only reconciles file presence.
         * Its result says whether anything changed.
         */
        Audio56674 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            boolean changed = false;
            if (list != null && cache != null) {
                // Storage and network are checked once per run, not once per track.
                boolean storageAvailable = isStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, isPlaying is false, so the now-playing
                    // update below is skipped whatever isSameTrack returns for the empty item.
                    AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isNowPlaying = track.isSameTrack(nowPlaying);
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A retained entry whose file is gone, or whose storage is
                                // unmounted, loses its cached mark.
                                if (cacheItem.retained) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cache.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This is the state read before the updates above, so a download
                                // reset to NONE in this pass is still judged by its old state.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only with a network connection and only
                                // for downloadable tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isNowPlaying)) {
                                    // A track still marked as playing or streaming that is not the
                                    // service's current track on this list is set to STOPPED.
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && isNowPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = cache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // now-playing entry untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only file presence is reconciled, using the same
                    // rules as the branch above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setCached(uri, false);
                                } else {
                                    // Only completed downloads are checked for their file here;
                                    // other states are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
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
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the pass was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
