/*
 * Shows dialog 2 for one AudioItem on an Audio56674 activity with only the item's title and
 * description. The static clearTrackInfo, refreshTrackInfo and applyTrackInfo helpers run around
 * the field assignments.
 */
package com.mivorio.dev378700.app444886;

final class Audio56674AssetMissingRunnable implements Runnable {
    final Audio56674 activity;
    final AudioItem item;

    Audio56674AssetMissingRunnable(Audio56674 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio56674.clearTrackInfo(activity);
        // refreshTrackInfo runs before the fields are assigned; applyTrackInfo runs after.
        Audio56674.refreshTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio56674.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
