/*
 * Drives a playlist screen: it shows tracks in a RecyclerView, controls playback through a bound
 * AudioService, and tracks downloads through a bound AudioCacheService. The playlist is built
 * either straight from resource arrays or by Audio56668_PlaylistManager, which is started with
 * LOAD, EXPAND or SAVE intents. The list passes to and from the manager through its static
 * current-playlist slot, and the manager reports back by local broadcast. Service state, position
 * and title changes also arrive as local broadcasts and update the seek bar, buttons and title.
 * Binding and receiver registration happen in onStart and are undone in onStop. Shuffle and repeat
 * modes are stored in shared preferences and pushed to both the playlist and the service.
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
import android.content.res.Resources;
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

import com.mivorio.dev378700.app444886.Playlist.RepeatMode;
import com.mivorio.dev378700.app444886.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces itself, so media-button clicks, row clicks and row
 * context menus all route back into this one activity. onCreate registers it on each button, and
 * refreshList hands it to the PlaylistAdapter.
 */
public class Audio56668 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Colour last reported by onToolbarSwatchReady. Only a value other than -1 replaces it, and it
     * is applied as the media panel background.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitleText, kept even when the title view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;

    /**
     * Reference taken from the binder in playerConnection. It stays null until the first
     * connection and is cleared in onDestroy, so each playback path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService, so it is true while a bind is pending as well as once
     * connected. onStop unbinds only when it is set.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service, null until cacheConnection connects and again after onStop. Most menu
     * actions fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with the list. A new one starts on every cache
     * connection, and onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * View of the track-info dialog, inflated when dialog 2 is created. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved with the instance state and reapplied by
     * a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track-info dialog. A null or empty field hides its heading, divider and
     * text, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata dialog 3 is fetching. It survives recreation as the GettingTrackInfo
     * parcelable and is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Fetch currently running for pendingItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    PendingTask metadataTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals it skips the server request and
     * shows empty info. It is volatile, so a write on another thread is visible to the UI thread,
     * and it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is built by the playlist manager rather than straight from resources.
     * It makes onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The first place that has
     * both the playlist and the service consumes it, playing track 0 if allowed.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefreshAction is set. Expanding its action view
     * shows the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu item existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open, so a recreated activity reopens it. Both its OK
     * button and its cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app name, -1 until onCreate resolves it. It supplies the fallback share
     * text.
     */
    int appLabelId = -1;

    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and track waiting on a permission, -1
     * when none. They carry the request across the write-settings screen and the runtime
     * permission prompt; declining or cancelling resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * List shown in the RecyclerView. It may be replaced by the service's own playlist object or
     * by one the playlist manager delivers.
     */
    private Playlist playlist;
    private AudioCacheManager playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast, so a new shuffle or repeat message replaces the one on screen rather
     * than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon colours start from a fixed value and are replaced in applyThemeColors. activeIconColor
     * actually receives the theme's inactive colour and marks shuffle and repeat as off.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting is set before each bind, so a
     * second onStart does not bind again while the first bind is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row context menu and their
     * handlers.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the share item is pinned to the action bar or removed from the menu.
     */
    private boolean shareOnActionBar = true;
    /**
     * Visibility the blinker applies to the time view on its next tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track requested by the AutoPlayTrack intent extra, -1 when none. It takes precedence over
     * autoPlayOnStart and is reset once a play attempt has been decided.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it records the service, refreshes the controls,
     * reconciles the service playlist with the displayed one and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service whose get may give null, which is why
            // the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI based on service state.
            updatePlaybackUi();

            // For paused songs, start blinking the time
            // now that the service is bound.
            if (audioService != null) {
                // A paused track of this playlist shows its elapsed time blinking.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // We might need to sync the service playlist
            // with the UI playlist.
            if (playlist != null && audioService != null) {
                // An empty service playlist is treated like no playlist and gets ours.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                } else {
                    // The service has a playlist.
                    // If it is the same playlist as the current UI
                    // list, we'll replace the list with the service
                    // playlist and attach it to the list view.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's object means the list shows the service's current
                        // track and player state, and later index changes are seen by both.
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Should we start playing the selected playlist now?
                // As in refreshList, autoplay only starts when the service is stopped, or paused
                // on a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: AutoPlayTrack 3 with a stopped service plays track 3, but if the
                // service is paused on this same playlist nothing plays. In both cases the flags
                // are cleared, so autoplay is attempted at most once here.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are refreshed after any playlist swap, since the modes may now come
            // from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };


    /**
     * Connection to AudioCacheService. Once connected, it calls switchTo and then mergeAndDelete
     * with the two cache file names, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // switchTo runs before mergeAndDelete, and the sync task starts only after both calls
            // return.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56668_cache.dat");
            // Bring the cache's records in line with the list
            syncTask = new CacheSyncTask();
            // The activity must be set before execute, because onPreExecute reads the playlist and
            // services from it.
            syncTask.activity = Audio56668.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The load task reference is dropped together with the binding.
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. It starts when playback
     * pauses on this playlist and stops in stopTitleBlink, which leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It copies the position into the seek bar and
     * the time text, then reposts itself; it stops reposting once the service is not playing, and
     * does nothing when the service or the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // A position of -1 shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                // Schedule another update in 1 second.
                if (audioService.isPlaying()) {
                    // The repost goes through the seek bar, so once onStop nulls seekBar the next
                    // tick sees null and the chain ends.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // If permission is now granted and a request is pending, continue to the
                // storage-permission step, which performs the sound change; otherwise forget the
                // request.
                if (canWriteSettings()) {
                    // Set this sound now.
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles click for media controls like play and pause.
     *
     * @param v View that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a null view is ignored.
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    // Hand our playlist to the service and start playing it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio56668");
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // If we are playing this playlist, make the service go to
                // the previous track. Otherwise we just adjust the current
                // track and tell the list view to update itself to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // This moves only our own list's index. Pressing play afterwards starts
                        // from it, because play sends the current index.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                // If we are playing this playlist, make the service go to
                // the next track. Otherwise we just adjust the current
                // track and tell the list view to update itself to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Only the list's current index changes here; nothing plays until play is
                        // pressed.
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so toggling from it turns shuffle
                // off.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycle through the repeat modes.
                RepeatMode mode = getRepeatMode();
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // at each step.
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
                }
            }
        }
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad layout once the superclass signals the delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Handle creation of a popup window for a playlist item.
     *
     * @param menu     Menu to create.
     * @param position Item position for the menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, and its group id selects the action: 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. The cache service may add further
        // entries. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the sound and share entries, under a generic title, but no
            // track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony hardware as judged by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && audioCacheService != null) {
                audioCacheService.addMenuItems(menu, item, position);
            }
        }
    }


    /**
     * Handles an item selected in the list context menu.
     *
     * @param item Menu item selected.
     * @return True if we handled the item, false if local processing is needed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position arrives as the item id. A value of -1 marks an item not created by this
        // activity's row menu, and the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 go through permissions first: without write-settings access the
                // user is sent to grant it, and with it the storage-permission step follows. The
                // group number is reused as the request code and later picks the ringtone,
                // notification or alarm type.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // Place item on the ringer.
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // Place item on the notification sound.
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // Place item on the alarm.
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text is built from the item; when it is empty, the app name
                            // text is used instead.
                            String nowPlayingText = listeningToText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ResourceNames.getAppName(this, appLabelId));
                            }

                            // Share through a third-party app.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Remember the item and open the progress dialog; its onPrepareDialog
                        // starts the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // User has selected a track for download and playback.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items can be downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents distinct from others built
                        // from equal intents, so neither replaces the other.
                        int requestCode = RequestCodes.next();

                        // Create a pending intent for the autoplay, which is
                        // fired after the download completes.
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        // The PLAY intent is addressed to AudioService by class rather than
                        // through the bound instance, so it can be built even when audioService is
                        // null.
                        Intent localIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
                        localIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
                        localIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);

                        // Put some information needed to reconstruct the playlist
                        // if the app was exited before this download completed.
                        if (localPlaylist != null) {
                            localIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        localIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio56668_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            localIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                        }
                        // A PendingIntent for the manager's load of the saved playlist file
                        // travels inside the play intent.
                        Intent loadIntent = Audio56668_PlaylistManager.createLoadIntent(this, "Audio56668_playlist.json");
                        localIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent postLoadPlayIntent = PendingIntent
                                .getService(this, requestCode, localIntent, 0);

                        if (postLoadPlayIntent != null) {
                            // With the cache service bound, call it directly; otherwise start it
                            // with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false,
                                        true, postLoadPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT",
                                        postLoadPlayIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio56668");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // User has selected a track for download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same direct call or intent fallback as the download-and-play case, but
                        // with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // User has selected a track for playback.
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio56668");
                break;

            case 16:
                // Pause and stop act only when the chosen row is the service's current track on
                // this same playlist. Any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Rewind the track to the beginning.
                if (audioService != null && playlist != null) {
                    // When the row is the service's current track, the player seeks to 0 and the
                    // cached progress is zeroed. For any other row only the cached progress is
                    // zeroed, which needs the cache service. The list redraws only if something
                    // was reset.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete through the bound service, or by a DELETE intent when it is
                        // unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as handled, even when a guard skipped the action.
        return true;
    }


    /**
     * Creates the activity for playback.
     *
     * @param savedInstanceState Saved instance data.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters: the broadcast manager must exist before onStart registers receivers, and
        // the views must be bound before state is restored and the playlist is shown.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56668_activity_title);

        // Inflate our music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a stub. NO_ID lets the inflated layout keep its own id,
        // which onToolbarSwatchReady later looks up.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and each routes to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton reppeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (reppeatIndicator != null) {
            reppeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ResourceNames.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores dialog, title and refresh-menu state using the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore state from a previous instance of this activity.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Example: a first launch with no extras gives autoPlayOnStart true; a launch from the
        // notification, or any recreation with saved state, gives false.
        boolean playNow = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playNow = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !playNow);

        // If the manager is already loading or expanding, its result will arrive by broadcast, so
        // no new request is made here.
        if (!Audio56668_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if we are playing an expandable playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56668_track_types, R.array.Audio56668_track_files);

            if (playlistExpandable) {
                // This is an expandable playlist.
                // We need to load and update this playlist.
                needRefreshAction = true;

                // Maximum age for the saved playlist file is 24*60*60*1000 = 86,400,000 ms, one
                // day. It is 0 instead when the track-info dialog is showing or its data is being
                // fetched.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Load playlist from resources and set it into the list.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio56668/playlist_3";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio56668_track_files,
                        R.array.Audio56668_track_titles, R.array.Audio56668_track_descriptions,
                        R.array.Audio56668_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // We were created while loading or expanding a playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56668_track_types, R.array.Audio56668_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio56668_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the icon colours from the toolbar theme.
        applyThemeColors(-1);
    }


    /**
     * Builds dialog 2, the track info, and dialog 3, the metadata progress; other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2: // Track info view.
                // Inflated without a parent and kept in trackInfoView so that onPrepareDialog can
                // fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both closing paths clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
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

            case 3: // Progress dialog for metadata.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so a new one is built
                // next time. Nothing happens if no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the operation.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }


    /**
     * Creates program-specific options menu.
     *
     * @param menu Menu to create.
     * @return True if created, false if not.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then keeps or drops the share and refresh items according to the
        // flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A pinned share item gets the action-bar icon; otherwise the item is dropped.
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a progress request recorded before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels pending work and releases the service reference.
     */
    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops the pending item and the service reference before
        // the superclass tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Example: with current index 7, row 7 scrolls to the top edge with offset 0. With no
        // current track, a toast says so.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion rebuilds the list.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio56668");
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // With a prepared service, the text comes from its now-playing text (skipped when
                // it equals no_track) plus the current item's URI when shareable. Otherwise it
                // comes from the list's current item through listeningToText. Example: now-playing
                // text Tune with a shareable URI gives the listening_to text for Tune, a space,
                // then the URI.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = listeningToText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ResourceNames.getAppName(this, appLabelId));
                }

                // Share through a third-party app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            // These leave handled false, so the superclass is also asked about the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Save state on pause.
     */
    @Override
    public void onPause() {
        // Persists the scroll position and current track each time the activity leaves the
        // foreground.
        super.onPause();

        saveListState();

        retainingInstance = false;
    }


    /**
     * Called when the dialog is about to be shown.
     *
     * @param id     Unique ID for the dialog.
     * @param dialog Dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Dialog 2 is filled from the stored fields; dialog 3 starts the metadata fetch for
        // pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) { // Track info view.
            // The dialog is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    trackTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional field repeats one pattern: heading, divider and text are shown
                // with the value when it is non-empty, and all three are hidden otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView itemTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoArtist);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoAlbum);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoYear);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoShoutcast);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoDescription);
                        itemTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the dialog has laid out its
                        // text.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // This is metadata progress dialog.
            AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                // For live streams, a URI equal to lastBadHtml shows empty info without a request;
                // any other URI goes to StreamInfoTask2 with an AudioItemListener.
                if (audioItem.type.isLiveStream()) {
                    if (!isNewBadHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    } else {
                        // This one is new; get the station metadata from the server.
                        pendingItem = audioItem;
                        AudioItemListener streamListener = new AudioItemListener(this, audioItem);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                } else {
                    // Remember what we are trying to get metadata for.
                    pendingItem = audioItem;

                    AudioInfoLoadedListener listener = new AudioInfoLoadedListener(this, audioItem);
                    // Assets are read through a file descriptor, with the playlist folder, when
                    // set, prefixed to the URI. Example: folder sounds and URI a.mp3 open
                    // sounds/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String source = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                source = folder + "/" + source;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(source);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new AudioInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Other items are fetched from their URI.
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        metadataTask = infoTask;
                        infoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // There is no item to get metadata for, so report the failure.
                if (uiHandler != null) {
                    uiHandler.post(new AudioInfoFailedNotifier(this));
                }
            }
        }
    }

    /**
     * This is called when the options menu is about to be shown.
     *
     * @param menu Menu to prepare.
     * @return Result of the superclass call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item that matches the current shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the current modes, so the radio state reflects the
        // preferences.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int shuffleId = R.id.shuffle_mode_on;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }

                MenuItem menuItem = shuffleMenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // OFF keeps the default repeat_mode_off id.
                switch (mode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Responds to the storage permission requests.
     *
     * @param requestCode  Request code.
     * @param permissions  Permissions results.
     * @param grantResults Results of the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound kind chosen in the context menu; a grant sets the pending
        // track as that sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including codes passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }


    /**
     * Called when our activity has been stopped and is being restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status reruns the
        // expansion, and a SAVED one reloads the file if it is older than 86,400,000 ms, one day.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio56668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    /**
     * Overridden without calling the superclass so that
     * playback keeps going when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        // We intentionally do nothing.
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Marks the instance as being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the track info and menu state.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Only a fetch in progress is saved; the restore treats its presence as a pending
            // fetch.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the dialog only while it is shown. Otherwise no scroll is
        // stored, and a restore reads 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Called when the activity starts. If the service isn't bound,
     * it starts the service and binds to it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting stops a second bind while the first connection is still pending. Both
        // flags are reset together in onStop.
        if (!serviceBound && !serviceStarting) {
            // Binding with a START intent and BIND_AUTO_CREATE creates the service if needed; the
            // result arrives in playerConnection.
            serviceStarting = true;

            // Bind to audio service, starting the service in the process.
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bind result becomes the flag immediately, before the connection arrives.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect broadcast receivers.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with the service state, or shows defaults when unbound.
        updatePlaybackUi();
    }


    /**
     * Called when the activity is stopped.
     * Unhooks event listeners and releases resources.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves the manager-built playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio56668_PlaylistManager.isSavingOrExpanding(this)) {
            // Run the playlist manager to save the playlist to a file.
            savePlaylist();
        }

        // The sync pass checks for cancellation between items.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding only happens when a connection exists or is pending, and it resets
        // serviceStarting so the next onStart binds again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        // A pending bind also triggers the unbind, since the connection is registered from the
        // moment bindService is called.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Free up some memory.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }


    /**
     * Applies color to our toolbar and media
     * control items.
     *
     * @param desiredColor Toolbar color, or -1 if none.
     * @param iconColor    Color for the media control icons.
     */
    @Override
    protected void onToolbarSwatchReady(int desiredColor, int iconColor) {
        // A value of -1 means no toolbar colour; the icon colours are applied either way.
        if (desiredColor != -1) {
            toolbarColor = desiredColor;
            LinearLayout mediaPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaPanel != null) {
                mediaPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    /**
     * Called to inflate content for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Asks the playlist manager to expand the playlist
     * from the track resources.
     */
    private void expandPlaylist() {
        // Starts an expansion. A playlist built with only the key, modes and owner set goes into
        // the manager's shared slot, and the intent names the resource arrays and file and sets
        // SAVE_AFTER_EXPANDING. The new list comes back with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56668_PlaylistManager.class);

        // Put the playlist in shared memory so the service can get it.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio56668/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio56668_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56668_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56668_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56668_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56668_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56668_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress, or defers it until the menu exists.
        showRefreshItem();
    }


    /**
     * Associates the data with the playlist adapter.
     */
    private void refreshList() {
        // Without the recycler view there is nothing to show or play into.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56668));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Play the track if we are supposed to.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay requested, return and leave the flags as they are.
                return;
            }
            // Either attempt clears autoPlayOnStart.
            autoPlayOnStart = false;
        }
    }


    /**
     * Returns text listing a track to share with others.
     * If the track is a web link, this will include that as well.
     *
     * @param item Audio item to share.
     * @return Text, to be used as the contents of a Share intent.
     */
    private String listeningToText(AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts, appends the URI when
        // shareable, then wraps the result in listening_to. Example: title Song, album A, no
        // artist and year 1999 give Song (A, 1999). A null item gives an empty string, which
        // callers replace with the app name text.
        String temp;

        // Title, followed by album, artist and year if present.
        String trackTitle = "";
        if (item != null) {
            temp = item.title;
            if (temp != null && temp.length() > 0) {
                trackTitle += temp;

                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean needAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean needArtist = trackArtist != null && trackArtist.length() > 0;
                boolean needYear = trackYear != null && trackYear.length() > 0;
                if (needAlbum || needArtist || needYear) {
                    trackTitle += " (";
                    if (needAlbum) {
                        trackTitle += trackAlbum;

                        if (needArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (needYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (needArtist) {
                        trackTitle += trackArtist;

                        if (needYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (needYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                // Now handle the web link if any.
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // Without a title, the URI alone is used, with no parenthesis and no link
                // appended. A null item leaves the text empty.
                temp = item.uri;
                if (temp != null && temp.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    /**
     * Asks the user to allow changing system settings,
     * then opens the system screen for it.
     *
     * @param requestCode  Unique code for this type of request.
     * @param trackIndex   Track to perform the action on.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // Records the pending request before showing the dialog. OK opens the write-settings
        // screen for this package with request code 50; other buttons and cancel clear the record.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    // Any other button falls through to the negative case.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }


    /**
     * Asks for permission to access external storage.
     *
     * @param requestCode  OS Request code.
     * @param trackIndex   Track to perform the action on.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Records the request, then asks for WRITE_EXTERNAL_STORAGE (with an explanation first if
        // Android suggests one), or acts at once if it is already granted. The permission request
        // uses sound code 1, 2 or 3, so onRequestPermissionsResult can tell which sound to set.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio56668.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // When no explanation is needed, request directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
            }
        } else {
            // Permission already granted; do whatever we wanted to do.
            switch (requestCode) {
                case 1:
                    // Place item on the ringer.
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Place item on the notification sound.
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Place item on the alarm.
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending request after acting.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }


    /**
     * Tells the playlist manager to load the playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.action.LOAD", null,
                this, Audio56668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56668_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Displays a confirm dialog box.
     *
     * @param message        Message to show.
     * @param listener       Click listener.
     * @param cancelListener Cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the click listener, which tells them apart by its which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }


    /**
     * Saves state information for the list.
     * This goes into the activity preferences.
     */
    private void saveListState() {
        // Save our list position, so it will show up in the correct state.
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible (-1).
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
                        // Stores the player state and current index next to the scroll position;
                        // commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Returns a boolean indicating whether the service
     * is playing this playlist at this time.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when bound and the service's playlist is the same as ours according to
        // isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Checks whether we are able to set the ringtone, notification, or alarm sound.
     */
    private boolean canWriteSettings() {
        boolean result;
        // From API 23, writing system settings needs the user's grant; older versions need none.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Determines whether the phone hardware has telephone capability.
     *
     * @return True if we have telephony hardware, false if not.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having telephony; PHONE_TYPE_NONE means no
        // phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Determines whether external storage is mounted.
     *
     * @return True if we can use storage, false if not.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private SharedPreferences getPrefs() {
        // Preferences file holding REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * Retrieves the repeat mode from our
     * settings or playlist.
     *
     * @return Repeat mode for this playlist.
     */
    private RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns null only when getPrefs does, and a missing key reads as OFF.
        // The playlist, service and OFF fallbacks therefore apply only when there are no
        // preferences.
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * Retrieves the shuffle mode from our
     * settings or playlist.
     *
     * @return Shuffle mode for this playlist.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Retrieves the saved repeat mode from our settings.
     *
     * @return Repeat mode saved for this app,
     * null if the settings are not available.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        RepeatMode mode = null;
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }


    /**
     * Retrieves the saved shuffle mode from our settings.
     *
     * @return Shuffle mode saved for this app,
     * null if the settings are not available.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        ShuffleMode mode = null;
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name; a missing key reads as SEQUENTIAL.
            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }


    /**
     * Loads our list position from the activity preferences
     * when restoring the list.
     */
    private void restoreListScroll() {
        // The default index 0 shows the top when no position was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    /**
     * Makes the row current, hands our playlist to the service and sends PLAY with the track
     * index. The item is taken from the adapter; if it or the service is missing, only the current
     * index changes.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackPosition) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackPosition);
            startService(intent);

            // The cached title view is dropped so that the next title update finds it again.
            titleView = null;
            // When unbound, the PLAY intent doubles as the bind intent, and serviceStarting stops
            // onStart from binding twice.
            if (!serviceBound) {
                // We are not bound to the service, so bind to it now.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // We are already bound to the service.
                // Sync up the info.
                updatePlaybackUi();
            }
        }
    }


    private void setCurrentTimeText(String text) {
        // The time view is looked up on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String analyticsEventName() {
        // Evaluates to audio_event: Audio lower-cased, plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the name of a sound type.
     *
     * @param type Sound type.
     */
    private String soundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }


    /**
     * Sets the title text view and updates the current
     * status text state, so it can be restored after
     * a config change.
     *
     * @param text Text to set.
     */
    private void setTitleText(String text) {
        // statusText is updated even when no title view exists, so it can still be saved and
        // restored.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }


    /**
     * Checks whether the cached file for an item exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return isCachedFileAvailable(audioCacheService, fileName);
    }

    /**
     * Static so the background task can call it with its own copy of the service. It requires a
     * non-empty name and an existing file at the service's path for that name.
     */
    private static boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }


    /**
     * Hands a freshly loaded playlist to the audio service,
     * keeping the current track in sync with the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. If the service already has a list that differs from
        // ours but is the same playlist as the new one, the new list's current index is set to the
        // service's track: the old index is kept if it still points at the playing item, otherwise
        // the item is searched by identity, then by URI. A service list for another playlist is
        // left untouched. Player state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist to newPlaylist first, so this compares the service list
                // with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track in the new playlist that matches the
                    // track currently playing in the service.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // Example: with service index -1 and its current item found at 6 in the new
                    // list, 6 becomes current. If the item is not found, -1 fails isValidIndex and
                    // nothing is set.
                    if (playlistIndex == -1
                            || !AudioItem.areSame(servicePlaylist
                            .getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            playlistIndex = newPlaylist.indexOf(servicePlaylistItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(servicePlaylistItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no list, or after reconciling.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Our ringtone receiver listens for the result
     * of the attempt to set the ringtone, alarm,
     * or notification sound for a track.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Shows the result of SetRingtoneService: success names the sound type (defaulting to
         * ringtone), and an error shows the service's message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, soundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Our playlist broadcast receiver handles callbacks
     * from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED share the swap. First note whether the service has no list or is
            // on our old one, then apply the saved modes to the new list, reconcile with the
            // service and redraw. Finally hand the list over again if the service was following
            // ours.
            if ("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Pass the new playlist to the list and
                // tell the list to update itself.
                boolean actingAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static slot holds the new list; nothing changes if it is null.
                Playlist newList = Audio56668_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save after loading the playlist.
                    savePlaylist();

                    if (actingAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // Resume blinking when the service is paused on this playlist.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Pass the new playlist to the list and
                // tell the list to update itself.
                boolean actingAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio56668_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save follows here, because the expansion request sets
                    // SAVE_AFTER_EXPANDING.
                    if (actingAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The progress indicator is hidden even when no list came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING acts, by hiding the
                // progress.
                String statusStr = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the expansion progress indicator.
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles cached download records with the list and the service's current track off the UI
     * thread. The playlist and services are copied in onPreExecute on the UI thread, so the
     * background pass works on fixed references.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio56668 activity;
        Playlist list;
        AudioCacheService cacheService;
        AudioService service;

        @Override
        protected void onPreExecute() {
            list = activity.playlist;
            cacheService = activity.audioCacheService;
            service = activity.audioService;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list if the cache states changed.
         *
         * @param result True if any cache state was changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground works on the fields copied in onPreExecute. The list is redrawn
            // here, on the UI thread, only when a cache state changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (list != null && cacheService != null) {
                // Keeping files needs Wi-Fi; resuming queued downloads needs any connection.
                boolean allowCaching = NetworkState.isWifi();
                boolean allowDownloading = NetworkState.isConnected();

                if (service != null) {
                    boolean sameList = list.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = sameList ? service
                            .getCurrentItem() : AudioItem.empty();
                    String url;
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);

                            // Retained items lose retention if caching is not allowed or the file
                            // is gone. Downloaded, unretained items become retained when both
                            // conditions hold, and are reset to NONE otherwise. Example on mobile
                            // data: retained items are unretained and downloaded ones are reset.
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (!(allowCaching && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setRetained(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume when connected, but only for
                                // downloadable non-live items, and resuming does not set changed.
                                // A PLAYING or STREAMING mark on a track the service is not
                                // playing becomes STOPPED.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !sameTrack)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track on this list gets STREAMING, PLAYING or
                            // PAUSED from the live state; a stopped service leaves its record as
                            // it is.
                            if (sameList && sameTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    String url;
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (!(allowCaching && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setRetained(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }


    /**
     * Our audio service broadcast receiver receives
     * information from our service that gets used in
     * updating the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts; any broadcast while the service plays
         * another list is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts when the service is playing a different playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                // Figure out which button to show based on player state.
                String playerState = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                // valueOf parses the state extra. Preparing shows the pause button and resets
                // progress; Stopped resets and clears the title unless it reads no_track; Playing
                // refreshes everything; Paused shows play and blinks.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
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
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Turn on blinking.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the now-playing indicator in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while no seek bar is cached.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                // Show error message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                // An error replaces the title with its message.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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
     * OFF uses activeIconColor, which holds the theme's inactive colour. ONE_TRACK switches to the
     * repeat-one icon. ALL_TRACKS uses the repeat icon in the default colour, the later filter
     * replacing the earlier one.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and our list, updates the indicator, stores it as
     * REPEAT_MODE and shows the optional toast. Menu calls pass null and get no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The toast is created once with empty text, and only its text changes afterwards.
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

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and only changes its colour to the default.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Our list is reshuffled each time SHUFFLE is chosen. The service's list takes the same mode
     * and is reshuffled unless it already has our order; with no list of ours, it is always
     * reshuffled.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Shuffle the playlist if needed.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service playlist unless it already matches ours.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Modify settings so this indicator state will be remembered.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A value of -1 takes the icon colour from the toolbar theme's text colour when that theme
     * resolves; any other value is used as given. activeIconColor is then derived as the theme's
     * inactive colour and used for shuffle and repeat, while the other controls use
     * defaultIconColor.
     */
    private void applyThemeColors(int iconColor) {
        // Get theme colors.
        if (iconColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, themeId));
            }
        } else {
            defaultIconColor = iconColor;
        }

        activeIconColor = defaultIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, themeId), defaultIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Update Title and Time Text colors.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        // Update previous/next button colors.
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle and repeat indicators.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Sets the audio item as a ringtone, notification or alarm sound.
     *
     * @param trackIndex Track index.
     * @param type       Sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        // Make sure we have external storage.
        if (Audio56668.isStorageMounted()) {
            // After the storage check come the playlist, a valid index, the item, not being a live
            // stream, and telephony for ringtones, each failure with its own toast. Otherwise
            // SetRingtoneService receives the item, the playlist folder and the type, and reports
            // back to SetRingtoneReceiver.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't copy a live stream to the ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone when there is no telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Attempt to set the sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    private void setTotalTimeText(String text) {
        // The total-time view is looked up on first use and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Updates the UI to the state we are in.
     * This is called when the playback state changes.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call, since onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // We are connected to the service,
                // and it is playing the current playlist.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values are positions in the
                    // same unit.
                    seekBar.setMax(audioService.getDuration());

                    // Keep title state in sync.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String currentText = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentText);

                    int totalTime = audioService.getDuration();
                    String totalTimeStr = "0:00";
                    if (totalTime != -1) {
                        totalTimeStr = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalTimeStr);

                    // Keep the progress bar updated every second while playing.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. User drags seek the service
                // only when it is on this playlist, and they update the time text in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Get the playback state and update the buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // We are not connected to the service,
                // or it is not playing the current playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Set our play/pause buttons to their default state.
                updatePlayPauseButtons(false);

                // Set the times to 0:00.
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                // Update the list in case we were
                // playing a track on a different playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Updates the play and pause buttons to reflect
     * if we are playing or paused.
     *
     * @param playing True if the audio service is playing,
     *                false if it is not.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing on this playlist. Example: a service playing another list
        // leaves the play button shown.
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Asks the playlist manager to save the current playlist to a file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56668.PlaylistManager.action.SAVE", null,
                this, Audio56668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56668_playlist.json");
        // The list goes into the manager's static slot before the intent starts, since the intent
        // carries only the file name.
        Audio56668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress() {
        metadataTask = null;
        pendingItem = null;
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
     * Takes the loaded track metadata
     * and shows it to the user.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clears the fetch state at once, then posts the dialog work to the UI thread: the
        // progress dialog is removed, the fields are set and dialog 2 is shown.
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackInfoText;
                    // TrackInfo.empty() is compared by identity. For real info, the title gains
                    // two line separators and the song title, and status, listener counts and
                    // bitrate fill the shoutcast section. Example: Station and Tune give Station,
                    // a blank line, then Tune.
                    if (info != null && info != TrackInfo.empty()) {
                        String separatorStr = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separatorStr + separatorStr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separatorStr +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separatorStr +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separatorStr +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separatorStr +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }

                    trackInfoShoutcast = trackInfoText;

                    // Artist, album and year are blanked, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * True for a non-null URI other than lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String fileName) {
        // Make sure we are not asking twice
        // for the same Html we already found
        // did not contain metadata.
        return fileName != null && !fileName.equals(lastBadHtml);
    }


    /**
     * Expands the action view at once when the item exists; otherwise flags the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    private void stopTitleBlink() {
        // Stops the blinker and leaves the time visible; this does nothing until the time view has
        // been found.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio56668");
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56668_activity_title);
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
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent class names come from a string array resource.
        String[] parents = res.getStringArray(R.array.activity_000_classes);
        return parents;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static checker with the material key.
        return state.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    private static MivorioActivity.ParentChecker state = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
}
