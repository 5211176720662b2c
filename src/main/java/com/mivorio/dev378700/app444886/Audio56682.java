package com.mivorio.dev378700.app444886;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Lists its playlist, kept by Audio56682_PlaylistManager, and shows a track's info from a row's
 * context menu through its stream info listener, track info callback and runnables.
 */
public class Audio56682 extends PlaylistInfoActivity {
    Class<?> getPlaylistManager() {
        return Audio56682_PlaylistManager.class;
    }

    Playlist getManagerPlaylist() {
        return Audio56682_PlaylistManager.getSharedPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio56682_PlaylistManager.setSharedPlaylist(playlist);
    }

    boolean isManagerLoading() {
        return Audio56682_PlaylistManager.isLoading(this);
    }

    boolean isManagerExpanding() {
        return Audio56682_PlaylistManager.isExpanding(this);
    }

    int getTitleId() {
        return R.string.Audio56682_activity_title;
    }

    int[] getTrackArrayIds() {
        return new int[]{R.array.Audio56682_track_files, R.array.Audio56682_track_titles, R.array.Audio56682_track_descriptions,
                R.array.Audio56682_track_types};
    }

    AudioCallbacks.AudioListener newStreamInfoListener(AudioItem item) {
        return new Audio56682StreamInfoListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio56682TrackInfoCallback(this, item);
    }

    Runnable newAssetMissingRunnable(AudioItem item) {
        return new Audio56682AssetMissingRunnable(this, item);
    }

    Runnable newNothingPendingRunnable() {
        return new Audio56682TrackInfoFailedRunnable(this);
    }

    /** The track's own title, which the pieces read in place of a year. */
    String infoTitle;

    /** The track's own title goes under the item's; the pieces read no year. */
    @Override
    void showTrackInfoFields() {
        super.showTrackInfoFields();
        if (infoTitle != null && infoTitle.length() > 0)
            ((TextView) trackInfoView.findViewById(R.id.title_text)).append("\n\n" + infoTitle);
    }

    @Override
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        infoTitle = "";
        super.showTrackInfo(item, info);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("InfoTitle", infoTitle);
    }

    /** Read before the framework restores the track info dialog. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        infoTitle = savedInstanceState.getString("InfoTitle");
        super.onRestoreInstanceState(savedInstanceState);
    }
}
