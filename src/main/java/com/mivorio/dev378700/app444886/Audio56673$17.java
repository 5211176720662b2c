package com.mivorio.dev378700.app444886;

final class Audio56673$17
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
        Audio56673.clearTrackInfo(this$0);
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio56673.refreshTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        // Preparation runs after showingTrackInfo is set, just before the dialog is shown.
        Audio56673.prepareTrackInfoDisplay(this$0);
        this$0.showDialog(2);
    }

    Audio56673$17(Audio56673 audio56673, AudioItem item)
    {
        this$0 = audio56673;
        val$item = item;
    }
}
