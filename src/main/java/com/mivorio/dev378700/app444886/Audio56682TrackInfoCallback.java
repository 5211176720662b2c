/*
 * Fills the dialog 2 fields from a track info result after removing dialog 3; the item gives title
 * and description, and the result gives the track's own title, artist and album.
 */
package com.mivorio.dev378700.app444886;

final class Audio56682TrackInfoCallback implements TrackInfoCallback {
   final Audio56682 audio;
   final AudioItem audioItem;

   Audio56682TrackInfoCallback(Audio56682 audio, AudioItem item) {
      this.audio = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);

      this.audio.resetTrackInfoProgress();
      this.audio.trackInfoTitle = this.audioItem.title;
      if(trackInfo != null) {
         // Kept apart from trackInfoTitle so showTrackInfoFields can append it under the item's
         // title.
         this.audio.infoTitle = trackInfo.title;
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
      } else {
         // Empty, so nothing is appended for a null result.
         this.audio.infoTitle = "";
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.audioItem.description;
      this.audio.applyTrackInfoToViews();
      this.audio.showingTrackInfo = true;
      this.audio.prepareTrackInfoDialog();
      this.audio.showDialog(2);
   }
}
