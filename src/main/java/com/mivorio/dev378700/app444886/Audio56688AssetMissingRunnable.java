package com.mivorio.dev378700.app444886;

final class Audio56688AssetMissingRunnable implements Runnable {
    final Audio56688 this$0;
    final AudioItem val$item;

    Audio56688AssetMissingRunnable(Audio56688 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only the item's title and description are kept, and all
        // other fields are blanked so values from a previous track don't show.
        this$0.removeDialog(3);
        this$0.resetTrackInfoProgress();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfoToViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
