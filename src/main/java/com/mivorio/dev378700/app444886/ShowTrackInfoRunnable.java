/*
 * Shows track info built only from the AudioItem. It removes dialog 3, resets progress and
 * prepares the dialog, takes the title and description from the item, blanks artist, album, year
 * and the shoutcast field, pushes the fields to the views, marks info as showing, and opens dialog
 * 2.
 */
package com.mivorio.dev378700.app444886;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio56676 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio56676 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoProgress();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfoToViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
