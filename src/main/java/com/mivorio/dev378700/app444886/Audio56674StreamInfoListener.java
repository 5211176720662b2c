/*
 * Sends stream info results for one Audio56674 item back to the activity together with that item,
 * which is final and cannot change between request and reply.
 */
package com.mivorio.dev378700.app444886;

final class Audio56674StreamInfoListener implements AudioCallbacks.AudioListener {
    final Audio56674 activity;
    final AudioItem item;

    Audio56674StreamInfoListener(Audio56674 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only statuses -3 and -1 keep the text in lastBadHtml; all other statuses are ignored.
        if (i == AudioCallbacks.ERROR_CONNECTION || i == AudioCallbacks.ERROR_NOT_STATUS_PAGE)
            activity.lastBadHtml = s;
        // Every error except a cancelled lookup still shows the item's info, built from
        // TrackInfo2.empty().
        if (i != AudioCallbacks.ERROR_CANCELLED)
            activity.showTrackInfo(item, TrackInfo2.empty());
    }
}
