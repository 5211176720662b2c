/*
 * Shows dialog 2 for an item without a track info result: dialog 3 is removed, the item gives
 * title and description, and artist, album, year and Shoutcast are cleared.
 */
package com.mivorio.dev378700.app444886;

final class Audio56688AssetMissingRunnable implements Runnable {
    final Audio56688 activity;
    final AudioItem item;

    Audio56688AssetMissingRunnable(Audio56688 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        // Runs before the fields are filled on this path.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoToViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
