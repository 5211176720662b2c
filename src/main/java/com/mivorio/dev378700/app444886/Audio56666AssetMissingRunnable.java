/*
 * Removes dialog 3, resets progress and prepares the dialog before any field is set. It then
 * assigns every track info field, applies them to the views and marks the info as showing, and
 * only then opens dialog 2.
 */
package com.mivorio.dev378700.app444886;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * cleared.
 */
final class Audio56666AssetMissingRunnable implements Runnable
{
    final Audio56666 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Empty strings rather than null, so the views show no leftover values from an earlier
        // item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoToViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio56666AssetMissingRunnable(Audio56666 audio56666, AudioItem audioitem)
    {
        this.activity = audio56666;
        item = audioitem;
    }
}
