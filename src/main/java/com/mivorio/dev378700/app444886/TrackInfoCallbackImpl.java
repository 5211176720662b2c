/*
 * Fills the owner's track-info fields from a lookup result, binds the views and shows dialog 2
 * after removing dialog 3.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

    final Audio56678 owner;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio56678 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        // The title and description always come from the item; when info is null, artist, album
        // and year are blank, and the shoutcast field is always blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after binding, just before it is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
