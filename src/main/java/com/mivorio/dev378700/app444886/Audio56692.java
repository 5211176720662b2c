/*
 * Connects the shared playlist-info screen to Audio56692_PlaylistManager's static playlist and to
 * this screen's string and array resources. It also supplies the listener, callback and runnables
 * that the base class hands its track-info requests to. Each success path fills the owner's
 * trackInfo fields, applies them to the views and shows dialog 2; the error path closes dialog 3
 * and shows a toast instead. The genre lives only here, in trackInfoGenre. It appears in the base
 * class's year row under a relabelled heading and is carried through saved instance state so a
 * recreated dialog keeps it.
 */
package com.mivorio.dev378700.app444886;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists its playlist, kept by Audio56692_PlaylistManager, and shows a track's info from a row's
 * context menu through the pieces TrackInfoListener, TrackInfoDialogCallback, ShowTrackInfoTask
 * and TrackInfoErrorTask.
 */
public class Audio56692 extends PlaylistInfoActivity {
    Class<?> getPlaylistManager() {
        return Audio56692_PlaylistManager.class;
    }

    Playlist getManagerPlaylist() {
        return Audio56692_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio56692_PlaylistManager.setCurrentPlaylist(playlist);
    }

    boolean isManagerLoading() {
        return Audio56692_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isManagerExpanding() {
        return Audio56692_PlaylistManager.isExpanding(this);
    }

    int getTitleId() {
        return R.string.Audio56692_activity_title;
    }

    int[] getTrackArrayIds() {
        return new int[]{R.array.Audio56692_track_files, R.array.Audio56692_track_titles, R.array.Audio56692_track_descriptions,
                R.array.Audio56692_track_types};
    }

    AudioCallbacks.AudioListener newStreamInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    Runnable newAssetMissingRunnable(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    Runnable newNothingPendingRunnable() {
        return new TrackInfoErrorTask(this);
    }

    /** The pieces read a genre where the others have a year. */
    String trackInfoGenre;

    @Override
    void showTrackInfoFields() {
        // The base class fills its standard rows first; this then relabels the year heading and
        // overwrites that row with the genre.
        super.showTrackInfoFields();
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.genre);
        showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoGenre);
    }

    @Override
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // This path sets no genre of its own, so a genre left from an earlier track is cleared
        // before the base class shows this one.
        trackInfoGenre = "";
        super.showTrackInfo(item, info);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TrackGenre", trackInfoGenre);
    }

    /** Read before the framework restores the track info dialog. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // getString gives null when the bundle has no "TrackGenre" entry.
        trackInfoGenre = savedInstanceState.getString("TrackGenre");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receives the fetched file info for one item and fills every field before dialog 2 is
     * prepared and shown.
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
    	    // The request's dialog and progress state are cleared before the result is shown.
    	    owner.removeDialog(3);
    	    owner.resetTrackInfoProgress();
		
    	    owner.trackInfoTitle = item.title;
		
    	    // With no info, artist, album and genre stay blank, so the dialog shows only the
    	    // item's title and description.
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
		
    		// File info has no live-stream text, so that row is always blank here.
    		owner.trackInfoShoutcast = "";
    	    owner.trackInfoDescription = item.description;
    	    owner.applyTrackInfoToViews();
    	    // The flag is set after the views are filled and before the dialog is prepared and
    	    // shown.
    	    owner.showingTrackInfo = true;
    	    owner.prepareTrackInfoDialog();
    	    owner.showDialog(2);
        }
    }

    /**
     * Shows the same blank-detail view as a null result in TrackInfoDialogCallback, for an item
     * whose asset is missing.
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
    		owner.resetTrackInfoProgress();
    		// The dialog is prepared before the fields are filled in, unlike in
    		// TrackInfoDialogCallback.
    		owner.prepareTrackInfoDialog();
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoGenre = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.applyTrackInfoToViews();
    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
        }
    }

    /**
     * Runs when no request is pending: it closes dialog 3 and tells the user, without touching the
     * stored fields.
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
