/*
 * Shows dialog 2 for an item without a track info result: after dialog 3 is removed, the item's
 * title and description are used and artist, album, year and Shoutcast are set empty.
 */
package com.mivorio.dev378700.app444886;

final class Audio56685AssetMissingRunnable implements Runnable {
    final Audio56685 activity;
    final AudioItem item;

    Audio56685AssetMissingRunnable(Audio56685 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoProgress();
        // Runs ahead of the field updates, unlike the callback path.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfoToViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
