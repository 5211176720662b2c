/*
 * Shows dialog 2 for one AudioItem on an Audio56671 activity with no looked-up data: title and
 * description come from the item, and artist, album, year and shoutcast are empty.
 */
package com.mivorio.dev378700.app444886;

final class Audio56671AssetMissingRunnable implements Runnable
{
    final Audio56671 owner;
    final AudioItem item;

    Audio56671AssetMissingRunnable(Audio56671 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoProgress();
        // prepareTrackInfoDialog runs before the fields are assigned, while applyTrackInfoToViews
        // runs after.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfoToViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
