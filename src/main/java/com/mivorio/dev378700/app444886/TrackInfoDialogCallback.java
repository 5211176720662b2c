/*
 * When track info arrives, it closes dialog 3, copies the track's and the info's details into the
 * owner's fields, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio56689 owner;
    final AudioItem track;

    TrackInfoDialogCallback(Audio56689 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoProgress();
        // The title and description always come from the track, and the shoutcast field is always
        // blank.
        owner.trackInfoTitle = track.title;
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.applyTrackInfoToViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
