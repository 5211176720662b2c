/*
 * Per-item listener for Audio56679 that sends both outcomes to showStreamInfo for the captured
 * item. A result is passed as received, and any error except cancellation is passed as
 * TrackInfo2.empty().
 */
package com.mivorio.dev378700.app444886;

final class Audio56679StreamInfoListener implements AudioCallbacks.AudioListener
{
   final AudioItem item;
   final Audio56679 activity;

   Audio56679StreamInfoListener(Audio56679 audio, AudioItem item)
   {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo)
   {
      this.activity.showStreamInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String currentUrl, int type)
   {
      // Only error types -3 and -1 record the URL as lastBadHtml. Any other type is ignored.
      if (type == AudioCallbacks.ERROR_CONNECTION || type == AudioCallbacks.ERROR_NOT_STATUS_PAGE)
      {
         // This is assigned before showStreamInfo is called below, so that call already sees the
         // new lastBadHtml.
         this.activity.lastBadHtml = currentUrl;
      }
       if (type != AudioCallbacks.ERROR_CANCELLED)
           this.activity.showStreamInfo(this.item, TrackInfo2.empty());
   }
}
