/*
 * Forwards the track-info loading outcome for one AudioItem to the owner's showTrackInfo. Real
 * data is shown as it arrives. Errors other than cancellation show the item with an empty
 * TrackInfo2, and a cancellation shows nothing.
 */
package com.mivorio.dev378700.app444886;

/**
 * Listener for loading of track info (meta data).
 */
final class TrackInfoLoadListener implements AudioCallbacks.AudioListener {
    final Audio56676 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio56676 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int trackType) {
        // The error code arrives in trackType; only connection and not-status-page errors keep
        // their html in lastBadHtml.
        if(trackType == AudioCallbacks.ERROR_CONNECTION || trackType == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
            this.owner.lastBadHtml = html;
        }
        if (trackType != AudioCallbacks.ERROR_CANCELLED)
            this.owner.showTrackInfo(this.item, TrackInfo2.empty());
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(this.item, trackInfo2);
    }
}
