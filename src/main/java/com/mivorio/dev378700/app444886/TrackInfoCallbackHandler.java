package com.mivorio.dev378700.app444886;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Audio56676 owner;
    final AudioItem item;

    TrackInfoCallbackHandler(Audio56676 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info is reset and dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio56676.clearTrackInfoState(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from a previous track never show.
        if(trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }

        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // The view is refreshed only after every info field is set.
        Audio56676.updateTrackInfoView(this.owner);
        this.owner.showingTrackInfo = true;
        Audio56676.hideLoadingIndicator(this.owner);
        this.owner.showDialog(2);
    }
}
