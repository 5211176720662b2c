package com.mivorio.dev378700.app444886;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio56689 owner;
    final AudioItem track;

    ShowTrackInfoRunnable(Audio56689 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void run() {
        // Shows only the track's own title and description. Unlike the callback, access$5500 runs
        // here before the fields are filled.
        owner.removeDialog(3);
        Audio56689.access$5300(owner);
        Audio56689.access$5500(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio56689.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
