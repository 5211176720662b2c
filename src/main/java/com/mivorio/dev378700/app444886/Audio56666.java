/*
 * Drives a playlist screen: a RecyclerView of tracks above play, pause, previous, next, shuffle
 * and repeat controls, with playback done by a bound AudioService and offline copies by a bound
 * AudioCacheService. onStart binds both services and registers local broadcast receivers, and
 * onStop saves the playlist and undoes all of that; in between, the receivers and
 * ServiceConnection callbacks keep the seek bar, time labels, title and row states in step with
 * what the services report. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio56666_PlaylistManager, which answers through broadcasts. Per-track context
 * menus set ringtone, notification or alarm sounds after permission checks, share text, fetch
 * track info into managed dialogs and manage cached downloads, while shuffle and repeat choices
 * persist in SharedPreferences.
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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, so list taps land in onItemClick and long-press menus are built in
 * onCreateItemContextMenu.
 */
public class Audio56666 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the player service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts. onStart registers it with the local broadcast manager
     * and onStop unregisters it, so nothing arrives while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are dropped here, so playback started from
            // another screen never moves this screen's seek bar, buttons or title. This also
            // returns while audioService or playlist is still null.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf below throws if this extra is missing or holds a name that
                // is not one of the enum constants, so the service must send a valid state name.
                String stateString = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // onStop clears the seek bar reference, so it may need to be looked up
                        // again before it is reset to the start.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackBlink();
                        // On stop, the title is blanked only when it currently shows something
                        // other than the no-track text, so a no-track message set earlier stays
                        // visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // While the service prepares a track, the title already shows its now-playing
                    // text and the pause button appears. The seek bar and elapsed time stay at
                    // zero until the Playing state arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi reads duration and position from the service, sets the
                        // seek bar range and starts the once-a-second progressUpdater, which
                        // reschedules itself only while the service reports that it is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // On pause, the blinker starts flashing the elapsed-time text. Stopped,
                        // Preparing and Playing all call stopTrackBlink, which makes the text
                        // visible again.
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                }
                // Every state change redraws all rows so the adapter can show which track is
                // playing or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, and the same value drives both
                    // the bar and the elapsed-time label as formatted by TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Non-empty text is replaced
                // with an empty title when the service is stopped and the title shows something
                // other than no-track; for example, a stop that left a track name on screen,
                // followed by a text change, ends with a blank title.
                if (newText == null || newText.length() == 0)
                    newText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    newText = "";
                setTrackTitle(newText);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title untouched. Otherwise the error text
                // takes the title's place and is stored in statusText like any other title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means the colour is not yet resolved; onCreate replaces it with
     * ResourceNames.getAppNameId. The result is passed to ResourceNames.getAppName when share text
     * needs a fallback line.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, kept even when the title view is absent. It is
     * saved in instance state and compared with the no-track string to decide whether an existing
     * title is kept or cleared.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Sound-setting request that is waiting on a permission. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the index is the playlist position. Both are -1 when
     * nothing is pending, and each dialog and permission path sets them back to -1 once the
     * request finishes or is refused.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Callers check it
     * for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same value and are replaced by applyToolbarColors, which derives
     * the inactive colour from the toolbar theme.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBinding is raised before bindService so that a second onStart cannot bind again
     * before onServiceConnected sets serviceBound. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches that decide which context-menu actions onCreateItemContextMenu offers and which
     * actions onContextItemSelected carries out. All of them start enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * progressBlinker reads and flips this flag on each tick. It starts false, so the first tick
     * hides the elapsed-time text.
     */
    private boolean trackInfoBlinkOn = false;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so runnables posted through it run on the UI thread and may touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56666_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Names of the activities that count as parents, read from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the checker shared by every instance, passing the fixed key "material".
     */
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 matches the settings screen opened by requestWriteSettingsPermission. The
     * result code is not consulted; the permission is read again with canWriteSettings. If it is
     * now granted, the remembered type and index go to startSetSound, which may still have to ask
     * for storage permission; otherwise the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1)
                    startSetSound(pendingType, pendingTrackIndex);
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles every control-bar button. Branches that talk to the player send startService intents
     * built from the action names the service reports and addressed to the service's own class.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hands this activity's playlist to the service and starts from position 0 at
                    // the playlist's current index, or at index 0 when there is no playlist.
                    // Nothing happens while audioService is null.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio56666.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio56666");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio56666.this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio56666.this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // When the service is already on this playlist, previous and next go to the
                // service. Otherwise only the local cursor moves and the list redraws, so the
                // highlighted track changes without starting playback.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, Audio56666.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, Audio56666.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // A mode of SEQUENTIAL switches to SHUFFLE and any other mode switches to
                // SEQUENTIAL, with a toast confirming the new state; the current mode comes from
                // the saved preference through getShuffleMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a
                // toast announces the new mode. The starting mode comes from getRepeatMode, so it
                // begins from the saved preference.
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
    }

    /**
     * The menu item id carries the playlist position, as added in onCreateItemContextMenu, and the
     * group id selects the action. Any listed group returns true even when its guard stops the
     * action; unknown groups and an id of -1 go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // set ringtone
                    if (ringtoneAllowed) {
                        // On API level M and later, writing system sound settings needs the
                        // special write-settings grant first. Without it the user is asked, and
                        // the request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            startSetSound(1, position);
                        } else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetSound(2, position);
                        } else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetSound(3, position);
                        } else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        // When buildNowPlayingText yields nothing, a generic line naming the app
                        // is sent instead, so EXTRA_TEXT is never empty.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String text = buildNowPlayingText(item1);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog for dialog 3
                // reads it to choose and start the fetch. With it null, the failure runnable is
                // posted instead.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play builds a play intent for this position carrying the playlist
                // id, the manager prefix, the title and a nested PendingIntent that reloads the
                // saved playlist file. It wraps that intent in a PendingIntent and hands it to the
                // cache service as the autoplay intent. Live streams and non-downloadable items
                // are ignored.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). The platform treats PendingIntents whose
                                // intents differ only in extras as the same one, so a reused code
                                // could return an older intent carrying another track's extras.
                                int requestCode = RequestCodes.next();
                                final Playlist currentPlaylist = playlist;
                                String title = item1.title;
                                Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, Audio56666.this, AudioService.class);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                    intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", currentPlaylist.id);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56666_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    intent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                                Intent loadIntent = Audio56666_PlaylistManager.createLoadIntent(this, "Audio56666_playlist.json");
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // Calls the bound cache service directly when it is available.
                                    // Before it is bound, the same request goes out as a DOWNLOAD
                                    // intent with the source uri, the autoplay flag and the
                                    // autoplay intent as extras.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item1.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item1.uri);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio56666");
                                } else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Takes the same download path without the autoplay extras, so the file is only
                // cached.
                case 12: // save for offline without starting playback
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; before it connects, this does nothing
                // but still reports the item as handled.
                case 13: // cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null)
                                cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Play and resume share playTrack, which hands the service a start position of 0
                // at the chosen index.
                case 14: // play
                case 15: // resume
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio56666");
                    break;
                case 16: // pause
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track. Both also clear autoplay and the start position
                    // before sending the action.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ? true : false;
                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio56666.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ? true : false;
                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio56666.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset rewinds the current track in the service and zeroes its stored progress in
                // the cache service. For any other track only the stored progress is zeroed, which
                // needs the bound cache service. The list redraws only when one of those things
                // happened.
                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ? true : false;
                        boolean reset = false;
                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy directly or, before the cache service is bound, through
                // a DELETE intent carrying the item's uri.
                case 19: // delete saved
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else
            return super.onContextItemSelected(item);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the controls and the list, restores dialog and title state and reads the autoplay
     * extras. It then does one of three things: asks the manager to load a playlist, builds the
     * playlist from resources on the spot, or waits for a load the manager is already running.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // set the toolbar title
        setToolbarTitle(R.string.Audio56666_activity_title);
        // look for control stub
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of giving the inflated
            // view a new one.
            controlStub.setInflatedId(ViewStub.NO_ID);
            View controlInflated = controlStub.inflate();
            if (controlInflated == null)
                controlStub.setVisibility(View.GONE);
        }
        // look for play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        // look for pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);
        // The receivers, CacheSyncTask and refreshPlaylistView all use this view. setHasFixedSize
        // tells RecyclerView that changes to its content do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = ResourceNames.getAppNameId(this);
        boolean onCreateReturned = false;
        // Restores what onSaveInstanceState stored under the same keys. A non-null pendingItem
        // means a track-info fetch was in progress, which later makes the playlist load with a
        // maximum age of zero.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                onCreateReturned = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so the bar is not blank while the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for a particular index to start once both the playlist and the
            // service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is armed only on a fresh launch that did not come from the
        // notification. For example, a rotation restores a non-null bundle and leaves the flag
        // false.
        autoPlayPending = savedInstanceState == null && !autoPlay;
        // should we populate the playlist?
        if (!Audio56666_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved JSON file.
            // Otherwise a fixed playlist is built here from the track resource arrays, using the
            // saved shuffle and repeat modes, and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56666_track_types,
                    R.array.Audio56666_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. Zero is passed instead when a track-info dialog was
                // showing or its fetch was pending.
                long milliSeconds = 86400000;
                if (showingTrackInfo || onCreateReturned)
                    milliSeconds = 0;
                loadPlaylistWithMaxAge(milliSeconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio56666/playlist_1";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio56666_track_files,
                        R.array.Audio56666_track_titles,
                        R.array.Audio56666_track_descriptions,
                        R.array.Audio56666_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                // The class name doubles as the playlist id, the same value expandPlaylist gives
                // its expander.
                tracksExpander.id = Audio56666.this.getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent.
            // Expandability is recomputed only on a fresh start, because a restored bundle already
            // carries it. While the manager expands, the refresh progress shows until
            // PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop ends it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56666_track_types,
                        R.array.Audio56666_track_files);
                needRefreshAction = playlistExpandable;
            }
            // it's busy - show the refresh progress while expanding
            if (Audio56666_PlaylistManager.isExpanding(this))
                beginRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyToolbarColors take the icon colour from the toolbar theme.
        // onToolbarSwatchReady may call it again later with a real text colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs: id 2 is the track-info view and id 3 the indeterminate progress
     * shown while info is fetched. Both ways of closing dialog 2 clear showingTrackInfo, so
     * onSaveInstanceState stops recording its scroll offset and onPrepareDialog stops filling it.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running fetch and forgets the
                        // item. removeDialog makes the next showDialog(3) build a fresh dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When shareVisible is set, the share action is pinned to the action bar. The refresh item
     * exists only when needRefreshAction is set, and a progress request made before the menu
     * existed is applied now through startProgressWhenReady.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // store reference to the refresh item so we can show the progress bar
        // if necessary
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                beginRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad after the superclass's delayed ad step.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(Audio56666.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running track-info fetch and forgets its item before the activity goes away. The
     * service binding is released in onStop, so here only the reference is dropped.
     */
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
     * Returns true for handled items. The shuffle items change the mode without setting handled,
     * so they are also passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls so the current track sits at the top of the list; with no current index,
                // a toast says so instead.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; without one they
                // do nothing and reach the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
               if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio56666.this, audioService.getClass()));
                handled = true;
                break;
            // The scroll position is saved before the playlist is replaced. expandPlaylist then
            // sends the EXPAND request and shows the refresh progress.
            case R.id.refresh:
                // save the scroll position
                saveListState();
                // show the progress bar
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56666");
                handled = true;
                break;
            case R.id.share:
                // Prefers the track the service holds: the listening_to line built from its
                // now-playing text, followed by a space and its uri when the item is shareable.
                // Without a service track it uses the list's current item through
                // buildNowPlayingText, and with neither it falls back to a line naming the app.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String textToDisplay = audioService.getNowPlayingText();
                    if (textToDisplay != null && textToDisplay.length() > 0 && !textToDisplay.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, textToDisplay);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item1);
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills a dialog each time it is shown. For the info dialog, each field's heading, divider and
     * text are shown together or hidden together depending on whether the field is empty. For the
     * progress dialog, the fetch for pendingItem starts here.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo is true, which runs from
                // showTrackInfo until the user closes the dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String textString;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textString = trackInfoTitle;
                        else
                            textString = getString(R.string.track_has_no_title);
                        textView.setText(textString);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so the saved offset is applied after the
                                // dialog's views are laid out, not while the dialog is still being
                                // prepared.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the fetcher for the pending item. A live stream uses StreamInfoTask2 unless
            // its uri equals lastBadHtml, in which case empty info is shown at once. Assets are
            // read by an AssetInfoTask from an asset file descriptor, and other items go to
            // StreamInfoTask with their uri. The task is stored in pendingTask so a cancel can
            // stop it.
            case 3:
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            AudioCallbacks.AudioListener listener = new Audio56666StreamInfoListener(Audio56666.this, item);
                            StreamInfoTask2 task2 = new StreamInfoTask2(listener);
                            pendingTask = task2;
                            task2.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        TrackInfoCallback listener = new Audio56666TrackInfoCallback(Audio56666.this, item);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Asset paths are relative to the playlist's folder. With folder
                                // "music" and uri "a.mp3" the file opened is "music/a.mp3"; a null
                                // or empty folder leaves the uri as it is.
                                String filename = pendingItem.uri;
                                String subFolder = playlist != null ? playlist.folder : null;
                                if (subFolder != null && !"".equals(subFolder))
                                    filename = subFolder + "/" + filename;
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio56666AssetMissingRunnable(Audio56666.this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the failure runnable is posted to the main thread.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio56666TrackInfoFailedRunnable(Audio56666.this));
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes. Repeat falls back to the off entry for any mode other than ALL_TRACKS or ONE_TRACK.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode resetShuffle = getShuffleMode();
                MenuItem subMenuItem = subMenu.findItem((resetShuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that startSetSound used when asking for storage
     * permission. A grant goes straight to startSetRingtone with the remembered index. The pending
     * request is cleared afterwards whatever the outcome, including for codes handed to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped screen with an expandable playlist comes back, the ad refreshes and the
     * manager's status decides what follows. An EXPANDED playlist is expanded again, and a SAVED
     * one is loaded again with the 24-hour maximum age; other statuses send nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio56666_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long delay = 86400000;
                loadPlaylistWithMaxAge(delay);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read back in onCreate. The item being fetched is stored only when
     * present. While the info dialog shows, its scroll offset is read live from its scroll view;
     * otherwise the last stored offset is saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // get info from dialog - if open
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
     * Reads the player type, binds the player and cache services, registers three broadcast
     * receivers and refreshes the controls. updatePlaybackUi may run before the player connection
     * completes; with audioService still null the controls show the no-track state until
     * onServiceConnected redraws them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, Audio56666.this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a bind that fails leaves it false
            // and onStop does not try to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so a receiver is not registered twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. It also forgets the cached
     * title and seek bar views so the next start looks them up again. A null seekBar also stops
     * progressUpdater from rescheduling itself.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio56666_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        endRefreshProgress();
    }

    /**
     * A vibrant colour of -1 means none was found, and the controls' background is left alone. The
     * text colour always goes to applyToolbarColors, where -1 again means the theme decides.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line for an item. A titled item gives the title followed, in parentheses,
     * by whichever of artist, album and year are non-empty; for example, title "T", artist "A" and
     * year "Y" give "T (A, Y)". A shareable item then gets a space and its uri, and an untitled
     * item uses its uri alone. Non-empty results are wrapped in the listening_to string, while an
     * empty result comes back empty so callers can choose their own fallback.
     */
    private String buildNowPlayingText(AudioItem item1) {
        String text = "";
        if (item1 != null) {
            text = item1.title;
            if (text != null && text.length() > 0) {
                String actors = item1.artist;
                String director = item1.album;
                String year = item1.year;
                boolean hasActors = actors != null && actors.length() > 0;
                boolean hasDirector = director != null && director.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasActors || hasDirector || hasYear) {
                    text += " (";
                    if (hasActors) {
                        text += actors;
                        if (hasDirector)
                            text += ", " + director;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasDirector) {
                        text += director;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item1.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item1.uri;
                }
            } else {
                if (item1 != null) {
                    text = item1.uri;
                    if (text == null || text.length() <= 0)
                        text = "";
                } else
                    text = "";
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Remembers the request, then makes sure storage can be written. If the user refused before, a
     * dialog explains the request before asking; otherwise the system prompt appears at once.
     * Either way the sound type serves as the permission request code, and the answer arrives in
     * onRequestPermissionsResult. With the permission already held, the sound is set at once and
     * the request is cleared.
     */
    private void startSetSound(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        // check the external storage permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // the user denied the permission before
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when the button is pressed, so the code
                                // matches the type stored just before the dialog was shown.
                                int requestCode = pendingType;
                                ActivityCompat.requestPermissions(Audio56666.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // request permission from user
            int requestCode = type;
            ActivityCompat.requestPermissions(Audio56666.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // have permission
        switch (type) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON and passes the maximum age
     * along. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers,
     * and the latter makes it expand the playlist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.action.LOAD", null, this,
                Audio56666_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56666_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress() {
        pendingTask = null;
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
     * Called with the fetch result. It clears the pending fetch at once and then, on the main
     * thread, closes the progress dialog, fills the info fields and opens dialog 2, whose
     * onPrepareDialog copies the fields into the views. Artist, album and year are blanked here.
     */
    void showTrackInfo(AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            final AudioItem item1 = item;
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // display station info
                    String trackInfoShoutcast = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String p = System.getProperty("line.separator");
                        // With stream info, the title becomes the item title, a blank line and the
                        // song title: item "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune". An empty song title leaves the item title
                        // alone. The station text lists online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate on separate
                        // lines.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item1.title + p + p + info.getSongTitle() : item1.title;
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + p +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + p +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + p +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + p +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item1.title;
                    }
                    // The local text built above shadows this field, so it is copied in through
                    // the qualified name.
                    Audio56666.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item1.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item1.uri);
                }
            });
        }
    }

    /**
     * Shuffle uses the active colour. Sequential restores the plain shuffle drawable and uses the
     * inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = inactiveIconColor;
            switch (mode) {
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist, reshuffling it on SHUFFLE, and to the
     * service's playlist. The service's playlist is reshuffled only when there is no local
     * playlist or its order differs from the local one. The method then updates the icon, stores
     * the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            // reshuffle the playlist
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) // should always reshuffle
                playlist.shuffle();
        }
        Playlist playlist1 = null;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        }
        if (playlist1 != null) {
            playlist1.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
                    !playlist1.hasSameOrder(playlist))) {
                playlist1.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // save the setting for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        // show toast
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, while OFF and any other mode use the plain
     * repeat drawable. Only OFF and unlisted modes end with the inactive colour, which the final
     * colour filter applies.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = inactiveIconColor;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    color = activeIconColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to the local playlist, updates the icon and stores the
     * mode under REPEAT_MODE, where getRepeatMode reads it first. A null or empty toast shows
     * nothing, as when the options menu calls this.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        // save the setting for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // show toast
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * The same callback handles OK and Cancel and tells them apart by the button constant.
     * Dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is reported and the service is on this playlist.
     * For example, isPlaying true while another playlist plays still shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaying2 = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying2)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying2)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml, and false for null or for an
     * equal value. With lastBadHtml "x", "x" gives false and "y" gives true.
     */
    private boolean isNewBadHtml(String s) {
        boolean bad = false;
        if (s != null) {
            if (!s.equals(lastBadHtml))
                bad = true;
        }
        return bad;
    }

    /**
     * Remembers the request and asks the user first. OK opens the system write-settings screen for
     * this app with request code 50, which onActivityResult handles; Cancel or dismissing the
     * dialog drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        // first ask the user and then open the settings panel
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                                startActivityForResult(intent,50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created lazily and reused, so quick successive messages replace its text
     * instead of stacking separate toasts. Empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio56666.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 takes the toolbar theme's text colour as the active colour when the theme
     * attribute resolves. The inactive colour is derived from the theme and the active colour, or
     * equals the active colour when there is no theme. Playback buttons and time labels get the
     * active colour and shuffle and repeat get the inactive one, until their update methods
     * recolour them.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int fontColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarTheme));
                activeIconColor = fontColor;
            }
        } else
            activeIconColor = textColor;
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarTheme), activeIconColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeIconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeIconColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeIconColor);
    }

    /**
     * True only when the service and a local playlist exist and this playlist matches the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) ? true : false;
        return isPlayingThisPlaylist;
    }

    /**
     * Below API level M the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ret = Settings.System.canWrite(this);
        return ret;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types to display names and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int type) {
        int titleId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
        }
        if (titleId == -1) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE means no phone; a missing manager
     * counts as having one.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasService = true;
        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the refresh menu item does not exist yet, the request is remembered in
     * startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void beginRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start the progress.
     */
    private void endRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // updates the layout when the playlist and the audioService are set
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingThisPlaylist = audioService != null && isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                String progressTime;
                if (audioService.hasTrack()) {
                    boolean displayTitle = false;
                    seekBar.setMax(audioService.getDuration());
                    // keep the current title unless it's missing or shows "no track"
                    if ((titleView != null) && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        displayTitle = true;
                    if (!displayTitle) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        progressTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        progressTime = "0:00";
                    }
                    setCurrentTimeText(progressTime);
                    int duration = audioService.getDuration();
                    progressTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(progressTime);
                    // Schedules the first progress tick a second later; progressUpdater then keeps
                    // rescheduling itself while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service is on this playlist. The
                // elapsed-time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blinker only when the time view is known, then forces the view visible, since the
     * blinker may have left it hidden.
     */
    private void stopTrackBlink() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This setter, setTotalTimeText and setTrackTitle find their view on first use and cache it.
     * onStop clears titleView, so that view is found again after a restart.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * statusText is updated even without a title view, so the text is still saved in instance
     * state and compared with the no-track string later.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that a phone service exists; each failure
     * shows its own toast. On success, SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type, and SetRingtoneReceiver picks up its RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void startSetRingtone(int trackIndex, int setRingtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem option = null;
                if (playlist.isValidIndex(trackIndex))
                    option = playlist.getItem(trackIndex);
                if (option != null) {
                    if (option.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(setRingtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && setRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", option);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", setRingtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // there's no external storage mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setRingtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the position current. When the adapter yields an item and audioService is set, it
     * hands over the playlist with autoplay off and start position 0 and sends the play action for
     * that index. titleView is cleared so the next title is looked up afresh. If serviceBound is
     * false, the play intent is used to bind again and onServiceConnected refreshes the controls;
     * otherwise they are refreshed here.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = (AudioItem) adapter.getItem(position);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A private preferences file for the shuffle and repeat settings. The list scroll state goes
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
     * fallbacks are used only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        return shuffleMode;
    }

    // reloads the scroll position
    private void restoreListScroll() {
        // read in the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // parse the list index
            int listIndex = prefs.getInt("listIndex", 0);
            // Position 0, the default when nothing was saved, scrolls to the top.
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    // saves the scroll position
    private void saveListState() {
        // get the current scroll position
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as when no row fits completely,
            // becomes 0. Player state and current track are written only when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            int currentTrack = -1;
            AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
            if (playlist != null) {
                playerState = playlist.playerState;
                currentTrack = playlist.getCurrentIndex();
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes an expander-built playlist to the manager as its loaded playlist, using the same
     * key, id and modes as onCreate. It then sends EXPAND with the four track resource arrays, the
     * JSON file name and a request to save afterwards. The refresh progress shows until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio56666_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio56666/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio56666.this.getClass().getName();
        Audio56666_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56666_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56666_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56666_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56666_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56666_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll. With both a playlist and a service it may autoplay: an explicit AutoPlayTrack index
     * is consumed whenever present, and otherwise track 0 plays when autoPlayPending is set.
     * Either one starts only if the service is stopped, or paused on another playlist; for
     * example, when the service is paused on this playlist nothing starts, but the request is
     * still consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, Audio56666.this, playlist,
                    R.layout.audio_list_row_audio56666);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playlist1 = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(playlist1);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no pending autoplay there is nothing to consume, so the method ends here.
                if (!autoPlayPending)
                    return;
                Playlist playlist1 = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(playlist1);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager saves the playlist set as loaded, so the current one is published first; a null
     * playlist is passed on as it is.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.action.SAVE", null, this,
                Audio56666_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56666_playlist.json");
        Audio56666_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Text for the track-info dialog, filled by showTrackInfo, copied into the views by
     * onPrepareDialog and carried through instance state. trackInfoScrollY holds the dialog's
     * vertical scroll offset.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the fetch,
     * and it is saved in instance state. It is cleared when the fetch finishes, is cancelled,
     * fails or the activity is destroyed.
     */
    AudioItem pendingItem;
    PendingTask pendingTask;
    /**
     * volatile makes a write from any thread visible to later reads in isNewBadHtml. The value is
     * also carried through instance state.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Result of Playlist.isExpandable for the track resources. When true, the playlist comes
     * through the manager service, the refresh item is offered and the playlist is saved on stop.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheTask;
    /**
     * Armed in onCreate on a fresh launch and consumed by refreshPlaylistView or
     * onServiceConnected, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Index requested by the AutoPlayTrack extra, or -1; it is consumed the same way as
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item whose action view shows progress. It is null when the menu has no
     * refresh item or has not been created yet.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * On connect, takes the service from the binder, redraws the controls and starts blinking if
     * this playlist is paused. It then reconciles playlists: an empty service playlist receives
     * this one, and a matching one replaces this activity's playlist in the field and the adapter.
     * Pending autoplay requests are consumed under the same stopped-or-paused-elsewhere rule as in
     * refreshPlaylistView, and the shuffle and repeat icons are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // show flashing text if we're in pause state
            boolean isPlayingThisPlaylist = audioService != null && isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null)
                        progressBlinker.start();
                }
            }
            // use either the playlist from the preferences or the playlist for the service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Computed after the possible swap above, so it compares the service with the
                // playlist this activity now holds.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and calls switchTo and mergeAndDelete with the two
     * cache file names. It then starts CacheSyncTask, which onStop cancels if it is still running.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56666_cache.dat");
            // Bring the cache's records in line with the list
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio56666.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheManager loadTask;

    /**
     * Each tick flips the elapsed-time label between visible and invisible, starting with
     * invisible. Nothing happens before the label has been looked up.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (trackInfoBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });
    /**
     * Every second while the service plays, copies the service's position into the seek bar and
     * label, showing -1 as "0:00". It stops rescheduling once the service is no longer playing, or
     * when audioService or seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56666");
    }

    /**
     * Builds a row's long-press menu. Group ids name the action and item ids carry the position,
     * and onContextItemSelected reads both back. Track info needs a real item, the ringtone entry
     * needs a phone service, and the cache service adds its own entries once bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            if (item != null && cacheService != null) {
                cacheService.addMenuItems(menu, item, position);
            }
        }
    }

    /**
     * Shows the outcome of SetRingtoneService: on success, the sound type's name, defaulting to
     * ringtone when the extra is missing; on error, the service's message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Follows the playlist manager. LOADED and EXPANDED both adopt the manager's playlist with the
     * current shuffle and repeat modes, sync it to the service and refresh the list; LOADED also
     * saves it and redraws the controls, while EXPANDED ends the refresh progress. NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist1 = null;
                // Evaluated before playlist is replaced, so it tells whether the service had no
                // playlist or one that matched the old local playlist.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode resetRepeat = getRepeatMode();
                Playlist.ShuffleMode resetShuffle = getShuffleMode();
                playlist1 = Audio56666_PlaylistManager.getLoadedPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = resetRepeat;
                    playlist.shuffleMode = resetShuffle;
                    // hand the new playlist to the service, keeping the track the service is on
                    syncService:
                    if (audioService != null && playlist1 != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isSameAs(playlist)) {
                                // break syncService jumps past the whole block, leaving the
                                // service's playlist untouched when it does not match the new one.
                                if (!servicePlaylist.matches(playlist1))
                                    break syncService;
                                // The service's current index is trusted only if its item is the
                                // one the service reports playing. Otherwise the now-playing item
                                // is searched for in the new playlist, first as an item and then
                                // by uri. For example, if the service plays item X at index 4 of a
                                // stale list and X sits at index 2 in the new one, index 2 becomes
                                // current; if X is absent, nothing is set.
                                int currentTrack = servicePlaylist.getCurrentIndex();
                                if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                        audioService.getCurrentItem())) {
                                    AudioItem nowPlaying = audioService.getCurrentItem();
                                    currentTrack = -1;
                                    if (nowPlaying != null) {
                                        currentTrack = playlist1.indexOf(nowPlaying);
                                        if (currentTrack == -1)
                                            currentTrack = playlist1.indexOf(nowPlaying.uri);
                                    }
                                }
                                if (playlist1.isValidIndex(currentTrack))
                                    playlist1.setCurrentIndex(currentTrack);
                            }
                            // The new playlist records the service's current state.
                            playlist1.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(playlist1);
                        audioService.startPosition = 0;
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service had no playlist or the old matching one, it is given this
                    // playlist again after the view refresh.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls and blinker are redrawn against the new playlist, since
                    // isPlayingThisPlaylist now compares the service with it.
                    updatePlaybackUi();
                    boolean isPlayingThisPlaylist = audioService != null && isPlayingThisPlaylist();
                    if (isPlayingThisPlaylist) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlist1 = null;
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode resetRepeat = getRepeatMode();
                Playlist.ShuffleMode resetShuffle = getShuffleMode();
                playlist1 = Audio56666_PlaylistManager.getLoadedPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = resetRepeat;
                    playlist.shuffleMode = resetShuffle;
                    // hand the new playlist to the service, keeping the track the service is on
                    syncService:
                    if (audioService != null && playlist1 != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isSameAs(playlist)) {
                                if (!servicePlaylist.matches(playlist1))
                                    break syncService;
                                int currentTrack = servicePlaylist.getCurrentIndex();
                                if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                        audioService.getCurrentItem())) {
                                    AudioItem nowPlaying = audioService.getCurrentItem();
                                    currentTrack = -1;
                                    if (nowPlaying != null) {
                                        currentTrack = playlist1.indexOf(nowPlaying);
                                        if (currentTrack == -1)
                                            currentTrack = playlist1.indexOf(nowPlaying.uri);
                                    }
                                }
                                if (playlist1.isValidIndex(currentTrack))
                                    playlist1.setCurrentIndex(currentTrack);
                            }
                            playlist1.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(playlist1);
                        audioService.startPosition = 0;
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                endRefreshProgress();
            } else if ("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.Audio56666.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            endRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring cache records in line with the playlist. With the player
     * service present, it validates stored files, starts queued downloads when connected, marks
     * PLAYING or STREAMING records that are not the service's current track as STOPPED, and sets
     * the current track to STREAMING, PLAYING or PAUSED. Without the player it only validates
     * files. The result says whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56666 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                // Every validity check requires canPlayStored. While NetworkState.isAvailable() is
                // false, each retained item loses its retained flag and each DOWNLOADED item falls
                // back to NONE.
                boolean canPlayStored = NetworkState.isAvailable();
                boolean canQueue = NetworkState.isConnected();
                if (activity.audioService != null) {
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    boolean isCurrentPlaylist = activity.playlist.matches(currentPlaylist);
                    // When the service holds another playlist, AudioItem.empty() becomes the
                    // comparison item for every row's isSameTrack check.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            // check if item exists in cache
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // a retained item must still have its file, otherwise it is no longer retained
                                if (cacheItem.retained) {
                                    boolean isValid = canPlayStored && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isValid) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // validate
                                    boolean isValid = canPlayStored && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isValid)
                                        cacheService.setRetained(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks start downloading only with a connection, and only
                                // when they are downloadable and not live.
                                if (canQueue && status == CacheItem.CacheState.QUEUED) {
                                    // starts downloading queued tracks
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.download(item.uri);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // a track that isn't the one playing in the service is marked stopped
                                    if (!isCurrentPlaylist || !isNowPlaying) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // check for current track playing in the service - may need to set the status
                            if (isCurrentPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // check if item exists in cache
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    boolean isValid = canPlayStored && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A retained item whose file is still valid needs no change,
                                    // so the loop moves on without marking the result changed.
                                    if (isValid)
                                        continue;
                                    else
                                        cacheService.setRetained(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // validate
                                    boolean isValid = canPlayStored && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isValid)
                                        cacheService.setRetained(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else
                                    continue;
                                // Reached only after a retained item failed validation or a
                                // DOWNLOADED record was updated; records in other states skip to
                                // the next item.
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
        protected final void onPostExecute(Object _result) {
            // doInBackground returns a boxed boolean in every path, so the cast holds. A cancelled
            // task skips the redraw.
            Boolean result = (Boolean)_result;
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
