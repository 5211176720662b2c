/*
 * Sends one item's stream info, or empty info on most errors, to Audio56685.showTrackInfo.
 */
package com.mivorio.dev378700.app444886;

final class Audio56685StreamInfoListener implements AudioCallbacks.AudioListener {
    final Audio56685 activity;
    final AudioItem item;

    Audio56685StreamInfoListener(Audio56685 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int commandRead) {
        // The error text goes to lastBadHtml only for connection and not-a-status-page errors; a
        // cancel is the one code that shows nothing.
        if (commandRead == AudioCallbacks.ERROR_CONNECTION || commandRead == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
            this.activity.lastBadHtml = html;
        }
        if (commandRead != AudioCallbacks.ERROR_CANCELLED)
            this.activity.showTrackInfo(this.item, TrackInfo2.empty());
    }
}
