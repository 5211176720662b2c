package com.mivorio.dev378700.app444886;

final class Audio56680$17
    implements DialogCallback
{

    final Audio56680 outer;
    final AudioItem item;

    Audio56680$17(Audio56680 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    /**
     * Null metadata yields empty strings rather than nulls. The comment is always cleared. The
     * flag is set before prepareTrackInfoDialog runs, and dialog 3 is removed before 2 is shown.
     */
    @Override
    public final void onResult(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.dismissProgress();
        outer.infoTitle = item.title;
        if(metadata != null)
        {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoYear = metadata.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.updateTrackInfo();
        outer.tracktInfoFromCallback = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
