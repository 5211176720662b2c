/*
 * Fills the Audio56666 activity's track-info fields from a TrackInfo lookup for one AudioItem and
 * opens dialog 2. It removes dialog 3, calls resetTrackInfoProgress, sets the fields, calls
 * applyTrackInfoToViews, sets showingTrackInfo, then calls prepareTrackInfoDialog before
 * showDialog(2).
 */
package com.mivorio.dev378700.app444886;

final class Audio56666TrackInfoCallback implements TrackInfoCallback
{
    final Audio56666 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // A null trackinfo sets artist, album and year to empty strings, so no earlier item's
        // values are kept.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoToViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio56666TrackInfoCallback(Audio56666 audio56666, AudioItem audioitem)
    {
        this.activity = audio56666;
        item = audioitem;
    }
}
