/*
 * Writes a TrackInfo lookup result for one AudioItem into the Audio56679 activity's fields. It
 * removes dialog 3, calls resetTrackInfoProgress, assigns the fields, calls applyTrackInfoToViews,
 * sets showingTrackInfo, calls prepareTrackInfoDialog and then showDialog(2).
 */
package com.mivorio.dev378700.app444886;

final class Audio56679TrackInfoCallback implements TrackInfoCallback
{
   final AudioItem item;

   Audio56679TrackInfoCallback(Audio56679 audio, AudioItem item)
   {
      this.activity = audio;
      this.item = item;
   }

   final Audio56679 activity;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfoProgress();
      this.activity.trackInfoTitle = this.item.title;
      // A null trackInfo gives empty artist, album and year, so none carries over from an earlier
      // item; shoutcast is always empty.
      if (trackInfo != null)
      {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.applyTrackInfoToViews();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }

}
