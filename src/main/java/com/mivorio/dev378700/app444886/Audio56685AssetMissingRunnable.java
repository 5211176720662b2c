package com.mivorio.dev378700.app444886;

final class Audio56685AssetMissingRunnable implements Runnable {
    final Audio56685 this$0;
    final AudioItem val$item;

    Audio56685AssetMissingRunnable(Audio56685 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This follows the same steps as the TrackInfoCallback, but with no track info available.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoProgress();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Artist, album and year are always blanked here so older values are not shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfoToViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
