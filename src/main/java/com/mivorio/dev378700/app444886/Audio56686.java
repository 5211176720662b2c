/*
 * Runs a playlist screen for audio tracks: a RecyclerView of tracks, a strip of music controls, a
 * track-info dialog and actions that set a track as ringtone, notification or alarm sound.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio56686_PlaylistManager to load or expand it. PlaylistManagerReceiver later swaps the result
 * into the playlist field. onStart binds AudioService and AudioCacheService and registers three
 * local receivers, and onStop undoes each of these. Once the audio service connects, the two
 * playlists are brought in line and any pending autoplay runs, and AudioServiceReceiver then keeps
 * the seek bar, title and buttons in step. The playlist, the bound services and the
 * pendingAction/pendingTrack pair are shared by the menus, the permission dialogs and the
 * callbacks.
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
import android.content.res.AssetManager;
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
 * The activity is its own listener for playlist row clicks, row context menus and control button
 * clicks. Rows are handled by onItemClick and onCreateItemContextMenu, and buttons by onClick.
 */
public class Audio56686 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * by onPrepareDialog and showTrackInfo run on the UI thread after the current callback
     * returns.
     */
    private final Handler handler = new Handler();
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the key "material".
     */
    private final static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate and consumed at most once, by the service connection or by refreshList,
     * whichever first finds both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means no explicit
     * track. It takes priority over autoPlayPending and is reset to -1 once it has been
     * considered.
     */
    private int autoPlayTrack = -1;
    /**
     * String resource id for the app name, used in the fallback share text; -1 until onCreate
     * resolves it.
     */
    int nameResId = -1;
    /**
     * The sound action (RINGTONE, NOTIFICATION or ALARM) waiting on a permission; pendingTrack
     * below holds its track index. Both stay set across the write-settings screen and the storage
     * permission request, and both are reset to -1 when the request finishes, is refused or is
     * cancelled.
     */
    private int pendingAction = -1;
    private int pendingTrack = -1;
    /**
     * Null until a playlist is built, loaded or expanded. It is replaced by the service's own
     * Playlist object when the two match, so that both sides share one current index.
     */
    private Playlist playlist;

    /**
     * Builds the long-press menu for row i. Each entry uses its group id as the action and its
     * item id as the track index, and onContextItemSelected reads both back. The title falls back
     * to a generic header when the row has no item. The ringtone entry needs a phone radio, and
     * the cache service may add its own entries for the same row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // An index outside the playlist, or no playlist at all, leaves the menu empty, so no
        // action can carry a bad track index.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasPhone()) {
                contextMenu.add(RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                contextMenu.add(NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                contextMenu.add(ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                contextMenu.add(SHARE, i, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioCacheService != null) {
                audioCacheService.addMenuItems(contextMenu, audioItem, i);
            }
        }
    }

    /**
     * Plays the tapped row and logs a "Play" event. A negative index, such as a position the
     * adapter could not resolve, is ignored before anything changes.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(kCategory, "Play", "Audio56686");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56686_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return kCategory;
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

    /**
     * Only the write-settings request is handled here, and every result is still passed to the
     * superclass. When the user comes back with the permission granted and a sound request
     * pending, the request goes on to the storage-permission step. Without the permission, the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values are set together by requestWriteSettings, so this checks that a
                // request is really waiting rather than acting on a stale half.
                if (pendingAction != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingAction, pendingTrack);
                }
            } else {
                pendingAction = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. A null view does nothing. Play, pause and stop
     * need a bound audio service; otherwise the tap is silently ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int vid = view.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts from position 0.
                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist. The action strings come from the service object itself, so the
                    // intent targets the same service class that is bound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    int playerType = 0;
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", playerType);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(kCategory, "Play", "Audio56686");
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                // When the service is playing this playlist, prev and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap from SHUFFLE returns to
                // SEQUENTIAL, and each toggle shows its own toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // shows a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateItemContextMenu. An item id of -1 and any unknown group go to the superclass; every
     * group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Only records the item and opens the progress dialog. The lookup itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads pendingItem.
            if (groupId == TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else {
                switch (groupId) {
                    // Setting a system sound needs the write-settings permission first. Without
                    // it, requestWriteSettings parks the request and onActivityResult resumes it
                    // when the user returns.
                    case RINGTONE:
                        if (showRingtoneItem) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(RINGTONE, itemId);
                            } else {
                                requestWriteSettings(RINGTONE, itemId);
                            }
                        }
                        break;
                    case NOTIFICATION:
                        if (showNotificationItem) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(NOTIFICATION, itemId);
                            } else {
                                requestWriteSettings(NOTIFICATION, itemId);
                            }
                        }
                        break;
                    case ALARM:
                        if (showAlarmItem) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(ALARM, itemId);
                            } else {
                                requestWriteSettings(ALARM, itemId);
                            }
                        }
                        break;
                    case SHARE:
                        if (showShareItem) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    // describeItem returns an empty string when the item has
                                    // neither title nor uri; the share text then falls back to the
                                    // app name.
                                    String s = describeItem(audioItem);
                                    if (s.length() == 0) {
                                        s = getString(R.string.listening_to, ResourceNames.getAppName(this, nameResId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, s);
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
                    // Group 11 downloads a track and plays it when done. The PLAY intent for this
                    // track, with its playlist id, manager prefix, title and a PendingIntent that
                    // can reload the playlist file, is wrapped in a PendingIntent that the cache
                    // service fires later. Live streams and items that are not downloadable are
                    // skipped.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // PendingIntents whose intents compare equal share one token
                                // unless their request codes differ, so each one takes its own
                                // code from RequestCodes.next.
                                int requestID = RequestCodes.next();
                                Playlist playlist1 = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                                if (playlist1 != null) {
                                    playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", playlist1.id);
                                }
                                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56686_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio56686_PlaylistManager.createLoadIntent(this, "Audio56686_playlist.json");
                                playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestID, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service gets the call directly. Otherwise a
                                    // DOWNLOAD intent with the same uri and autoplay extras starts
                                    // the service, so the request still goes through before
                                    // binding completes.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent intent2 = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", audioItem.uri);
                                        intent2.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent2);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent(kCategory, "Play", "Audio56686");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Group 12 downloads without autoplay, by direct call or by intent, with the
                    // same exclusions for live streams and items that cannot be downloaded.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                    // Group 13 cancels a download only through a bound cache service; with no
                    // binding nothing happens.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(kCategory, "Play", "Audio56686");
                        break;
                    // Pause applies only when this row is the service's current track of this same
                    // playlist. Auto-advance is turned off so the service does not move to another
                    // track.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean pausingCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (pausingCurrent) {
                                audioService.startPosition = 0;

                                //Do not advance to next track
                                audioService.setAutoAdvance(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean stoppingCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (stoppingCurrent) {
                                audioService.startPosition = 0;

                                //Do not advance to next track
                                audioService.setAutoAdvance(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    // Group 18 resets stored progress to 0. For the track now playing it also
                    // seeks the player to 0; for any other track only the cache's record changes.
                    // The list is redrawn only when something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean update = false;
                            boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                            if (isCurrentItem) {
                                audioService.startPosition = 0;

                                //Do not advance to next track
                                audioService.setAutoAdvance(false);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                }
                                update = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                update = true;
                            }
                            if (update) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file by direct call or, if the cache service is
                    // not bound, with a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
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
                        return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls, the list and saved state. It then does one of three things: waits for
     * a playlist load already under way, starts a load from disk for an expandable playlist, or
     * builds the playlist straight from resource arrays. The window's volume keys are tied to the
     * music stream, and the theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Needed before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //Set the title of the action bar
        setToolbarTitle(R.string.Audio56686_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            viewStub.setInflatedId(-1);

            //Inflate
            View view = viewStub.inflate();
            if (view == null) {

                //Hide the view if inflation fails
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because setPlayControls toggles their
        // visibility on every state change.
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
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        //Initialize RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        //Inform RecyclerView that its size will not be affected by changes in content
        recyclerView.setHasFixedSize(true);

        // Kept in a field so that saveListPosition, restoreListPosition and the
        // go-to-current-track item can read and set the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, because the field starts at -1 and is not reset
        // afterwards.
        if (nameResId == -1) {
            nameResId = ResourceNames.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        //Are we being recreated?
        if (bundle != null) {
            // gettingTrackInfo becomes true if the info dialog was open or a lookup was in flight.
            // The disk load below then asks for a file of age 0 instead of one up to a day old.
            showingTrackInfo = bundle.getBoolean(kShowingTrackInfo);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString(kLastBad7Html);
            pendingItem = (AudioItem) bundle.getParcelable(kGettingTrackInfo);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(kTrackInfoTitle);
            trackInfoAlbum = bundle.getString(kTrackInfoAlbum);
            trackInfoArtist = bundle.getString(kTrackInfoArtist);
            trackInfoYear = bundle.getString(kTrackInfoYear);
            trackInfoShoutcast = bundle.getString(kTrackInfoShoutcast);
            trackInfoDescription = bundle.getString(kTrackInfoDescription);
            trackInfoScrollY = bundle.getInt(kTrackInfoScrollY, 0);
            statusText = bundle.getString(kStatusText);
            // Restoring the title here shows the last text at once, before the service reconnects
            // and sends fresh broadcasts.
            if (statusText != null) {

                //Restore status text
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh action's state, so a spinner that was running
            // before rotation comes back once the menu exists.
            startProgressWhenReady = bundle.getBoolean(kStartProgressWhenActionReady);
            needRefreshAction = bundle.getBoolean(kNeedRefreshAction);
            playlistExpandable = bundle.getBoolean(kPlaylistIsExpandable);
        }

        //Auto play is pending only for a fresh start that did not come from a notification
        boolean appLaunch = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give -1 and false, so a plain launch has no explicit track and counts
            // as a fresh start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            appLaunch = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch with no bundle and no notification flag gives true, so the first
        // track may play; after a rotation the bundle is non-null and this is false.
        this.autoPlayPending = bundle == null && !appLaunch;

        // A load or expansion already in progress is not started again. Its result arrives through
        // PlaylistManagerReceiver, so only the refresh state is set up here.
        if (Audio56686_PlaylistManager.isLoading(this)) {

            //Restore or set values if not restored
            if (bundle == null) {
                // Recomputed only on a fresh start; after recreation the bundle has already
                // supplied these two values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56686_track_types, R.array.Audio56686_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio56686_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56686_track_types, R.array.Audio56686_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                //Start loading the playlist from disk. If track info is being shown or
                //requested, accept no file age; otherwise accept a file up to 24 hours old.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // A playlist that cannot be expanded is built in place from four parallel resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio56686/playlist_21";
                Playlist.PlaylistExpander expander2 =
                        expander.fromResources(this, R.array.Audio56686_track_files, R.array.Audio56686_track_titles,
                                R.array.Audio56686_track_descriptions, R.array.Audio56686_track_types);
                expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content ad layout; onDelayedAdLoad later loads it again into the
        // same layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means there is no toolbar swatch yet, so applyColorTheme takes its colours from the
        // toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs. For id 2, the track info dialog, both OK and cancel clear
     * showingTrackInfo so the dialog is not restored after rotation. The progress dialog for
     * DIALOG_GETTING_TRACK_INFO only shows a message; onPrepareDialog starts the actual lookup
     * each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                // Kept in a field so that onPrepareDialog can fill in its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and clears the pending item. Removing
                        // the dialog makes the next showDialog build a fresh one, which then goes
                        // through onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * Null before the menu is built and whenever the refresh action is removed;
     * startRefreshProgress and stopRefreshProgress check for this.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it
     * once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * True only for an expandable playlist. When false, the refresh item is removed from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Inflates the options menu and keeps or removes the share and refresh items according to the
     * flags. The last step calls a three-argument superclass overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate menu resource file
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for earlier, for example by onCreate while the manager was
            // expanding, starts now that the refresh item exists.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the ad into the same content layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancels an in-flight track-info lookup and drops the service reference. The binding itself
     * was already released in onStop.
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
     * Shuffle items leave handled false, so those items also reach the superclass after the mode
     * changes. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

/*
 * Set the handled flag to true if the action is handled here;
 * otherwise the base class gets the item.
 */

        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode mode;

        //Handle item selection based on action bar item id
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so that refreshList can scroll back to it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(kCategory, "Refresh", "Audio56686");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list (offset 0), or shows a toast
                // when there is no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                mode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // Example: if the service reports a remote item titled "Song" with uri U, the text
                // is listening_to("Song"), a space, then U. Without a service track the playlist's
                // current item is described instead. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceNames.getAppName(this, nameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is written on every pause, and the retaining flag is cleared.
     * onRetainCustomNonConfigurationInstance sets it again only when the activity is being
     * recreated for a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the dialog each time it is shown. For the track info dialog, each of artist, album,
     * year, shoutcast status and description has a heading, divider and text that are hidden
     * together when the value is null or empty. For the progress dialog, it starts the matching
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        switch (i) {
            case 2:
                // Filling is skipped when the flag is false or the view has not been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows a "no title" string rather than a blank
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling before layout would clamp to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    return;
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pending = pendingItem;
                // A null pending item means there is nothing to look up, for example after
                // recreation with no saved item. The failure runnable closes the dialog and
                // reports it.
                if (pending == null) {
                    // Removal, and the report that the info was not got, is posted so it runs after the
                    // dialog framework has finished showing this dialog, rather than from inside the
                    // prepare step.
                    if (handler != null) {
                        handler.post(new Audio56686TrackInfoFailedRunnable(Audio56686.this));
                    }
                    break;
                } else {
                    // Live streams are queried with StreamInfoTask2 unless their uri equals
                    // lastBadHtml; in that case the dialog opens at once with empty info.
                    if (pending.type.isLiveStream()) {
                        if (isNewHtml(pending.uri)) {
                            // The task is stored in pendingTask so that cancelling the dialog,
                            // onDestroy or a later result can stop it or clear it.
                            pendingItem = pending;
                            AudioCallbacks.AudioListener streamListener = new Audio56686StreamInfoListener(this, pending);
                            StreamInfoTask2 task2 = new StreamInfoTask2(streamListener);
                            pendingTask = task2;
                            task2.execute(new String[]{pending.uri});
                        } else {
                            showTrackInfo(pending, TrackInfo2.empty());
                        }
                        break;
                    } else {
                        pendingItem = pending;
                        TrackInfoCallback listener = new Audio56686TrackInfoCallback(this, pending);
                        // Bundled tracks are read from the app's assets through a file descriptor;
                        // any other item goes through StreamInfoTask with its uri.
                        if (pending.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String fname = pending.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                                // null or empty folder leaves the uri unchanged.
                                String afn = dir != null && !"".equals(dir) ? dir + "/" + fname : fname;
                                AssetManager am = getAssets();
                                AssetFileDescriptor afd = am.openFd(afn);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the item's own title and description are shown.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio56686AssetMissingRunnable(Audio56686.this, pending));
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{pending.uri});
                        }
                        return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Each time the menu is shown, the submenu entries for the current shuffle and repeat modes
     * are checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS maps to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the RINGTONE, NOTIFICATION and ALARM constants that
     * setSoundWithPermission passes, so each maps back to its RingtoneManager type. Only a grant
     * in the first result acts. The pending pair is cleared after every result, including denials
     * and codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        switch (requestCode) {
            case RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, perms, results);
                break;
        }
        pendingAction = -1;
        pendingTrack = -1;
    }

    /**
     * When an expandable playlist returns from the background, the ads refresh and the playlist is
     * brought up to date. An EXPANDED status triggers a new expansion, and a SAVED status loads
     * the file if it is under 86,400,000 ms (24 × 60 × 60 × 1000) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio56686_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Framework hook called only when the activity is being torn down to be recreated; the flag
     * lets the rest of the activity tell that apart from a real exit.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back, under the same keys. The scroll offset is taken
     * from the live dialog view only while the info dialog is showing; otherwise the last stored
     * offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The item is written only when a lookup is in flight; onCreate treats its presence as a
        // lookup to restart.
        if (pendingItem != null) {
            bundle.putParcelable(kGettingTrackInfo, pendingItem);
        }
        bundle.putString(kLastBad7Html, lastBadHtml);
        bundle.putBoolean(kShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(kTrackInfoScrollY, trackInfoScrollY);
            }
        }
        bundle.putString(kTrackInfoTitle, trackInfoTitle);
        bundle.putString(kTrackInfoAlbum, trackInfoAlbum);
        bundle.putString(kTrackInfoArtist, trackInfoArtist);
        bundle.putString(kTrackInfoYear, trackInfoYear);
        bundle.putString(kTrackInfoShoutcast, trackInfoShoutcast);
        bundle.putString(kTrackInfoDescription, trackInfoDescription);
        bundle.putBoolean(kStartProgressWhenActionReady, startProgressWhenReady);
        bundle.putBoolean(kNeedRefreshAction, needRefreshAction);
        bundle.putBoolean(kPlaylistIsExpandable, playlistExpandable);
        bundle.putString(kStatusText, statusText);
    }

    /**
     * Reads the player type, binds both services unless already bound, and registers each receiver
     * once (the null checks stop double registration). It then refreshes the playback UI from
     * whatever the service state is.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind in progress, so a second onStart before onServiceConnected
        // does not bind twice.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The field keeps bindService's return value. A failed bind therefore leaves it false,
            // and onStop does not try to unbind it.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Broadcast receiver for audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another list's playback cannot change this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so the service must always send a
                // PlaybackState name in this extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the pause control, stops blinking and puts the seek bar and
                    // clock back to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControls(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayControls(false);
                        resetBlinker();
                        // The title is cleared after a stop unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayControls(true);
                        resetBlinker();
                        break;
                    // While paused, the elapsed time blinks; resetBlinker in the other states
                    // stops it and leaves the time visible.
                    case Paused:
                        setPlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row states follow playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value sets the seek bar and the time label; updatePlaybackUi sets
                    // the bar's maximum to the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. When the service is stopped and the
                // title shows something else, the title is cleared instead of showing the new
                // text.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Broadcast receiver for set ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Reports the result of SetRingtoneService. The type extra defaults to a ringtone, and
         * getSoundTypeName throws for any type other than the three sound types.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache
     * reconciliation, unbinds both services, unregisters the three receivers and drops cached
     * views. A connection still in the middle of binding is unbound too, because bindService has
     * already been called for it.
     */
    @Override
    public void onStop() {
        super.onStop();

        //Save the playlist to disk unless a save is already in progress
        if (playlistExpandable && !Audio56686_PlaylistManager.isSaving(this)) {
            sendSaveRequest();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // These views are looked up again the next time they are needed, after onStart.
        titleView = null;
        seekBar = null;

        //Stop the "refresh" progress, if any
        stopRefreshProgress();
    }

    /**
     * -1 means no toolbar colour is available, so the control strip keeps its background while the
     * primary colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick flips the visibility of the elapsed-time label. AudioServiceReceiver and the
     * service connection start it on pause, and resetBlinker stops it.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int lastRotation = -1;
    private AudioService audioService;
    /**
     * Replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * "no track" string to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    private TextView titleView;
    /**
     * Defaults used until applyColorTheme runs in onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Updates the seek bar and clock from the service and posts itself again every 1000 ms only
     * while the service is playing, so it stops on its own after a pause, a stop or onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position, and the clock then shows 0:00 instead of a
                // formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Fetches the service from the binder, refreshes the controls, resumes blinking if this
     * playlist is paused, then brings the two playlists in line and runs any pending autoplay. The
     * indicators are updated last, whether or not a playlist exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
/*
 * Sync our playlist with the one in the service. If the service has a
 * non-empty playlist that matches ours, use the service's playlist;
 * if the service has no playlist, give it ours.
 */
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a service with an empty list receives this screen's playlist. A service
                // holding a matching list makes this screen adopt the service's object instead, so
                // that both share one current index and the adapter shows it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over the default first track. Each
                // request is consumed once, so a later reconnect does not restart playback. The
                // autoplay runs only while a playlist exists.
                // As in refreshList, playback already running on this list is not interrupted.
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // Example: a service paused on this same list gives false, so autoplay does not
                // restart it. A service paused on a different list, or a stopped service, gives
                // true.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connect, the cache service switches to the shared cache file and merges this screen's old
     * cache file into it. A PlaylistCacheTask then reconciles cache states with the playlist in
     * the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56686_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.owner = Audio56686.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
            cacheManager = null;
        }
    };

    /**
     * The time labels are looked up lazily and cached, so these setters work even before the views
     * exist and do nothing if the layout lacks them.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Builds share text for one item. Example: title "Song", album "Best", no artist, year "1999"
     * and a remote uri U give listening_to("Song (Best, 1999) U"). An item with no title uses its
     * uri alone, with no extras. An empty result is returned as is, so callers can test its
     * length.
     */
    private String describeItem(AudioItem audioItem) {
        String name = "";
        if (audioItem != null) {
            name = audioItem.title;
            if (name == null || name.length() <= 0) {
                name = audioItem.uri;
                if (name == null || name.length() <= 0) {
                    name = "";
                }
            } else {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name = name + " (";
                    if (hasAlbum) {
                        name = name + album;
                        if (hasArtist) {
                            name = name + ", " + artist;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasArtist) {
                        name = name + artist;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }

                if (audioItem.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
            }
        }
        return name.length() > 0 ? getString(R.string.listening_to, name) : name;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Moves the playlist's cursor first. The item is then taken from the adapter, and when it
     * exists the whole playlist goes to the service with a PLAY intent for that index. If the
     * service is not yet bound, the same intent binds it. Without a service reference nothing
     * plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoAdvance(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
                startService(intent);

                // The title view is dropped so the next setTrackTitle looks it up again.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Autoplay then follows the same rules as the service connection. The
     * early returns leave any autoplay request in place for the service connection to handle.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio56686));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two requests has been considered, so either kind of
        // request is consumed at most once.
        autoPlayPending = false;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which stores the list position for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readShufflePref falls back to SEQUENTIAL whenever the key is missing. The chain below
     * therefore runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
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
     * The mode is set on both this playlist and the service's playlist, then shown on the button,
     * stored with commit and announced when a message is given. Example: when the service already
     * shares this playlist's order, hasSameOrder is true and the service list is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        //Set the mode on our playlist and shuffle it if needed
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        //Set the mode on the audio service playlist as well, shuffling it
        //unless it already shares our playlist's order
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differ = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differ) {
                    servicePlaylist.shuffle();
                }
            }
        }

        //Set the indicator button
        updateShuffleIndicator(shuffleMode);

        //Update Shared Preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(kPlaylistModePref, shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service, this playlist, the indicator and the stored preference all receive the same
     * mode, so getRepeatMode returns it from the preference afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        //Set audio service repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        //Set repeat mode to our mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        //Set the indicator button
        updateRepeatIndicator(repeatMode);

        //Update Shared Preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(kRepeatModePref, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private PlaylistCacheTask playlistCacheTask;

    private AudioCacheManager cacheManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private TextView totalTimeView;

    /**
     * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(kRepeatModePref, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(kPlaylistModePref, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index stored under "listIndex", 0 when nothing is stored; the row is brought
     * into view, not placed at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row. -1, which happens when no row is fully visible or the
     * list is empty, is stored as 0. The playlist's player state and current track are saved with
     * it.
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

    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;
    /**
     * The track-info fields are package-private; the static helpers below and the state bundle
     * read and write them.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem pendingItem;
    PendingTask pendingTask;
    int trackInfoScrollY;
    /**
     * Compared by isNewHtml; a live stream whose uri equals this value skips the online lookup.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;

    /**
     * Looks up the seek bar again each call and returns when the layout has none. When the service
     * is playing this playlist, the bar gets the track's duration as its maximum, the current
     * position and a user-seek listener. Otherwise everything resets to an idle "no track" state
     * and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only if there is no title view yet, no text, or the "no
                // track" text, so an error message shown by the ERROR broadcast survives.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPositionInMsec = audioService.getCurrentPosition();
                if (currentPositionInMsec != -1) {
                    seekBar.setProgress(currentPositionInMsec);
                    setCurrentTime(TimeFormatter.format(currentPositionInMsec));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTimeInMsec = audioService.getDuration();
                setTotalTime(totalTimeInMsec != -1 ? TimeFormatter.format(totalTimeInMsec) : "0:00");
                if (audioService.isPlaying()) {
                    // The updater is scheduled only while playing; it posts itself again from
                    // there.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek the service, and only while this playlist is
                    // current; changes made by code leave the service untouched.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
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
            setPlayControls(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private TextView currentTimeView;
    private static final String kCategory = "Audio";
    private Toast toast = null;

    /**
     * Builds the playlist description with its key and the current modes, and hands it to the
     * manager through a static setter before the EXPAND intent carries the four resource array ids
     * and the file name. SAVE_AFTER_EXPANDING lets the manager write the file itself. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56686_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio56686/playlist_21";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

/*
 * Tell Audio56686_PlaylistManager what playlist to expand
 */

        Audio56686_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56686_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56686_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56686_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56686_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56686_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * True only when both objects exist and the service's playlist matches this one; most control
     * paths check this before touching the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null uri is never new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCacheFilePresent(String fileName) {
        return isCacheFilePresent(audioCacheService, fileName);
    }

    /**
     * Static so the background PlaylistCacheTask can pass the service it captured. It is false for
     * a missing service, a null or empty file name, or a path that does not exist.
     */
    private static boolean isCacheFilePresent(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Brings the given playlist in line with the audio service's playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds something other than this screen's playlist, the new list
                // is handed over only if it matches the service's list. Before the handover, the
                // new list takes over the track the service is on.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item there is still the service's
                    // current item. Otherwise the current item is found in the new list by item,
                    // then by uri. Example: the playing track moved from index 3 to 5 after
                    // expansion, and indexOf gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list records the service's playback state before the handover, whether
                // or not an index was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** The fetch of track info is over: nothing is pending. */
    static void hideProgress(Audio56686 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    static void resetTrackState(Audio56686 owner) {
        owner.removeDialog(2);
    }

    /** The dialog's text opens at its top. */
    static void updateTrackFields(Audio56686 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * The pending fields are cleared at once, and the rest runs on the UI thread. The progress
     * dialog is removed, the track-info fields are filled and dialog 2 is shown. Identity with
     * TrackInfo2.empty() means there is no stream metadata. Example: item "Radio" with song "Live
     * set" gives a title of "Radio", two line separators, then "Live set", plus five status lines
     * from online state to bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 data) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String status = "";
                    if (data != null && data != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        Audio56686.this.trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + nl + nl + data.getSongTitle() : item.title;
                        status = getString(data.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, data.peakListeners) + nl + getString(R.string.metadata_max_listeners,
                                data.maxListeners) + nl + getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        Audio56686.this.trackInfoTitle = item.title;
                    }
                    Audio56686.this.trackInfoShoutcast = status;
                    // Stream lookups have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their rows.
                    Audio56686.this.trackInfoArtist = "";
                    Audio56686.this.trackInfoAlbum = "";
                    Audio56686.this.trackInfoYear = "";
                    Audio56686.this.trackInfoDescription = item.description;
                    Audio56686.this.trackInfoScrollY = 0;
                    Audio56686.this.showingTrackInfo = true;

                    Audio56686.this.showDialog(2);
                    Audio56686.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the inactive accent colour and SHUFFLE with the
     * primary colour; SHUFFLE keeps whatever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            final int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
     * tell them apart by colour, accent for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. Per
     * the manager's broadcasts, the result is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.LOAD", null, this, Audio56686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56686_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Pause is shown only when playback is running and the service is on this playlist. Example:
     * the service playing another list gives the play button here.
     */
    private void setPlayControls(boolean isPlaying) {
        boolean playControl = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playControl) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playControl) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Collapsing the refresh item's action view ends the spinner, and the deferred request is
     * dropped so that a later menu build does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With the menu already built, the spinner starts at once. Otherwise the request is stored for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        boolean startProgressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * The sound is only set while external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state and the later
     * checks still see it.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one on one side only loses
     * that value across recreation.
     */
    private static final String kGettingTrackInfo = "GettingTrackInfo";
    private static final String kLastBad7Html = "LastBad7Html";
    private static final String kShowingTrackInfo = "ShowingTrackInfo";
    private static final String kTrackInfoTitle = "TrackInfoTitle";
    private static final String kTrackInfoAlbum = "TrackInfoAlbum";
    private static final String kTrackInfoArtist = "TrackInfoArtist";
    private static final String kTrackInfoYear = "TrackInfoYear";
    private static final String kTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String kTrackInfoDescription = "TrackInfoDescription";
    private static final String kTrackInfoScrollY = "TrackInfoScrollY";
    private static final String kStartProgressWhenActionReady = "StartProgressWhenActionReady";
    /**
     * Preference keys holding the enum names written by setRepeatMode and setShuffleMode.
     */
    private static final String kRepeatModePref = "REPEAT_MODE";
    private static final String kPlaylistModePref = "PLAYLIST_MODE";
    private static final String kPlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String kNeedRefreshAction = "NeedRefreshAction";
    private static final String kStatusText = "StatusText";

    /**
     * The steps run in order: external storage is mounted, the playlist exists, the index is
     * valid, the item is not a live stream, and a ringtone needs a phone. Each failure shows its
     * own toast. SetRingtoneService then gets the item, the playlist folder and the type, and
     * SetRingtoneReceiver reports the outcome.
     */
    private void setSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first argument is a menu action (RINGTONE, NOTIFICATION or ALARM), not a RingtoneManager
     * type. Without storage permission, the request stays pending and the action doubles as the
     * permission request code. A rationale dialog is shown first when the system asks for one.
     * With permission already held, the sound is set at once and the pending pair is cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {
        pendingAction = ringtoneType;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        // -1 and -2 are the positive and negative button values that
                        // showConfirmDialog's single listener receives.
                        switch (whichButton) {
                            case -2:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                            case -1:
                                // pendingAction is used as the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio56686.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;
                            default:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case RINGTONE:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingAction = -1;
        pendingTrack = -1;
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts the service, so the service finds it already set.
     */
    private void sendSaveRequest() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.action.SAVE", null, this, Audio56686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56686_playlist.json");
        Audio56686_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 takes the text colour of the toolbar theme, and any other value is used as given. When
     * the toolbar theme resolves, the accent becomes that theme's inactive variant of the primary
     * colour; otherwise it equals the primary colour. Controls and labels get the primary colour,
     * and the two mode indicators get the accent until update*Indicator recolours them.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, resId));
            }
        } else {
            primaryColor = swatchColor;
        }
        accentColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, resId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older devices are treated as already
     * allowed.
     */
    private boolean canWriteSettings() {
        //From M on, return true if we have permission to write settings; false otherwise
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        //Otherwise, return true
        return true;
    }

    /**
     * The request is parked first, because the system settings screen returns through
     * onActivityResult with code 50, where the pair is read back. Refusing or cancelling the
     * prompt clears it.
     */
    private void requestWriteSettings(int requestCode, int track) {
        pendingAction = requestCode;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case -2:
                        pendingAction = -1;
                        pendingTrack = -1;
                        break;
                    case -1:

                        //Start an activity to allow the user to grant our app permission to write settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingAction = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingAction = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so it has to switch on the button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so quick mode toggles replace the visible text instead of queueing
     * several toasts.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    //Request code for starting the system activity to write settings
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    //Context menu group ids, also used as permission request codes
    private static final int RINGTONE = 1;
    /**
     * The context-menu group ids above are separate from the dialog ids. DIALOG_GETTING_TRACK_INFO
     * sharing 3 with ALARM, and the info dialog's id 2 matching NOTIFICATION, do not collide.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    protected RecyclerView recyclerView;
    /**
     * These flags decide which context-menu entries and options items appear, and the handlers
     * check them again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareOption = true;

    /**
     * Reconciles the cache service's record of each playlist track with the network and the
     * player, in the background. owner must be set before execute. The result tells onPostExecute
     * whether any entry changed and the list needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio56686 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            final AudioCacheService service = owner.audioCacheService;
            if (owner.playlist != null && service != null) {
                // Kept copies are honoured only on Wi-Fi, while queued downloads may start on any
                // connection.
                final boolean useCache = NetworkState.isWifi();
                final boolean autoDownload = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean isPlayingCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another playlist, no row can match the current item,
                    // so every row is treated as not current.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked before each track, so cancelling the task in onStop ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (service.isDownloaded(key)) {
                                CacheItem cacheItem = service.getCacheItem(key);
                                // Example: a retained entry on mobile data, or one whose file is
                                // gone, loses the retained flag. A DOWNLOADED entry becomes
                                // retained on Wi-Fi when its file exists, and otherwise goes back
                                // to NONE.
                                if (cacheItem.retained) {
                                    if (!(useCache && isCacheFilePresent(service, cacheItem.fileName))) {
                                        service.setRetained(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && isCacheFilePresent(service, cacheItem.fileName)) {
                                        service.setRetained(key, true);
                                    } else {
                                        service.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // State is read from the CacheItem fetched before the changes
                                // above, so this choice uses the entry's earlier state.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        service.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        service.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's row always receives the live state, STREAMING,
                            // PLAYING or PAUSED, from the audio service.
                            if (isPlayingCurrentPlaylist) {
                                if (isCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            service.setStatus(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            service.setStatus(key, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (owner.audioService.isPaused()) {
                                        service.setStatus(key, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the retained and downloaded rules apply;
                    // playing states are left alone.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (service.isDownloaded(key)) {
                                CacheItem cacheItem = service.getCacheItem(key);
                                if (cacheItem.retained) {
                                    if (!(useCache && isCacheFilePresent(service, cacheItem.fileName))) {
                                        service.setRetained(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && isCacheFilePresent(service, cacheItem.fileName)) {
                                        service.setRetained(key, true);
                                    } else {
                                        service.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changed;
        }

        /**
         * The list is redrawn only when the task ran to the end and changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Broadcast receiver for playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // exists and holds either no playlist or one matching the old list, so the new
                // list may replace it.
                boolean replaceServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio56686_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The modes come from the preferences, so a reload does not reset the user's
                    // shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once, which refreshes the stored file.
                    sendSaveRequest();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, except no save request is sent here, because the EXPAND
                // intent already set SAVE_AFTER_EXPANDING.
                boolean replaceServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio56686_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.Audio56686.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
