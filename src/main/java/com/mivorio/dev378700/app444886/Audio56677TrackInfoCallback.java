package com.mivorio.dev378700.app444886;

final class Audio56677TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio56677 this$0;
    final AudioItem val$item;

    Audio56677TrackInfoCallback(Audio56677 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 opens.
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier item do not remain.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfoToViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
