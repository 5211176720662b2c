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
import com.mivorio.dev378700.app444886.Playlist.RepeatMode;
import com.mivorio.dev378700.app444886.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item-click and context-menu callbacks, which is why refreshList passes
 * this activity as three of the PlaylistAdapter constructor's arguments; menu item ids carry
 * playlist indexes and group ids carry the action code.
 */
public class Audio56665 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sDefaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only caller here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Ids used with showDialog, onCreateDialog and onPrepareDialog: DIALOG_STREAM_INFO is the
     * spinner shown while metadata is fetched, and DIALOG_TRACK_INFO is the dialog that shows the
     * result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_STREAM_INFO = 3;

    /**
     * -1 means not looked up yet; onCreate fills it once through ResourceNames, and the share
     * paths use it to build a fallback text from the app name.
     */
    int appNameResId = -1;
    /**
     * True only on a fresh start that did not come from the notification; refreshList or
     * onServiceConnected clears it after the first chance to auto-play, whether or not a track was
     * started.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it takes priority
     * over autoPlayFirst and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set by startRefresh when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can expand it later; saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshItem;
     * otherwise the item is removed from the menu.
     */
    private boolean needRefresh;
    /**
     * Whether the list comes from the playlist manager service rather than straight from
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is up; the dialog's OK button and cancel clear it, and it
     * is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound request waiting for a permission answer: type 1 is ringtone, 2 notification and 3
     * alarm, with pendingIndex the playlist index. -1 in either means nothing is pending, and each
     * path that finishes or abandons a request resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which replaces its text on each call instead of creating
     * a new one.
     */
    private Toast toast = null;

    private int toolbarColor;
    private String statusText;
    /**
     * Starting tints only; applyThemeColor replaces both in onCreate and again whenever the
     * toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceConnected becomes true in onServiceConnected; serviceBinding marks a bind call in
     * flight, so onStart does not bind twice and onStop unbinds in either state.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background sync of cache states against the list, started once the cache service connects
     * and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value, so onStop only unbinds when a bind was accepted.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its child views from the trackInfo
     * fields.
     */
    View trackInfoView;

    /**
     * The texts shown in the track-info dialog, kept in fields so onSaveInstanceState can store
     * them and onCreate can restore them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null only while a fetch is pending. A non-null
     * value found in the saved state makes onCreate treat the dialog as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata AsyncTask, cancelled when the spinner is cancelled or the activity is
     * destroyed.
     */
    PendingTask pendingTask;
    /**
     * Volatile because the metadata error callback writes it and isNewHtml on the UI thread reads
     * it; it also survives recreation through the saved state.
     */
    volatile String lastHtml;

    /**
     * Sets the item at soundId as ringtone, notification or alarm sound (type 1, 2 or 3) once
     * WRITE_EXTERNAL_STORAGE is granted. Without it, the permission is requested with the type as
     * request code, so onRequestPermissionsResult knows which sound to set and reads the item from
     * pendingIndex. Example: type 2 and index 5 with the permission held call startSetRingtone(5,
     * TYPE_NOTIFICATION) and clear the pending pair.
     */
    private void setSoundAfterPermission(int type, int soundId) {
        // Stored before the check because every asynchronous answer below reads these fields
        // rather than the parameters.
        pendingType = type;
        pendingIndex = soundId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again after the user's answer
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so the pressed button is told
                        // apart by its code.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the request code, matching cases 1 to 3
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio56665.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            // Declining, and any other button code, drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or a touch outside counts as declining.
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types other than 1 to 3 set nothing, but the pending pair is still cleared below.
            switch (type) {
                case 1:
                    startSetRingtone(soundId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(soundId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(soundId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct run so a later settings-screen return in onActivityResult
            // does not repeat the request.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the list saved in Audio56665_playlist.json; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when
     * the track-info dialog is being restored and 86400000 ms (24 hours) otherwise, and onRestart
     * passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.action.LOAD", null, this, Audio56665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56665_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and optional server metadata, then shows the info
     * dialog. It may be called from background task callbacks, so the UI work is posted to the
     * main-thread handler; pendingTask and trackInfoItem are cleared first, so a later cancel or
     * saved state no longer refers to the finished fetch.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo2) {
        pendingTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove spinner dialog
                    removeDialog(DIALOG_STREAM_INFO);
                    String shoutcastText;
                    // The no-metadata value from TrackInfo2.none() is handled like null: only the
                    // item's own title and no server section.
                    if(trackInfo2 != null && trackInfo2 != TrackInfo2.none()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves "Radio" alone.
                        trackInfoTitle = (trackInfo2.getSongTitle().length() > 0) ? (track.title + lineSep + lineSep + trackInfo2.getSongTitle()) : track.title;
                        StringBuilder sb = new StringBuilder();
                        // First line of the server section: online or offline depending on whether
                        // the online field is non-zero; the following lines format listener counts
                        // and bitrate through string resources.
                        sb.append(getString((trackInfo2.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo2.maxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo2.bitrate));
                        shoutcastText = sb.toString();
                    } else {
                        trackInfoTitle = track.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // The tags read for the item, if any
                    trackInfoArtist = track.artist;
                    trackInfoAlbum = track.album;
                    trackInfoYear = track.year;
                    trackInfoDescription = track.description;
                    // A new result always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * findViewById may return null when the controls were not inflated, so nothing is done then.
     * SHUFFLE only changes the tint to the active colour and keeps whatever drawable is set;
     * SEQUENTIAL and any other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            switch(mode) {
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
     * Applies the mode to the local list and to the service's list, updates the icon, stores it
     * under PLAYLIST_MODE, where getShuffleMode reads it first, and shows toastMsg when non-empty.
     * The options menu passes null to change the mode silently, while the shuffle button passes a
     * message.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local list at once; switching back to SEQUENTIAL
            // only records the mode.
            if(mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may be unbound or hold no list, so its list is only touched when present.
        Playlist serviceList = null;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            // Shuffle the service's list unless it has the same content as ours
            if(mode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Record the setting so we use it for the next load
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning, so the stored mode is in place for
                // the next load.
                edit.commit();
            }
        }
        if(toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK has its own drawable; OFF, ALL_TRACKS and any other mode use the plain repeat
     * drawable and differ only in tint, active for ALL_TRACKS and inactive otherwise.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            switch (mode) {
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
                    // Each setColorFilter call replaces the previous filter, so this SRC_IN tint
                    // is the one left in effect.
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
     * The service is updated first so playback follows the new mode, then the local list, the icon
     * and the REPEAT_MODE preference; a non-empty toastMsg is shown.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Record the setting so we use it for the next load
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if(toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by its button code; the cancel
     * listener handles back and touches outside, which the click listener never sees.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builderSupport = new android.support.v7.app.AlertDialog.Builder(this);
        builderSupport.setMessage(prompt);
        builderSupport.setPositiveButton(android.R.string.ok, handler);
        builderSupport.setNegativeButton(android.R.string.cancel, handler);
        builderSupport.setOnCancelListener(cancelListener);
        builderSupport.create().show();
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable URI is
     * appended after a space. Without a title the URI is used, and with neither the result is an
     * empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String currentSongName = "";
        if(audioItem != null) {
            String track = audioItem.title;
            if(track != null && track.length() > 0) {
                // Add artist, album and year to string, if we have them
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // present. Example: only album "B" and year "2001" give "Song (B, 2001)", and only
                // year "1999" gives "Song (1999)".
                if(haveArtist || haveAlbum || haveYear) {
                    track += " (";
                    if (haveArtist) {
                        track += artist;
                        if (haveAlbum) {
                            track += (", " + album);
                        }
                        if (haveYear) {
                            track += (", " + year);
                        }
                    } else if(haveAlbum) {
                        track += album;
                        if (haveYear) {
                            track += (", " + year);
                        }
                    } else {
                        track += year;
                    }
                    track += ")";
                }
                // Reassigned below once the shareable URI has been added, so the value that counts
                // is the one set after the URI step.
                currentSongName = track;
                if (audioItem.isShareable()) {
                    // The space keeps the title and the URI apart, as in "Song (A) uri".
                    if (track.length() > 0) track += " ";
                    track += audioItem.uri;
                }
                currentSongName = track;
            } else {
                String uri = audioItem.uri;
                // Without a title the URI alone becomes the subject; a missing or empty URI leaves
                // the result empty.
                if(uri != null && uri.length() > 0) currentSongName = audioItem.uri;
            }
        }
        // Only a non-empty subject is wrapped in the listening_to template, so callers can test
        // for an empty result and substitute the app name instead.
        return currentSongName.length() > 0 ? getString(R.string.listening_to, currentSongName) : currentSongName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart, which registers the three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56665_activity_title);
        // The playback controls come from a ViewStub; setInflatedId(NO_ID) lets the inflated root
        // keep the id set in its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null) {
                // If we didn't inflate for any reason, get rid of it
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; prev,
        // next, shuffle and repeat only need their click listener.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) button.setOnClickListener(this);

        // The layout is required to contain this RecyclerView: later code calls
        // recycler.getAdapter() without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Looked up once; a value already set is kept.
        if(appNameResId == -1) appNameResId = ResourceNames.getAppNameId(this);

        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            // Restore stream info dialog data
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved non-null item means a metadata fetch was in flight, which counts as
            // restoring the dialog and, below, makes the list load with a max age of 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore text
            String trackTitle = savedInstanceState.getString("StatusText");
            // Restores the status line, whether a track title or an error text.
            if(trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            // The refresh-progress flags come back too, so the restored menu shows the same
            // progress state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // The extras default to no auto-play track and not from the notification when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // If started from notification, do not set auto play first
        this.autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // A load or expansion already running means the activity was recreated during it; its
        // broadcast will deliver the list, so no new request is sent.
        if(!Audio56665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56665_track_types, R.array.Audio56665_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // Example: a normal start of an expandable list asks for a saved copy no older
                // than 86400000 ms (24 hours); a restored info dialog passes 0 instead.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built synchronously from the file, title, description
                // and type arrays and shown at once through refreshList, using the stored shuffle
                // and repeat modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio56665/playlist_0";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio56665_track_files, R.array.Audio56665_track_titles, R.array.Audio56665_track_descriptions, R.array.Audio56665_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // If the task is in progress when we come here, it is due to recreating with no saved state
            if(savedInstanceState == null) {
                // With no saved state the flags were not restored, so they are recomputed;
                // otherwise the saved values from above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56665_track_types, R.array.Audio56665_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expansion shows refresh progress; if the menu is not built yet, startRefresh
            // leaves the flag for onCreateOptionsMenu.
            if(Audio56665_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create the ad view
        LinearLayout layout;
        layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The contentAdLayout container is handed to AdHelper.loadAd; onDelayedAdLoad makes the
        // same call again.
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if(d != null) {
            // Display.getRotation gives one of the Surface.ROTATION_* values.
            this.lastRotation = d.getRotation();
        }

        // -1 tells applyThemeColor to derive the colours from the toolbar theme;
        // onToolbarSwatchReady calls it again with the accent colour.
        applyThemeColor(-1);
    }

    @Override
    public void onDestroy() {
        // A metadata fetch still running is cancelled with interruption so it does not keep
        // working for a finished activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        // Only the reference is dropped; the binding itself was undone in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are revisited on restart: an EXPANDED status triggers a new
        // expansion, a SAVED status a load with a 24-hour max age, and any other status does
        // nothing.
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio56665_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Returns "audio_event".
        return("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Audio56665_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return(parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses to open the system
        // write-settings screen. If writing is now allowed and a request is pending,
        // setSoundAfterPermission continues with the storage permission step; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingIndex != -1) {
                    setSoundAfterPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlaylistPlaying() {
        // True only when the service is bound and its list isSameAs the local one; receivers, prev
        // and next, the seek bar and the pause, stop and rewind menu items all depend on this.
        return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so no track is played and no event is logged.
        if(index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56665");
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int viewId = view.getId();
        if(viewId == R.id.play) {
            // Start playback of the current track
            if(audioService != null) {
                // The local list is handed to the service before the play intent, so the index
                // sent refers to this list; without a list the index is 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56665");
            }
        } else if(viewId == R.id.pause) {
            // Pause playback
            if(audioService != null) {
                // Pause and stop go through start intents addressed to the service's own class and
                // action strings.
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if(viewId == R.id.stop) {
            // Stop playback
            if(audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if(viewId == R.id.prev) {
            // When the service plays this list, prev and next go to the service; otherwise only
            // the local cursor moves and the list is redrawn so the highlighted row follows,
            // without starting playback.
            if(isPlaylistPlaying()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(viewId == R.id.next) {
            if(isPlaylistPlaying()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(viewId == R.id.indicator_shuffle) {
            // The stored mode drives the toggle: SEQUENTIAL becomes SHUFFLE, and any other value
            // becomes SEQUENTIAL.
            ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    // Switch to repeat single song
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Switch to repeat all songs
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Turn off repeat
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set by menu.add in onCreateItemContextMenu, and the
        // group id selects the action. Groups 1 to 4 and 6 are added there, while 11 to 19 are
        // handled here but not added by that method; unknown groups and an id of -1 go to the
        // superclass.
        int index = item.getItemId();
        if(index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // On API 23 and later, changing system sounds first needs the
                        // write-settings grant; when it is missing, the user is sent to the
                        // settings screen and the request resumes in onActivityResult.
                        if(canWriteSettings()) {
                            setSoundAfterPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if(canWriteSettings()) {
                            setSoundAfterPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmEnabled) {
                        if(canWriteSettings()) {
                            setSoundAfterPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String currentSongName = buildListeningText(audioItem);
                                // An item with neither title nor URI yields empty text, so the
                                // share falls back to "listening to" with the app name.
                                if (currentSongName.length() == 0) {
                                    currentSongName = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameResId));
                                }
                                // A plain-text ACTION_SEND intent, so the system picks the
                                // receiving app.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, currentSongName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Show track info
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Remembering the item and showing the spinner is all that happens
                            // here; onPrepareDialog for DIALOG_STREAM_INFO starts the actual
                            // fetch.
                            trackInfoItem = track;
                            showDialog(DIALOG_STREAM_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download, then play when finished
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only downloadable items that are not live streams can be downloaded;
                        // anything else is silently ignored.
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Two separate codes from RequestCodes.next keep the autoplay and load
                            // PendingIntents distinct, since PendingIntents that differ only in
                            // extras and share a request code would be treated as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            // Built now and fired once the download completes: it asks
                            // AudioService to play this index, with the list id, the manager
                            // prefix, the title when present, and a PendingIntent that reloads the
                            // saved list first.
                            Intent autoPlayIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56665_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio56665_PlaylistManager.createLoadIntent(this, "Audio56665_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if(autoPlayPending != null) {
                                // If not loading cache already, download it
                                if(cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, autoPlayPending);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", autoPlayPending);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio56665");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queue download
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // If not loading cache already, download it
                            if(cacheService != null) {
                                // Same download path as above but with autoplay off, so the file
                                // is only fetched.
                                cacheService.download(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if(playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both group codes start playback the same way as a row click.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio56665");
                    break;
                case 16:
                    // Pause
                    if(audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this list and the index
                        // is playable; setAutoStart(false) and startPosition 0 are set before the
                        // intent is sent.
                        boolean isValid = playlist.isSameAs(audioService.getPlaylist());
                        if(isValid) isValid = playlist.isPlayable(index);
                        if(isValid) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if(audioService != null && playlist != null) {
                        boolean isValid = playlist.isSameAs(audioService.getPlaylist());
                        if(isValid) isValid = playlist.isPlayable(index);
                        if(isValid) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewind
                    if(audioService != null && playlist != null) {
                        boolean isValid = playlist.isSameAs(audioService.getPlaylist());
                        if (isValid) isValid = playlist.isCurrentIndex(index);
                        if (isValid) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // Rewind seeks only when the service is playing this list and the item
                            // is its current one. The saved progress is reset to 0 either way when the
                            // cache service is available, and the list is redrawn only if
                            // something changed.
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            isValid = true;
                        } else {
                            isValid = false;
                            // Set progress to 0 anyway, for next play
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                                isValid = true;
                            }
                        }
                        // The list is redrawn only when a seek or a progress reset actually took
                        // place.
                        if(isValid) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete downloaded file
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null) {
                            // The cached file is deleted through the bound service, or through a
                            // DELETE start intent when it is not bound.
                            if(cacheService != null) {
                                cacheService.deleteCache(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return(super.onContextItemSelected(item));
            }
            // Every handled group reports the selection as consumed.
            return(true);
        }
        return(super.onContextItemSelected(item));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No menu is built for an invalid index or without a list. The header is the item's title,
        // and track info is offered only for an existing item; each entry stores the index as its
        // id and the action code as its group for onContextItemSelected.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, matching the check repeated
            // in startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && cacheService != null) {
                // While bound, the cache service adds its own entries for this item.
                cacheService.addMenuItems(menu, audioItem, index);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either forced into the toolbar with the share icon or removed from
        // the menu altogether.
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set; storing it lets startRefresh and
        // stopRefresh expand and collapse its action view, and a pending start is applied now that
        // it exists.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and true in addition to the menu.
        return(super.onCreateOptionsMenu(mi, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or shows a toast when there is
                // no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share: {
                String lastItemSaid = "";
                // Share text comes from the service's now-playing text unless it is empty or the
                // no_track placeholder, with the URI of a shareable current item appended. Without
                // a service track, the local list's current item is used, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentSongName = audioService.getNowPlayingText();
                    if (currentSongName != null && currentSongName.length() > 0 && !currentSongName.equals(getString(R.string.no_track))) {
                        lastItemSaid = getString(R.string.listening_to, currentSongName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareable()) {
                        if(lastItemSaid.length() > 0) lastItemSaid += " ";
                        lastItemSaid += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    lastItemSaid = buildListeningText(playlist.getCurrentItem());
                }
                if (lastItemSaid.length() == 0) {
                    lastItemSaid = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, lastItemSaid);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            case R.id.refresh:
                // The scroll is saved before expanding, so restoreScroll in refreshList returns to
                // the same row once the new list arrives.
                saveScroll();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56665");
                processed = true;
                break;
            // The shuffle items leave processed false, so the superclass handler still runs after
            // the mode is applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items take effect only with a list loaded; without one the superclass
                // handles the selection.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // Stop is consumed even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                processed = true;
                break;
            default:
                break;
        }
        if(!processed) return(super.onOptionsItemSelected(item));
        return(true);
    }

    private boolean isNewHtml(String html) {
        // True for any non-null value that differs from lastHtml. Example: with lastHtml null,
        // every stream URI counts as new.
        return(html != null && !html.equals(lastHtml));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current track are saved whenever the activity
        // leaves the foreground.
        saveScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so each showing reflects the current fields.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections (artist, album, year, server stats, description) is
                // shown with its heading and divider only when its text is non-empty, and hidden
                // with GONE otherwise.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title is replaced by the track_has_no_title text.
                    if(titleText != null) titleText.setText ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if(artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if(artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if(artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if(albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if(albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if(albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if(albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if(yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if(yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if(yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if(yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if(descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if(descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier would have no content height to scroll
                            // into.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if(descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if(descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_STREAM_INFO:
                // The fetch takes one of three paths: live streams use StreamInfoTask2 for server
                // stats, assets use AssetInfoTask on an opened file descriptor, and other items
                // use StreamInfoTask on the URI. Each path ends in showTrackInfo.
                if(trackInfoItem != null) {
                    final AudioItem track = trackInfoItem;
                    final String url = track.uri;
                    if (track.type.isLiveStream()) {
                        // Dynamic icy-metadata info provided by server
                        if (isNewHtml(url)) {
                            trackInfoItem = track;
                            AudioCallbacks.AudioListener callbacks = new AudioCallbacks.AudioListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo2) {
                                    showTrackInfo(track, trackInfo2);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // A server that fails is not asked again, and the item's own
                                    // title and description are shown.
                                    if (code != AudioCallbacks.ERROR_CANCELLED) {
                                        lastHtml = html;
                                        showTrackInfo(track, TrackInfo2.none());
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(callbacks);
                            pendingTask = task;
                            task.execute(new String[]{url});
                        } else {
                            // Possibly cancelled fetching stream info, just show info we have
                            showTrackInfo(track, TrackInfo2.none());
                        }
                        // Live streams are done here, so the tag-reading paths below run only for
                        // other items.
                        break;
                    }
                    trackInfoItem = track;
                    TrackInfoCallback streamInfoCallbacks = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Tags are written onto the item itself, so later shares through
                            // buildListeningText also include artist, album and year; a null
                            // result leaves the item unchanged.
                            if (trackInfo != null) {
                                track.artist = trackInfo.artist;
                                track.album = trackInfo.album;
                                track.year = trackInfo.year;
                            }
                            showTrackInfo(track, TrackInfo2.none());
                        }
                    };
                    if(track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(streamInfoCallbacks);
                        pendingTask = task;
                        try {
                            String fileName = url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to asset names. Example: folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // uses the URI as is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = (folder + "/") + fileName;
                            }
                            // Actually read the file
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the fetch is abandoned and the
                            // item's own info is shown without tags, posted to the handler like
                            // the other callbacks.
                            ex.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, TrackInfo2.none());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(streamInfoCallbacks);
                        pendingTask = task;
                        task.execute(new String[]{url});
                    }
                } else {
                    // No current stream
                    if (handler != null) {
                        // Without an item there is nothing to fetch, so only an error toast is
                        // shown and the spinner stays up.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio56665.this, R.string.error_no_current_streaminfo, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();
            if(submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry matching the stored shuffle mode each time the menu is
                // shown; SEQUENTIAL checks the off entry, any other mode the on entry.
                MenuItem selected = submenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if(submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry, so OFF and unknown modes check that one.
                int selectedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = submenu.findItem(selectedId);
                if(selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundAfterPermission and name the sound type, while
        // pendingIndex holds the item; a denial or an empty result array sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including ones passed to the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The preference is tried first, then the local list's mode, then the service's, and OFF when
     * none is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readRepeatPref();
        if(repeatMode == null) {
            // Use the playlist value, which might match the preference
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default in case all else fails
                repeatMode= RepeatMode.OFF;
            }
        }
        return(repeatMode);
    }

    /**
     * Same order as getRepeatMode: preference, local list, service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readShufflePref();
        if(shuffleMode == null) {
            // Use the playlist value, which might match the preference
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default in case all else fails
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return(shuffleMode);
    }

    private SharedPreferences getPrefs() {
        // One preference file shared by both mode settings, separate from the activity-private
        // preferences used for the scroll position.
        return(getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", Context.MODE_PRIVATE));
    }

    // Return null if no value
    private RepeatMode readRepeatPref() {
        RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if(pref != null) {
            // getString supplies OFF when nothing has been stored yet.
            String repeatModeStr = pref.getString("REPEAT_MODE", RepeatMode.OFF.name());
            if(repeatModeStr != null) {
                // Enum.valueOf throws IllegalArgumentException for a stored string that is not one
                // of the constant names.
                repeatMode = RepeatMode.valueOf(repeatModeStr);
            }
        }
        return(repeatMode);
    }

    // Return null if no value
    private ShuffleMode readShufflePref() {
        ShuffleMode playlistMode = null;
        SharedPreferences pref = getPrefs();
        if(pref != null) {
            // getString supplies SEQUENTIAL when nothing has been stored yet.
            String shuffleModeStr = pref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            if(shuffleModeStr != null) {
                playlistMode = ShuffleMode.valueOf(shuffleModeStr);
            }
        }
        return(playlistMode);
    }

    private void restoreScroll() {
        // Reads the row saved by saveScroll from the activity-private preferences, defaulting to
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveScroll() {
        if(layoutManager != null) {
            int firstItem;
            // Returns -1 when no row is fully visible, which is saved as 0.
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == -1) {
                firstItem = 0;
            }
            // Save value to prefs
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", firstItem);
                    // The player state and current track are saved only when a list exists.
                    if(playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Aligns the freshly loaded playlist with the one the audio service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                // Playlist.prepare is called before the comparisons below.
                Playlist.prepare();
                if (!nowPlaying.isEqualTo(playlist)) {
                    if (!nowPlaying.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = nowPlaying.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(nowPlaying.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) newIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            // No current item means no index to carry over, so the list keeps its
                            // own.
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's play state is copied so the new list shows the same state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service has no list yet, in which case the new list is handed
            // over without any index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCacheFilePresent(String fileName) {
        // False while the cache service is unbound or the name is empty; otherwise checks that the
        // file at the service's path exists.
        return(cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists());
    }

    /**
     * Receives local broadcasts from SetRingtoneService: success shows which sound type was set,
     * and an error shows the message from the broadcast as is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra defaults to TYPE_RINGTONE; getSoundTypeLabel throws for any
                // value other than ringtone, notification or alarm.
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeLabel(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local one,
     * a failed load triggers an expansion from resources, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // old local one; it is also true when the service has no list.
                boolean playingCurrentList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the swap and applied to the loaded list, so the
                // user's choice wins over whatever the list carries.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio56665_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // replace the existing list
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager service.
                    savePlaylist();
                    // Handed to the service again when it was playing the old list, so playback
                    // continues on the new object.
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Restarts the time blinking when the service is paused on this list.
                    if(audioService != null && isPlaylistPlaying()) {
                        PlaybackState playState = audioService.getPlayerState();
                        if(playState == PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources; the answer
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio56665_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // replace the existing list
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is stopped after every expansion broadcast, even when no list came with
                // it.
                stopRefresh();
            } else if ("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws for a status name it does not know; only ERROR_EXPANDING gets
                    // handling.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts about play state, position, now-playing text
     * and errors, and applies them to the controls and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only broadcasts about our own playlist are of interest
            if(!isPlaylistPlaying()) return;

            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                int updatePlayerType = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                PlaybackState updatedPlaybackState = PlaybackState.valueOf(playerState);
                switch (updatedPlaybackState) {
                    case Preparing:
                        // A new track is preparing: the title is updated, the pause button shown
                        // and the time reset to 0:00.
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        // Restart the progress
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        // Reset the progress bar
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real title is blanked when playback stops, while the no_track
                        // placeholder and a null status are left as they are.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi reloads duration and position and restarts the one-second
                        // progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so each row reflects the new play state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null until updatePlayerUi finds it
                // again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a real title arriving while the
                // service is stopped is blanked when a real title is already shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (trackTitle != null && audioService != null && audioService.getPlayerState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant to check, so true is returned.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
        // still returns true.
        if(telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return(hasTelephony);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return(mounted);
    }

    /**
     * Stores the pending request, then asks the user whether to open the system write-settings
     * screen; the outcome arrives in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int soundId) {
        pendingType = type;
        pendingIndex = soundId;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app itself.
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private void showToast(String message) {
        // Empty and null messages are ignored, so callers can pass a null message to stay silent.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                // Create with dummy text, just to set the duration
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        // The list to save is passed through the manager's static setLoadedPlaylist before the
        // service starts, because the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.action.SAVE", null, this, Audio56665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56665_playlist.json");
        // Pass the current playlist
        Audio56665_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaylistPlaying) {
        // The argument alone is not enough: the pause button shows only when the service also
        // plays this list, so exactly one of the two buttons is visible.
        isPlaylistPlaying = (isPlaylistPlaying && isPlaylistPlaying());
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 derives the active colour from the toolbar theme's text colour; when the theme attribute
     * is missing, the previous active colour is kept. The inactive colour is derived from the
     * active one, and the controls are tinted: active for transport, time and title, inactive for
     * shuffle and repeat until their update methods retint them.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarThemeResId));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarThemeResId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView2 = (TextView) findViewById(R.id.track_title);
        if (trackTitleView2 != null) {
            trackTitleView2.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView previousView = (ImageView) findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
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
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 leaves the controls' background unchanged; the accent colour is passed on
        // as is.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending; its presence in onCreate means the
        // dialog is being restored.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read now, so the restored dialog reopens at the same
        // place.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
        // Marks that a configuration change is retaining this instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a connection exists or one is already in flight;
        // onServiceConnected finishes the setup.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache binding's result is kept so onStop only unbinds a bind that was accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, which onStop restores, so
        // repeated onStart calls never register twice.
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the disabled state until the service connects and calls updatePlayerUi again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio56665_PlaylistManager.isSavingOrExpanding(this)) {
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
        // Also unbinds when the bind is still in flight, so a connection that completes later is
        // not left bound.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        // Cached views are dropped so later lookups find them again, and refresh progress is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Makes index current in the local list, then plays it if the adapter yields an item and the
     * service is bound. The list is handed to the service first so the index refers to it;
     * trackTitleView is cleared so setTrackTitle looks the view up again, and a lost connection is
     * re-established with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
            startService(startIntent);
            this.trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    void setTimeCurrent(String time) {
        // The view is looked up lazily and cached; a missing view makes the call a no-op.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    void setTimeTotal(String time) {
        if(timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if(timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeLabel(int type) {
        String typeName = "";
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return(typeName);
    }

    private void startSetRingtone(int itemIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a list, a valid index with an item, not a
        // live stream, and telephony for ringtones, with a toast for each failure. Then
        // SetRingtoneService receives the item, the list folder and the type; its result comes
        // back through SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty list carrying the key, expand mode and stored modes,
        // then passes the four resource array ids and asks it to save after expanding. The result
        // arrives as PLAYLIST_EXPANDED, and refresh progress runs until then.
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56665_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio56665/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio56665_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56665_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56665_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56665_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56665_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56665_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    private void refreshList() {
        // Nothing happens before onCreate has set the recycler.
        if(recycler == null) {
            return;
        }

        // The adapter is created once; later calls only swap its list so the adapter object stays
        // the same.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56665));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Returns to the row saved by saveScroll.
        restoreScroll();

        // Check whether a track should be started automatically
        if(playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on a different list, and
            // each request is used once. autoPlayTrack takes priority over playing the first
            // track.
            if(autoPlayTrack >= 0) {
                // Example: autoPlayTrack 3 with the service stopped plays track 3 and clears both
                // flags; with the service playing, both flags are still cleared and nothing
                // starts.
                boolean newList = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && newList)) {
                    playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirst = false;
            } else if(autoPlayFirst) {
                boolean newList = !playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && newList)) {
                    playTrack(0);
                }
                this.autoPlayFirst = false;
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the text is saved with the instance state and
        // used for the placeholder checks.
        this.statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startRefresh() {
        // Expands the refresh item's action view when the menu exists; otherwise leaves
        // startProgressWhenReady set for onCreateOptionsMenu.
        boolean start = true;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    private void stopRefresh() {
        // Collapses the action view and clears the pending flag in either case.
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // seekBar is looked up afresh on every call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The enabled path is taken only when the service plays this list; otherwise every
            // control is reset to the no-track state.
            if(audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    int dur = audioService.getDuration();
                    seekBar.setMax(dur);
                    // See if the song title already has an error status, if so don't replace it
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // initialize the seek bar progress to the current position
                    int seekPosition = audioService.getCurrentPosition();
                    String newText;
                    // A position of -1 shows as 0 and "0:00"; likewise a duration of -1 shows
                    // "0:00".
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        newText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        newText = "0:00";
                    }
                    setTimeCurrent(newText);
                    int duration = audioService.getDuration();
                    newText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTimeTotal(newText);
                    // Start automatic progress updates, if currently playing
                    if (audioService.isPlaying()) {
                        // While playing, progressRunnable is queued one second ahead and keeps
                        // reposting itself.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // no track
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the time label follows the drag either way.
                        if(fromUser && audioService != null) {
                            // The service might not be alive, even if playlist is active
                            if(isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable seek bar and buttons
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetBlink() {
        // Blinking stops and the time is forced visible, which needs the current-time view to have
        // been found.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick alternates the current-time view between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                // Alternate the text visibility so it can blink
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates seek bar and time from the service, then reschedules itself one second later while
     * the service is playing; it stops once playback stops, the service is gone or seekBar is
     * null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // We can only do this if the service is alive
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // Restart automatic progress updates, if currently playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service object is taken from the binder's serviceRef, so the activity can call
            // it directly.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceConnected = true;
            updatePlayerUi();

            if(audioService != null && isPlaylistPlaying()) {
                PlaybackState playState = audioService.getPlayerState();
                if(playState == PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                // When the service holds the same list, the local field adopts the service's
                // object so both share one instance; when the service has no list or an empty one,
                // the local list is handed to it.
                Playlist localPlaylist = audioService.getPlaylist();
                if(localPlaylist != null && localPlaylist.size() != 0) {
                    if(playlist.isSameAs(localPlaylist)) {
                        playlist = localPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        // Make sure we have the latest version
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(localPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // list, so a session already playing is never interrupted.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if(autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The icons reflect the stored modes once the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Service killed, probably automatically by the OS
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cache service is used right away: it switches to audio_cache.dat and merges in
            // Audio56665_cache.dat before the sync task starts.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            // Merge cache files
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56665_cache.dat");
            // Bring the cache's records in line with the list
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Audio56665.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Service killed, probably automatically by the OS
            cacheService = null;
            // Both cache references are dropped, so the context menu and download paths fall back
            // to start intents.
            cacheManager = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is inflated once here and kept in trackInfoView, since
                // onPrepareDialog and onSaveInstanceState both read from it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builderSupport = new android.support.v7.app.AlertDialog.Builder(this);
                builderSupport.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builderSupport.create();
                break;
            case DIALOG_STREAM_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, forgets the item and removes the
                // dialog, so the next request creates it anew; without a pending task the spinner
                // is merely dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_STREAM_INFO);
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
     * Brings cache records in line with the list on a background thread and returns whether any
     * record changed, so onPostExecute redraws the list only then. With the audio service bound it
     * also starts queued downloads and sets play states; without it only the retained and
     * downloaded flags are handled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio56665 owner;

        @Override
        protected final Object doInBackground(Object[] obj) {
            boolean updated = false;
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            // Sync the cache states with the playlist
            if(playlist != null && cacheService != null) {
                // Network state is read once for the whole pass, so every item is judged by the
                // same connection.
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                if(owner.audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list plays, AudioItem.empty() stands in as the current item so
                    // no item of this list matches.
                    AudioItem current = (isSamePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i += 1) {
                        // Checked on every item so a cancel in onStop ends the loop early.
                        if(isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if(cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                // A retained file stays retained only on Wi-Fi with its file
                                // present; a downloaded, non-retained item becomes retained under
                                // those conditions and is reset to NONE otherwise.
                                if(cacheItem.retained) {
                                    // Reset the retain flag when the file is not kept
                                    if(!(onWifi && owner.isCacheFilePresent(cacheItem.fileName))) {
                                        cacheService.setRetained(key, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Handle items that were fully downloaded
                                    if(cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (onWifi && owner.isCacheFilePresent(cacheItem.fileName)) {
                                            cacheService.setRetained(key, true);
                                        } else {
                                            cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // Re-read this in case it changed in the preceding code
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // For files queued for download, start them now
                                if(online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrent)) {
                                    cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if(isSamePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the retained and downloaded rules from the
                    // first branch are applied.
                    int count = playlist.size();
                    for (int i = 0; i < count; i += 1) {
                        if(isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            if(cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if(cacheItem.retained) {
                                    // Reset the retain flag when the file is not kept
                                    if(!(onWifi && owner.isCacheFilePresent(cacheItem.fileName))) {
                                        cacheService.setRetained(key, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Handle items that were fully downloaded
                                    if(cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (onWifi && owner.isCacheFilePresent(cacheItem.fileName)) {
                                            cacheService.setRetained(key, true);
                                        } else {
                                            cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                if(cacheService != null) {
                }
            }
            return(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task leaves
            // the list as it is.
            boolean updated = ((Boolean)result).booleanValue();
            if(!isCancelled() && updated) {
                if(owner.recycler != null) {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
