package com.mivorio.dev378700.app444886;

final class Audio56673AssetMissingRunnable
    implements Runnable
{

    final Audio56673 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        // Unlike the lookup callback, preparation runs before the fields are filled. Artist, album
        // and year are always blank here.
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

    Audio56673AssetMissingRunnable(Audio56673 audio56673, AudioItem item)
    {
        this$0 = audio56673;
        val$item = item;
    }
}
