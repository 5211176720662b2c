/*
 * Lists a playlist that a separate manager service loads from a saved file, expands from resource
 * arrays and saves, and shows a track's info in dialogs opened from a row's context menu. onCreate
 * asks the manager to load, and the receiver registered in onStart reacts to its broadcasts: it
 * shows the manager's playlist, writes a loaded one back, asks for an expansion when nothing was
 * loaded, or stops the refresh spinner. Choosing track info stores the row's item in pendingItem
 * and shows dialog 3. Preparing that dialog starts one of three background tasks according to the
 * item's kind, and their results come back through the subclass's callbacks or showTrackInfo,
 * which fills the fields and shows dialog 2. Track info state is carried across recreation in the
 * saved instance state.
 */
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

import java.io.IOException;

/**
 * A screen that lists its playlist, kept by its playlist manager Audio566xx_PlaylistManager, and
 * shows a track's info from a row's context menu through its track-info pieces: the screens that
 * the first commit holds only in pieces. A screen names its manager, its resources and its pieces.
 */
public abstract class PlaylistInfoActivity extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {
    /** The start of the playlist manager's actions and broadcasts. */
    private final String managerPrefix = "com.mivorio.dev378700.app444886." + getClass().getSimpleName() + ".PlaylistManager.";
    /**
     * Unlike managerPrefix, the extras' prefix does not include the class name, so every subclass
     * uses the same extra keys while sending its own actions.
     */
    private static final String EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";

    /** Expands the playlist when none is saved or it is stale, and shows what the manager gives. */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for local broadcasts, so it may touch the views and fields
         * directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load and an expansion take the same path: the manager's current list replaces the
            // shown one.
            if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action) || (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // When this is null, the list on screen stays as it was and nothing is saved.
                Playlist loaded = getManagerPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshPlaylistView();
                }
                // An expanded list is saved by the manager itself; a loaded one is written back.
                if ((managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
                    endRefreshProgress();
                else if (loaded != null)
                    savePlaylist();
            } else if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved list exists, so the list is rebuilt from the resource arrays,
                // which also starts the spinner.
                expandPlaylist();
            } else if ((managerPrefix + "broadcast.ERROR").equals(action)) {
                // The status is carried as an enum name and turned back with valueOf. Only a
                // failed expansion stops the spinner, because loading never starts it.
                String status = intent.getStringExtra(EXTRA + "STATUS");
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
                    endRefreshProgress();
            }
        }
    }

    /**
     * Static, so one checker is shared by every instance of every subclass.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; background callbacks use it to reach the views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set in onCreate; used to register and unregister the receiver in onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onStart and onStop; it also serves as the "registered" flag, so
     * registration cannot happen twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list on screen, replaced only by a non-null list taken from the manager.
     */
    private Playlist playlist;
    /**
     * Null until the options menu is built; the spinner helpers check it before touching the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * The scroll offset of dialog 2's text, restored after recreation and reset to 0 for fresh
     * info.
     */
    private int trackInfoScrollY;
    /**
     * Null until dialog 2 is first created, and replaced whenever removeDialog(2) forces that
     * dialog to be built again.
     */
    View trackInfoView;
    /**
     * The item whose info is being fetched; set from the context menu and cleared by
     * resetTrackInfoProgress. Dialog 3 uses it to decide what to start.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when the screen is destroyed or dialog 3 is cancelled.
     */
    PendingTask pendingTask;
    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled; it decides whether
     * that dialog is refilled and whether its scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream item's uri so that its status page is not fetched again; volatile, so
     * a write from another thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * These strings are the text that dialog 2 shows. They are saved and restored with the
     * instance state, so a recreated screen can fill the dialog again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The screen's playlist manager, as its code names it. */
    abstract Class<?> getPlaylistManager();

    /**
     * Read after the manager's broadcasts and in onStart; null means the manager holds no list.
     */
    abstract Playlist getManagerPlaylist();

    /**
     * Sets the list that the manager acts on: the list to write before SAVE, and the expander's
     * list before EXPAND.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /** Whether the manager is loading or expanding the playlist. */
    abstract boolean isManagerLoading();

    /**
     * Read in onCreate and onStart so that the spinner reflects an expansion already running.
     */
    abstract boolean isManagerExpanding();

    /**
     * Used for both the toolbar title and the analytics title.
     */
    abstract int getTitleId();

    /** The track files, titles, descriptions and types arrays. */
    abstract int[] getTrackArrayIds();

    /**
     * The screen's pieces: a live stream's listener, the tags' callback, and the runnables for a
     * bundled sound that can't be opened and for nothing pending.
     */
    abstract AudioCallbacks.AudioListener newStreamInfoListener(AudioItem item);

    /**
     * Receives the tags read by AssetInfoTask or StreamInfoTask for the item.
     */
    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    /**
     * Posted to the main thread when the bundled file of an asset item cannot be opened.
     */
    abstract Runnable newAssetMissingRunnable(AudioItem item);

    /**
     * Posted when dialog 3 is prepared with no pending item.
     */
    abstract Runnable newNothingPendingRunnable();

    protected String getActivityTitleForAnalytics() {
        return getString(getTitleId());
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

    /**
     * Builds the list view, restores track info state, then asks the manager for the saved list
     * unless a load is already running.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleId());
        recyclerView = findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
            // A non-null value means a fetch was under way at save time. onSaveInstanceState runs
            // before onDestroy clears the field, so the value survives recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackTitle");
            trackInfoArtist = savedInstanceState.getString("TrackArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackAlbum");
            trackInfoYear = savedInstanceState.getString("TrackYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackDescription");
            // Defaults to 0, the top, when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        // If a load is already running, no second LOAD is sent; its broadcast reaches the receiver
        // once onStart registers it.
        if (!isManagerLoading()) {
            // A saved list up to a day old is used, or any saved list while track info is restored.
            Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, getPlaylistManager());
            // The file name comes from the subclass, so a subclass named Foo uses
            // "Foo_playlist.json". LOAD, EXPAND and SAVE all name the same file.
            intent.putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (showingTrackInfo || pendingItem != null) ? 0 : 86400000L);
            startService(intent);
        } else if (isManagerExpanding())
            beginRefreshProgress();
    }

    /**
     * Broadcasts sent while the screen was stopped were missed, so the manager's state is read
     * again after registering.
     */
    public void onStart() {
        super.onStart();
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(managerPrefix + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(managerPrefix + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            if (isManagerExpanding())
                beginRefreshProgress();
            else if (!isManagerLoading()) {
                endRefreshProgress();
                Playlist loaded = getManagerPlaylist();
                // The objects are compared by identity, so the view is rebuilt only when the
                // manager holds a different list object.
                if (loaded != null && loaded != playlist) {
                    playlist = loaded;
                    refreshPlaylistView();
                }
            }
        }
    }

    public void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The spinner is always collapsed here; onStart shows it again if an expansion is still
        // running.
        endRefreshProgress();
    }

    public void onDestroy() {
        if (pendingTask != null) {
            // cancel(true) may interrupt the task's thread. Clearing both fields keeps later calls
            // from referring to a destroyed screen.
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
        outState.putString("LastBadHtml", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is up, since only then does its view hold
        // a real position.
        if (showingTrackInfo && trackInfoView != null)
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        outState.putString("TrackTitle", trackInfoTitle);
        outState.putString("TrackArtist", trackInfoArtist);
        outState.putString("TrackAlbum", trackInfoAlbum);
        outState.putString("TrackYear", trackInfoYear);
        outState.putString("TrackShoutcast", trackInfoShoutcast);
        outState.putString("TrackDescription", trackInfoDescription);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // While the playlist is expanded, a progress bar stands in the refresh item's place.
        refreshItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh).setActionView(new ProgressBar(this));
        // The collapse-action-view flag makes expandActionView show the ProgressBar in place of
        // the item and collapseActionView hide it.
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // A spinner was asked for before the menu existed.
        if (startProgressWhenReady)
            beginRefreshProgress();
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Rebuilds the list from the arrays whatever the age of the saved one.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An index out of range, or no list at all, leaves the menu without a header or items.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 marks the track info item, and the item id holds the row position, which
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // The position is looked up again, because the list may have been replaced since the menu
        // opened.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
            pendingItem = playlist.getItem(item.getItemId());
            // Dialog 3 is created once and prepared on each showing; the fetch starts in
            // onPrepareDialog.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Dialog 2 shows track info, and dialog 3 is shown while that info is fetched. */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A new view is inflated each time the dialog is created, which happens again
                // after prepareTrackInfoDialog removes it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
                        // Only a running fetch is cancelled. The state is reset and the dialog
                        // removed, so the next showing builds it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            resetTrackInfoProgress();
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
        // Refilled only while info is being shown. The scroll is posted so that it runs after the
        // layout has measured the text.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            showTrackInfoFields();
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3 && pendingItem != null) {
            // The final copy lets the callbacks keep this item even if pendingItem is later
            // cleared.
            final AudioItem item = pendingItem;
            if (item.type.isLiveStream()) {
                // A stream whose server failed last time shows the item's own title and description.
                if (!item.uri.equals(lastBadHtml)) {
                    StreamInfoTask2 task = new StreamInfoTask2(newStreamInfoListener(item));
                    pendingTask = task;
                    // The task is stored before it starts, so cancelling dialog 3 or destroying
                    // the screen can stop it.
                    task.execute(item.uri);
                } else
                    showTrackInfo(item, TrackInfo2.empty());
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
                pendingTask = task;
                try {
                    // openFd throws IOException when the asset cannot be opened; the task then
                    // never runs, the state is cleared and the missing-asset piece is posted.
                    task.execute(getAssets().openFd(item.uri));
                } catch (IOException e) {
                    resetTrackInfoProgress();
                    mainHandler.post(newAssetMissingRunnable(item));
                }
            } else {
                StreamInfoTask task = new StreamInfoTask(newTrackInfoCallback(item));
                pendingTask = task;
                // Any other item is read as a remote file through its uri.
                task.execute(item.uri);
            }
        } else if (id == 3) {
            // Nothing to fetch: the dialog goes once the show call has returned.
            mainHandler.post(newNothingPendingRunnable());
        }
    }

    /** Fills the track info dialog's fields from what the pieces keep. */
    void showTrackInfoFields() {
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        // The remaining fields use the same rule: heading, line and text are hidden together when
        // the value is null or empty.
        showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    /** A field of the track info dialog shows, with its heading and line, only when it has text. */
    void showTrackInfoField(int headingId, int lineId, int textId, String text) {
        // For example, an empty year string hides the year heading, its line and its text, leaving
        // no blank gap.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** The fetch of track info is over: nothing is pending. */
    void resetTrackInfoProgress() {
        // Both are cleared together; with pendingItem null, a later preparation of dialog 3 posts
        // the nothing-pending piece.
        pendingTask = null;
        pendingItem = null;
    }

    /** The track info dialog is built anew for its next showing. */
    void prepareTrackInfoDialog() {
        // Dropping the cached dialog makes the next showDialog(2) call onCreateDialog and inflate
        // a new view.
        removeDialog(2);
    }

    /** The dialog's text opens at its top. */
    void applyTrackInfoToViews() {
        // New info opens at the top; a restored offset is kept only when no new info has been
        // shown since.
        trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's server figures, or only the item's own title and description when
     * info is TrackInfo2.empty(). Posted, so it runs on the main thread whichever thread calls.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared at once on the calling thread, before the posted work runs.
        resetTrackInfoProgress();
        mainHandler.post(new Runnable() {
            public void run() {
                // The progress dialog is removed, not dismissed, so the next fetch creates it
                // again with its cancel listener.
                removeDialog(3);
                String p = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // An empty() result is recognised by identity, as is null; either one leaves only
                // the item's own title and description.
                if (info != null && info != TrackInfo2.empty()) {
                    // The song title is appended after a blank line, so item title "Radio" and
                    // song title "Tune" give "Radio", two separators, then "Tune".
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + p + p + info.getSongTitle();
                    // A non-zero online value shows as online; the figures are joined with the
                    // platform line separator.
                    trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + p +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + p +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + p +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + p +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A stream has no artist, album or year, so these are emptied to hide the fields
                // left by earlier info.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                applyTrackInfoToViews();
                // Set before showDialog, so onPrepareDialog fills the fields.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    private void beginRefreshProgress() {
        // Without a menu, the request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void endRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        // Cleared even when no menu exists, so a menu built later does not start a spinner that is
        // no longer wanted.
        startProgressWhenReady = false;
    }

    /** The manager expands the screen's arrays into a new playlist and saves it. */
    private void expandPlaylist() {
        // The application context is used as the intent's context, so the intent holds no
        // reference to this activity.
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, getApplicationContext(), getPlaylistManager());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = getClass().getName();
        // Before expansion starts, the manager is handed a list built by a fresh expander whose id
        // is this class's full name.
        setManagerPlaylist(expander.build());
        // Read as files, titles, descriptions and types, in that order; the array needs at least
        // four entries.
        int[] arrays = getTrackArrayIds();
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
        // The manager saves the expanded list itself, which is why the receiver does not save on
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent(managerPrefix + "action.SAVE", null, this, getPlaylistManager());
        intent.putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
        // The SAVE intent carries only the file name, so the list reaches the manager through this
        // call first.
        setManagerPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The first list creates the adapter, and later lists are handed to the same adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, null, this, playlist, R.layout.audio_list_row_audio56665));
        else
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }
}
