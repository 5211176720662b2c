package com.mivorio.dev378700.app444886;

final class Audio56680$18
    implements Runnable
{

    final Audio56680 outer;
    final AudioItem item;

    Audio56680$18(Audio56680 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    /**
     * Fallback with only title and URL. Unlike the metadata callback, prepareTrackInfoDialog runs
     * here before the fields and flag are set.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.dismissProgress();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.updateTrackInfo();
        outer.tracktInfoFromCallback = true;
        outer.showDialog(2);
    }
}
