package com.mivorio.dev378700.app444886;

final class Audio56666TrackInfoCallback implements TrackInfoCallback
{
    final Audio56666 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        this$0.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so no values from a previously shown item
        // remain.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // All fields are assigned before the views are filled, and showingTrackInfo is set before
        // the dialog is shown.
        this$0.applyTrackInfoToViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio56666TrackInfoCallback(Audio56666 audio56666, AudioItem audioitem)
    {
        this$0 = audio56666;
        item = audioitem;
    }
}
