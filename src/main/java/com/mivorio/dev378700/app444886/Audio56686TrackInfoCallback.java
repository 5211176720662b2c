package com.mivorio.dev378700.app444886;

final class Audio56686TrackInfoCallback implements TrackInfoCallback {
    final Audio56686 activity;
    
    Audio56686TrackInfoCallback(Audio56686 audio56686, AudioItem audioItem) {
      this.activity = audio56686;
       item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo_) {
      // Closes dialog 3 and the progress indicator first. A null track info gives empty artist,
      // album and year. The Shoutcast field is always cleared.
      activity.removeDialog(3);
      Audio56686.hideProgress(activity);
      activity.trackInfoTitle = item.title;
      if (trackInfo_ != null) {
    	  activity.trackInfoArtist = trackInfo_.artist;
    	  activity.trackInfoAlbum = trackInfo_.album;
    	  activity.trackInfoYear = trackInfo_.year;
      } else {
    	  activity.trackInfoArtist = "";
    	  activity.trackInfoAlbum = "";
    	  activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio56686.updateTrackFields(activity);
      // Set before resetTrackState and showDialog(2), which run after the fields are filled.
      activity.showingTrackInfo = true;
      Audio56686.resetTrackState(activity);
      activity.showDialog(2);
    }

    private final AudioItem item;

}
