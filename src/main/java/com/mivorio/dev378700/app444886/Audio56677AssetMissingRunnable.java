/*
 * Shows dialog 2 for one AudioItem on an Audio56677 activity without lookup data, taking title and
 * description from the item and leaving the other fields empty.
 */
package com.mivorio.dev378700.app444886;

final class Audio56677AssetMissingRunnable
    implements Runnable
{

    final Audio56677 activity;
    final AudioItem item;

    Audio56677AssetMissingRunnable(Audio56677 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        // prepareTrackInfoDialog is called before the fields are assigned; applyTrackInfoToViews
        // after.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoToViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
