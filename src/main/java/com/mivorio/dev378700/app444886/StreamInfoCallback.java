/*
 * Shows a TrackInfo result on an Audio56672: the item's title and description plus the stream's
 * name, genre and URL, which are blanked when the result is null. It replaces dialog 3 with dialog
 * 2; unlike ShowTrackInfoTask, it calls prepareTrackInfoDialog after the fields are applied.
 */
package com.mivorio.dev378700.app444886;

final class StreamInfoCallback implements TrackInfoCallback
{
    final Audio56672 audio;
    final AudioItem item;
    
    StreamInfoCallback(final Audio56672 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo streamInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with only the title and description filled.
        if (streamInfo != null) {
            this.audio.trackInfoName = streamInfo.name;
            this.audio.trackInfoGenre = streamInfo.genre;
            this.audio.trackInfoUrl = streamInfo.url;
        }
        else {
            this.audio.trackInfoName = "";
            this.audio.trackInfoGenre = "";
            this.audio.trackInfoUrl = "";
        }
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfo();
        this.audio.trackInfoReady = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
