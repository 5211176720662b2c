package com.mivorio.dev378700.app444886;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio56676 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio56676 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is a fallback display that uses only the item's own title and description. All
        // other info fields are blanked.
        this.owner.removeDialog(3);
        Audio56676.clearTrackInfoState(this.owner);
        Audio56676.hideLoadingIndicator(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audio56676.updateTrackInfoView(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
