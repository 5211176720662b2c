package com.mivorio.dev378700.app444886;

final class Audio56679TrackInfoCallback implements TrackInfoCallback
{
   final AudioItem val$item;

   Audio56679TrackInfoCallback(Audio56679 audio, AudioItem item)
   {
      this.this$0 = audio;
      this.val$item = item;
   }

   final Audio56679 this$0;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfoProgress();
      // A null trackInfo clears artist, album and year to empty strings so the dialog never shows
      // stale values.
      this.this$0.trackInfoTitle = this.val$item.title;
      if (trackInfo != null)
      {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      // The Shoutcast field is always empty for a track.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.applyTrackInfoToViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }

}
