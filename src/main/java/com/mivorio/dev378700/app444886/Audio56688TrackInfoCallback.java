/*
 * Fills the dialog 2 fields from a track info result after removing dialog 3: title and
 * description from the item, artist, album and year from the result.
 */
package com.mivorio.dev378700.app444886;

final class Audio56688TrackInfoCallback implements TrackInfoCallback {
    final Audio56688 activity;
    final AudioItem item;

    Audio56688TrackInfoCallback(Audio56688 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoToViews();
        activity.showingTrackInfo = true;
        // Called after showingTrackInfo is set, just before dialog 2 is shown.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
