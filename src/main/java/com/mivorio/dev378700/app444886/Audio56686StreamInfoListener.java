/*
 * Sends the stream lookup result for the item bound at construction to the activity's
 * showTrackInfo. On an error it may store the returned text in lastBadHtml, and it shows empty
 * track info for the same item unless the lookup was cancelled.
 */
package com.mivorio.dev378700.app444886;

final class Audio56686StreamInfoListener implements AudioCallbacks.AudioListener {
    final Audio56686 activity;
    
    Audio56686StreamInfoListener(Audio56686 audio56686, AudioItem audioItem) {
      this.activity = audio56686;
       item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
      activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String playlistId, int errorCode) {
      // Only error codes -3 and -1 record the playlist id; any other code is ignored.
      if (errorCode == AudioCallbacks.ERROR_CONNECTION || errorCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
    	  activity.lastBadHtml = playlistId;
      }
        // A cancelled lookup shows nothing, while every other error code opens empty info.
        if (errorCode != AudioCallbacks.ERROR_CANCELLED)
            activity.showTrackInfo(item, TrackInfo2.empty());
    }

    /**
     * Set once in the constructor and shared by both callbacks.
     */
    private final AudioItem item;

}
