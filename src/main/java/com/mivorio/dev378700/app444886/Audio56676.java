/*
 * Hooks that bind the Audio56676 screen to PlaylistInfoActivity. The current playlist and the
 * loading and expanding checks are static calls on Audio56676_PlaylistManager, so this activity
 * keeps no playlist of its own. The other hooks give resource ids for the title and the four track
 * arrays. They also build a new listener, callback or runnable on each call, each holding this
 * activity and, except the last, the item it was made for.
 */
package com.mivorio.dev378700.app444886;

/**
 * Lists its playlist, kept by Audio56676_PlaylistManager, and shows a track's info from a row's
 * context menu through the pieces TrackInfoLoadListener, TrackInfoCallbackHandler, ShowTrackInfoRunnable and ShowTrackInfoErrorRunnable.
 */
public class Audio56676 extends PlaylistInfoActivity {
    Class<?> getPlaylistManager() {
        return Audio56676_PlaylistManager.class;
    }

    Playlist getManagerPlaylist() {
        return Audio56676_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio56676_PlaylistManager.setCurrentPlaylist(playlist);
    }

    boolean isManagerLoading() {
        return Audio56676_PlaylistManager.isLoading(this);
    }

    boolean isManagerExpanding() {
        return Audio56676_PlaylistManager.isExpanding(this);
    }

    int getTitleId() {
        return R.string.Audio56676_activity_title;
    }

    /**
     * A new array is built on each call, in the order files, titles, descriptions, types.
     */
    int[] getTrackArrayIds() {
        return new int[]{R.array.Audio56676_track_files, R.array.Audio56676_track_titles, R.array.Audio56676_track_descriptions,
                R.array.Audio56676_track_types};
    }

    AudioCallbacks.AudioListener newStreamInfoListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallbackHandler(this, item);
    }

    Runnable newAssetMissingRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    Runnable newNothingPendingRunnable() {
        return new ShowTrackInfoErrorRunnable(this);
    }
}
