/*
 * Displays a TrackInfo result for one AudioItem through its owner. Title and description come from
 * the item. Artist, album and year come from the result, or become empty strings when the result
 * is null, and the shoutcast field is always blanked. Unlike ShowTrackInfoRunnable, the fields are
 * applied to the views before prepareTrackInfoDialog runs, and then dialog 2 opens.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Audio56676 owner;
    final AudioItem item;

    TrackInfoCallbackHandler(Audio56676 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoProgress();
        this.owner.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfoToViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
