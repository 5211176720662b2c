package com.mivorio.dev378700.app444886;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * cleared.
 */
final class Audio56666AssetMissingRunnable implements Runnable
{
    final Audio56666 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.applyTrackInfoToViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio56666AssetMissingRunnable(Audio56666 audio56666, AudioItem audioitem)
    {
        this$0 = audio56666;
        item = audioitem;
    }
}
