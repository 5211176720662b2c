package com.mivorio.dev378700.app444886;

final class Audio56685TrackInfoCallback implements TrackInfoCallback {
    final Audio56685 this$0;
    final AudioItem val$item;

    Audio56685TrackInfoCallback(Audio56685 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these fields so values from a previously shown track do not
            // carry over.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfoToViews();
        // This flag is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
