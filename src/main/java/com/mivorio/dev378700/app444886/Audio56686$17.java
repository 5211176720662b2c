package com.mivorio.dev378700.app444886;

final class Audio56686$17 implements TrackInfoCallback {
    final Audio56686 this$0;
    
    Audio56686$17(Audio56686 audio56686, AudioItem audioItem) {
      this$0 = audio56686;
       item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo_) {
      // Closes dialog 3 and the progress indicator first. A null track info gives empty artist,
      // album and genre. Duration is always cleared.
      this$0.removeDialog(3);
      Audio56686.hideProgress(this$0);
      this$0.itemName = item.name;
      if (trackInfo_ != null) {
    	  this$0.artist = trackInfo_.artist;
    	  this$0.album = trackInfo_.album;
    	  this$0.genre = trackInfo_.genre;
      } else {
    	  this$0.artist = "";
    	  this$0.album = "";
    	  this$0.genre = "";
      }
      this$0.duration = "";
      this$0.itemDetails = item.details;
      Audio56686.updateTrackFields(this$0);
      // Set before resetTrackState and showDialog(2), which run after the fields are filled.
      this$0.hasTrackInfo = true;
      Audio56686.resetTrackState(this$0);
      this$0.showDialog(2);
    }

    private final AudioItem item;

}
