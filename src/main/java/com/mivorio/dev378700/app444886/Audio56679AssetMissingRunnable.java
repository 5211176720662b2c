/*
 * Shows dialog 2 for one AudioItem on an Audio56679 activity without lookup data. Dialog 3 is
 * removed and progress reset, then the title and description are copied from the item and artist,
 * album, year and shoutcast are set empty. Finally the views are updated and showingTrackInfo is
 * set.
 */
package com.mivorio.dev378700.app444886;

final class Audio56679AssetMissingRunnable
    implements Runnable
{

    Audio56679AssetMissingRunnable(Audio56679 activity, AudioItem audioitem)
    {
        super();
        this.activity = activity;
        _audioItem = audioitem;
    }

    final Audio56679 activity;
    final AudioItem _audioItem;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoProgress();
        // Unlike the callback path, prepareTrackInfoDialog runs here before the fields are filled in.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = _audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = _audioItem.description;
        // applyTrackInfoToViews runs only after every field is assigned.
        activity.applyTrackInfoToViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
