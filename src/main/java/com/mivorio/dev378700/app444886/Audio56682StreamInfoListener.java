/*
 * Relays stream info results and errors for one item to Audio56682.showTrackInfo, which clears
 * infoTitle first.
 */
package com.mivorio.dev378700.app444886;

final class Audio56682StreamInfoListener implements AudioCallbacks.AudioListener {
   final Audio56682 audio;
   final AudioItem audioItem;

   Audio56682StreamInfoListener(Audio56682 audio, AudioItem item) {
      this.audio = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      this.audio.showTrackInfo(this.audioItem, trackInfo);
   }

   @Override
   public final void onError(String message, int code) {
      // Only connection and not-a-status-page errors keep the message in lastBadHtml; any error
      // but a cancel still shows empty info, so a cancel shows nothing.
      if(code == AudioCallbacks.ERROR_CONNECTION || code == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
         this.audio.lastBadHtml = message;
      }
       if (code != AudioCallbacks.ERROR_CANCELLED)
           this.audio.showTrackInfo(this.audioItem, TrackInfo2.empty());
   }
}
