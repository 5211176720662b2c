/*
 * Hooks that bind the Audio56681 screen to PlaylistInfoActivity. The current playlist and the busy
 * checks are static methods of Audio56681_PlaylistManager, and this class only forwards to them.
 * The other hooks return resource ids for the title and the four track arrays. They also build a
 * new Audio56681 listener, callback or runnable on each call, bound to this activity and, apart
 * from the failure runnable, to one item.
 */
package com.mivorio.dev378700.app444886;

/**
 * Lists its playlist, kept by Audio56681_PlaylistManager, and shows a track's info from a row's
 * context menu through its stream info listener, track info callback and runnables.
 */
public class Audio56681 extends PlaylistInfoActivity {
    Class<?> getPlaylistManager() {
        return Audio56681_PlaylistManager.class;
    }

    Playlist getManagerPlaylist() {
        return Audio56681_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio56681_PlaylistManager.setCurrentPlaylist(playlist);
    }

    boolean isManagerLoading() {
        return Audio56681_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isManagerExpanding() {
        return Audio56681_PlaylistManager.isExpanding(this);
    }

    int getTitleId() {
        return R.string.Audio56681_activity_title;
    }

    int[] getTrackArrayIds() {
        return new int[]{R.array.Audio56681_track_files, R.array.Audio56681_track_titles, R.array.Audio56681_track_descriptions,
                R.array.Audio56681_track_types};
    }

    AudioCallbacks.AudioListener newStreamInfoListener(AudioItem item) {
        return new Audio56681StreamInfoListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio56681TrackInfoCallback(this, item);
    }

    Runnable newAssetMissingRunnable(AudioItem item) {
        return new Audio56681AssetMissingRunnable(this, item);
    }

    /**
     * Unlike the other factories, this one takes no item, because the runnable only needs the
     * activity.
     */
    Runnable newNothingPendingRunnable() {
        return new Audio56681TrackInfoFailedRunnable(this);
    }
}
