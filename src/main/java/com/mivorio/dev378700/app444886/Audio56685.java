/*
 * Supplies PlaylistInfoActivity with this screen's playlist manager, title, track arrays and the
 * factories that build its track-info helpers, each bound to this activity.
 */
package com.mivorio.dev378700.app444886;

/**
 * Lists its playlist, kept by Audio56685_PlaylistManager, and shows a track's info from a row's
 * context menu through its stream info listener, track info callback and runnables.
 */
public class Audio56685 extends PlaylistInfoActivity {
    Class<?> getPlaylistManager() {
        return Audio56685_PlaylistManager.class;
    }

    Playlist getManagerPlaylist() {
        return Audio56685_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio56685_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The manager is asked with this activity as the argument, and isManagerExpanding does the
     * same.
     */
    boolean isManagerLoading() {
        return Audio56685_PlaylistManager.isLoading(this);
    }

    boolean isManagerExpanding() {
        return Audio56685_PlaylistManager.isExpanding(this);
    }

    int getTitleId() {
        return R.string.Audio56685_activity_title;
    }

    /**
     * The arrays come in a fixed order: files, titles, descriptions, then types.
     */
    int[] getTrackArrayIds() {
        return new int[]{R.array.Audio56685_track_files, R.array.Audio56685_track_titles, R.array.Audio56685_track_descriptions,
                R.array.Audio56685_track_types};
    }

    AudioCallbacks.AudioListener newStreamInfoListener(AudioItem item) {
        return new Audio56685StreamInfoListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio56685TrackInfoCallback(this, item);
    }

    /**
     * When run, this opens dialog 2 with only the item's title and description.
     */
    Runnable newAssetMissingRunnable(AudioItem item) {
        return new Audio56685AssetMissingRunnable(this, item);
    }

    /**
     * When run, this removes dialog 3 and shows a long failure toast.
     */
    Runnable newNothingPendingRunnable() {
        return new Audio56685TrackInfoFailedRunnable(this);
    }
}
