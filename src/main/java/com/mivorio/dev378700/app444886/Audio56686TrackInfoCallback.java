package com.mivorio.dev378700.app444886;

final class Audio56686TrackInfoCallback implements TrackInfoCallback {
    final Audio56686 this$0;
    
    Audio56686TrackInfoCallback(Audio56686 audio56686, AudioItem audioItem) {
      this$0 = audio56686;
       item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo_) {
      // Closes dialog 3 and the progress indicator first. A null track info gives empty artist,
      // album and year. The Shoutcast field is always cleared.
      this$0.removeDialog(3);
      Audio56686.hideProgress(this$0);
      this$0.trackInfoTitle = item.title;
      if (trackInfo_ != null) {
    	  this$0.trackInfoArtist = trackInfo_.artist;
    	  this$0.trackInfoAlbum = trackInfo_.album;
    	  this$0.trackInfoYear = trackInfo_.year;
      } else {
    	  this$0.trackInfoArtist = "";
    	  this$0.trackInfoAlbum = "";
    	  this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      Audio56686.updateTrackFields(this$0);
      // Set before resetTrackState and showDialog(2), which run after the fields are filled.
      this$0.showingTrackInfo = true;
      Audio56686.resetTrackState(this$0);
      this$0.showDialog(2);
    }

    private final AudioItem item;

}
