/*
 * Shows a playlist of audio tracks with transport, shuffle and repeat controls, driving playback
 * through a bound AudioService while a bound AudioCacheService tracks downloads per row. The
 * playlist is built straight from resource arrays or, when expandable, loaded or expanded by the
 * Audio56688_PlaylistManager service, whose local broadcasts PlaylistManagerReceiver turns into a
 * playlist handed on to the player. onStart binds both services and registers three local
 * receivers; onStop saves, unbinds and unregisters them, so UI updates arrive only in between.
 * Shuffle and repeat modes persist in shared preferences, and row context-menu entries use the
 * group id as action and the item id as playlist position.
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

/**
 * Also acts as the click listener for the control buttons wired in onCreate, and as the row click
 * and row context-menu listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio56688 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills it from ResourceNames.getAppNameId; the share fallbacks later
     * pass it to ResourceNames.getAppName to build the "listening to" text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Request code (REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM_SOUND) of a
     * sound change waiting on a permission answer, or -1 when none is waiting; every answer path
     * and every refusal resets it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this holds the playlist row of the waiting sound change, because the
     * context menu passes the row as the type argument; -1 when nothing waits.
     */
    private int pendingPermissionType = -1;
    /**
     * autoPlayPending is true only for a fresh launch that did not come from a notification and is
     * cleared once an autoplay decision is made; retainingConfig is set when a configuration
     * instance is retained and cleared on every pause.
     */
    private boolean autoPlayPending, retainingConfig;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy; most methods check
     * it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart, then
     * unregistered and set back to null in onStop, so a non-null value means registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView; after binding it may be replaced by the service's own
     * instance when the two match, so both then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Last text put into the title view, kept even when the view is missing, and saved across
     * recreation.
     */
    private String statusText;
    private AudioCacheManager infoTask;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and it is saved
     * in the instance state so onPrepareDialog fills the dialog again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the track info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. The strings declared next hold each dialog
     * section's content, and an empty or null value hides that section's heading, line and text.
     */
    private View trackInfoView;
    /*package*/ String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, saved on recreation and reapplied after layout;
     * showTrackInfo and applyTrackInfoToViews reset it to 0.
     */
    int trackInfoScrollY;
    /*package*/ AudioItem pendingItem;
    /*package*/ PendingTask pendingTask;
    /*package*/ volatile String lastBadHtml;
    /**
     * playlistExpandable says the playlist goes through the playlist manager;
     * startProgressWhenReady asks onCreateOptionsMenu to show refresh progress once the menu
     * exists; needRefreshAction keeps the refresh item in the menu.
     */
    private boolean playlistExpandable, startProgressWhenReady,
            needRefreshAction;
    /**
     * The refresh menu item, or null before the menu is built or when the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB colours, 0xdf alpha (223 of 255, about 87%) over white, until applyThemeColors replaces
     * them; tintColor marks active controls and altTintColor inactive indicators.
     */
    private int tintColor = 0xdfffffff, altTintColor = 0xdfffffff;
    /**
     * Looked up lazily by setCurrentTimeText and setTotalTimeText on first use.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bind call whose
     * connection may not have arrived yet, so onStart does not bind twice and onStop still
     * unbinds; audioCacheBound is set from bindService's return value.
     */
    private boolean serviceBound = false, bindRequested = false,
            audioCacheBound = false;
    /**
     * Gates for the context-menu entries and the share action; they start true and are only read
     * in this class.
     */
    private boolean showRingtoneOption = true, showNotificationOption = true,
            showAlarmOption = true, showShareOption = true, showShareMenu = true;
    /**
     * Runs the constructor's toggle task to blink the elapsed time while paused; a Paused state
     * starts it and hideStatusBlink stops it.
     */
    private Blinker blinker;
    /**
     * Visibility the next blink tick applies to the time view.
     */
    private boolean trackInfoBlinkState;
    /**
     * Handler on the looper of the thread that builds the activity, the main thread, used to move
     * track info results onto it.
     */
    private Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1; consumed once by
     * whichever of onServiceConnected or refreshPlaylistView first has both the service and the
     * playlist.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation started after the cache service connects and cancelled in
     * onStop.
     */
    private CacheStatusTask cacheTask;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the key that picks the
     * RingtoneManager type once permission is granted.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids: the group picks the action and the menu item id carries the playlist
     * row. Groups 1 to 4 and 6 are added in onCreateItemContextMenu; the others are handled in
     * onContextItemSelected but not added in this class.
     */
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    private static final int SET_NOTIFICATION_MENU_GROUP = 2;
    private static final int SET_ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int AUDIO_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_RADIO_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int DELETE_CACHED_FILE_MENU_GROUP = 19;

    /**
     * Sets up what needs no views: the blink toggle task, a Handler and an unknown rotation.
     */
    public Audio56688()
    {
        // Each tick flips the elapsed time view between shown and hidden; with the flag starting
        // false, the first tick hides it, the second shows it, and so on. Ticks before the view is
        // looked up do nothing.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (trackInfoBlinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    trackInfoBlinkState = !trackInfoBlinkState;
                }
            }
        });
        trackInfoBlinkState = false;
        handler = new Handler();
        rotation = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Answers through the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio".
     */
    private static String logPlayEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so the chain
            // ends on the first tick after a pause or stop until updateSeekBar restarts it. A
            // position of -1 still goes to setProgress, and the time text falls back to 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1_000);
                    }
                }
            }
        }
    };
    /**
     * Builds share text: the title plus a parenthesised list of album, artist and year, then the
     * url when the item is shareable. Example: title "Song", no album, artist "Band", year "1999",
     * not shareable, gives "Song (Band, 1999)". With no title the url alone is used, even for
     * items that are not shareable; a null item, or one with neither title nor url, gives an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Only present parts go in the parentheses, joined by ", " in the order album,
                // artist, year; none present means no parentheses at all.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title+= ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // url.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                info = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    info = item.url;
                }
            }
        }
        // A non-empty result goes through R.string.listening_to.
        String info2 = info.length() > 0 ? getString(R.string.listening_to, info) : info;
        return info2;
    }

    /**
     * Stores the request and row, then takes one of three paths: if storage permission is already
     * held the sound change runs now; otherwise a rationale dialog is shown when the system asks
     * for one, or the permission is requested directly. Answers to a system request come back in
     * onRequestPermissionsResult, which reads the stored row. The type argument is the playlist
     * row.
     */
    private void requestPermissionAndSave(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we need to set ringtone/notification/alarm sounds.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so the answer arrives in
                                // onRequestPermissionsResult under the same code as a direct
                                // request.
                                ActivityCompat.requestPermissions(Audio56688.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining leaves nothing pending, so a later answer or settings
                                // result finds -1 and does nothing.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // Just request permission.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Permission is already held, so the change runs now with the row as position; an
                // unknown request code does nothing here but still clears the pending state below.
                case REQUEST_RINGTONE:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent data)
        {
        }
    }

    /**
     * Maps each sound request code to its RingtoneManager type and runs the change for the stored
     * row only when the first result is a grant. Codes this activity did not issue go to the
     * superclass. In every case the pending request and row are reset afterwards, so a denial
     * leaves nothing to resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver. The age limit is
     * passed through as given: callers use 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.LOAD", null,
                this, Audio56688_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56688_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The dialog's text opens at its top. */
    void applyTrackInfoToViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Callable from any thread: it clears the pending fetch at once and posts the dialog work to
     * the handler, which runs it on the main thread. The progress dialog is removed, the dialog
     * fields are rebuilt, and DIALOG_TRACK_INFO is shown; onPrepareDialog then copies the fields
     * into the views. Nothing is shown when handler is null.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio56688.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String infoText;
                    // No info, or the shared empty instance (compared by identity), leaves only
                    // the item's title and an empty status block, which hides that section.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        infoText = "";
                    } else {
                        // The platform line separator; two of them put a blank line between the
                        // item title and the current song title, e.g. "Radio One", a blank line,
                        // then "Some Song".
                        String crlf = System.getProperty("line.separator");
                        // Line 1: Station name.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf +
                                    trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Line 2: Status.
                        boolean isOnline = (trackInfo.online != 0) ? true : false;
                        int statusId = (isOnline) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String statusText = getString(statusId);
                        // The status block collects the online state, current and unique
                        // listeners, peak, maximum and bitrate, one per line, each formatted
                        // through its string resource.
                        String badTrackInfo = statusText;
                        // Line 3: Current listeners.
                        statusText = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        badTrackInfo += crlf + statusText;
                        // Line 4: Peak listeners.
                        statusText = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        badTrackInfo += crlf + statusText;
                        // Line 5: Maximum listeners.
                        statusText = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        badTrackInfo += crlf + statusText;
                        // Line 6: Source bitrate.
                        statusText = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        badTrackInfo += crlf + statusText;
                        infoText = badTrackInfo;
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the dialog views only
                    // while this flag is true.
                    showingTrackInfo = true;
                    Audio56688.this.showDialog(DIALOG_TRACK_INFO);
                    Audio56688.this.isNewStatus(item.url);
                }
            });
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. Null comes back only
     * when getPrefs yields null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode under the PLAYLIST_MODE key, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon dimmed with altTintColor; SHUFFLE keeps the current
     * icon in full tintColor; any other constant resets the icon dimmed. The mode must not be
     * null, since a switch on a null enum throws NullPointerException. Nothing happens when the
     * indicator is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = altTintColor;
                    break;
                case SHUFFLE:
                    tint = tintColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it with a
     * synchronous commit, and shows the toast only for non-empty text. The service list is
     * reshuffled only when there is no local playlist or hasSameOrder reports a different order;
     * when both fields hold one object, the local shuffle has already reordered it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || audioServicePlaylist.hasSameOrder(playlist) == false)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && !toastText.isEmpty()) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
     * icon, both in full tint. As with the shuffle indicator, the mode must be non-null.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = altTintColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = tintColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = tintColor;
                    break;
                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            btn.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, redraws the indicator and
     * persists it under REPEAT_MODE with a synchronous commit; the toast appears only for
     * non-empty text, so the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && !toastText.isEmpty()) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead, so callers reset pending state in
     * both.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The argument means playing: true shows pause and hides play. It is forced to false when the
     * service plays some other playlist, so this screen then offers play. Buttons are looked up
     * lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean visible) {
        visible = visible && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null status that differs from lastBadHtml; null gives false.
     */
    private boolean isNewStatus(String status) {
        return (status != null) && !status.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Used when the app may not change system settings: stores the request and row, explains why,
     * and on OK opens the system write-settings screen for this package; its return lands in
     * onActivityResult under REQUEST_CAN_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * The grant is judged by re-checking canWriteSettings rather than by resultCode. If granted
     * and a request is still stored, the flow continues with the storage permission step for the
     * same row; otherwise the stored request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // User granted permission to change settings.
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestPermissionAndSave(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    // User did not grant permission to change settings.
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores null or empty text. The Toast is made once with empty text and afterwards only has
     * its text replaced, so quick successive messages replace each other.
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
     * With -1 the toolbar theme's text colour becomes tintColor when a theme resolves, and
     * otherwise the previous tintColor stays; any other value is used directly. altTintColor is
     * the theme's inactive variant of it, or equals it with no toolbar theme. Play, pause,
     * previous, next, the title and both times get tintColor, and the indicators the dimmer
     * colour.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int tintTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (tintTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, tintTheme));
            }
        } else {
            tintColor = accentColor;
        }
        altTintColor = tintColor;
        int tintTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (tintTheme != 0) {
            altTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, tintTheme), tintColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(tintColor);
        }
    }

    /**
     * Sets the selected audio file as the default ringtone, notification,
     * or alarm sound.
     *
     * @param position position in the playlist represented by the row
     */
    private void setRingtoneOrSound(int position, int type) {
        // Checks run in order: external storage mounted, a playlist exists, the row is valid, the
        // item is not a live stream, and for ringtones isPhoneIdle holds. A passing item goes to
        // SetRingtoneService with the item, the playlist folder and the type, and the result
        // arrives through SetRingtoneReceiver. Every failed check shows a long toast.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // isPhoneIdle is true when no TelephonyManager is available or the phone type is
                // not NONE, so this stops a ringtone change only on devices that report phone type
                // NONE.
                if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        boolean canWrite = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return canWrite;
    }

    private void setTotalTimeText(String current) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(current);
        }
    }

    /**
     * Marks the row current in the local playlist; then, if the adapter has an item there and a
     * service is known, hands the playlist to the service, turns auto start off and sends the play
     * action with the row index. titleView is dropped so the next title update looks it up again.
     * When not yet bound the same intent binds and onServiceConnected refreshes the seek bar;
     * otherwise it is refreshed now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up on first use; nothing happens when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the last title survives to
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Handles player broadcasts, but returns at once while the service is unknown or plays another
     * playlist, so no broadcast updates this screen in those cases.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent data)
        {
            String action = data.getAction();
            if (isPlayingCurrentPlaylist() == false) return;

            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the state extra is missing or not a constant name.
                String stateStr = data.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                data.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                RecyclerView.Adapter adapter;
                switch (state) {
                    // Paused shows play and starts the blinking time; Playing restarts progress
                    // updates; Preparing shows the new title and resets the time; Stopped resets
                    // bar and time and blanks the title unless it already reads no track.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideStatusBlink();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideStatusBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideStatusBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so row states match the player.
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until the seek bar has been cached by updateSeekBar or a Stopped state.
                if (seekBar != null) {
                    int position = data.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = data.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; otherwise, while the service is stopped
                // and the title shows something other than no track, the title is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message changes nothing.
                String err = data.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        } //onReceive
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state and launch
     * extras, then obtains the playlist. When the manager is idle an expandable playlist is loaded
     * through it and a fixed one is built from resources at once; when the manager is busy only
     * the flags are set and its broadcast supplies the list. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56688_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            View layout = viewStub.inflate();
            if (layout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceNames.getAppNameId(this);
        }

        // Whether an info fetch was in progress when the previous instance was saved; it forces a
        // 0 age limit below.
        boolean savedIsGettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedIsGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayTrack = -1;
        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent
                    .getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent
                    .getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh start: a launcher start gives true, a rotation (saved state
        // present) gives false, and a start from a notification gives false.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);
        // A new load starts only while the playlist manager is neither loading nor expanding;
        // otherwise its result broadcast is awaited.
        if (!Audio56688_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56688_track_types,
                    R.array.Audio56688_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); 0 is passed when a track info
                // dialog or fetch is being restored.
                loadPlaylist((!showingTrackInfo && !savedIsGettingTrackInfo)
                        ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key, expand mode, modes and owner class match those in expandPlaylist, so
                // both paths describe the same playlist.
                expander.key = "Audio56688/playlist_23";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio56688_track_files,
                        R.array.Audio56688_track_titles,
                        R.array.Audio56688_track_descriptions,
                        R.array.Audio56688_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: both flags get the expandable result, only on a fresh start,
                // since otherwise they were restored above.
                needRefreshAction = playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio56688_track_types,
                        R.array.Audio56688_track_files);
            }
            // A running expansion shows refresh progress now, or once the menu exists.
            if (Audio56688_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Derives tints from the toolbar theme; onToolbarSwatchReady may apply them again later
        // with a swatch colour.
        applyThemeColors(-1);
    } //onCreate()

    /**
     * Expands the refresh item's action view as a progress cue if the item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it once the menu is built. Example:
     * called from onCreate before the menu exists, the flag becomes true; called after, it becomes
     * false.
     */
    private void showRefreshItem() {
        boolean shouldHideRefreshItem = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            shouldHideRefreshItem = false;
        }
        startProgressWhenReady = shouldHideRefreshItem;
    }

    /**
     * Collapses the refresh action view, if any, and cancels a deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. With a service on this playlist it enables the bar
     * and, when prepared, sets max to the duration, fills position and both times (a -1 position
     * or duration shows 0:00), fills a missing title and restarts progress updates if playing.
     * Otherwise it resets to the idle state: disabled bar, 0:00 times, no-track title and a
     * redrawn list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is cached or shown, or it
                    // reads no track, so a title already set, such as an error text, stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String formattedTime;
                    int duration;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        formattedTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        formattedTime = TimeFormatter.format(duration);
                    } else {
                        formattedTime = "0:00";
                    }
                    setTotalTimeText(formattedTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1_000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on each call. Only user drags seek, and only while on this playlist;
                // progress set by code reports fromUser false and is ignored, so updates don't
                // turn into seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar sb)
                    {}

                    @Override
                    public void onStopTrackingTouch(SeekBar sb)
                    {}

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser == true && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /** Asks the playlist manager to save the current playlist. */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.SAVE", null,
                this, Audio56688_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56688_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // so the save works on this object; the PLAYLIST_SAVED answer is ignored.
        Audio56688_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs only when a dialog id is first shown or after removeDialog, while onPrepareDialog runs
     * on every showing. The progress dialog's cancel stops the pending fetch and removes the
     * dialog so the next request builds it anew; the info dialog keeps its inflated view in
     * trackInfoView.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id)
    {
        android.app.Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio56688.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing, so the dialog is not
                                // refilled after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Pins share as an always-shown action or removes it; keeps refresh only when
     * needRefreshAction, remembering the item for progress control and applying any deferred
     * progress request now that it exists. The superclass finishes with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem mi;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            mi = menu.findItem(R.id.refresh);
            refreshMenuItem = mi;
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /** Connection to the AudioService; syncs its playlist with ours once bound. */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            // serviceRef.get() can give null; the later steps check audioService. The seek bar is
            // refreshed at once, and a paused player on this playlist starts the blink.
            ServiceBinder myBinder = (ServiceBinder)binder;
            audioService = (AudioService)myBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinker != null) {
                    blinker.start();
                }
            }
            // A new service has been bound, so be sure the service's playlist
            // matches the controller playlist (if we have one).
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list receives ours; a matching one replaces ours, so activity,
                // adapter and service share one object and its current index; any other list is
                // left with the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is allowed only when the player is stopped, or paused on another list.
                // An explicit AutoPlayTrack wins over the fresh-launch autoplay of row 0, and both
                // are consumed even when not allowed. Example: a launch with AutoPlayTrack 4 and a
                // stopped player plays row 4 and sets autoPlayTrack back to -1.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn even without a playlist, from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName service) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    /**
     * True when the service's playlist matches this screen's, as judged by Playlist.matches; false
     * while no service or no playlist is known.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * On connect it switches the cache to audio_cache.dat, calls mergeAndDelete with this screen's
     * own cache file, and starts a CacheStatusTask that reconciles row states in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder myBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)myBinder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56688_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio56688.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // infoTask is dropped along with the binding.
            audioCacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Refreshes the player type, binds the player unless it is bound or a bind is pending, binds
     * the cache service, and registers receivers for player, ringtone and playlist-manager
     * broadcasts, each only once until onStop. The final updateSeekBar shows the idle state while
     * no service is known; onServiceConnected refreshes it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the binding intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // bindService's return, true when a bind is under way, marks the cache as bound before
            // the connection arrives, so onStop also unbinds an unfinished bind.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            // A filter with CATEGORY_DEFAULT matches intents carrying no category or only that
            // one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    } //onStart()

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Stops the blink and forces the time view visible; it needs the time view already looked up,
     * otherwise nothing happens.
     */
    private void hideStatusBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * RINGTONE_SET names the type that was set, defaulting to ringtone when the extra is missing;
     * ERROR shows the service's message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent data)
        {
            String action = data.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(ctx, getString(R.string.sound_set, getRingtoneTypeName(data.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(ctx, data.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * onStart. The cache task is cancelled before audioCacheService is cleared, since the task
     * reads it. Cached views are dropped so the next start looks them up again, and refresh
     * progress is collapsed.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio56688_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }

        // A bind still in flight also needs unbindService, hence bindRequested in the check.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels any running info fetch and clears the fetch and player references before the
     * superclass tears down.
     */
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

    /**
     * Saves dialog content, fetch state and flags under the keys onCreate reads back. The scroll
     * position is captured from the live dialog only while it shows; otherwise no scroll entry is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        View view;
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts at the
     * current row, 0 with no playlist. Previous and next go through the service when it plays this
     * list; otherwise they only move the local cursor and redraw, so the selection changes without
     * playback. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio56688.this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        logPlayEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio",
                                "Play", "Audio56688");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio56688.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio56688.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Audio56688.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio56688.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Background pass that brings each row's cache state in line with files, network and the
     * player, returning whether anything changed; onPostExecute then redraws the list. activity
     * must be set before execute, and the pass reads the activity's playlist and services off the
     * main thread.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio56688 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            final AudioCacheService cache = activity.audioCacheService;
            if (activity.playlist != null && cache != null) {
                // Network state is sampled once per pass.
                boolean isOnline = NetworkState.isConnected();
                boolean onWifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isOnPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem current = (isOnPlaylist) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    String url;
                    CacheItem cacheItem;
                    // Stops early once cancelled, returning what changed so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        url = audioItem.url;
                        boolean isCurrentTrack = audioItem.isSameTrack(current);
                        if (cache.isDownloaded(url)) {
                            cacheItem = cache.getCacheItem(url);
                            // Retained downloads lose retention when offline, or when the stored
                            // file name is empty or its file is gone; plain DOWNLOADED entries
                            // gain retention when online and the file exists, and otherwise fall
                            // back to NONE.
                            if (cacheItem.retained) {
                                if (!isOnline || cache == null || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(cache
                                        .getFilePath(cacheItem.fileName)).exists()) {
                                    cache.setRetained(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnline && cache != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 && new File(
                                                cache
                                                .getFilePath(cacheItem.fileName)).exists()) {
                                    cache.setRetained(url, true);
                                } else {
                                    cache.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cs = cacheItem.state;
                            // On Wi-Fi a queued, downloadable, non-live item starts downloading; a
                            // row still marked PLAYING or STREAMING that is not the service's
                            // current track becomes STOPPED.
                            if (onWifi && cs == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    cache.download(audioItem.url);
                                }
                            } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                if (!isOnPlaylist || !isCurrentTrack) {
                                    cache.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state comes from the player whether or not it is
                        // downloaded: STREAMING, PLAYING or PAUSED; a stopped player skips it
                        // through continue.
                        if (isOnPlaylist && isCurrentTrack) {
                            // If currentTrack has ended or is playing, update its status.
                            AudioCacheService cacheService;
                            CacheItem.CacheState newCacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService = cache;
                                    newCacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = cache;
                                    newCacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheService = cache;
                                newCacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setStatus(url, newCacheState);
                            changed = true;
                        }
                    }
                } else { // no audio service
                    // Without a player only retention is reconciled; continue skips rows that need
                    // no change, so modified marks only real changes.
                    int count = activity.playlist.size();
                    String url;
                    CacheItem cacheItem;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        url = audioItem.url;
                        boolean modified = false;
                        if (cache.isDownloaded(url)) {
                            cacheItem = cache.getCacheItem(url);
                            if (cacheItem.retained) {
                                if (!isOnline || cache == null || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(cache
                                            .getFilePath(cacheItem.fileName)).exists()) {
                                    cache.setRetained(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnline && cache != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 && new File(
                                        cache
                                                .getFilePath(cacheItem.fileName)).exists()) {
                                    cache.setRetained(url, true);
                                } else {
                                    cache.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            modified = true;
                        }
                        if (modified) changed = modified;
                    }
                } // no audio service
            } else if (activity.playlist != null) {
                // No cache service.
            }
            return Boolean.valueOf(changed);
        } //doInBackground

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean, so the cast and unboxing hold; a redraw happens
            // only when something changed.
            Boolean updateRequested = (Boolean) result;
            if (!isCancelled() && updateRequested) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {}

    } //CacheStatusTask

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track selected when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so isEqualTo compares against the new list. If
        // the service holds a different list that still matches, its current track is carried
        // over: the service's own index if it still points at the service's item, else that item's
        // index in the new list, else its url's index. A service list matching neither leaves the
        // service untouched; otherwise the player state is copied and the list handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 no longer points at the item it reports
                    // playing; that item is then searched in the new list, found at 5, and 5
                    // becomes current. A result that is not a valid index keeps the new list's own
                    // index.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceTrackIndex = newPlaylist.indexOf(item);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager: a loaded list is adopted, synced to the player, shown and
     * saved; a missing file triggers an expansion from resources; an expanded list is adopted the
     * same way without saving here and ends refresh progress; an expansion error also ends
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent data)
        {
            final String action = data.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: true when a service exists and has no list or one
                // matching the old local list. Example: no service gives false; a service with a
                // null list gives true.
                boolean wasPlaying = ((audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                (audioService.getPlaylist().matches(playlist))) ? true : false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio56688_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // The player gets the new list even if syncServicePlaylist returned early, as
                    // long as it was on the old one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused &&
                                blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file, so the list is built from resources through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = ((audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                (audioService.getPlaylist().matches(playlist))) ? true : false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio56688_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress ends here whether or not a list arrived.
                hideRefreshItem();
            } else if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = data.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;
                if (status != null) {
                    // valueOf throws for an unknown status; only ERROR_EXPANDING acts.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        } //onReceive()
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        logPlayEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio",
                "Play", "Audio56688");
    }

    /**
     * Every entry uses the row as its item id so onContextItemSelected knows the row. Only valid
     * rows get a menu; a null item gets a generic header, no info entry and no cache entries. The
     * ringtone entry is offered only when isPhoneIdle holds.
     */
    @Override
    public void onCreateItemContextMenu(android.view.ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(AUDIO_INFO_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption && isPhoneIdle()) {
                    contextMenu.add(SET_RINGTONE_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    contextMenu.add(SET_NOTIFICATION_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    contextMenu.add(SET_ALARM_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    contextMenu.add(SHARE_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_share);
                }
                if (item != null && audioCacheService != null) {
                    audioCacheService.addMenuItems(contextMenu, item, position);
                }
            }
        }
    }

    /**
     * Item id -1 goes to the superclass; otherwise the group picks the action and the id is the
     * row. Handled groups return true, and unknown ones fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent someActivity;
        switch (group) {
            case CANCEL_DOWNLOAD_MENU_GROUP: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case SET_RINGTONE_MENU_GROUP: {
                // Sound changes first make sure system settings can be written, asking through the
                // settings screen if not; the storage permission step follows from there, with the
                // row passed as the type argument.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestPermissionAndSave(REQUEST_RINGTONE, id);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, id);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_MENU_GROUP: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestPermissionAndSave(REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            }
            case SET_ALARM_MENU_GROUP: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestPermissionAndSave(REQUEST_ALARM_SOUND, id);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM_SOUND, id);
                    }
                }
                break;
            }
            case SHARE_MENU_GROUP: {
                if (showShareOption) {
                    AudioItem audioItem;
                    someActivity = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // An empty description falls back to "listening to" with the app name.
                            String trackInfo = describeTrack(audioItem);
                            String trackDescription = (trackInfo.length() == 0)
                                    ? getString(R.string.listening_to,
                                    ResourceNames.getAppName(this, accentColor)) : trackInfo;
                            someActivity = new Intent(Intent.ACTION_SEND);
                            someActivity.setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (someActivity != null) {
                        startActivity(someActivity);
                    }
                }
                break;
            }
            // Downloads go straight to the bound cache service or, when unbound, start it with a
            // DOWNLOAD intent on the application context and autoplay off. Live streams and
            // non-downloadable items are skipped.
            case DOWNLOAD_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                someActivity = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                someActivity.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                        audioItem.url);
                                someActivity.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                                startService(someActivity);
                            }
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_AND_PLAY_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct: intents that
                            // differ only in extras count as equal, so with a reused code the
                            // system would hand back an existing one carrying its old extras.
                            int requestCode = RequestCodes.next();
                            // Local copy of the playlist field.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent someActivity2 = new Intent(
                                    "com.mivorio.dev378700.app444886.audio.action.PLAY",
                                    null, this, AudioService.class);
                            someActivity2.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", id);
                            someActivity2.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                someActivity2.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            someActivity2.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio56688_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                someActivity2.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio56688_PlaylistManager.createLoadIntent(this, "Audio56688_playlist.json");
                            someActivity2.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent,
                                            0));

                            // The PLAY intent carries the row, player type 0, playlist id, manager
                            // key prefix, title and a PendingIntent that reloads the playlist
                            // file; wrapped as a PendingIntent it goes to startDownload, or to a
                            // DOWNLOAD intent with AUTOPLAY true when the cache is unbound.
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                    someActivity2, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url,
                                            false, true, playIntent);
                                } else {
                                    Intent someActivity3 = new Intent(
                                            "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    someActivity3.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                            audioItem.url);
                                    someActivity3.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                    someActivity3.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(someActivity3);
                                }
                                logPlayEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio56688");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Deletion mirrors download: a direct call when bound, else a DELETE intent to the
            // cache service.
            case DELETE_CACHED_FILE_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            someActivity = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            someActivity.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                    audioItem.url);
                            startService(someActivity);
                        }
                    }
                }
                break;
            }
            // Play options.
            case PLAY_MENU_GROUP:
            // Both play groups start the row through playTrackAt and log a play event.
            case PLAY_RADIO_MENU_GROUP: {
                playTrackAt(id);
                logPlayEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56688");
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service
            // plays.
            case PAUSE_MENU_GROUP: {
                if (audioService != null) {
                    if (playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio56688.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case STOP_MENU_GROUP: {
                if (audioService != null) {
                    if (playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio56688.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // On the current row of the player's list, reset rewinds the player and clears saved
            // progress; on other rows it only clears saved progress, which needs the cache
            // service. The list redraws only when something was reset.
            case RESET_MENU_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean wasReset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        wasReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                        wasReset = true;
                    }
                    if (wasReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Storing pendingItem and showing the progress dialog is all that is needed here:
            // onPrepareDialog starts the fetch.
            case AUDIO_INFO_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handled items return true; the rest go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls the current row to the top, or shows a toast when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                logPlayEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                    "Refresh", "Audio56688");
                wasHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items report unhandled, so the superclass also sees them.
                wasHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items act only with a playlist loaded; otherwise they fall to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            }
            // With a prepared player the text is "listening to" plus the now-playing text and any
            // shareable url; otherwise the local current item is described by describeTrack; an
            // empty result falls back to the app name.
            case R.id.share: {
                String info = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title == null || title.length() == 0 ||
                            title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += audioItem.url;
                        }
                    }
                    info = title;
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        info = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (info == null || info.length() == 0) {
                    info = getString(R.string.listening_to,
                            ResourceNames.getAppName(this, accentColor));
                }
                Intent someActivity = new Intent(Intent.ACTION_SEND);
                someActivity.setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, info);
                startActivity(someActivity);
                wasHandled = true;
                break;
            }
        }
        return wasHandled || super.onOptionsItemSelected(item);
    } //onOptionsItemSelected

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * NONE.
     */
    private boolean isPhoneIdle() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Seeds the manager with a playlist built by an expander using the same key, modes and owner
     * as onCreate, then asks it to expand from the resource arrays and save afterwards. Refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56688.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio56688_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio56688/playlist_23";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio56688_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56688_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56688_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56688_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56688_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56688_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * One private preferences file holds both stored modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; only when none can be read does it fall back to the playlist's, then
     * the service's, then SEQUENTIAL.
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
     * Same order as getShuffleMode, ending at OFF.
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
     * Creates the adapter the first time, with this activity as click and menu listener, otherwise
     * swaps in the current playlist, then restores the scroll position. With both playlist and
     * service known it applies the same autoplay rules as onServiceConnected and consumes the
     * request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio56688));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean playlistMatches = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean playlistMatches = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrackAt(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Uses the activity's own preferences file, separate from getPrefs, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Returning to an expandable playlist re-reads the manager's status: EXPANDED re-expands from
     * resources, SAVED reloads with the 24-hour limit, and other statuses leave the list as it is.
     * The ad is refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;

            AdHelper.refresh();

            status = Audio56688_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A dark colour of -1 leaves the controls' background alone; the swatch value then sets the
     * tints, with -1 meaning the theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int swatchField) {
        if (primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchField);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Marks that a configuration instance is being retained; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56688_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts the fetch for pendingItem: a
     * live stream whose url differs from lastBadHtml uses StreamInfoTask2, while a repeated url
     * shows empty info at once; assets open a file descriptor for AssetInfoTask; other items use
     * StreamInfoTask. For the info dialog it copies the fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(item.url)) {
                            pendingItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio56688StreamInfoListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[] {item.url});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio56688TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets inside a folder are opened by folder-relative path, e.g.
                                // folder "music" and url "a.mp3" give "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws IOException when the asset is absent or stored
                                // compressed; the fetch state is then cleared and a missing-asset
                                // notice is posted.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio56688AssetMissingRunnable(Audio56688.this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[] {item.url});
                        }
                    }
                } else if (handler != null) {
                    // Without an item the fetch cannot start, so a failure notice is posted.
                    handler.post(new Audio56688TrackInfoFailedRunnable(Audio56688.this));
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the no-title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    // Each optional section (artist, album, year, status block, description) hides
                    // its heading, divider line and text when empty, and shows them otherwise.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after layout; only the description
                                // section restores it.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break; // case DIALOG_TRACK_INFO:
            }
        }
    } //onPrepareDialog

    /**
     * Checks the submenu entries matching the current modes before the menu shows; any shuffle
     * mode other than SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position on every pause so refreshPlaylistView can restore it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }
} //Audio
