/*
 * Runs an audio playlist screen. It binds to a playback service and a cache service, shows the
 * playlist in a RecyclerView, and mirrors playback state onto the play and pause buttons, a seek
 * bar and a title line. The playlist is either built directly from resource arrays or loaded or
 * expanded by a playlist-manager service that hands it back through a static shared slot and a
 * local broadcast. Receivers registered in onStart and removed in onStop carry service state,
 * ringtone results and playlist results back to the views. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local and the service playlist.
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

public class Audio56683 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Lower-cases the literal and appends a suffix, so the result is "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Uses the same string resource that onCreate puts on the toolbar, so the analytics title and
     * the visible title match.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56683_activity_title);
    }

    /**
     * audio_main must provide R.id.recycler, because onCreate calls methods on that view without a
     * null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code, so
        // changing the parents needs no code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Both are created in onCreate. layoutManager is also used to save and restore the scroll
     * position and to jump to the current track.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 marks "not yet set". onCreate fills it once from ResourceNames.getAppNameId, and the
     * share code later passes it to ResourceNames.getAppName for the fallback text.
     */
    int accentColor = -1;

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
     * write-settings screen. The grant is read from canWriteSettings rather than from resultCode.
     * If it is granted and a request is pending, the request resumes through
     * setAsSoundWithPermission, which may still ask for storage permission. If it is refused, the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // -1 in either field means nothing is waiting, for example after the dialog was
                // cancelled while the settings screen was open.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored so playTrack never sees them.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56683");
    }

    /**
     * These two fields hold the sound type (1 to 3, the MENU_TYPE_SET_AS_* values) and the track
     * index while a permission prompt is open. They are reset to -1 on decline, on cancel, after a
     * permission result, and after the sound is set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request first, so any later callback can finish it. Without storage write
     * permission, it either shows a rationale dialog or asks the system at once. Either way it
     * uses ringtoneType (1, 2 or 3) as the permission request code, so onRequestPermissionsResult
     * can map the answer back to a sound type. With the permission already held, it maps 1, 2 and
     * 3 to the RingtoneManager ringtone, notification and alarm types and clears the pending
     * state.
     */
    private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handleDialog = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals ringtoneType here, because it was set
                                // at the top of the method before the dialog opened.
                                ActivityCompat.requestPermissions(Audio56683.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // The negative button and any other value of which both drop the
                            // pending request, so a later grant from another source does not set a
                            // sound.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), handleDialog, handleCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // A type outside 1 to 3 matches no case, so nothing is set, but the pending fields are
            // still cleared below.
            switch (ringtoneType) {
                case 1:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist and passes maxAgeMs as its
     * max-age extra. onCreate passes 24 hours or 0, and onRestart passes 24 hours. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver
     * handles.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.action.LOAD", null, this,
                Audio56683_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56683_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager to expand
     * them. It is kept in the instance state, and it decides whether onStop saves and whether
     * onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;

    /**
     * The refresh item is kept only when needRefresh is set, and its reference is stored so
     * showRefreshAction and hideRefreshAction can expand or collapse its action view. When a
     * refresh was asked for before the menu existed, refreshVisible is true and the progress is
     * shown now. The share item is pinned to the action bar when enabled and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        // needRefresh is set in onCreate for expandable playlists and is restored from the
        // instance state. Otherwise refreshItem is nulled so the show and hide calls do nothing.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * refreshItem is null until the menu is built. refreshVisible records that a refresh progress
     * was requested while refreshItem was still null. needRefresh decides whether the refresh item
     * stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshVisible;
    private boolean needRefresh;

    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and it
     * is saved in the instance state so onCreate can keep a pending or showing dialog from
     * triggering a cached load.
     */
    boolean showingTrackInfo;

    /**
     * For DLG_TRACK_INFO it copies the trackInfo* strings into the view inflated by
     * onCreateDialog. The title falls back to a "no title" string. The artist, album, year,
     * shoutcast and description sections each show their heading, divider line and text only when
     * their string is non-empty, and are set GONE otherwise. For DLG_LOADING_TRACK_INFO it starts
     * the background fetch for trackInfoItem, so every showing of the loading dialog begins a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (titleText != null) {
                    // A null title and an empty title are treated the same; either one shows the
                    // track_has_no_title string.
                    boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                    titleText.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                // showTrackInfo sets artist, album and year to "", so these three sections appear
                // only when the strings were restored with text from saved state.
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
                TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));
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
                TextView yearText = ((TextView) trackInfoView.findViewById(R.id.year_text));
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
                TextView shoutcastText = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                // This section holds the listener statistics that showTrackInfo builds from stream
                // info. It is empty, and so hidden, when no stream info was fetched.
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
                TextView descriptionText = ((TextView) trackInfoView.findViewById(R.id.description_text));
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
                        // The scroll is posted rather than done at once, so it runs after this
                        // preparation returns and the new text is in place. trackInfoScrollY is
                        // captured in onSaveInstanceState and reset to 0 for a fresh result.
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
        } else if (id == DLG_LOADING_TRACK_INFO) {
            // A null item means no lookup is pending, for example a loading dialog restored after
            // its lookup ended, so the dialog is removed and the info reported as not got. Removal is posted so it happens after
            // the current showDialog call returns.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new Audio56683TrackInfoFailedRunnable(Audio56683.this));
                }
                return;
            }
            // For live streams the fetch runs only when isDifferentFromLastHtml accepts the uri.
            // If the uri equals lastBadHtml, the dialog goes straight to showTrackInfo with
            // TrackInfo2.empty(), which shows just the item's own title and description.
            if (trackItem.type.isLiveStream()) {
                if (isDifferentFromLastHtml(trackItem.uri)) {
                    trackInfoItem = trackItem;
                    StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio56683StreamInfoListener(this, trackItem));
                    // The running task is stored so that cancelling the loading dialog and
                    // onDestroy can cancel it.
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{trackItem.uri});
                } else {
                    showTrackInfo(trackItem, TrackInfo2.empty());
                }
            } else {
                // Non-stream items are read either from the app's assets or from their uri. Both
                // paths report through an Audio56683TrackInfoCallback tied to this item.
                trackInfoItem = trackItem;
                TrackInfoCallback listener = new Audio56683TrackInfoCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        // Builds the asset path from the playlist folder: folder "tracks" and uri
                        // "a.mp3" give "tracks/a.mp3". A null or empty folder, or no playlist,
                        // leaves the bare file name.
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        final AudioItem item = trackItem;
                        if (handler != null) {
                            handler.post(new Audio56683AssetMissingRunnable(this, item));
                        }
                    }
                } else {
                    // Remote, non-live items are read with StreamInfoTask, which receives the
                    // item's uri.
                    StreamInfoTask infoTask = new StreamInfoTask(listener);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{trackItem.uri});
                }
            }
        }
    }

    /**
     * These fields hold the content of the track info dialog. showTrackInfo writes them,
     * onPrepareDialog reads them, and they are saved and restored through the instance state, so a
     * recreated activity shows the same dialog text. trackInfoScrollY is the vertical scroll of
     * the description area.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a track info fetch is pending or about to start. It is stored as a parcelable
     * in the instance state, so a recreated activity can restart the fetch when the loading dialog
     * is shown again.
     */
    AudioItem trackInfoItem;

    /**
     * trackInfoTask is the fetch currently running. trackInfoView is the content inflated for
     * DLG_TRACK_INFO, which onPrepareDialog fills and onSaveInstanceState reads the scroll
     * position from.
     */
    private PendingTask trackInfoTask;
    private View trackInfoView;

    /** The fetch of track info is over: nothing is pending. */
    static void resetTrackInfo(Audio56683 owner) {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    static void refreshTrackInfoDialog(Audio56683 owner) {
        owner.removeDialog(DLG_TRACK_INFO);
    }

    /** The dialog's text opens at its top. */
    static void updateTrackInfoViews(Audio56683 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Clears the pending state at once so a second callback cannot reuse it. The rest runs on the
     * handler's thread: it removes the loading dialog, composes the title and the statistics text,
     * stores them with the item's description, and shows DLG_TRACK_INFO. The fields must be set
     * before showDialog, because showDialog triggers onPrepareDialog, which reads them.
     */
    void showTrackInfo(final AudioItem fullItem, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_LOADING_TRACK_INFO);
                    String trackTitle;
                    String trackDescription = "";
                    // A null result, or the result that is identical by reference to
                    // TrackInfo2.empty(), shows only the item's title with an empty statistics
                    // section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackTitle = fullItem.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        // For item title "Morning Show" and song title "Track A", the dialog title
                        // becomes "Morning Show", two line separators, then "Track A". An empty
                        // song title leaves just "Morning Show".
                        String description = info.getSongTitle().length() > 0
                                ? fullItem.title + eol + eol + info.getSongTitle() : fullItem.title;
                        trackTitle = description;
                        StringBuilder descriptionBuilder = new StringBuilder();
                        // Each statistic goes on its own line: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners, then bitrate.
                        // Each line is formatted by its string resource.
                        descriptionBuilder.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        descriptionBuilder.append(eol);
                        descriptionBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        descriptionBuilder.append(eol);
                        descriptionBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        descriptionBuilder.append(eol);
                        descriptionBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        descriptionBuilder.append(eol);
                        descriptionBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackDescription = descriptionBuilder.toString();
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item itself, not from the fetched
                    // info.
                    trackInfoDescription = fullItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isDifferentFromLastHtml(fullItem.uri);
                }
            });
        }
    }

    private AudioCacheManager connectTask;
    /**
     * cacheBound is set when the cache service connects. cacheBinding is set when a bind starts.
     * Both are checked in onStart to avoid binding twice and in onStop to decide whether to
     * unbind.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * On connection it takes the service from the binder, switches the service to
     * "audio_cache.dat" and merges in "Audio56683_cache.dat". Only after these calls does it start
     * a CacheSyncTask, so the sync is issued after the merge call. The task gets this activity
     * before execute, because doInBackground reads its fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio56683_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio56683.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and connectTask are reset here. cacheService is nulled in
            // onStop, together with the binding flags.
            cacheBound = false;
            connectTask = null;
        }
    };

    /**
     * Sets the mode on the local playlist and, for SHUFFLE, reorders it. It then sets the mode on
     * the service's playlist, and reshuffles that one only when there is no local playlist or
     * hasSameOrder says the two orders differ, so a service playlist that already matches is not
     * reshuffled. Finally it retints the indicator, stores the mode name with a synchronous
     * commit, and shows the toast when the text is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null && !servicePlaylist.hasSameOrder(playlist) || playlist == null)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL puts back the plain shuffle icon in the inactive color. SHUFFLE keeps the current
     * drawable and uses the active color. Any other mode resets the icon to inactive and returns
     * before the shared color line. The colors come from applyToolbarTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then to the indicator and
     * to the preferences under REPEAT_MODE. The toast is shown only for non-empty text, so menu
     * selections, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active color. The final color filter below replaces
     * any filter set earlier in the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener serves both the OK and Cancel buttons and tells them apart by its
     * which argument. Back or a tap outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickHandler, DialogInterface.OnCancelListener cancelClickHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickHandler)
                .setNegativeButton(android.R.string.cancel, buttonClickHandler)
                .setOnCancelListener(cancelClickHandler)
                .create().show();
    }

    /**
     * Each run flips the elapsed-time view between visible and invisible, which makes the time
     * blink while playback is paused. blinkVisible starts false, so the first tick hides the text
     * and the next one shows it. resetBlink stops the blinking and forces the view visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the service is bound and its playlist isSameAs the local one. The UI updates
     * that depend on it stay idle while the service holds some other playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible: pause while this playlist is playing, play in
     * every other case. Both are looked up lazily because the controls come from a ViewStub
     * inflated in onCreate.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean active = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs in the background, going over each playlist item and making the cache records agree
     * with the files on disk and with the service's current playback. It returns true when it
     * changed any record, so onPostExecute can redraw the list. The activity field must be set
     * before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56683 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean synced = false;
            final AudioCacheService syncService = activity.cacheService;
            if (activity.playlist != null && syncService != null) {
                // keepCached depends on Wi-Fi. Off Wi-Fi, trackFileExists is false for every item,
                // so retained items lose their retention and DOWNLOADED items drop back to NONE.
                // autoDownload only needs some network connection.
                boolean keepCached = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the service's playlist the comparison item is AudioItem.empty(), so
                    // isSameTrack below can match no real row and no row is treated as the current
                    // track.
                    AudioItem trackItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled on each item, so cancelling the task in
                    // onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        boolean isTrackItem = item.isSameTrack(trackItem);
                        if (syncService.isDownloaded(uri)) {
                            CacheItem cache = syncService.getCacheItem(uri);
                            // A retained item whose file is gone, or any retained item off Wi-Fi,
                            // loses its retention.
                            if (cache.retained) {
                                boolean trackFileExists = keepCached && syncService != null &&
                                        cache.fileName != null && cache.fileName.length() > 0 &&
                                        new File(syncService.getFilePath(cache.fileName)).exists();
                                if (!trackFileExists) {
                                    syncService.setRetained(uri, false);
                                    synced = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean trackFileExists = keepCached && syncService != null &&
                                        cache.fileName != null && cache.fileName.length() > 0 &&
                                        new File(syncService.getFilePath(cache.fileName)).exists();
                                if (trackFileExists) {
                                    syncService.setRetained(uri, true);
                                } else {
                                    syncService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                            // The status checks use the cache record fetched at the top of this
                            // item, read before the updates above.
                            CacheItem.CacheState status = cache.state;
                            // Queued items start downloading only when a network is connected and
                            // the item is remote and not a live stream.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    syncService.download(uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                if (!playingSamePlaylist || !isTrackItem) {
                                    syncService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                        }
                        // The current track gets the service's live state whether or not it is
                        // downloaded: STREAMING or PLAYING while playing, PAUSED while paused.
                        // Nothing is written when the service is stopped.
                        if (playingSamePlaylist && isTrackItem) {
                            if (activity.audioService.isPlaying()) {
                                syncService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                synced = true;
                            } else if (activity.audioService.isPaused()) {
                                syncService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        if (syncService.isDownloaded(uri)) {
                            CacheItem cache = syncService.getCacheItem(uri);
                            if (cache.retained) {
                                boolean trackFileExists = keepCached && syncService != null &&
                                        cache.fileName != null && cache.fileName.length() > 0 &&
                                        new File(syncService.getFilePath(cache.fileName)).exists();
                                if (!trackFileExists) {
                                    syncService.setRetained(uri, false);
                                    synced = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean trackFileExists = keepCached && syncService != null &&
                                        cache.fileName != null && cache.fileName.length() > 0 &&
                                        new File(syncService.getFilePath(cache.fileName)).exists();
                                if (trackFileExists) {
                                    syncService.setRetained(uri, true);
                                } else {
                                    syncService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return synced;
        }

        /**
         * The result is the Boolean from doInBackground. The list is redrawn only when something
         * changed, the task was not cancelled and the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean synced = (Boolean) result;
            if (!isCancelled() && synced && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop, so a sync never outlives the cache binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound is set on connection. serviceBinding is set when a bind starts and cleared only
     * in onStop. Together they keep onStart and playTrack from binding twice.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connection it refreshes the seek bar and starts blinking if this playlist is paused. It
     * then joins the playlists. A non-empty service playlist that isSameAs the local one replaces
     * the local object, so both share one instance. An empty or missing service playlist is
     * replaced by the local one. A different non-empty playlist is left alone. Then a pending
     * auto-play runs once, and both indicators are retinted.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing one instance means index changes made by the service show up
                        // directly in this list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                }
                // Auto-play may start only when the service is stopped, or when it is paused on
                // some other playlist, so a paused track of this playlist is not restarted.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track index from the launching intent takes priority over the default
                // auto-play of track 0. Both markers are cleared so the auto-play happens at most
                // once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared. serviceBinding stays set until onStop, so onStart will not
        // start a second bind in the meantime.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Views cached after a lazy findViewById. onStop and playTrack null trackTitleView, and onStop
     * nulls seekBar, so they are looked up again later.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private SeekBar seekBar;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. On STATE_CHANGED it
     * parses the state name with valueOf, which throws for a null or unknown name, updates the
     * controls for that state, and redraws the list. The other actions move the seek bar, replace
     * the title text, or show an error message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                switch (state) {
                    // Preparing shows the pause button at once and resets the progress to 0:00,
                    // before the track has a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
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
                        resetBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so an idle "no track" message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar also schedules progressUpdater while the service is
                        // playing, which keeps the time moving without POSITION_CHANGED
                        // broadcasts.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeText(position));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text that arrives while
                // the service is stopped and the title shows something other than no_track is
                // blanked instead. For example, "Song A" arriving after a stop while the title
                // reads "Song B" gives "".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Shows a toast for each result from SetRingtoneService. A missing type extra counts as
     * TYPE_RINGTONE. Any type other than ringtone, notification or alarm makes getRingtoneTypeName
     * throw IllegalArgumentException.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * LOADED and EXPANDED both take the playlist from the manager's static slot, apply the stored
     * shuffle and repeat modes, join it with the service, and redraw. LOADED also saves the
     * playlist and refreshes the seek bar and blink; EXPANDED hides the refresh progress.
     * NOT_LOADED falls back to expanding from resources. ERROR hides the progress only for
     * ERROR_EXPANDING and ignores a missing status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced below, so it compares against the
                // old list. A service with no playlist counts as playing the same one.
                boolean playingSamePlaylist = false;
                if (audioService != null) {
                    playingSamePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio56683_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the current list and the service untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playingSamePlaylist) {
                        // playingSamePlaylist can only be true when audioService was non-null
                        // above, so this call is reached only with a service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = false;
                if (audioService != null) {
                    playingSamePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio56683_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (stringStatus == null) {
                    return;
                }
                // valueOf throws IllegalArgumentException for a status name the enum does not
                // define.
                PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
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

    // Carries the service's current track position over to a newly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both receiver branches assign playlist before calling this, so playlist and newPlaylist
        // are the same object here. When the service's playlist does not match it and is not
        // isSameAs it either, the method returns without handing it over, so the service keeps its
        // own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item there is the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri. For example, an index of 3 that no longer holds the
                    // playing track leads to the search.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            servicePosition = newPlaylist.indexOf(currentServiceItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOf(currentServiceItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // isValidIndex filters out -1 and out-of-range results, so a track missing
                    // from the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The service's playback state is copied into the new playlist, so rows can show
                // it before the next state broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist must be placed in the static shared slot before startService, because the
     * manager service reads it from there. The PLAYLIST_SAVED broadcast that follows is not acted
     * on.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.action.SAVE", null, this,
                Audio56683_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56683_playlist.json");
        Audio56683_PlaylistManager.setSharedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Local broadcasts reach only receivers in this app's process; each receiver field is
     * registered through this manager in onStart.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Sets up the controls and the list. It then restores the dialog, title and refresh state from
     * savedInstanceState and reads the auto-play extras. Finally it gets the playlist in one of
     * three ways: wait for a manager run already in progress, load the saved expandable playlist,
     * or build a fixed playlist straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio56683_activity_title);
        // The controls come from a ViewStub. setInflatedId(View.NO_ID) lets the inflated root keep
        // the id from the music_controls layout, which onToolbarSwatchReady looks up later.
        ViewStub placebo = (ViewStub) findViewById(R.id.music_controls);
        if (placebo != null) {
            placebo.setLayoutResource(R.layout.music_controls);
            placebo.setInflatedId(View.NO_ID);
            if (placebo.inflate() == null) {
                placebo.setVisibility(View.GONE);
            }
        }
        // Every control routes to onClick, which tells them apart by view id.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is required; the next calls would throw if the layout lacked it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceNames.getAppNameId(this);
        }
        // This local shadows the field. It is also true when a fetch was pending (trackInfoItem
        // restored), and together with the field it picks the load's max age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // lastBadHtml survives recreation, so the live-stream check in onPrepareDialog keeps
            // comparing against it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service connects and sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // These refresh flags let onCreateOptionsMenu and onStop behave as they did before
            // recreation.
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // "AutoPlayTrack" defaults to -1, meaning no specific track. The serviceConnection or
            // refreshPlaylistView consumes it once both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track applies only to a fresh launch that did not come from a
        // notification. A rotation has savedInstanceState and so does not auto-play.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver. Expandability is computed only on a first
        // creation, because a restore brings it back from the bundle.
        if (Audio56683_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio56683_track_types, R.array.Audio56683_track_files);
            }
            if (Audio56683_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // 24 * 60 * 60 * 1000L is 86,400,000 ms, one day. The max age drops to 0 when the
            // field or the local says a dialog was showing or a fetch was pending.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56683_track_types, R.array.Audio56683_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays and shown directly, so no manager broadcast is involved. It uses
                // the same key as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio56683/playlist_18";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio56683_track_files,
                        R.array.Audio56683_track_titles, R.array.Audio56683_track_descriptions,
                        R.array.Audio56683_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored in displayRotation, which stays -1 when no display is
            // returned.
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTint to take the colors from the toolbar theme instead of a given
        // accent.
        applyToolbarTint(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Codes 1, 2 and 3 are the sound types that setAsSoundWithPermission used as request codes.
     * The sound is set only when the first result is granted, for the track in pendingTrackIndex.
     * For example, code 2 granted sets a notification sound. The pending state is cleared after
     * every result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system write-settings screen
     * for this app's package with request code 50, and onActivityResult resumes the request from
     * there. Cancel, Back or any other button drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener handleDialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), handleDialog, handleCancel);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * DLG_TRACK_INFO inflates a fresh view each time it is created and keeps it in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. Its OK and cancel handlers both clear
     * showingTrackInfo. DLG_LOADING_TRACK_INFO is an indeterminate progress dialog whose content
     * is driven by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
            case DLG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running fetch with interruption and clears the pending
                // item. It also removes the dialog, so the next showing creates it again and
                // onPrepareDialog starts a new fetch. With no task running, cancelling leaves the
                // state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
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
     * Saving the scroll position here, not only in onStop, keeps it when the screen is merely
     * covered and later destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * autoPlayPending asks for track 0 and autoPlayTrack for a specific index, -1 meaning none.
     * Whichever of the service connection and refreshPlaylistView first has both a playlist and a
     * service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Handled items return true; anything unhandled goes to the base class. The share item prefers
     * the service's now-playing text plus the track uri when the track is shareable. Without a
     * service track it describes the playlist's current item, and as a last resort it names the
     * app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean haveItem = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or shows a toast when there is
                // no playlist or no current index.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                haveItem = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio56683");
                haveItem = true;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else {
                    // With no service track, the playlist's current index stands in for the
                    // playing track, so sharing still works before playback starts.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                haveItem = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    haveItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    haveItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    haveItem = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                haveItem = true;
                break;
        }
        return haveItem || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the stored mode: SEQUENTIAL checks shuffle_mode_off,
        // and every other mode checks shuffle_mode_on.
        MenuItem shuffleModes = menu.findItem(R.id.shuffle_mode);
        if (shuffleModes != null) {
            SubMenu subMenu = shuffleModes.getSubMenu();
            if (subMenu != null) {
                boolean isAscending = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem active = subMenu.findItem(isAscending ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (active != null) {
                    active.setChecked(true);
                }
            }
        }
        MenuItem repeatModes = menu.findItem(R.id.repeat_mode);
        if (repeatModes != null) {
            SubMenu subMenu = repeatModes.getSubMenu();
            if (subMenu != null) {
                // Starts from repeat_mode_off, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks the "off" entry.
                int active = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        active = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        active = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem activeItem = subMenu.findItem(active);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the local playlist to the service and starts it at the playlist's current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56683");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it is playing this playlist. Otherwise
            // they just move the local current index and redraw, and with no playlist they show an
            // error toast.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting
            // each new mode.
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
                default:
                    break;
            }
        }
    }

    /**
     * The mode preferences live in a named file, separate from the activity-private getPreferences
     * file that saveListPosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadShuffleMode yields null only when getPrefs does, because a
     * missing key defaults to SEQUENTIAL, so the fallback chain to the playlist and the service is
     * reached only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored value first, then the playlist, the service, and
     * finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
            // constant.
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Both the seek bar and these labels are in milliseconds, so positions pass to TimeFormatter
     * unchanged.
     */
    private String getTimeText(int msec) {
        return TimeFormatter.format(msec);
    }

    /**
     * statusText is recorded even when the view is missing, because receivers compare against it
     * and onSaveInstanceState stores it.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The last text given to the title line; it is compared with no_track to decide whether a stop
     * or new text may overwrite it.
     */
    private String statusText;

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service is missing or holds another
     * playlist, it disables the bar, zeroes both times, shows no_track, stops the blink and
     * redraws the list. Otherwise it sets the bar's range to the track duration, restores position
     * and times, schedules progressUpdater while playing, attaches the drag listener, and sets the
     * play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // Service text replaces the title only when there is none yet or it reads no_track, so
            // an error message or restored status is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int offset = audioService.getCurrentPosition();
            // -1 means the service has no position, which shows as 0 and 0:00. A duration of -1
            // likewise shows a total of 0:00.
            if (offset != -1) {
                seekBar.setProgress(offset);
                setCurrentTimeText(getTimeText(offset));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int streamDuration = audioService.getDuration();
            String totalTimeText = streamDuration != -1 ? getTimeText(streamDuration) : "0:00";
            setTotalTimeText(totalTimeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only while the service plays this playlist; the
                // time label follows the drag in either case.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(getTimeText(progress));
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
    }

    /**
     * Keys in the getPrefs file holding the ShuffleMode and RepeatMode names.
     */
    static final private String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final private String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Does nothing until currentTimeView has been looked up, since there is then no visible blink
     * to undo.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the bar and time once per second while the service is playing and stops rescheduling
     * itself as soon as it is not. A position of -1 shows the text 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(getTimeText(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Sets the local current index first, then reads the item through the adapter. An index the
     * adapter cannot resolve stops here without playing. With a service, it hands over the
     * playlist, starts the play action for that index, and forgets the title view so it is looked
     * up again. If the service is not bound, it binds with the same intent; otherwise it refreshes
     * the seek bar.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Each entry uses its menu type as the group id and the track index as the item id, which is
     * how onContextItemSelected gets both back. The info entry needs a real item, and the ringtone
     * entry also needs telephony. The cache service may add its own entries for the item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TYPE_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_TYPE_SET_AS_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_TYPE_SET_AS_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_TYPE_SET_AS_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_TYPE_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
            if (item != null && cacheService != null) {
                cacheService.addMenuItems(menu, item, itemIndex);
            }
        }
    }

    /**
     * Types 1 to 3 double as the pendingRequestCode values and as the storage permission request
     * codes.
     */
    private static final int MENU_TYPE_SET_AS_RINGTONE = 1;

    private static final int MENU_TYPE_SET_AS_NOTIFICATION = 2;

    private static final int MENU_TYPE_SET_AS_ALARM = 3;
    private static final int MENU_TYPE_SHARE = 4;
    private static final int MENU_TYPE_INFO = 6;

    /**
     * Builds "Title (album, artist, year)" from the parts that are present, then appends the uri
     * when the item is shareable, and wraps the result in the listening_to string. For example,
     * title "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)". An
     * untitled item uses its uri alone, and an empty result is returned as "" so callers can fall
     * back.
     */
    private String describeItem(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String albumTitle = item.title;
            if (albumTitle != null && albumTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackTitle = albumTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = albumTitle + " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    /**
     * The item id carries the track index and the group id the menu type, as set in
     * onCreateItemContextMenu. An id of -1 belongs to another menu and goes to super. Cases that
     * finish return true, including ones that did nothing because of a guard, and unknown types go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuType = menuItem.getGroupId();
        switch (menuType) {
            case MENU_TYPE_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // the loading dialog reads it to start the fetch.
                        trackInfoItem = item;
                        showDialog(DLG_LOADING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_TYPE_SET_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    // Sound entries first secure the system write-settings permission, and
                    // setAsSoundWithPermission then secures storage permission before the sound is
                    // set.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_TYPE_SET_AS_RINGTONE, index);
                    } else {
                        setAsSoundWithPermission(MENU_TYPE_SET_AS_RINGTONE, index);
                    }
                }
                break;
            }
            case MENU_TYPE_SET_AS_NOTIFICATION: {
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_TYPE_SET_AS_NOTIFICATION, index);
                    } else {
                        setAsSoundWithPermission(MENU_TYPE_SET_AS_NOTIFICATION, index);
                    }
                }
                break;
            }
            case MENU_TYPE_SET_AS_ALARM: {
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_TYPE_SET_AS_ALARM, index);
                    } else {
                        setAsSoundWithPermission(MENU_TYPE_SET_AS_ALARM, index);
                    }
                }
                break;
            }
            case MENU_TYPE_SHARE: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // An item that describes to "" is shared as "listening to" plus the
                            // app name instead.
                            String shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceNames.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case MENU_TYPE_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Only remote, non-live items can be downloaded and then played this way.
                    if ((item == null) || !item.isRemote() || item.type.isLiveStream()) {
                        break;
                    }
                    // Every PendingIntent gets its own request code from RequestCodes.next(), so
                    // the play intent and the nested load intent are separate entries rather than
                    // replacing each other.
                    int requestCode = RequestCodes.next();
                    Playlist playlistForThisItem = playlist;
                    String title = item.title;
                    Intent pendingIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null, this, AudioService.class);
                    pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
                    pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                    if (playlistForThisItem != null) {
                        pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", playlistForThisItem.id);
                    }
                    pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio56683_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", title);
                    }
                    // The play intent carries a PendingIntent that reloads this playlist file,
                    // alongside the playlist id and the manager prefix.
                    Intent loadIntent = Audio56683_PlaylistManager.createLoadIntent(this, "Audio56683_playlist.json");
                    pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, pendingIntent, 0);
                    if (playIntent != null) {
                        // The download is started with the play intent attached, through the bound
                        // cache service when there is one, or otherwise with a DOWNLOAD intent to
                        // AudioCacheService carrying the uri, the autoplay flag and the play
                        // intent.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, playIntent);
                        } else {
                            pendingIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item.uri);
                            pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
                            pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", playIntent);
                            startService(pendingIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio56683");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case MENU_TYPE_PLAY_TRACK:
            case MENU_TYPE_PLAY_TRACK_ALT: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio56683");
                break;
            }
            case MENU_TYPE_PAUSE: {
                // Pause and stop act only on the current track of the playlist the service is
                // playing; any other row leaves the service alone.
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(index)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setKeepPosition(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            case MENU_TYPE_STOP: {
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(index)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setKeepPosition(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            case MENU_TYPE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item == null) || !item.isRemote() || item.type.isLiveStream()) {
                        break;
                    }
                    // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                    // autoplay off is sent to AudioCacheService.
                    if (cacheService != null) {
                        cacheService.download(item.uri);
                    } else {
                        final Intent pendingIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item.uri);
                        pendingIntent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
                        startService(pendingIntent);
                    }
                }
                break;
            }
            case MENU_TYPE_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case MENU_TYPE_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Without a bound cache service, deletion is requested through a DELETE
                        // intent carrying the uri.
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case MENU_TYPE_RESET: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    // For the track the service is playing from this playlist, it seeks to 0 and
                    // clears the stored progress. For any other track it only clears the stored
                    // progress, which needs the cache service. The list is redrawn when either
                    // happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    static final private int MENU_TYPE_PLAY = 11;
    static final private int MENU_TYPE_DOWNLOAD = 12;
    static final private int MENU_TYPE_CANCEL_DOWNLOAD = 13;
    static final private int MENU_TYPE_PLAY_TRACK = 14;
    static final private int MENU_TYPE_PLAY_TRACK_ALT = 15;
    static final private int MENU_TYPE_PAUSE = 16;
    static final private int MENU_TYPE_STOP = 17;
    static final private int MENU_TYPE_RESET = 18;
    static final private int MENU_TYPE_DELETE_CACHE = 19;

    /**
     * Feature switches, all on by default. Each one gates both the context menu entry that offers
     * a feature and the handler that performs it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;
    /**
     * One toast is reused, so quick toggles of shuffle or repeat replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same value; applyToolbarTint replaces them from the toolbar theme
     * or the swatch text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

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
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its result comes
     * back to SetRingtoneReceiver.
     */
    private void setItemAsRingtone(int id, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
        // reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    private boolean canWriteSettings() {
        // The system write-settings grant exists only from API 23 (M), so earlier versions report
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException with the value in the message.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * A null url gives false. For example, with lastBadHtml "u1", the uri "u2" gives true and "u1"
     * gives false. While lastBadHtml is null, any non-null url gives true.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean different = url != null && !url.equals(lastBadHtml);
        return different;
    }

    /**
     * Volatile, so writes from another thread are seen by the UI thread. It is saved and restored
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * An accent of -1 takes the active color from the toolbar theme's text color; if the theme
     * attribute does not resolve, activeColor keeps its previous value. The inactive color is
     * derived from the active one through the theme, or equals it without a theme. The transport
     * buttons and time texts get the active color; the shuffle and repeat indicators start
     * inactive until their update methods retint them.
     */
    private void applyToolbarTint(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context wrapper = ThemeUtils.getThemeFor(this, toolbarTheme);
                accent = ThemeUtils.getTextColor(wrapper);
                this.activeColor = accent;
            }
        } else {
            this.activeColor = accent;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context wrapper = ThemeUtils.getThemeFor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(wrapper, activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that, refreshVisible
     * records the request so onCreateOptionsMenu can show it once the item is created.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshVisible = pending;
    }

    /**
     * refreshVisible is cleared even without a menu item, so a deferred request is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshVisible = false;
    }

    /**
     * Holds the last swatch color applied as the controls' background.
     */
    private int swatchColor;

    /**
     * A swatch of -1 leaves the controls' background alone. The title text color is always passed
     * on, so -1 there falls back to the theme colors in applyToolbarTint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = ((LinearLayout) findViewById(R.id.music_controls));
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTint(titleTextColor);
    }

    /**
     * Places an expander-built playlist with the current modes in the manager's static slot, then
     * sends the resource ids of the files, titles, descriptions and types arrays, asking the
     * manager to save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio56683_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio56683/playlist_18";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio56683_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56683_track_files);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56683_track_titles);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56683_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56683_track_types);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56683_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the scroll position. With a service bound, a pending auto-play runs under the same rules as
     * on service connection. autoPlayPending is cleared only when one of the two auto-play
     * branches ran.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio56683));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Only expandable playlists are refreshed on return. A playlist last EXPANDED is expanded
     * again, and a SAVED one is reloaded with a one-day max age. Any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio56683_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible or the list is empty,
     * together with the player state name and the current index. All go into the activity-private
     * preferences file.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (lastIndex == -1) {
            lastIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", lastIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        // Reads the same activity-private file that saveListPosition writes; with nothing saved,
        // the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The keys must match the ones onCreate reads. The scroll position is taken from the live view
     * only while the info dialog is showing; otherwise the last stored value is written back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog ids for onCreateDialog and onPrepareDialog: the info dialog itself and the progress
     * dialog shown while its data loads.
     */
    private static final int DLG_TRACK_INFO = 2;

    private static final int DLG_LOADING_TRACK_INFO = 3;

    /**
     * Binds the audio service with a START action and the cache service, each only when not
     * already bound or binding. Then it registers the three local receivers that onStop
     * unregisters. updateSeekBar shows the idle state until the audio service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app444886.Audio56683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and resets their flags, unregisters the
     * receivers, and drops cached views. audioService itself stays set until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio56683_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The list shown on screen. After the service connects it may be the very object the service
     * plays from.
     */
    private Playlist playlist;

    /**
     * Cancels a running track info fetch so it cannot report back after the activity is gone.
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
}
