/*
 * A Runnable that rebuilds the track-info dialog from the item alone, with artist, album, year and
 * shoutcast blank, then shows dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoResetTask implements Runnable {

    final Audio56678 owner;
    final AudioItem item;

    TrackInfoResetTask(Audio56678 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike TrackInfoCallbackImpl, this prepares the dialog before the fields are set and the
        // views are bound.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
