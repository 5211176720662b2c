package com.mivorio.dev378700.app444886;

final class Audio56677AssetMissingRunnable
    implements Runnable
{

    final Audio56677 this$0;
    final AudioItem val$item;

    Audio56677AssetMissingRunnable(Audio56677 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same dialog as the track-info callback, but artist, album, year and shoutcast are always
        // blanked; only title and description come from the item.
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfoToViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
