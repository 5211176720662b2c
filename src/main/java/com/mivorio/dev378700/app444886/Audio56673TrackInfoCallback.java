/*
 * Turns a TrackInfo lookup result for one AudioItem into the Audio56673 activity's track-info
 * fields, after removing dialog 3. It then calls applyTrackInfoToViews, sets showingTrackInfo,
 * calls prepareTrackInfoDialog and opens dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class Audio56673TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio56673 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // With a null trackinfo, artist, album and year are set to empty strings; title and
        // description always come from the item.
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

    Audio56673TrackInfoCallback(Audio56673 audio56673, AudioItem item)
    {
        this.activity = audio56673;
        this.item = item;
    }
}
