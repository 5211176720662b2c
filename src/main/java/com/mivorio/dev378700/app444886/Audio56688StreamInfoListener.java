package com.mivorio.dev378700.app444886;

final class Audio56688StreamInfoListener implements AudioCallbacks.AudioListener {
    final Audio56688 this$0;
    final AudioItem val$item;

    Audio56688StreamInfoListener(Audio56688 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this$0.showTrackInfo(val$item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes keep the HTML; any other error code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastBadHtml = html;
        }
    }
}
