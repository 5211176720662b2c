package com.mivorio.dev378700.app444886;

/**
 * Lists its playlist, kept by Audio56673_PlaylistManager, and shows a track's info from a row's
 * context menu through the pieces Audio56673$16 ... $19.
 */
public class Audio56673 extends PlaylistInfoActivity {
    Class<?> getPlaylistManager() {
        return Audio56673_PlaylistManager.class;
    }

    Playlist getManagerPlaylist() {
        return Audio56673_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio56673_PlaylistManager.setCurrentPlaylist(playlist);
    }

    boolean isManagerLoading() {
        return Audio56673_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isManagerExpanding() {
        return Audio56673_PlaylistManager.isExpanding(this);
    }

    int getTitleId() {
        return R.string.Audio56673_activity_title;
    }

    int[] getTrackArrayIds() {
        return new int[]{R.array.Audio56673_track_files, R.array.Audio56673_track_titles, R.array.Audio56673_track_descriptions,
                R.array.Audio56673_track_types};
    }

    AudioCallbacks.AudioListener newStreamInfoListener(AudioItem item) {
        return new Audio56673$16(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio56673$17(this, item);
    }

    Runnable newAssetMissingRunnable(AudioItem item) {
        return new Audio56673$18(this, item);
    }

    Runnable newNothingPendingRunnable() {
        return new Audio56673$19(this);
    }
}
