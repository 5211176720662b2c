package com.mivorio.dev378700.app444886;

final class Audio56673TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio56673 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks the fields so
        // values from a previous track do not remain.
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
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
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfoToViews();
        this$0.showingTrackInfo = true;
        // Preparation runs after showingTrackInfo is set, just before the dialog is shown.
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio56673TrackInfoCallback(Audio56673 audio56673, AudioItem item)
    {
        this$0 = audio56673;
        val$item = item;
    }
}
