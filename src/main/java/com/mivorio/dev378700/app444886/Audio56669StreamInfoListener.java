/*
 * Each callback ends in Audio56669.showTrackInfo for the AudioItem given at construction, with the
 * fetched TrackInfo2 on success or TrackInfo2.empty() on a failure.
 */
package com.mivorio.dev378700.app444886;

// Receives fetched track metadata and remembers the URL of a failed fetch
final class Audio56669StreamInfoListener implements AudioCallbacks.AudioListener {
    
    Audio56669StreamInfoListener(final Audio56669 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int status) {
        if ((status == AudioCallbacks.ERROR_CONNECTION) ||
                (status == AudioCallbacks.ERROR_NOT_STATUS_PAGE)) {
            activity.lastBadUrl = url;
        }
        // Every code except ERROR_CANCELLED, including codes not checked above, still shows the
        // item with empty info; a cancelled fetch shows nothing.
        if (status != AudioCallbacks.ERROR_CANCELLED)
            activity.showTrackInfo(item, TrackInfo2.empty());
    }
    
    final Audio56669 activity;
    final AudioItem item;
}
