/*
 * Fills the track info fields of an Audio56672 from an AudioItem's title and description only,
 * blanking the name, genre, URL and comment, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class ShowTrackInfoTask implements Runnable
{
    final Audio56672 audio;
    final AudioItem item;
    
    ShowTrackInfoTask(final Audio56672 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoName = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoUrl = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfo();
        // Marked ready only after applyTrackInfo has run and before dialog 2 is shown.
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
