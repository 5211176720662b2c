package com.mivorio.dev378700.app444886;

final class Audio56682$18 implements Runnable {
   final Audio56682 audio;
   final AudioItem audioItem;

   Audio56682$18(Audio56682 audio, AudioItem item) {
      this.audio = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      // Like Audio56682$17 with no track info, except access$5500 runs before the fields are
      // filled in.
      this.audio.removeDialog(3);

      Audio56682.access$5300(this.audio);
      Audio56682.access$5500(this.audio);
      this.audio.infoItemTitle = this.audioItem.title;
      // Every info field is blanked, so nothing from an earlier item is shown.
      this.audio.infoTitle = "";
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoComment = "";
      this.audio.infoDescription = this.audioItem.description;
      Audio56682.access$5100(this.audio);
      this.audio.trackInfoShown = true;
      this.audio.showDialog(2);
   }
}
