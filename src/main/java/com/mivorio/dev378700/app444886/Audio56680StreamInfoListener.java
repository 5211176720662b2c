/*
 * Delivers a TrackInfo2 result for one AudioItem to Audio56680.showTrackInfo. On any failure
 * except ERROR_CANCELLED it shows the item with TrackInfo2.empty().
 */
package com.mivorio.dev378700.app444886;

final class Audio56680StreamInfoListener implements AudioCallbacks.AudioListener {

    final Audio56680 outer;
    final AudioItem item;
    
    Audio56680StreamInfoListener(Audio56680 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // keep the message for these error codes
        if(errorCode == AudioCallbacks.ERROR_CONNECTION || errorCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE)
        {
            outer.lastBadHtml = message;
        }
        // Codes other than the two above still reach this check, so they show empty info too
        // without touching lastBadHtml.
        if (errorCode != AudioCallbacks.ERROR_CANCELLED)
            outer.showTrackInfo(item, TrackInfo2.empty());
    }
}
