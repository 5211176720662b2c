/*
 * Shows dialog 2 for one AudioItem on an Audio56680 activity with only its title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev378700.app444886;

final class Audio56680AssetMissingRunnable
    implements Runnable
{

    final Audio56680 outer;
    final AudioItem item;

    Audio56680AssetMissingRunnable(Audio56680 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfoProgress();
        // prepareTrackInfoDialog runs before the fields are assigned, applyTrackInfoToViews after.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoToViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
