/*
 * Passes a stream lookup result for the item captured at construction to the activity's
 * showTrackInfo. Errors other than cancellation show empty info for that item, and two error codes
 * also keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev378700.app444886;

final class Audio56688StreamInfoListener implements AudioCallbacks.AudioListener {
    final Audio56688 activity;
    final AudioItem item;

    Audio56688StreamInfoListener(Audio56688 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes keep the HTML; any other error code is ignored.
        if ((errorCode == AudioCallbacks.ERROR_CONNECTION) || (errorCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE)) {
            activity.lastBadHtml = html;
        }
        // A cancelled lookup returns without showing anything.
        if (errorCode != AudioCallbacks.ERROR_CANCELLED)
            activity.showTrackInfo(item, TrackInfo.empty());
    }
}
