package com.mivorio.dev378700.app444886;

final class Audio56688TrackInfoCallback implements TrackInfoCallback {
    final Audio56688 this$0;
    final AudioItem val$item;

    Audio56688TrackInfoCallback(Audio56688 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blanked so values from a previously shown
        // track don't carry over.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since this path has no stream data to show.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfoToViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
