package com.mivorio.dev378700.app444886;

final class Audio56679AssetMissingRunnable
    implements Runnable
{

    Audio56679AssetMissingRunnable(Audio56679 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        _audioItem = audioitem;
    }

    final Audio56679 this$0;
    final AudioItem _audioItem;

    /**
     * Runs when no track info is available. Only the item's title and description are shown, and
     * every other field is cleared.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        // Unlike the callback path, prepareTrackInfoDialog runs here before the fields are filled in.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = _audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = _audioItem.description;
        this$0.applyTrackInfoToViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
