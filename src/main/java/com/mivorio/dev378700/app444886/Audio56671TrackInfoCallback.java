/*
 * Copies a TrackInfo lookup result for one AudioItem into the Audio56671 activity's fields and
 * opens dialog 2. The steps run in this order: remove dialog 3, resetTrackInfoProgress, assign the
 * fields, applyTrackInfoToViews, set showingTrackInfo, prepareTrackInfoDialog, showDialog(2).
 */
package com.mivorio.dev378700.app444886;

final class Audio56671TrackInfoCallback implements TrackInfoCallback
{
    final Audio56671 owner;
    final AudioItem item;

    Audio56671TrackInfoCallback(Audio56671 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        this.owner.resetTrackInfoProgress();
        this.owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings instead of keeping the
        // previous item's values.
        if (info == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        } else {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.applyTrackInfoToViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
