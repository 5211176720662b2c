package com.mivorio.dev378700.app444886;

// Shows the track info dialog with only the item's own title and description.
final class Audio56669AssetMissingRunnable implements Runnable {
    
    Audio56669AssetMissingRunnable(final Audio56669 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio56669.resetTrackInfoState(activity);
        // prepareTrackInfoDialog runs before the fields are filled, the reverse of Audio56669TrackInfoCallback.
        Audio56669.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        // These fields are blanked so that values from a previous track are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio56669.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    final Audio56669 activity;
    final AudioItem item;
}
