/*
 * Shows dialog 2 for an item without a track info result: title and description come from the
 * item, while infoTitle, artist, album and Shoutcast are cleared.
 */
package com.mivorio.dev378700.app444886;

final class Audio56682AssetMissingRunnable implements Runnable {
   final Audio56682 audio;
   final AudioItem audioItem;

   Audio56682AssetMissingRunnable(Audio56682 audio, AudioItem item) {
      this.audio = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      // Like Audio56682TrackInfoCallback with no track info, except access$5500 runs before the fields are
      // filled in.
      this.audio.removeDialog(3);

      this.audio.resetTrackInfoProgress();
      this.audio.prepareTrackInfoDialog();
      this.audio.trackInfoTitle = this.audioItem.title;
      // Cleared so showTrackInfoFields appends no second title, since it appends only when
      // infoTitle is non-empty.
      this.audio.infoTitle = "";
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.audioItem.description;
      this.audio.applyTrackInfoToViews();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
