/*
 * Listener bound to one item that passes track info and most errors on to audio.showTrackInfo for
 * that item. On an error it uses TrackInfo.empty() instead of real info, and it keeps the error
 * HTML for connection and non-status-page errors.
 */
package com.mivorio.dev378700.app444886;

final class AudioItemListener implements AudioCallbacks.AudioListener {
    final Audio56668 audio;
    final AudioItem item;
    AudioItemListener(final Audio56668 audio, final
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.showTrackInfo(
                this.item, trackInfo);
    }
    @Override
    public final void onError(String html, int code) {
        if (AudioCallbacks.ERROR_CONNECTION == code
                || AudioCallbacks.ERROR_NOT_STATUS_PAGE == code) {
            // Only these two error codes store the received HTML in lastBadHtml; other codes leave
            // it unchanged.
            audio.lastBadHtml = html;
        }
        // A cancelled request shows nothing, while any other error still calls showTrackInfo with
        // empty info.
        if (code != AudioCallbacks.ERROR_CANCELLED)
            audio.showTrackInfo(this.item, TrackInfo.empty());
    }
}
