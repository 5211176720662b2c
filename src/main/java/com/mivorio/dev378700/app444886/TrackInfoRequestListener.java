/*
 * Forwards the outcome of a track info request for one AudioItem to Audio56672.showTrackInfo,
 * substituting TrackInfo2.empty() on errors.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoRequestListener implements AudioCallbacks.AudioListener
{
    final Audio56672 audio;
    final AudioItem item;
    
    TrackInfoRequestListener(final Audio56672 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String url, final int resultCode) {
        // Connection errors and not-status-page errors also record the failing URL in lastBadHtml.
        if (resultCode == AudioCallbacks.ERROR_CONNECTION || resultCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
            this.audio.lastBadHtml = url;
        }
        // A cancelled request shows nothing; any other error still calls showTrackInfo with empty
        // data.
        if (resultCode != AudioCallbacks.ERROR_CANCELLED)
            this.audio.showTrackInfo(this.item, TrackInfo2.empty());
    }
}
