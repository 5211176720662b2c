/*
 * Runnable that shows the track info dialog using only the item's own data: the title and
 * description come from the item, while artist, album, year and shoutcast are blanked. It removes
 * dialog 3, resets progress, fills the fields, applies them to the views, marks the info as
 * showing, and opens dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class AudioInfoFallback implements
        Runnable {
    final Audio56668 audio;
    final AudioItem item;
    AudioInfoFallback(final Audio56668 audio, final
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoProgress();
        // no track info: show the item's own title and description instead
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoToViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
