/*
 * Applies a TrackInfo lookup result for one AudioItem to the Audio56674 activity. Dialog 3 is
 * removed, clearTrackInfo runs, the fields are assigned, applyTrackInfo runs, showingTrackInfo is
 * set, refreshTrackInfo runs and dialog 2 is shown.
 */
package com.mivorio.dev378700.app444886;

final class Audio56674TrackInfoCallback implements TrackInfoCallback {
    final Audio56674 activity;
    final AudioItem item;

    Audio56674TrackInfoCallback(Audio56674 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio56674.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than values from an
        // earlier item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio56674.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio56674.refreshTrackInfo(activity);
        activity.showDialog(2);
    }
}
