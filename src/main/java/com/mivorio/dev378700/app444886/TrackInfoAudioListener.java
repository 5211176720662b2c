/*
 * Passes the track info result for one AudioItem to the Audio56689 owner. When an error is
 * reported, it shows empty info instead, unless the lookup was cancelled.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoAudioListener implements AudioCallbacks.AudioListener {
    final Audio56689 owner;
    final AudioItem track;

    TrackInfoAudioListener(Audio56689 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        owner.showTrackInfo(track, info);
    }

    @Override
    public final void onError(String html, int loadState) {
        // Only connection and not-status-page errors keep the returned HTML in
        // owner.lastBadContent.
        switch (loadState) {
        case AudioCallbacks.ERROR_CONNECTION:
        case AudioCallbacks.ERROR_NOT_STATUS_PAGE:
            owner.lastBadContent = html;
            break;
        }
        // A cancelled lookup shows nothing, while every other error shows empty track info.
        if (loadState != AudioCallbacks.ERROR_CANCELLED)
            owner.showTrackInfo(track, TrackInfo2.empty());
    }

}
