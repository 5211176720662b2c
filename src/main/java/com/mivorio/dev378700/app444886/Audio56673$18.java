package com.mivorio.dev378700.app444886;

final class Audio56673$18
    implements Runnable
{

    final Audio56673 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio56673.clearTrackInfo(this$0);
        // Unlike the lookup callback, preparation runs before the fields are filled. Artist, album
        // and year are always blank here.
        Audio56673.prepareTrackInfoDisplay(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio56673.refreshTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio56673$18(Audio56673 audio56673, AudioItem item)
    {
        this$0 = audio56673;
        val$item = item;
    }
}
