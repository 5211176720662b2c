/*
 * Shows dialog 2 for one AudioItem on an Audio56673 activity using the item's title and
 * description, with artist, album, year and shoutcast set empty.
 */
package com.mivorio.dev378700.app444886;

final class Audio56673AssetMissingRunnable
    implements Runnable
{

    final Audio56673 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        // Here prepareTrackInfoDialog runs before the fields are assigned, and
        // applyTrackInfoToViews after.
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

    Audio56673AssetMissingRunnable(Audio56673 audio56673, AudioItem item)
    {
        this.activity = audio56673;
        this.item = item;
    }
}
