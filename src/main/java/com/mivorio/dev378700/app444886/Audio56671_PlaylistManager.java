/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports outcomes as local broadcasts whose actions start
 * with getPrefix(). Every state change goes through setStatus, which updates the volatile status
 * field and also persists it to shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read it without a service instance. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE then use as their input. A CANCEL intent is
 * acted on in onStartCommand on the main thread: it flags the service and marks the active loader
 * or expander, and the worker checks those flags after each step.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56671_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and the static accessors; a successful LOAD or EXPAND replaces it,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist                                   currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the loader of the latest load or save, so cancelling marks
     * whichever of these is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last value passed to setStatus; broadcasts send its name, and onDestroy checks
     * it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared afterwards, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean                                  cancelled;
    private LocalBroadcastManager                             broadcastManager;


    /**
     * Returns the read playlist, with status FRESH, when the load succeeds and passes the age
     * check; otherwise returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING when the loader reports that it was cancelled or failed.
     */
    private Playlist loadPlaylist(String assetName, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when this request started,
                // against the timestamp the loader reports.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, assetName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = currentTimeMillis - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    final boolean stale = (maxAgeMillis > 0) && ((age < 0L) || (age > maxAgeMillis));
                    // Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age exceeds the maximum, so the playlist is STALE and is not
                    // read; a timestamp later than now gives a negative age, which is also STALE.
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // A cancel that arrives during read still returns the playlist but skips
                        // notifying AudioService; onHandleIntent then reports the load as
                        // cancelled.
                        if (!loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException exception) {
                // A missing asset is reported as NOT_FOUND rather than as a load error; this catch
                // must come before IOException, which is its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty name, with ERROR_SAVING and an error broadcast
     * that carries the name. Otherwise it replaces loader with one wrapping the playlist;
     * onDestroy sees SAVING and leaves that loader running, while a CANCEL still marks it.
     */
    private void savePlaylist(final Playlist playlist, final String playlistAssetName) {
        if ( playlist == null || playlistAssetName == null || "".equals(playlistAssetName) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistAssetName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if ( loader == null ) {
            return;
        }

        try {
            loader.save(this, playlistAssetName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistAssetName);
        }
        catch (final IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistAssetName, null);
        }
    }

    /**
     * Sends ERROR with the current status name, so callers must call setStatus first; the file
     * name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String causeAssetName, final String causePlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS", status.name());
        if ( causeAssetName != null ) {
            intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", causeAssetName);
        }
        if ( causePlaylistId != null ) {
            intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", causePlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Audio56671_PlaylistManager() {
        super("Audio56671_PlaylistManager");
    }

    private void broadcastSaved(final String playlistAssetName) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", playlistAssetName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an explicit LOAD intent for this service; a maximum age of 0 turns off the staleness
     * check, whereas a LOAD intent without this extra uses one day.
     */
    static Intent createLoadIntent(final Context context, final String assetName) {
        final Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio56671_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", assetName);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, or UNKNOWN when none is stored; the preference file
     * is named by the prefix without its trailing dot, which must match putStoredStatus.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return "com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.";
    }

    /**
     * EXPANDING counts as saving too, whether or not that expand request asked to save its result.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio56671_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is marked cancelled unless a save is in progress, so saves started
     * by SAVE or after EXPAND are left to finish; a pending or running expansion is cancelled
     * either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action;
     * actions not matched here are ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String assetName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
            // Without this extra, the maximum age defaults to one day in milliseconds.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty name ends with ERROR_LOADING before any loader is created.
            if ( assetName == null || "".equals(assetName) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(assetName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(assetName, maxAgeMillis);
            // Cancellation is checked before the result, so a playlist read after a CANCEL is not
            // published.
            if ( cancelled || (  loader != null && loader.isCancelled() )
                           || ( expander != null && expander.isCancelled() ) )
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(assetName, null);
                return;
            }
            if ( playlist != null )
            {
                if ( playlist != null ) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast, so receivers that call getCurrentPlaylist
                    // already see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", assetName);
                    broadcastIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed load left at LOADING;
                // the status extra tells receivers which one.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", assetName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if ((getPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist held in currentPlaylist, so a LOAD or setCurrentPlaylist must
            // have set it first.
            final Playlist sourcePlaylist = currentPlaylist;
            if ( sourcePlaylist == null ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String sourcePlaylistKey = sourcePlaylist.id;
            // Resource ids of four string arrays; any that are absent default to 0.
            final int filesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String outputPlaylistAssetName = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null name still reads the save flag, and savePlaylist then rejects it with
            // ERROR_SAVING.
            if (!"".equals(outputPlaylistAssetName)) {
                saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist expandedPlaylist = null;
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else {
                final Playlist play = sourcePlaylist;
                if (play != null ) {

                    Resources resources = getResources();
                    if ( resources != null )
                    {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                        if ( expander != null ) {
                            final String[] fileNames = resources.getStringArray(filesResId);

                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is seeded with the source's id, title, creator, info,
                            // annotation and image, and expand takes the four string arrays read
                            // above.
                            expander.creator = sourcePlaylist.creator;
                            expander.info = sourcePlaylist.info;
                            expander.annotation = sourcePlaylist.annotation;
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.image = play.image;
                            expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // Checked after expanding, so a CANCEL that arrives mid-expansion discards the result;
            // error broadcasts here carry the source playlist id.
            if ( ( expander != null && expander.isCancelled() ) ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistKey);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and the EXPANDED
                // broadcast goes out; saving, when requested, comes last and sends its own SAVED
                // or ERROR broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if ( saveAfterExpanding ) {
                    savePlaylist(expandedPlaylist, outputPlaylistAssetName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistKey);
            }
        }
        else if ((getPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME"));
        }
        else if ((getPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * commit writes synchronously, so the stored value is in place before setStatus returns and
     * before any broadcast that follows.
     */
    private void putStoredStatus(final String propertyName, final PlaylistStatus propertyValue) {
        final SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), 0);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(propertyName, propertyValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored copy read by getStoredStatus in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStoredStatus("STATUS", newStatus);
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier request. The CANCEL intent is still
     * passed to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ( intent != null )
        {
            if ( (getPrefix() + "action.CANCEL").equals(intent.getAction()) )
            {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any pending loader
                // or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
