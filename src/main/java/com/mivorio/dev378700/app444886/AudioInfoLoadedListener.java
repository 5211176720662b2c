/*
 * Callback that fills the track info on Audio56668 once a TrackInfo arrives. It removes dialog 3
 * and resets progress. It then takes the title and description from the item and the artist, album
 * and year from trackInfo, and leaves shoutcast blank. Finally it applies the fields to the views,
 * marks them as showing, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class AudioInfoLoadedListener implements TrackInfoCallback {
    final Audio56668 audio;
    final AudioItem item;
    AudioInfoLoadedListener(final Audio56668 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, but the dialog is still shown.
        if (null != trackInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoToViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
