package com.mivorio.dev378700.app444886;

final class Audio56679StreamInfoListener implements AudioCallbacks.AudioListener
{
   final AudioItem val$item;
   final Audio56679 this$0;

   Audio56679StreamInfoListener(Audio56679 audio, AudioItem item)
   {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo)
   {
      this.this$0.showStreamInfo(this.val$item, trackInfo);
   }

   @Override
   public final void onError(String currentUrl, int type)
   {
      // Only error types -3 and -1 record the URL as lastBadHtml. Any other type is ignored.
      if (type == -3 || type == -1)
      {
         this.this$0.lastBadHtml = currentUrl;
      }
   }
}
