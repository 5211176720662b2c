/*
 * Runs the audio track list screen. It shows tracks in a RecyclerView and drives a bound
 * AudioService through intents, and it mirrors the service's state from local broadcasts into the
 * seek bar, time labels, title line and play/pause buttons. onStart binds the playback and cache
 * services and registers three receivers; onStop saves the playlist if needed, cancels the
 * cache-sync task, unbinds both services and unregisters the receivers. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio56675_PlaylistManager, whose broadcasts replace the playlist field and pass it on to the
 * service. Shuffle and repeat modes are stored in SharedPreferences and applied to both the local
 * and the service's playlist. Context menu actions set ringtones after permission checks, share
 * text, fetch track info through dialogs 2 and 3, and forward cache actions to AudioCacheService.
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

public class Audio56675 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last toolbar swatch color other than -1; onToolbarSwatchReady also paints the
     * music controls background with it.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate fills it from ResourceNames.getAppNameId, and the share
     * fallbacks pass it to ResourceNames.getAppName to build the "listening to" text when no track
     * text exists.
     */
    int themeColor = -1;

    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop. Many context menu actions
     * check it and fall back to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Each of the three receivers is created and registered in onStart only while null, and
     * unregistered and nulled in onStop, so there is at most one registration of each.
     */
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * pendingPermissionCode and pendingTrackIndex carry a sound request (1 ringtone, 2
     * notification, 3 alarm) and its track across the write-settings screen or the runtime
     * permission dialog; -1 in either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Local broadcast manager, so the receivers only get broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * cacheBound takes the return value of bindService, so it is true as soon as a bind is under
     * way, before cacheService is set.
     */
    private boolean cacheBound;
    /**
     * Background pass that checks cache records against the playlist; it is started when the cache
     * service connects and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * One Toast is reused by showToast, so quick taps on the shuffle or repeat indicators replace
     * its text instead of queueing new toasts.
     */
    private Toast toast = null;

    // Indicates that we're showing the TrackInfo dialog
    boolean showingTrackInfo;

    /**
     * Saved scroll offset of the track info dialog's ScrollView; onPrepareDialog scrolls back to
     * it and showTrackInfo resets it to 0 for a new track.
     */
    int infoScrollY;
    /**
     * The info strings are filled by showTrackInfo, written to the saved state and read back in
     * onCreate, so dialog 2 can be rebuilt with the same text after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Compared with a live stream's uri in isDifferentFromLastHtml; when they are equal, the
     * stream info fetch is skipped and an empty TrackInfo2 is shown. It is saved and restored
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;

    /**
     * Start values only; applyThemeColors overwrites both. controlColor marks active controls and
     * tintColor marks inactive indicators.
     */
    private int controlColor = -536870913;
    private int tintColor = -536870913;

    private static boolean analyticsEnabled = true;
    /**
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String getEventName()
    {
        final String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Flipped on each blinker tick, so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view to make it blink while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is only found lazily by setCurrentTimeText, so before the first time
            // update the runnable does nothing.
            if (currentTimeView != null)
            {
                TextView textView = currentTimeView;
                // The current flag is applied first and flipped afterwards, so consecutive ticks
                // alternate between shown and hidden.
                if (blinkVisible)
                {
                    textView.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * updateControlsVisibility keeps exactly one of these two buttons visible when both are found:
     * pause while this playlist plays, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The layout manager is kept so scroll positions can be read in saveListPosition and set in
     * restoreScrollPosition and "go to current track".
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;

    /**
     * True when the track arrays call for expansion by Audio56675_PlaylistManager; it decides
     * loading in onCreate and onRestart and saving in onStop, and it survives recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * refreshVisible keeps the refresh menu item; refreshSpinning remembers a spinner request made
     * before the menu existed, so onCreateOptionsMenu can start it once refreshItem is known.
     */
    private boolean refreshVisible;
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Last text put in the title line; it is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager dialogTask;

    // Music player controls
    private Playlist playlist;
    /**
     * The views are looked up lazily and kept; onStop nulls titleView and seekBar so they are
     * found again after the activity restarts.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * serviceBound turns true in onServiceConnected; serviceStarting marks a bind that has been
     * requested but not yet connected, so onStart does not bind twice and onStop still unbinds it.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Sharing options
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context menu entries are added and whether their actions run;
     * shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * SEQUENTIAL and any other mode redraw the shuffle icon in the inactive tint; SHUFFLE keeps
     * the current drawable and gives it the active color. The indicator is optional in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Order of steps: local playlist, then the service's queued list, then the indicator, then
     * preferences, then the optional toast. A null or empty toast text, as from the options menu,
     * shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Switching to SHUFFLE reshuffles the local list at once; switching to SEQUENTIAL
                // only changes the mode field.
                playlist.shuffle();
            }
        }

        // Update the playlist queued in the service, too
        Playlist queuedList = null;
        // The service's list may be a different object from ours, so its mode is set separately;
        // while no service is bound, only the local list and preferences change.
        if (audioService != null)
        {
            queuedList = audioService.getPlaylist();
        }

        if (queuedList != null)
        {
            queuedList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Don't re-shuffle the queued list if its contents match ours
                boolean listChanged = playlist == null || !queuedList.isEqualTo(playlist);
                if (listChanged)
                {
                    queuedList.shuffle();
                }
            }

        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under "PLAYLIST_MODE" as the enum name, which loadShuffleMode turns back
                // with valueOf. commit writes before returning, so the next resolveShuffleMode
                // reads the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint; ALL_TRACKS shows the
     * same icon in the active color; ONE_TRACK switches to the repeat-one icon in the active
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The mode goes to the service first, so the track now playing follows it, and then onto the
     * local playlist; it is stored under "REPEAT_MODE" for resolveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * From API 23 the user must allow writing system settings on a separate screen; on older
     * releases this check always passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * The same listener receives both buttons, so callers must switch on the button value; back or
     * a tap outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending fields are stored before the dialog opens, because the answer comes back later
     * in onActivityResult with request code 50. Positive opens the system screen for this app's
     * package; negative, any other button and cancel clear the pending fields.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;
        String message = getString(
                R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                    // Request code 50 is the value onActivityResult checks before it retries the
                    // sound request.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step after write-settings access: checks runtime storage permission. When it is
     * missing, it may first show a rationale dialog, then requests it with the request type as
     * request code, so onRequestPermissionsResult can map cases 1 to 3 back. When it is granted,
     * the sound is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestType, int trackIndex)
    {
        pendingPermissionCode = requestType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the pending field as request code, which this method set to
                            // requestType just before the dialog.
                            ActivityCompat.requestPermissions(Audio56675.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // 1 maps to ringtone, 2 to notification and 3 to alarm; any other type sets nothing,
            // yet the pending fields are still cleared.
            switch (requestType)
            {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE disables ringtone
     * setting and hides its context menu entry.
     */
    private boolean isTelephonyAvailable()
    {
        // Setting a ringtone requires telephony
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state passes; read-only or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index and non-null item, not a live
     * stream, and telephony for ringtones. Each failure shows a long toast. On success the work
     * goes to SetRingtoneService, and its result comes back through SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int trackIndex, final int type)
    {
        if (!isExternalStorageMounted())
        {
            // getSoundTypeName throws on any other type, so type must be one of the three
            // RingtoneManager constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item itself, the playlist folder so it can resolve
                    // the file, and the RingtoneManager type to apply.
                    serviceIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value. SetRingtoneReceiver also reaches this, with
     * TYPE_RINGTONE as the default when the extra is missing.
     */
    private String getSoundTypeName(int type)
    {
        final int resId;
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; it is separate from the
     * activity's own getPreferences file, which holds the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because getString supplies "OFF" as the default, loadRepeatMode
     * returns null only when getPrefs does, so the playlist, service and OFF fallbacks only apply
     * in that case.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not an enum constant name; a
     * missing key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default when "PLAYLIST_MODE" is
     * missing.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to 0, and scrolls so that
     * item is shown; it does nothing before layoutManager exists.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, so the list reopens at the same place; when no row is
     * fully visible, 0 is saved. The player state and current track index are saved alongside when
     * a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs when the playback service binds: take the service, refresh the controls, then reconcile
     * playlists and consume any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first
            // reflect whatever the service already holds.
            refreshPlaybackUi();

            // If the service is paused on this playlist, the time label starts blinking at once
            // instead of waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // If the service already holds this playlist, take its copy instead of ours
                Playlist queuedList = audioService.getPlaylist();
                // An empty service queue takes our list without starting playback; a matching
                // queue replaces our object, so the current index and state come from the service,
                // and the adapter is pointed at it.
                if (queuedList == null || queuedList.size() == 0)
                {
                    // What we have now is what we want to play
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(queuedList))
                {
                    playlist = queuedList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(queuedList);
                    }
                }

                // Autoplay may only interrupt a stopped service, or one paused on another list.
                // For example, a service paused on list B while this screen shows A with
                // AutoPlayTrack 3 leads to playTrack(3); a service playing anything is left alone.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both requests are used up here whether or not playback started, so refreshList
                // cannot start them a second time.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn last, after the service's own modes are reachable for the
            // fallbacks.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        // Only the flag changes; audioService keeps its reference until onDestroy clears it.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: switch it to the shared "audio_cache.dat" file, then call
     * mergeAndDelete with this activity's own cache file name, then check every playlist item
     * against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56675_cache.dat");
            // Bring the cache's records in line with the list
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio56675.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            dialogTask = null;
        }
    };

    /**
     * Created while the activity is built on the main thread, so runnables posted from the info
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is expected to set the content view, so the views below can be found
        // right after this call.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56675_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The music controls come from a ViewStub; a NO_ID inflated id leaves the root's own
            // layout id unchanged, and the stub is hidden if nothing was inflated.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout; a missing one simply gets no click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check, and its adapter is
        // created later by refreshList.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Only filled once; later creations of the same instance keep the value already found.
        if (themeColor == -1)
        {
            themeColor = ResourceNames.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info dialog, refresh state and title after recreation; the keys must
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means an info fetch was running, which also counts as getting
            // track info for the playlist age choice below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // A spinner request is kept here because the options menu, and so refreshItem, does
            // not exist yet during onCreate.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is -1 when absent. The flag below requests playing the first track
            // only on a fresh launch that did not come from the notification, so rotation or a
            // notification tap never starts playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is idle: an expandable list is loaded asynchronously,
        // otherwise it is built at once from the resource arrays. When it is busy, its broadcast
        // will deliver the list later.
        if (!Audio56675_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio56675_track_types, R.array.Audio56675_track_files);

            if (playlistExpandable)
            {
                refreshVisible = true;
                // Skip the age limit while showing or fetching track info
                final long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The key and the id (this class name) must be the same as in expandPlaylist,
                // because playlists built either way are compared with matches and passed to the
                // service as PLAYLIST_ID.
                builder.key = "Audio56675/playlist_10";

                Playlist.PlaylistExpander withResources = builder.fromResources(this,
                        R.array.Audio56675_track_files,
                        R.array.Audio56675_track_titles,
                        R.array.Audio56675_track_descriptions,
                        R.array.Audio56675_track_types);

                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = resolveShuffleMode();
                withResources.repeatMode = resolveRepeatMode();
                withResources.id = this.getClass().getName();

                playlist = withResources.build();
                // Creates the adapter and, if the service is already bound, consumes the autoplay
                // request.
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; on recreation the saved values from
            // above are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio56675_track_types, R.array.Audio56675_track_files);
                refreshVisible = playlistExpandable;
            }

            if (Audio56675_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Remembers the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colors from the toolbar theme; onToolbarSwatchReady
        // later passes the swatch text color.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * autoPlayTrack is the track index from the launch intent, and -1 means none; autoPlayPending
     * asks for track 0 instead. Whichever of onServiceConnected and refreshList can act first
     * consumes both.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". A
     * stream also gets its uri after a space. Without a title the uri alone is used, or an empty
     * value, and a non-empty result goes through listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String value = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean needArtist = artist != null && artist.length() > 0;
                final boolean needAlbum = album != null && album.length() > 0;
                final boolean needYear = year != null && year.length() > 0;

                value = item.title;

                // Parentheses only appear when at least one of artist, album and year is present,
                // and commas only go between present parts: album "Best" and year "2001" without
                // artist give "Song (Best, 2001)".
                if (needArtist || needAlbum || needYear)
                {
                    value += " (";
                    if (needArtist)
                    {
                        value += artist;

                        if (needAlbum)
                        {
                            value += ", " + album;
                        }

                        if (needYear)
                        {
                            value += ", " + year;
                        }
                    }
                    else
                    {
                        if (needAlbum)
                        {
                            value += album;

                            if (needYear)
                            {
                                value += ", " + year;
                            }
                        }
                        else
                        {
                            if (needYear)
                            {
                                value += year;
                            }
                        }
                    }

                    value += ")";
                }

                // The uri is only appended when the item is shareable, after a space if other text
                // precedes it.
                if (item.isShareable())
                {
                    if (value.length() > 0)
                    {
                        value += " ";
                    }

                    value += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    value = item.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can detect it and
        // substitute the app name text.
        return value.length() > 0 ? getString(R.string.listening_to, value) : value;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is
        // fetched; other ids go to the base class.
        switch (id)
        {
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field, because onPrepareDialog fills it each time and
            // onSaveInstanceState reads its scroll position.
            infoView = inflater.inflate(R.layout.audio_track_info, null);

            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setView(infoView);

            // Both closing paths clear showingTrackInfo, so a later save does not record the
            // dialog as open.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Dialog will dismiss
                    showingTrackInfo = false;
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();
        }
        break;
        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog stops the running task and removes dialog 3, so a
            // fresh one is built next time; without a task, cancelling does nothing further.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDestroy()
    {
        // The fetch is stopped so it cannot call back into a destroyed activity; dropping
        // audioService makes the null checks elsewhere skip service work.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio56675_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color. The text color is applied either way and may itself be -1,
        // which makes applyThemeColors fall back to the toolbar theme.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes from requestWriteSettingsPermission. The result code is not used; access
        // is checked again, and only then does the stored request continue to the storage
        // permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon when enabled and removed
        // otherwise.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action stays in the menu; a spinner request
        // remembered earlier is started now that the item exists.
        if (refreshVisible)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs every time the menu opens, so the checked radio items always match the modes stored
        // in preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int resId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    resId = R.id.shuffle_mode_off;
                }

                MenuItem checkItem = submenu.findItem(resId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int resId = R.id.repeat_mode_off;
                // A repeat mode not listed here keeps repeat_mode_off checked.
                switch (repeatMode)
                {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                }

                MenuItem checkItem = submenu.findItem(resId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Shuffle items and repeat items without a playlist set handled to false, so the base
        // class also sees them.
        boolean handled = true;

        switch (menuItem.getItemId())
        {
            case R.id.refresh:
                // The position is saved first, because the expanded list is loaded later and
                // refreshList scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio56675");
            break;
            case R.id.goto_current_track:
            {
                // Scrolls so the current track sits at the top; -1 means no current track and
                // shows a toast instead.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio56675.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.share:
            {
                String text = "";
                String title = "";
                // A prepared service supplies the text: its now-playing text, unless empty or the
                // no_track placeholder, plus the uri of a shareable current item. Otherwise the
                // local current item builds it, and the app name text is the last fallback.
                if (audioService != null && audioService.isPrepared())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.currentIndex() != -1)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        text = buildNowPlayingText(item);
                    }
                }

                if (text.length() == 0)
                {
                    final String colorName = ResourceNames.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, colorName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            break;
            default:
                handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected reads both back. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is only offered when the item exists; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices whose TelephonyManager reports no phone
            // type.
            if (ringtoneEnabled && isTelephonyAvailable())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && cacheService != null)
            {
                // The cache service adds its own entries for this item and position while it is
                // bound.
                cacheService.addMenuItems(menu, item, position);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position; -1 goes straight to the base class.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            Intent intent = null;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a sound: with write-settings access they go to the storage
                // permission step, otherwise the user is first sent to the settings screen. The
                // request types 1 to 3 match the group ids.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Only records the item and opens dialog 3; onPrepareDialog starts the actual
                // fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null)
                            {
                                // Uses the same formatting as the toolbar share action, including
                                // the app name fallback when the item gives no text.
                                String text = buildNowPlayingText(selectedItem);

                                if (text.length() == 0)
                                {
                                    final String colorName = ResourceNames.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, colorName);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Caches a remote, non-live track and plays it afterwards. A PLAY intent for the
                // service, with a playlist reload intent inside, is wrapped in a PendingIntent and
                // handed to the cache service, bound or not, to start playback later.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem itemToCache = playlist.getItem(trackIndex);
                        if (itemToCache != null && itemToCache.isRemote() && !itemToCache.type.isLiveStream())
                        {
                            // Separate codes from RequestCodes.next() keep the two
                            // PendingIntents apart. PendingIntent matches an existing one by
                            // request code and intent identity, not extras, so a reused code could
                            // return an older intent's extras.
                            final int resultCode = RequestCodes.next();
                            Playlist startList = playlist;
                            String title = itemToCache.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null,
                                    this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                            if (startList != null)
                            {
                                serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", startList.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX", Audio56675_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                            }

                            // Have the playlist reloaded when playback starts
                            Intent loadIntent = Audio56675_PlaylistManager.newLoadIntent(this,
                                    "Audio56675_playlist.json");
                            final int requestCode = RequestCodes.next();
                            PendingIntent intent2 =
                                    PendingIntent.getService(this, requestCode, loadIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT", intent2);

                            PendingIntent pending = PendingIntent.getService(this, resultCode, serviceIntent, 0);
                            if (pending != null)
                            {
                                if (cacheService != null)
                                {
                                    // While bound, the cache service is called directly; otherwise
                                    // a DOWNLOAD intent carries the same uri, an autoplay flag and
                                    // the PendingIntent.
                                    cacheService.startDownload(itemToCache.uri, false, true, pending);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", itemToCache.uri);
                                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", pending);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio56675");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12:
                {
                    if (playlist != null)
                    {
                        // Downloads a remote, non-live track without playing it, directly or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        AudioItem itemToDownload = playlist.getItem(trackIndex);
                        if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(itemToDownload.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", itemToDownload.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
                case 13:
                    // Cancelling is only possible while the cache service is bound; there is no
                    // intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem itemToCancel = playlist.getItem(trackIndex);
                        if (itemToCancel != null)
                        {
                            cacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                break;
                // Both groups simply play the chosen track.
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio56675");
                break;
                case 16:
                    // Pause and stop only act when the service holds this playlist and the chosen
                    // track is playable; autoplay is turned off first.
                    if (audioService != null && playlist != null)
                    {
                        // Only act on a track of the playlist the service is playing
                        boolean allowAction =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isPlayable(trackIndex);
                        if (allowAction)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio56675.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        // Only act on a track of the playlist the service is playing
                        boolean allowAction =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isPlayable(trackIndex);
                        if (allowAction)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, Audio56675.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                break;
                case 18:
                    // Restarts a track from its beginning. If it is the track now playing from
                    // this list, the service seeks to 0; in every case the cache's stored progress
                    // for its uri is reset to 0 when bound, and the rows are redrawn.
                    if (audioService != null && playlist != null)
                    {
                        // Only seek when the track is the one the service is playing from this playlist
                        boolean allowAction =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isPlayable(trackIndex) &&
                                        AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem());
                        boolean doUpdate = false;
                        if (allowAction)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            doUpdate = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                doUpdate = true;
                            }
                        }

                        if (doUpdate)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem itemToDelete = playlist.getItem(trackIndex);
                        if (itemToDelete != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(itemToDelete.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", itemToDelete.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Any known group counts as handled, even if its action was skipped.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress()
    {
        infoTask = null;
        pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /** The dialog's text opens at its top. */
    void applyTrackInfoToViews()
    {
        infoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clears the task state at once, and posts the dialog work to the UI thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String desc = "";
                    // TrackInfo2.empty() is compared by reference; that object and null both show
                    // only the title and description.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // The title gets the stream's song title under two line breaks when one is
                        // given; the description lists online status, current/unique, peak and max
                        // listeners, and bitrate, one per line.
                        String item1 = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            desc = item.title;
                            infoTitle = desc + item1 + item1 + info.getSongTitle();
                        }
                        else
                        {
                            desc = item.title;
                            infoTitle = desc;
                        }

                        desc = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + item1
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + item1
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + item1
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + item1
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                        desc = "";
                    }

                    infoShoutcast = desc;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for fetched info.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy these fields into the dialog views.
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * infoTask is non-null while a fetch runs and is cancelled by onDestroy or the progress
     * dialog; pendingItem is the item being fetched and survives recreation in the saved state.
     */
    PendingTask infoTask;
    AudioItem pendingItem;

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
            {
                // Play hands our playlist to the service and starts the current track, or track 0
                // without a playlist; nothing happens until the service is bound.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, Audio56675.this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                    {
                        trackIndex = playlist.currentIndex();
                    }
                    else
                    {
                        trackIndex = 0;
                    }
                    serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio56675");
                }
            }
            break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, Audio56675.this, audioService.getClass());
                    startService(serviceIntent);
                }
            break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio56675.this, audioService.getClass());
                    startService(serviceIntent);
                }
            break;
            case R.id.next:
                // When the service plays this list, next and previous go to it; otherwise only the
                // local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, Audio56675.this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, Audio56675.this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode toggle;
                    final String toast;
                    // Toggles between the two modes based on the stored mode rather than the
                    // indicator's look.
                    if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        toggle = Playlist.ShuffleMode.SHUFFLE;
                        toast = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        toggle = Playlist.ShuffleMode.SEQUENTIAL;
                        toast = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(toggle, toast);
                }
                break;
            case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
                    final String toast;
                    // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF; an
                    // unknown mode returns without any change.
                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toast = getString(R.string.repeating_current_song);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toast = getString(R.string.repeat_is_off);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toast = getString(R.string.repeating_all_songs);
                            break;
                        default:
                            return;
                    }

                    setRepeatMode(repeatMode, toast);
                }
                break;
            }
        }
    }

    private void showToast(String text)
    {
        // The Toast is created once with empty text and then only its text changes, so a new
        // message replaces the one showing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTitleText(String text)
    {
        // The text is stored before the view lookup, so it survives even when the view is missing
        // and can be restored after recreation.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio56675");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Ensure playerType is current
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed;
        // serviceStarting blocks a second bind until onServiceConnected.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.START",
                    null, Audio56675.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value shows whether a bind is under way; onStop unbinds only when
        // it was true.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null)
        {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the service all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls show whatever is known now; onServiceConnected refreshes them again once
        // the service is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return: a finished expansion is run again,
        // and a saved list is loaded if it is under 24 hours old.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio56675_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 86400000; // 24h
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.action.LOAD", null, this, Audio56675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56675_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio56675_PlaylistManager.class);

        // An empty playlist with the same key, id and modes is handed to the manager as its
        // current list; the manager fills it from the four resource arrays and saves it to the
        // JSON file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio56675/playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = this.getClass().getName();

        Audio56675_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56675_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56675_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56675_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56675_track_types);

        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56675_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.action.SAVE", null, this, Audio56675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56675_playlist.json");
        // The manager reads the playlist from its static current slot, so it must be set before
        // the SAVE intent is sent.
        Audio56675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshSpinner()
    {
        // Before the menu exists, the request is only remembered; onCreateOptionsMenu starts the
        // spinner when it creates refreshItem.
        if (refreshItem != null)
        {
            refreshSpinning = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The list position is saved on every pause, so a recreation or return restores it.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist if it has not been saved yet
        if (playlistExpandable && !Audio56675_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The task is cancelled before the cache service is unbound; its loop checks isCancelled
        // and a null service on each item.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Unbinds even when the bind is only requested, so a connection still under way is
        // released.
        if (serviceBound || serviceStarting)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Receivers are removed while stopped, so no broadcast updates views that are not shown.
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again on the next start.
        titleView = null;

        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;

        Object object = super.onRetainCustomNonConfigurationInstance();

        return object;
    }

    private boolean retainingConfig;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is saved only while dialog 2 is open; otherwise the key is absent and onCreate
        // falls back to 0.
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Background check of every playlist item against the cache records. It returns a Boolean
     * telling whether any record changed, and onPostExecute redraws the rows in that case. It runs
     * off the main thread and reads the activity's fields directly, so each item rechecks the
     * cache service and the loop stops once it becomes null.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio56675 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // The file-existence check below only runs when NetworkState.isWifi() is true;
                // when it is skipped, fileExists stays false.
                final boolean wifi = NetworkState.isWifi();
                final boolean connected = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // mine tells whether the service plays this list; otherwise an empty item
                    // stands as the current item, so no row counts as current.
                    final boolean mine = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = mine ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean current = item.isSameTrack(currentItem);
                            AudioCacheService service = activity.cacheService;
                            if (service == null)
                            {
                                break;
                            }
                            if (service.isDownloaded(uri))
                            {
                                CacheItem cacheItem = service.getCacheItem(uri);
                                // A retained item whose file is not confirmed loses its retained
                                // mark; a DOWNLOADED item becomes retained when its file is
                                // confirmed and is reset to NONE when not.
                                if (cacheItem.retained)
                                {
                                    boolean fileExists = false;
                                    if (wifi && activity.cacheService != null)
                                    {
                                        String name = cacheItem.fileName;
                                        if (name != null && name.length() > 0)
                                        {
                                            File file = new File(service.getFilePath(name));
                                            if (file.exists())
                                            {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        service.setRetained(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = false;
                                        if (wifi && activity.cacheService != null)
                                        {
                                            String name = cacheItem.fileName;
                                            if (name != null && name.length() > 0)
                                            {
                                                File file = new File(service.getFilePath(name));
                                                if (file.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }

                                        if (fileExists)
                                        {
                                            service.setRetained(uri, true);
                                        }
                                        else
                                        {
                                            service.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading when the device
                                // is connected; a PLAYING or STREAMING mark on any item other than
                                // the service's current track of this list becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        service.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!mine || !current))
                                {
                                    service.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record copies the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other states leave it
                            // unchanged.
                            if (mine && current)
                            {
                                // Mirror the service's playback state on the current item
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        service.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    service.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the retained and downloaded checks run; there is
                    // no queued, playing or current-item handling.
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            AudioCacheService service = activity.cacheService;
                            if (service == null)
                            {
                                break;
                            }
                            if (service.isDownloaded(uri))
                            {
                                CacheItem cacheItem = service.getCacheItem(uri);
                                if (cacheItem.retained)
                                {
                                    boolean fileExists = false;
                                    if (wifi && activity.cacheService != null)
                                    {
                                        String name = cacheItem.fileName;
                                        if (name != null && name.length() > 0)
                                        {
                                            File file = new File(service.getFilePath(name));
                                            if (file.exists())
                                            {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        service.setRetained(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = false;
                                        if (wifi && activity.cacheService != null)
                                        {
                                            String name = cacheItem.fileName;
                                            if (name != null && name.length() > 0)
                                            {
                                                File file = new File(service.getFilePath(name));
                                                if (file.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }

                                        if (fileExists)
                                        {
                                            service.setRetained(uri, true);
                                        }
                                        else
                                        {
                                            service.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object changed)
        {
            // A cancelled task never touches the views; the result is the Boolean returned by
            // doInBackground.
            if (!isCancelled() && ((Boolean)changed).booleanValue())
            {
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before every display of a managed dialog. For id 2 each section's heading, divider
        // and text are shown only when the value is non-empty, so sections without data disappear.
        if (id == 2)
        {
            if (showingTrackInfo && infoView != null)
            {
                // Rebuild the dialog
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll waits until after layout via post, since scrolling before
                            // the text is measured would have no effect. It is only restored when
                            // a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // For id 3 preparing the dialog starts the fetch that ends in showTrackInfo. Live
            // streams use StreamInfoTask2 unless their uri equals lastBadHtml; assets read a file
            // descriptor; other items use StreamInfoTask.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        pendingItem = item;
                        AudioCallbacks.AudioListener callback = new Audio56675StreamInfoListener(this, item);

                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);

                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio56675TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        infoTask = task;
                        try
                        {
                            String uri2 = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !("".equals(folder)))
                            {
                                uri2 = folder + "/" + uri2;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri2);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ex)
                        {
                            // A missing asset clears the fetch state and posts a runnable that
                            // reports the missing asset on the UI thread.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio56675AssetMissingRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item, as after a cancel, a failure runnable is posted instead
                // of a fetch.
                if (handler != null)
                {
                    handler.post(new Audio56675TrackInfoFailedRunnable(Audio56675.this));
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service's playlist matches the one this screen shows; most playback
        // actions and all service broadcasts depend on it.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean isDifferentFromLastHtml(String html)
    {
        // A null uri never counts as different, so it never starts a live stream fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The local index is set first, so the playlist handed to the service already points
            // at the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        // The item comes from the adapter, so without an adapter or item, or without a bound
        // service, nothing is played.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Dropping the cached title view lets refreshPlaybackUi replace the title with the
                // new track's text.
                titleView = null;

                // When not yet bound, the same play intent is also bound, so onServiceConnected
                // refreshes the controls once it connects.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void updateControlsVisibility(boolean isPlaying)
    {
        // A playing state only counts if the service plays this list; playback of another list
        // shows the play button here.
        if (isPlaying)
        {
            isPlaying = isPlayingThisPlaylist();
        }

        // It's OK that these may not have been found
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is found again on each call. It is only enabled when the service plays this
        // list; otherwise all controls reset to zero and the no_track title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no text is known,
                    // or it shows the no_track placeholder, so error or status text is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    String time;
                    int position = audioService.getCurrentPosition();
                    // -1 stands for an unknown position or duration, shown as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);

                    // progressUpdater is only scheduled while playing, and it stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updateControlsVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControlsVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking()
    {
        // The label is left visible, because a blink may have stopped on the hidden phase.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this list, so another list's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action))
                {
                    final String state = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState)
                    {
                    case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updateControlsVisibility(false);
                            stopBlinking();

                            // On stop the title is cleared to empty, unless it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                final String text = "";
                                setTitleText(text);
                            }
                        }
                    break;
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // While preparing, the pause button is shown and the position reset,
                        // before any position is known.
                        updateControlsVisibility(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControlsVisibility(true);
                        stopBlinking();
                    break;
                    // Pausing shows the play button and starts the blinking time label; the other
                    // states stop it.
                    case Paused:
                        updateControlsVisibility(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    break;
                    }

                    // Every state change redraws the rows, so the playing marker follows the
                    // service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are dropped while no seek bar is cached.
                    if (seekBar != null)
                    {
                        int pos = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; while the service is stopped, a
                    // real title line is cleared to empty instead.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }

                    setTitleText(text);
                }
                else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // A missing type extra defaults to TYPE_RINGTONE; errors show the service's message as
            // it is.
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // LOADED and EXPANDED replace the playlist with the manager's current one, keep the
            // stored modes, pass it to the service and redraw the list. LOADED also saves it and
            // restarts blinking when paused.
            if ("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                final boolean shouldRefreshPlaylist;
                // Decided before the list is replaced: && binds tighter than ||, so no service
                // gives false, a service with no list gives true, and a service whose list matches
                // the old one gives true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    shouldRefreshPlaylist = false;
                }
                else
                {
                    shouldRefreshPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio56675_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    savePlaylist();

                    // Entire list was replaced - replace it in the media player as well
                    if (shouldRefreshPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so a fresh expansion starts and shows the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean shouldRefreshPlaylist;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    shouldRefreshPlaylist = false;
                }
                else
                {
                    shouldRefreshPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio56675_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Entire list was replaced - replace it in the media player as well
                    if (shouldRefreshPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if the manager had no playlist to deliver.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev378700.app444886.Audio56675.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusValue = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING stops the
                    // spinner, other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Carries the service's current track over into the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null)
            {
                Playlist.prepare();

                // The callers assign playlist before calling, so this compares the service's list
                // with the new one. A different list that does not match is left in the service
                // untouched.
                if (!currentList.isEqualTo(playlist))
                {
                    if (!currentList.matches(newList))
                    {
                        return;
                    }

                    int position = currentList.currentIndex();
                    // The service list's index is trusted only if its item is the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item, then by uri.
                    if (position == -1 || !AudioItem.areSame(currentList.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            position = newList.indexOf(current);
                            if (position == -1)
                            {
                                position = newList.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // An index not found, -1, leaves the new list's current index as it is.
                    if (newList.isValidIndex(position))
                    {
                        newList.setCurrentIndex(position);
                    }
                }

                // The service's playback state is copied onto the new list before the service
                // receives it.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void applyThemeColors(int themeColor)
    {
        // -1 takes the text color of the toolbar theme as controlColor; if the theme attribute
        // does not resolve, the previous controlColor stays.
        if (themeColor == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, resId));
                controlColor = themeColor;

            }
        }
        else
        {
            controlColor = themeColor;
        }

        // tintColor is the theme's inactive variant of controlColor, or controlColor itself
        // without a toolbar theme.
        tintColor = controlColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, resId), controlColor);
        }

        View view = findViewById(R.id.play);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null)
        {
            ((TextView)view).setTextColor(controlColor);
        }

        view = findViewById(R.id.time_current);

        if (view != null)
        {
            ((TextView)view).setTextColor(controlColor);
        }

        view = findViewById(R.id.prev);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive tint; updateShuffleIndicator and updateRepeatIndicator
        // later switch them per mode.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null)
        {
            ((TextView)view).setTextColor(controlColor);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Reschedules itself every 1000 ms while the service plays; it stops once playback
            // halts or onStop clears the seek bar.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void refreshList()
    {
        // The adapter is created once, with this activity as its click and context menu listener;
        // later calls only swap its playlist.
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56675);
                trackList.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();

            // Autoplay is only decided when the service is bound; otherwise both requests wait for
            // onServiceConnected.
            if (playlist != null && audioService != null)
            {
                // AutoPlayTrack is also consumed here when the service is bound. Playback is
                // restarted only if the service is stopped, or paused on a different list.
                if (autoPlayTrack >= 0)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        // If stopped or paused on a different playlist, restart playback
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (this.autoPlayPending)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(0);
                    }
                }
                // The pending request for track 0 is cleared in every bound case, even when it did
                // not start playback.
                this.autoPlayPending = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from setSoundWithPermission and set the track stored in
        // pendingTrackIndex; a denied or empty result only clears the pending fields.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending fields are cleared after every result, including codes handled by the base
        // class.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
}
