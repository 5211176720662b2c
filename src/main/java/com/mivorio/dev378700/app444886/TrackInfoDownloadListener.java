/*
 * Passes a track-info download result to the owner's showTrackInfo, using an empty result when the
 * download fails.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoDownloadListener implements AudioCallbacks.AudioListener {

    final Audio56678 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio56678 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Keep the returned text for these two error codes
        if (statusCode == AudioCallbacks.ERROR_CONNECTION || statusCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
            owner.lastBadHtml = html;
        }
        // A cancelled download shows nothing; any other error shows the item with empty info.
        if (statusCode != AudioCallbacks.ERROR_CANCELLED)
            owner.showTrackInfo(item, TrackInfo2.empty());
    }

}
