/*
 * Copies a TrackInfo lookup result for one AudioItem into the Audio56677 activity's track-info
 * fields, after first removing dialog 3 and calling resetTrackInfoProgress. It then runs
 * applyTrackInfoToViews, sets showingTrackInfo, calls prepareTrackInfoDialog and shows dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class Audio56677TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio56677 activity;
    final AudioItem item;

    Audio56677TrackInfoCallback(Audio56677 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings; title and description
        // always come from the item.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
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
}
