package com.mivorio.dev378700.app444886;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists its playlist, kept by Audio56692_PlaylistManager, and shows a track's info from a row's
 * context menu through the pieces TrackInfoListener, TrackInfoDialogCallback, ShowTrackInfoTask
 * and TrackInfoErrorTask.
 */
public class Audio56692 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {
    private static final String MANAGER = "com.mivorio.dev378700.app444886.Audio56692.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";

    /** Expands the playlist when none is saved or it is stale, and shows what the manager gives. */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = Audio56692_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshPlaylistView();
                }
                // An expanded list is saved by the manager itself; a loaded one is written back.
                if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action))
                    endRefreshProgress();
                else if (loaded != null)
                    savePlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
                    endRefreshProgress();
            }
        }
    }

    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    private final Handler mainHandler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private View trackInfoView;
    private int trackInfoScrollY;
    AudioItem pendingItem;
    PendingTask pendingTask;
    boolean trackInfoRequested;
    volatile String trackInfoError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56692_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio56692_activity_title);
        recyclerView = findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoError = savedInstanceState.getString("TrackInfoError");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackTitle");
            trackInfoArtist = savedInstanceState.getString("TrackArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackAlbum");
            trackInfoGenre = savedInstanceState.getString("TrackGenre");
            trackInfoComment = savedInstanceState.getString("TrackShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        if (!Audio56692_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved list up to a day old is used, or any saved list while track info is restored.
            Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio56692_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", "Audio56692_playlist.json");
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (trackInfoRequested || pendingItem != null) ? 0 : 86400000L);
            startService(intent);
        } else if (Audio56692_PlaylistManager.isExpanding(this))
            beginRefreshProgress();
    }

    public void onStart() {
        super.onStart();
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(MANAGER + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    public void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        endRefreshProgress();
    }

    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("TrackInfoError", trackInfoError);
        outState.putBoolean("ShowingTrackInfo", trackInfoRequested);
        if (trackInfoRequested && trackInfoView != null)
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        outState.putString("TrackTitle", trackInfoTitle);
        outState.putString("TrackArtist", trackInfoArtist);
        outState.putString("TrackAlbum", trackInfoAlbum);
        outState.putString("TrackGenre", trackInfoGenre);
        outState.putString("TrackShoutcast", trackInfoComment);
        outState.putString("TrackDescription", trackInfoDescription);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // While the playlist is expanded, a progress bar stands in the refresh item's place.
        refreshItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh).setActionView(new ProgressBar(this));
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if (startProgressWhenReady)
            beginRefreshProgress();
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Dialog 2 shows track info, and dialog 3 is shown while that info is fetched. */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The pieces fill a genre where the others have a year.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.genre);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoRequested = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoRequested = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            dismissProgress();
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** Dialog 2 shows the fields that have text; dialog 3 starts the fetch of pendingItem's info. */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && trackInfoRequested && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoGenre);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoComment);
            showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3 && pendingItem != null) {
            final AudioItem item = pendingItem;
            if (item.type.isLiveStream()) {
                // A stream whose server failed last time shows the item's own title and description.
                if (!item.uri.equals(trackInfoError)) {
                    StreamInfoTask2 task = new StreamInfoTask2(new TrackInfoListener(this, item));
                    pendingTask = task;
                    task.execute(item.uri);
                } else
                    onTrackInfoResult(item, TrackInfo2.empty());
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoDialogCallback(this, item));
                pendingTask = task;
                try {
                    task.execute(getAssets().openFd(item.uri));
                } catch (IOException e) {
                    dismissProgress();
                    mainHandler.post(new ShowTrackInfoTask(this, item));
                }
            } else {
                StreamInfoTask task = new StreamInfoTask(new TrackInfoDialogCallback(this, item));
                pendingTask = task;
                task.execute(item.uri);
            }
        } else if (id == 3) {
            // Nothing to fetch: the dialog goes once the show call has returned.
            mainHandler.post(new TrackInfoErrorTask(this));
        }
    }

    /** A field of the track info dialog shows, with its heading and line, only when it has text. */
    private void showTrackInfoField(int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** The fetch of track info is over: nothing is pending. */
    void dismissProgress() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void runPendingTask() {
        removeDialog(2);
    }

    /** The dialog's text opens at its top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's server figures, or only the item's own title and description when
     * info is TrackInfo2.empty(). Posted, so it runs on the main thread whichever thread calls.
     */
    void onTrackInfoResult(final AudioItem item, final TrackInfo2 info) {
        dismissProgress();
        mainHandler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                String p = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoComment = "";
                if (info != null && info != TrackInfo2.empty()) {
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + p + p + info.getSongTitle();
                    trackInfoComment = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + p +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + p +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + p +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + p +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoGenre = "";
                trackInfoDescription = item.description;
                updateTrackInfo();
                trackInfoRequested = true;
                showDialog(2);
            }
        });
    }

    private void beginRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void endRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /** The manager expands the screen's arrays into a new playlist and saves it. */
    private void expandPlaylist() {
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio56692_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = getClass().getName();
        Audio56692_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio56692_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio56692_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio56692_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio56692_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Audio56692_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio56692_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Audio56692_playlist.json");
        Audio56692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, null, this, playlist, R.layout.audio_list_row_audio56665));
        else
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }

    /**
     * Fills the owner's track info fields from a lookup result and then shows dialog 2.
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback
    {
    	final Audio56692 owner;
    	final AudioItem item;
	
    	TrackInfoDialogCallback(Audio56692 _owner, AudioItem _item)
    	{
    		owner = _owner;
    		item = _item;
    	}
	
    	@Override
    	public final void onTrackInfo(TrackInfo info)
    	{
    	    // Dialog 3 and the progress indicator are removed before dialog 2 is shown.
    	    owner.removeDialog(3);
    	    owner.dismissProgress();
		
    	    owner.trackInfoTitle = item.title;
		
    	    // With no result, artist, album and genre are blank instead of null.
    	    if (null == info)
    	    {
    	        owner.trackInfoArtist = "";
    	    	owner.trackInfoAlbum = "";
    	    	owner.trackInfoGenre = "";
    	    }
    	    else
    	    {
    	    	owner.trackInfoArtist = info.artist;
    	    	owner.trackInfoAlbum = info.album;
    	    	owner.trackInfoGenre = info.genre;
    		}
		
    		owner.trackInfoComment = "";
    	    owner.trackInfoDescription = item.description;
    	    owner.updateTrackInfo();
    	    owner.trackInfoRequested = true;
    	    owner.runPendingTask();
    	    owner.showDialog(2);
        }
    }

    /**
     * Shows track info using only the item's title and description, with every other field blank.
     */
    static final class ShowTrackInfoTask implements Runnable
    {
    	final AudioItem item;
    	final Audio56692 owner;
	
    	ShowTrackInfoTask(Audio56692 src, AudioItem _item)
    	{
    		owner = src;
    		item = _item;
    	}
	
    	@Override
    	public final void run()
    	{
    		owner.removeDialog(3);
    		owner.dismissProgress();
    		// The pending task runs before the fields are filled in, unlike in
    		// TrackInfoDialogCallback.
    		owner.runPendingTask();
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoGenre = "";
    		owner.trackInfoComment = "";
    		owner.trackInfoDescription = item.description;
    		owner.updateTrackInfo();
    		owner.trackInfoRequested = true;
    		owner.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and reports that the track info could not be fetched.
     */
    static final class TrackInfoErrorTask implements Runnable
    {
    	final Audio56692 owner;
	
    	TrackInfoErrorTask(Audio56692 src)
    	{
    		owner = src;
    	}

    	@Override
    	public final void run()
        {
        	owner.removeDialog(3);
        	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
