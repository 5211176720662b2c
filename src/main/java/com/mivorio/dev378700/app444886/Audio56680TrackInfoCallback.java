/*
 * Fills the Audio56680 activity's track-info fields from a TrackInfo lookup for one AudioItem and
 * opens dialog 2, after removing dialog 3 and calling resetTrackInfoProgress.
 * applyTrackInfoToViews, showingTrackInfo and prepareTrackInfoDialog follow the assignments.
 */
package com.mivorio.dev378700.app444886;

final class Audio56680TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio56680 outer;
    final AudioItem item;

    Audio56680TrackInfoCallback(Audio56680 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata)
    {
        outer.removeDialog(3);
        outer.resetTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        // A null metadata sets artist, album and year to empty strings; shoutcast is always empty.
        if(metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoToViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
