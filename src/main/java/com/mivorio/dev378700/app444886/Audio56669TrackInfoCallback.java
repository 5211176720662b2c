/*
 * Handles a TrackInfo lookup result for one AudioItem on an Audio56669 activity. It removes dialog
 * 3, resets state, and copies the item's title and description plus the result's artist, album and
 * year into the activity's fields. It then updates the views, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class Audio56669TrackInfoCallback implements TrackInfoCallback {
    
    Audio56669TrackInfoCallback(final Audio56669 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio56669.resetTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings, overwriting any earlier
        // item's values.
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
        Audio56669.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Here the fields are filled before prepareTrackInfoDialog runs, the reverse of
        // Audio56669AssetMissingRunnable.
        Audio56669.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
    
    final Audio56669 activity;
    final AudioItem item;
}
