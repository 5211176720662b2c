/*
 * Fills the dialog 2 fields from a track info result: dialog 3 is removed first, the item supplies
 * title and description, and the result supplies artist, album and year.
 */
package com.mivorio.dev378700.app444886;

final class Audio56685TrackInfoCallback implements TrackInfoCallback {
    final Audio56685 activity;
    final AudioItem item;

    Audio56685TrackInfoCallback(Audio56685 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoProgress();
        this.activity.trackInfoTitle = this.item.title;
        // A null result gives empty strings here, so no field keeps an earlier track's value.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfoToViews();
        this.activity.showingTrackInfo = true;
        // Called after showingTrackInfo is set, just before dialog 2.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
