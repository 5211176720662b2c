/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, shuffle, repeat,
 * seek bar, times and title) and drives playback by sending action intents to AudioService while
 * also binding to it. The list is either built at once from resource arrays or loaded and expanded
 * by Audio56684_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver copies player state into the controls. onStart
 * binds AudioService and AudioCacheService and registers three receivers, and onStop undoes each
 * of these, so live updates arrive only between the two calls. Each row's context menu offers
 * setting the track as ringtone, notification or alarm sound through write-settings and storage
 * permission steps, as well as sharing, a track info dialog filled by background tasks, and cache
 * actions. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * playlist and the service's playlist.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this instance to the adapter for all
 * three roles.
 */
public class Audio56684 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable uses
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * True while the track info dialog (id 2) should be showing. The dialog's OK and cancel
     * handlers clear it, it is saved across recreation, and a true value in onCreate makes the
     * playlist load ask for a maximum age of zero.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when cacheServiceConnection connects and set back to null in onStop; every use checks
     * for null, and several context actions send an intent to AudioCacheService instead when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart never binds twice
     * while a connection is still pending or already made.
     */
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService, so a bind that fails leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;
    /**
     * True only on a fresh launch that did not come from the notification; cleared once auto play
     * has been considered, whether or not a track actually started.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index taken from the AutoPlayTrack extra; -1 means none. It takes precedence over
     * autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; several checks compare it with the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for active controls and text. secondaryColor below tints the shuffle and repeat
     * indicators while they are off; both are recomputed in applyToolbarTheme.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a permission flow that is in
     * progress, or -1 when none is running.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that the pending permission flow will set once permission is granted; reset to
     * -1 together with pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item has been created.
     */
    private boolean startProgressWhenReady;
    /**
     * Chosen by Playlist.isExpandable from the track type and file arrays; when true the list is
     * loaded and expanded by the manager service, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * These menu switches start true and nothing in this class assigns them, so every context
     * entry and the share action are offered, subject only to the telephony check for ringtones.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Taken from the binder in onServiceConnected and set back to null only in onDestroy, so it
     * can remain non-null after onStop has unbound; serviceBound tells the two states apart.
     */
    private AudioService audioService;

    /**
     * Sets up controls and the list, restores the dialog and title state, and starts getting the
     * playlist. Unless the manager is already loading, it either starts a load (expandable lists)
     * or builds the list from resources at once. If the manager is already loading, the result
     * arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept because onStart registers and onStop unregisters the three receivers through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final int titleRes = R.string.Audio56684_activity_title;
        setToolbarTitle(titleRes);

        // The stub is replaced with the music_controls layout. NO_ID leaves the inflated root with
        // the id from its own layout rather than one taken from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often; the null checks allow a layout without them.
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

        // The other control buttons are looked up only to attach this listener; a missing view is
        // simply skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, since the next line dereferences it without a
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The value -1 marks accentColor as unset. The id from ResourceNames.getAppNameId is later
        // passed to ResourceNames.getAppName when the share text needs the app name.
        if (accentColor == -1) {
            accentColor = ResourceNames.getAppNameId(this);
        }

        // Becomes true when the dialog was showing or when a metadata fetch was still pending
        // (pendingItem saved) at the time of recreation.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the odd
            // spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item lets onPrepareDialog(3) start the fetch again when the
            // platform shows the managed progress dialog again after recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back on screen immediately rather than waiting for the
            // service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // -1 when the extra is missing, which means no specific track should auto play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto play is offered only on a first launch. For example, after a rotation
        // savedInstanceState is non-null, so this is false; a launch from the notification also
        // gives false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // While the manager is loading, this block is skipped and the list arrives by a
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if (!Audio56684_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56684_track_types,
                    R.array.Audio56684_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // With the track info dialog involved, zero is sent as the maximum age instead of
                // a day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // The non-expandable path builds the list synchronously from the four resource
                // arrays, under the same key that startPlaylistExpand uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio56684/playlist_19";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio56684_track_files, R.array.Audio56684_track_titles,
                        R.array.Audio56684_track_descriptions, R.array.Audio56684_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from saved preferences so that a rebuilt list keeps the user's
                // shuffle and repeat choice.
                loadedExpander.shuffleMode = getEffectiveShuffleMode();
                loadedExpander.repeatMode = getEffectiveRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                // audioService is still null during onCreate, so this call only attaches the
                // adapter and restores the scroll; auto play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved playlistExpandable and needRefreshAction are kept; only a
            // fresh launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56684_track_types,
                        R.array.Audio56684_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is running, the spinner is shown again (or queued until the menu
            // exists).
            if (Audio56684_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad makes the same call again later.
        AdHelper.loadAd(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the text color of the toolbar theme as the control color.
        applyToolbarTheme(-1);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * URI for remote items. For example, "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * An empty title falls back to the URI. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Examples: artist "A" and year "1999" give "Song (A, 1999)"; only album "B" and
                // year "2001" give "Song (B, 2001)"; with none of the three, the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum)  {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // A remote item gets its URI after a space, e.g. "Song (A)" followed by the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlayingText = title;
            } else {
                // With no title, the URI alone is used; if that is empty too, the result stays
                // empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // An empty result is returned unwrapped so callers can detect it and fall back to the app
        // name.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
        return nowPlayingText;
    }

    /**
     * True only when the bound service currently holds a playlist that isSameAs the local one.
     * Controls use this to decide between commanding the service and moving only the local cursor.
     */
    private boolean isPlayingPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist test = audioService.getPlaylist();
            if (playlist.isSameAs(test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the manager service to load the list from its JSON file, passing the maximum age.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts with this manager's
     * action prefix.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.action.LOAD",
                null, this, Audio56684_PlaylistManager.class);
        final String fileToUse = "Audio56684_playlist.json";
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", fileToUse);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Dispatches control bar clicks. Play, pause and stop need the service object; previous and
     * next fall back to the local list when the service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
        // A null view has no id, so nothing can be dispatched.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the local playlist to the service and starts the local current index, so a
        // track chosen earlier with previous or next while stopped is the one that plays.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Index 0 is used when no playlist exists yet.
                int trackIndex = (playlist != null)
                        ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56684");
            }
        } else if (id == R.id.pause) {
            // Pause and stop only send the action; the UI changes when the STATE_CHANGED broadcast
            // returns.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, it moves to the previous track itself and its
            // broadcasts update the UI.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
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
            // Toggles between the two modes; the toast tells the user which mode is now in effect.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each step.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so a card that is mounted read-only is treated as absent.
     */
    private static boolean hasExternalStorage() {
        String externalStorageState = Environment.getExternalStorageState();
        boolean hasStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return hasStorage;
    }

    /**
     * Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE. A
     * Wi-Fi-only device therefore hides the ringtone menu entry and refuses ringtone setting.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Changing the ringtone requires permission to write system settings (API 23+)
        boolean canWrite = true;
        // Below API 23 no such permission exists, so true is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending request and then takes one of three paths: explain and ask, ask directly
     * (the answer comes back in onRequestPermissionsResult), or, when storage permission is
     * already granted, set the sound immediately and clear the pending state.
     */
    private void requestStoragePermission(final int requestCode, int pendingIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = pendingIndex;
        // The storage step always comes after write-settings, either directly from
        // onContextItemSelected or through onActivityResult.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The platform reports true after an earlier denial, so an explanation dialog is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Offer explanation of why permission is needed before asking again
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Button callbacks are called on the UI thread
                        switch (which) {
                            // The stored pending type is used as the request code, so
                            // onRequestPermissionsResult can map 1, 2 or 3 back to the sound type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                final String[] permissionsArray = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio56684.this,
                                        permissionsArray, pendingRingtoneType);
                                break;
                            }
                            // Declining, or any other button, ends the flow and clears both
                            // pending values.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing with back or an outside touch also ends the flow.
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(permissionRequest, dialogListener, cancelListener);
            } else {
                // Initially need to ask for permission
                final String[] permissionsArray = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The answer arrives in onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this, permissionsArray, requestCode);
            }
        } else {
            // Have permission - perform the function
            switch (requestCode) {
                case 1: {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after use so a later result cannot reuse a stale track.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Resumes the ringtone flow after the system write-settings screen. The result code is
     * ignored; canWriteSettings is checked again instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Changing the system ringtone requires permission to write system settings (API 23+)
            if (canWriteSettings()) {
                // Continues to the storage permission step with the values stored before the
                // settings screen opened.
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Permission is still missing, so the flow is abandoned.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, so any other codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending values are stored before leaving for the settings screen, because only
     * onActivityResult (request code 50) resumes the flow.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingIndex) {
        // returns here from onActivityResult()
        pendingRingtoneType = requestCode;
        pendingTrackIndex = pendingIndex;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Button callbacks are called on the UI thread
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package: URI opens the settings page for this app's own package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        // 50 is the request code that onActivityResult watches for.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        // Canceling the explanation dialog abandons the flow.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permissionRequest, dialogListener, cancelListener);
    }

    /**
     * A modal explanation with OK and Cancel. Both buttons share the same listener, which tells
     * them apart by its which argument; the cancel listener handles back-key dismissal.
     */
    private void showPermissionDialog(String request,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(request)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles the storage permission answer for request codes 1 to 3; every other code goes to the
     * base class. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // An empty grantResults array means the request was cancelled, and no
                        // sound is set. Otherwise code 1 gives TYPE_RINGTONE, 2 gives
                        // TYPE_NOTIFICATION and any other (3) gives TYPE_ALARM; for example, 2
                        // sets the notification sound.
                        setRingtoneFromTrack(pendingTrackIndex,
                                (requestCode == 1)
                                ? RingtoneManager.TYPE_RINGTONE
                                : ((requestCode == 2)
                                ? RingtoneManager.TYPE_NOTIFICATION
                                : RingtoneManager.TYPE_ALARM));
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs after the switch as well as after the default branch, so the pending state never
        // outlives one answer.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its localized label for toasts. Any type other than the three
     * throws IllegalArgumentException, so callers must pass only those.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                // A type outside the three cannot be labelled.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(resourceId);
        return name;
    }

    /**
     * Checks in order: mounted storage, an existing playlist, a valid index, not a live stream,
     * and telephony for the ringtone type only. Each failed check shows its own toast; if all
     * pass, SetRingtoneService does the work and SetRingtoneReceiver reports the result.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        boolean mounted = hasExternalStorage();
        if (mounted) {
            if (playlist != null) {
                // An out-of-range or -1 index gives a null item and the "could not get selected
                // item" toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // A live stream cannot be set as a sound; the toast names the sound type that
                    // was asked for.
                    if (item.type.isLiveStream()) {
                        String cannotSetLiveStream = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, cannotSetLiveStream, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type are all the service
                        // needs to locate and install the file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String noExternalStorage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A swatch of -1 means no color was found, and the controls keep their background.
     * detailBackgroundColor is then used as the control tint, with -1 falling back to the theme's
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int detailBackgroundColor) {
        if (swatch != -1) {
            int toolbarColor = swatch;
            this.toolbarColor = toolbarColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        // Runs even without a swatch, so the tint is refreshed either way.
        applyToolbarTheme(detailBackgroundColor);
    }

    /**
     * Computes primaryColor and secondaryColor, then tints the transport buttons, the title and
     * both time texts with primary, and the shuffle and repeat indicators with secondary.
     * updateShuffleIcon and updateRepeatIcon later retint an indicator with primary when its mode
     * is on.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // Use the given color, or the text color of toolbar_theme
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // Secondary starts equal to primary and differs only when the theme supplies an inactive
        // color.
        secondaryColor = primaryColor;

        // Theme may define a secondary color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The inactive color is derived from the theme together with the chosen primary color.
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarTheme),
                    primaryColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in the inactive tint here.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // Keeps the service's playlist position in step with a newly loaded playlist
    private void setPlaylistTo(Playlist playlist) {
        // Nothing happens without a bound service or without a new list.
        if ((audioService != null) && (playlist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // When the service had no playlist, the new one is simply handed over below.
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Here this.playlist is already the new list (callers assign it first), so
                // equality means the service already holds the same content and its position need
                // not be copied.
                if (!oldPlaylist.isEqualTo((Object) this.playlist)) {
                    // The service is playing some other playlist, so it is left untouched and the
                    // new list is not handed over.
                    if (!oldPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is reused only if it still points to the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by its URI.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Example: the old index 3 no longer matches because expansion inserted
                        // items, and the current item is found at 5 in the new list, so 5 is used.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so that row markers stay
                // correct.
                playlist.playerState = audioService.getState();
            }
            // The new list is handed over with startPosition reset, so the next play begins at the
            // start of the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the local current index and starts the service on that track. The item comes from the
     * adapter, so the index refers to the displayed rows; nothing starts without that item or
     * without the service object.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // A position the adapter cannot resolve gives null and stops the method here.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null)
                ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            // Auto resume is turned off so that the service starts this track fresh rather than
            // resuming an earlier one.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached view makes updatePlaybackUi fetch the title from the service
                // again.
                titleView = null;
                // After onStop the service object can outlive the binding, so the binding is made
                // again with the play intent; once it connects, onServiceConnected refreshes the
                // UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Called by PlaylistAdapter when a row is tapped; plays that row and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56684");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent screen is decided by the shared static checker using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The possible parent screens come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overrides the base with an empty body, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu, pins share as an action with its icon when it is enabled, and
     * keeps the refresh item only when needRefreshAction is true. The kept item is remembered so
     * the refresh animation can be started and stopped on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is disabled, the item is removed from the menu entirely.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The stored refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation expand
        // and collapse.
        if (needRefreshAction) {
            MenuItem menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;
            // A spinner that was requested before the menu existed is started now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base's three-argument overload, passing the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }


        // The repeat entry defaults to "off" before the switch picks the matching one.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu commands. didSomething marks commands handled here; anything left unmarked goes
     * on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Shuffle entries leave this false, so the base class also sees them after the mode has
        // been set.
        boolean didSomething = false;
        // A null toast text means menu choices change the mode silently.
        if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries do nothing without a playlist and then fall through to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                didSomething = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                didSomething = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                didSomething = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // Scrolls so the current row sits at the top (offset 0), or shows a toast when there
            // is no current track.
            if (playlist != null && playlist.getCurrentIndex() != -1)
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            didSomething = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first, because refreshPlaylistView calls
            // restoreListScroll once the expanded list arrives.
            saveListState();
            startPlaylistExpand();
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio56684");
            didSomething = true;
        } else if (itemId == R.id.share) {
            String currentTrackText = "";
            // The service's text is wrapped in listening_to unless it equals the no_track
            // placeholder; a remote current item adds its URI after a space.
            if ((audioService != null) && audioService.isPrepared()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                    String playNow = getString(R.string.no_track);
                    if (!nowPlayingText.equals(playNow)) {
                        currentTrackText
                                = getString(R.string.listening_to, nowPlayingText);
                    }
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.isRemote()) {
                    if (currentTrackText.length() > 0) {
                        currentTrackText += " ";
                    }
                    currentTrackText += item2.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Without a prepared service, getNowPlayingText formats the local current item.
                AudioItem item2 = playlist.getCurrentItem();
                currentTrackText = getNowPlayingText(item2);
            }
            // An empty text at this point still yields a meaningful share using the app name.
            if (currentTrackText.length() == 0) {
                String appName = ResourceNames.getAppName(this, accentColor);
                currentTrackText = getString(R.string.listening_to, appName);
            }
            // A plain-text ACTION_SEND lets the user choose the app that receives the text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
            startActivity(intent);
            didSomething = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            didSomething = true;
        }
        // Returns true for handled commands; otherwise the base class decides.
        return didSomething || super.onOptionsItemSelected(item);
    }

    /**
     * After the base class's delayed handling, the content layout is passed to AdHelper.loadAd
     * again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Analytics uses the same title resource as the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        final int analyticsTitleRes = R.string.Audio56684_activity_title;
        String activityTitle = getString(analyticsTitleRes);
        return activityTitle;
    }

    /**
     * Fixed category string for analytics events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }

    /**
     * Gives "audio_event" (the lower-cased type plus a suffix).
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Creates the two managed dialogs: id 2 holds track details and id 3 shows progress during a
     * fetch. The platform calls this once per id, until removeDialog forces a rebuild, and calls
     * onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // trackInfoView is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so the dialog does not return after
                // recreation.
                dialog = builder.setCancelable(true)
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

            // An indeterminate progress dialog is shown while metadata is being fetched.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceling stops the running fetch and forgets the item, so the fetch
                        // does not restart on recreation.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // Removed rather than dismissed, so the next showDialog(3) builds a
                            // fresh dialog and onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
                }

            // Any other id is left to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, copies the stored track info into the dialog views. For id 3, starts the
     * background fetch for pendingItem, choosing the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Nothing to fill when the dialog is not meant to be showing or its view has not
                // been created.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    String trackTitle = (trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(trackTitle);
                }
                View contentView;

                {
                    // Each section below follows one rule: a non-empty value shows its heading,
                    // divider line and text; an empty or null value hides all three.
                    contentView = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    contentView = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    contentView = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    // Stream status section: it holds the lines built in setTrackInfo and is
                    // hidden for tracks that have no status.
                    contentView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    // The description is the only section that restores a scroll position.
                    contentView = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied to the dialog's scroll view so that it
                            // reopens where the user left it.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the dialog has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for the progress dialog. metadataTask keeps the running task so
            // that canceling the dialog or onDestroy can stop it.
            case 3:
                AudioItem item = pendingItem;
                // No item to inspect; the failure runnable is posted so the progress dialog is not
                // left waiting.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio56684TrackInfoFailedRunnable(this));
                    }
                    return;
                }
                // Live streams use StreamInfoTask2, unless this URI is the one stored in
                // lastBadHtml, in which case empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNewLastBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio56684StreamInfoListener callback
                                = new Audio56684StreamInfoListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // Shows the dialog at once with only the item's own title and description.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio56684TrackInfoCallback callback
                            = new Audio56684TrackInfoCallback(this, item);
                    // Asset items are opened through AssetManager, under the playlist folder when
                    // there is one; for example, folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            // A null or empty folder means the URI is used as the asset path
                            // directly.
                            String folder = playlist != null ? playlist.folder : null;
                            String from = ((folder != null) && !"".equals(folder))
                                    ? folder + "/" + item.uri
                                    : item.uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(from)});
                        } catch (IOException e) {
                            // A missing asset clears the pending fetch and posts a runnable that
                            // reports it.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Runnable showError = new Audio56684AssetMissingRunnable(this, item);
                                handler.post(showError);
                            }
                        }
                    } else {
                        // Every other item is handed to StreamInfoTask by its URI.
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        metadataTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, so a live
     * stream without a URI goes straight to empty info.
     */
    boolean isNewLastBadHtml(String url) {
        boolean isNew = (url != null) && (!url.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Ends a fetch and shows its result. The pending state is cleared immediately; the dialog work
     * is posted to the handler so that it runs on the thread that created the activity.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        final AudioItem _item = item;
        final TrackInfo2 _info = info;
        // Clearing first means a recreation that happens before the post runs will not restart the
        // fetch.
        metadataTask = null;
        pendingItem = null;
        // handler is a final field created with the activity, so this check is always true.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so both
                    // never appear together.
                    removeDialog(3);
                    setTrackInfo(_item, _info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBadHtml(_item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the fetched info. Artist, album and year are
     * always blank here, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // Null info, or the value returned by TrackInfo2.empty(), shows just the item's title and
        // no status lines.
        if ((info == null) || (info == TrackInfo2.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            String title = info.getSongTitle();

            // When the stream reports a song, the item title is followed by two line breaks and
            // the song title, e.g. "Radio", blank line, "Tune".
            title = (title.length() > 0)
                    ? item.title + eol + eol + info.getSongTitle()
                    : item.title;
            trackInfoTitle = title;

            // A zero online value gives the offline status text.
            boolean validListenerInfo = info.online != 0;
            int resourceId = validListenerInfo
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            String shoutcastStatus = getString(resourceId);

            // Each statistic becomes its own line through a formatted string: current and unique
            // listeners, peak, maximum and bitrate.
            Object[] format0Args = new Object[] {
                    info.currentListeners,
                    info.uniqueListeners
            };
            shoutcastStatus += eol + getString(R.string.metadata_current_listeners, format0Args);

            Object[] format1Args = new Object[] {
                    info.peakListeners,
            };
            shoutcastStatus += eol + getString(R.string.metadata_peak_listeners, format1Args);

            Object[] format2Args = new Object[] {
                    info.maxListeners,
            };
            shoutcastStatus += eol + getString(R.string.metadata_max_listeners, format2Args);

            Object[] format3Args = new Object[] {
                    info.bitrate,
            };
            shoutcastStatus += eol + getString(R.string.metadata_bitrate, format3Args);

            trackInfoShoutcast = shoutcastStatus;
        }
        // These three sections are hidden for every fetched track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back with getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gives no menu at all.
        if ((playlist == null) || !playlist.isValidIndex(position))  {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only for a row that has an item, under group 6.
            MenuItem menuItem = menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Groups 1 to 4 are ringtone, notification, alarm and share; the ringtone entry needs
        // telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            MenuItem menuItem = menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            MenuItem menuItem = menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            MenuItem menuItem = menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // When the cache service is bound, it adds its own entries for this item and position.
        if (item != null && audioCacheService != null) {
            audioCacheService.addMenuItems(menu, item, position);
        }
    }

    /**
     * Handles a context menu choice. The group id selects the action and the item id gives the row
     * index; each handled group returns true even when a check skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 does not come from a row entry, so it goes to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int index = id;
        Intent intent = null;
        // Groups 1 to 3 start the sound-setting flow: the write-settings step first if needed,
        // then the storage step.
        switch (item.getGroupId()) {
            // If settings are not writable, the request goes to the settings screen and resumes in
            // onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares this row's formatted text, not the track that is currently playing.
            case 4:
                if (shareMenuEnabled) {
                    String shareAudio = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareAudio = getNowPlayingText(audioItem);
                            // An empty text falls back to "listening to" plus the app name.
                            if (shareAudio.length() == 0) {
                                String appName = ResourceNames.getAppName(this, accentColor);
                                shareAudio = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareAudio);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the item and then plays it. A PendingIntent wrapping a play intent is
            // handed to the cache service, to be started when the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items are handled.
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && (!audioItem.type.isLiveStream())) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, which could otherwise be reused by the platform.
                        int callbackCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix and the title, so that it works without this
                        // activity.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev378700.app444886.audio.action.PLAY",
                                null, this, AudioService.class);
                        int trackIndex = index;
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX",
                                trackIndex);
                        int playerType = 0;
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE",
                                playerType);
                        if (playlistCopy != null) {
                            String playlistId = playlistCopy.id;
                            playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID",
                                    playlistId);
                        }
                        // The manager prefix is sent so that the service can match the manager's
                        // broadcasts.
                        String prefix = Audio56684_PlaylistManager.getPrefix();
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                                prefix);
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE",
                                    title);
                        }

                        final String fileToUse = "Audio56684_playlist.json";
                        // A second PendingIntent reloads the saved playlist file; it travels
                        // inside the play intent.
                        Intent loadIntent = Audio56684_PlaylistManager.createLoadIntent(this, fileToUse);
                        PendingIntent loadCallback
                                = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                loadCallback);

                        PendingIntent downloadCallback
                                = PendingIntent.getService(this, callbackCode, playIntent, 0);

                        if (downloadCallback != null) {
                            // Calls the bound cache service directly, or otherwise sends it a
                            // DOWNLOAD intent with AUTOPLAY set and the play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, downloadCallback);
                            } else {
                                Intent downloadNow = new Intent(
                                        "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadNow.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                        audioItem.uri);
                                downloadNow.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY",
                                        true);
                                downloadNow.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT",
                                        downloadCallback);
                                startService(downloadNow);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio56684");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads only; when the service is not bound, the DOWNLOAD intent has AUTOPLAY
            // false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadNow = new Intent(
                                    "com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadNow.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                    audioItem.uri);
                            downloadNow.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY",
                                    false);
                            startService(downloadNow);
                        }
                    }
                }
                break;

            // Canceling needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the row, just like tapping it.
            case 14:
            case 15: {
                playTrackAt(index);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56684");
                break;
            }

            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Stops auto resume and zeroes startPosition before sending the action.
                    boolean isPlaying = isPlayingPlaylist() && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaying = isPlayingPlaylist() && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets playback progress to the start. For the playing row it also seeks to 0; for
            // any other row only the stored progress is cleared, which needs the cache service.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean didReset = false;
                    boolean isPlaying = isPlayingPlaylist() && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String currentAudioUri = playlist.getUri(index);
                            audioCacheService.setProgress2(currentAudioUri, 0);
                        }
                        didReset = true;
                    } else if (audioCacheService != null) {
                        // Without the cache service a non-playing row cannot be reset, so the list
                        // is not redrawn.
                        String currentAudioUri = playlist.getUri(index);
                        audioCacheService.setProgress2(currentAudioUri, 0);
                        didReset = true;
                    }
                    // The redraw shows the cleared progress in the row.
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or otherwise by a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteNow = new Intent(
                                    "com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteNow.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteNow);
                        }
                    }
                }
                break;

            // Unknown groups go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the indicator,
     * saves the mode under PLAYLIST_MODE, and shows the toast text if there is any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching shuffle on reshuffles the local order each time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is updated as well, even when it is a different playlist.
        Playlist shufflePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local list;
                // when both are the same object, this stops a second shuffle.
                if ((playlist == null) || !shufflePlaylist.hasSameOrder(playlist))  {
                    shufflePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the saved mode is in place for the next
        // getEffectiveShuffleMode call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                String key = "PLAYLIST_MODE";
                String value = shuffleMode.name();
                prefsEdit.putString(key, value);
                prefsEdit.commit();
            }
        }
        // Menu choices pass null and stay silent.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle on uses the primary tint; sequential, and any other mode, uses the secondary tint
     * with the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes; the drawable is left as it was.
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the local list, updates the indicator and saves the
     * mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Saved so that getEffectiveRepeatMode returns the same choice after restart.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                String key = "REPEAT_MODE";
                String value = repeatMode.name();
                prefsEdit.putString(key, value);
                prefsEdit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain icon with the secondary tint, ONE_TRACK the repeat-one icon with the
     * primary tint, and ALL_TRACKS the plain icon with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The last setColorFilter call is the one that takes effect, so the primary tint
                // wins.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Redraws both indicators from the effective modes, for example after a new list arrives.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Saves the dialog state, title and menu flags under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending, so that recreation can restart it.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text, so that onCreate can restore it before the service connects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity-level
     * getPreferences used for list state in saveListState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The view is looked up once and then cached; onStop does not clear this field.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded even if the view is missing, so it can still be saved and compared.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Reuses one Toast so each new message replaces the last one instead of queuing behind it.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        // Created once with empty text; setText then supplies the message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Shows exactly one of play and pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service that is playing a different playlist still shows the play button here.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the seek bar and the elapsed time to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return isCachedFileAvailable(audioCacheService, fileName);
    }

    /**
     * The static form lets PlaylistCacheTask check files from its worker thread with the service
     * it was given.
     */
    private static boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /** The dialog's text opens at its top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built anew for its next showing. */
    void refreshTrackInfoViews() {
        removeDialog(2);
    }

    /**
     * Created with the activity, so posted work runs on the thread that created it; track info
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose info is being fetched, or null. It is saved so that a recreated progress
     * dialog can fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; it is canceled when the progress dialog is canceled and in
     * onDestroy.
     */
    PendingTask metadataTask;
    /**
     * A stream URI for which no fetch is made; isNewLastBadHtml compares against it, and it is
     * saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Created in onCreateDialog(2) and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * These texts fill the track info sections; an empty or null value hides its section. All are
     * saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, restored after the dialog is laid out.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * The value -1 means unset; onCreate fills it from ResourceNames.
     */
    int accentColor = -1;

    /**
     * Stops the blinking elapsed time and leaves it visible; does nothing until the time view has
     * been looked up.
     */
    void stopBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the whole control bar in line with the service. The controls are live only while the
     * service plays this playlist; otherwise everything returns to the "no track" state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar stays enabled only for this playlist, so a drag cannot seek a different one.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Max and position are in the service's duration units, which TimeFormatter turns
                // into text.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is refreshed from the service when there is no cached view, no
                    // text, or only the no_track placeholder.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        String audioTitle = audioService.getNowPlayingText();
                        setTrackTitle(audioTitle);
                    }
                    // A position of -1 means unknown, shown as 0 and "0:00".
                    duration = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        timeString = TimeFormatter.format(duration);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    // A total of -1 is shown as "0:00".
                    int totalDuration = audioService.getDuration();
                    setTotalTimeText((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");
                    // Starts the one-second progress loop, which reschedules itself while the
                    // service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist plays; the elapsed text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without playback of this list the bar is disabled and reset, and the list is
                // redrawn so that no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors the service's local broadcasts into the control bar. Every broadcast is ignored
     * while the service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also true while audioService is null, so nothing updates before the connection.
            if (!isPlayingPlaylist()) {
                return;
            }
            // The STATE extra carries an enum name; valueOf throws if the name is missing or
            // unknown.
            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String playerType = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                int typeCode = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                    = AudioService.PlaybackState.valueOf(playerType);
                switch (state) {
                    // Stopped: reset the bar, show play, stop blinking, and blank the title unless
                    // it already shows "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Paused: show play and blink the elapsed time to signal the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Preparing: show the new title and pause, and reset the position to zero
                    // while loading.
                    case Preparing:
                        if (audioService != null) {
                            String audioTitle = audioService.getNowPlayingText();
                            setTrackTitle(audioTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: a full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so their playing markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and the elapsed time to the reported position, which defaults to
                // 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.format(progress);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. While the player is stopped, any
                // other text is blanked unless the title currently shows the placeholder.
                String newText = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                if ((newText == null) || (newText.length() == 0)) {
                    newText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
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

    /**
     * Reports the result of SetRingtoneService with a toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra is reported as a ringtone.
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                // The service's own error text is shown as given.
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local one, gets the
     * user's current modes, is synced with the service's position and shown; a failed load starts
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: true when the service has no list or holds the one
                // that is about to be replaced.
                boolean isPlaying = (audioService != null)
                        ? (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)
                        : false;
                // The effective modes are read before the swap so the new list keeps the user's
                // shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist tempPlaylist = Audio56684_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    // Reassigned before setPlaylistTo, which depends on this.playlist already
                    // being the new list.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's position into the new list, or leaves a different
                    // playlist untouched.
                    setPlaylistTo(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is saved again with the current modes applied.
                    savePlaylist();
                    // The new instance is handed to the service when it was playing, or had
                    // nothing, before the swap.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() ==  AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, without saving (the expand request already asked for a
                // save) and without a full UI refresh.
                boolean isPlaying = (audioService != null)
                        ? (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)
                        : false;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist tempPlaylist = Audio56684_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistTo(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This local statusText shadows the field; the title is not changed here.
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING is acted on, by stopping the spinner; valueOf throws on
                    // an unknown status name.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusText);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Polls the position once a second and stops rescheduling as soon as the service is not
     * playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getCurrentPosition();
            String timeString = "0:00";
            // A valid position moves both the bar and the elapsed text.
            if (progress != -1) {
                timeString = TimeFormatter.format(progress);
                seekBar.setProgress(progress);
                setCurrentTimeText(timeString);
            } else {
                // Unknown position: ProgressBar clamps the -1 to its minimum, and the text shows
                // "0:00".
                seekBar.setProgress(progress);
                setCurrentTimeText(timeString);
            }
            // Rescheduling on the seek bar keeps the loop tied to that view.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Connection to AudioService. On connect it refreshes the UI, reconciles the two playlists,
     * and makes the one auto-play attempt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef, then marked bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The first full refresh that has a service object.
            updatePlaybackUi();

            // A paused playback of this list resumes the blink that onStop did not stop.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() ==  AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles lists: an empty service receives ours, and a service holding the same
            // list makes ours adopt its instance.
            if ((playlist != null) && (audioService != null)) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // The service had nothing to play, so it receives our list with auto resume off.
                if ((otherPlaylist == null) || (otherPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(otherPlaylist)) {
                    // Sharing the service's instance lets the adapter show the service's current
                    // index and states.
                    playlist = otherPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter
                            = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                // Auto play never interrupts a track that is already playing; it is allowed when
                // the service is stopped or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingPlaylist());
                // A requested track wins over start-of-list auto play, and both flags are consumed
                // even when playback was not allowed.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Start-of-list auto play begins at the first track.
                    int startIndex = 0;
                    if (canAutoPlay) {
                        playTrackAt(startIndex);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The indicators are redrawn in case the service's modes now take part.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        // Only the flag is reset; audioService keeps the last object until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects and merges the cache files, then
     * checks the list's cache states in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's own cache file is merged
            // into it.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56684_cache.dat");
            // The task reads the list and services captured here from its worker thread.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio56684.this;
            cacheTask.playlist = playlist;
            cacheTask.cacheService = audioCacheService;
            // audioService may still be null if the cache service connects first; the task then
            // skips all play-state updates.
            cacheTask.audioService = audioService;
            cacheTask.execute();
        }

        // Marks the cache as unbound so the next onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    // Brings the cache states of the playlist's items in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, together with the playlist and services below, which
         * doInBackground reads from the worker thread.
         */
        Audio56684 activity;
        /**
         * These fields are assigned in cacheServiceConnection before execute.
         */
        Playlist playlist;
        AudioCacheService cacheService;
        AudioService audioService;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.playlist;
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                // Storage and network are checked once, before the loop.
                boolean storageAvailable = hasExternalStorage();
                boolean networkAvailable = NetworkState.isConnected();
                if (audioService != null) {
                    // When another playlist is playing, a placeholder empty item is used as the
                    // current one.
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the walk early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            // Only entries that the service reports as downloaded are repaired.
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A retained file that has gone missing, or whose storage is
                                // unmounted, loses its retained flag.
                                if (cacheItem.retained) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded file that still exists becomes retained;
                                    // otherwise its state returns to NONE.
                                    if (storageAvailable && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here comes from the cacheItem obtained before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with a network, and only for
                                // downloadable, non-live items.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingPlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing list takes its state from the
                            // service, even if it was never downloaded.
                            if (playingPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only if something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheManager trackInfoTask;

    /**
     * Visibility to apply on the next blink; it flips on every tick.
     */
    boolean mBlinkVisible = false;
    /**
     * Blinker is given a runnable that alternates the elapsed time between visible and invisible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(mBlinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Publishes the list as the manager's current playlist before starting SAVE, so the service
     * saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.action.SAVE",
                null, this, Audio56684_PlaylistManager.class);
        final String fileToUse = "Audio56684_playlist.json";
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", fileToUse);
        // Must come before startService, so the service finds the list already in place.
        Audio56684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 (no fully visible row) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Activity-level preferences, separate from the named file used for modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", index);
                    // Player state and current track are stored only when there is a list.
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored first row, or to row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shows the current list. The adapter is created on first use and fed the new list afterwards;
     * then the scroll is restored and one auto-play attempt is made when a service exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as click, item and context
        // listener, and with the row layout.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56684);
            recyclerView.setAdapter(adapter);
        } else {
            // Later calls keep the adapter and its views, changing only the data.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Puts back the row saved in saveListState, for example before a refresh.
        restoreListScroll();

        // Uses the same auto-play rule as onServiceConnected: play only if the service is stopped,
        // or paused on another list.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist
                        = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !isPlayingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isPlayingPlaylist
                        = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !isPlayingPlaylist)) {
                    // Start-of-list auto play begins at track 0.
                    playTrackAt(0);
                }

            } else {
                // Nothing was requested, so there are no flags to clear.
                return;
            }
            // Reached after either kind of attempt, so auto play is tried once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Asks the manager to expand the list from the resource arrays and to save it afterwards, and
     * starts the spinner.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio56684_PlaylistManager.class);

        // A blank expander with the same key and the current modes defines the list to be
        // expanded.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio56684/playlist_19";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        playlistExpander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        playlistExpander.repeatMode = repeatMode;

        playlistExpander.ownerClassName = getClass().getName();

        Playlist tempPlaylist = playlistExpander.build();
        // Published before startService, so the manager works from this instance.
        Audio56684_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56684_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56684_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56684_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56684_track_types);
        final String filename = "Audio56684_playlist.json";
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME",
                filename);
        // The manager is asked to save the expanded list, which is why the EXPANDED handler does
        // not save it.
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    /**
     * Returns the saved mode, defaulting to SEQUENTIAL. The result is null only when getPrefs
     * returns null, so only then do the fallbacks in getEffectiveShuffleMode apply.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // valueOf throws if the stored text is not a mode name.
            String text = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        return mode;
    }

    /**
     * The saved mode is used first, then the local list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * Same scheme as shuffle, defaulting to OFF under REPEAT_MODE.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }
        return mode;
    }

    /**
     * The saved mode is used first, then the local list, then the service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Expands the refresh item's action view when the menu exists; otherwise flags the request,
     * and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean usePendingProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            usePendingProgress = true;
        }
        startProgressWhenReady = usePendingProgress;
    }

    /**
     * Collapses the action view and drops any pending start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the player type setting, binds both services unless already bound or binding, and
     * registers the three receivers with every action they handle. Then it refreshes the UI once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Only stored here; nothing else in this class reads it.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START action binds and creates the service, and player type 0 is sent with it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev378700.app444886.audio.action.START", null,
                    this, AudioService.class);
            int playerType = 0;
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", playerType);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes the bind result, so a failed bind is retried next time.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only if onStop has released the previous one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects this usually shows the idle state; onServiceConnected
        // refreshes again.
        updatePlaybackUi();
    }

    /**
     * Saves the expandable list, cancels the cache task, unbinds both services, unregisters the
     * receivers, and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save that the manager is already running is not started a second time.
        if (playlistExpandable && !Audio56684_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling lets doInBackground stop at its next item, and the result is not applied.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a binding that was made is released. Both flags are reset so the next onStart binds
        // again.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        // Dropping these makes the next start look them up again, and the null title view makes
        // updatePlaybackUi fetch the title from the service.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the list scroll position every time the screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Also stores the player state and the current track.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, repeats the manager step that its saved status calls for; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad helper is refreshed only on this path.
        if (playlistExpandable) {
            final Context activity = this;
            AdHelper.refresh();
            PlaylistStatus status = Audio56684_PlaylistManager.readStatus(activity);
            // EXPANDED starts a fresh expansion, and SAVED loads the file with a one-day maximum
            // age (86,400,000 ms).
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Cancels any running metadata fetch and releases the service object before the base class
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        // Only here is the service reference dropped; onStop keeps it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
