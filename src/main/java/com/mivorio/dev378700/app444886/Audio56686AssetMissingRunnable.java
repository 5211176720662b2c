package com.mivorio.dev378700.app444886;

final class Audio56686AssetMissingRunnable implements Runnable {
    final Audio56686 this$0;
    
    Audio56686AssetMissingRunnable(Audio56686 audio56686, AudioItem audioItem) {
      this$0 = audio56686;
      item = audioItem;
    }

    @Override
    public final void run() {
      // Same result as a track-info callback with no info, except that resetTrackState runs before
      // the fields are filled.
      this$0.removeDialog(3);
      Audio56686.hideProgress(this$0);
      Audio56686.resetTrackState(this$0);
      this$0.trackInfoTitle = item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      Audio56686.updateTrackFields(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }

    private final AudioItem item;

}
