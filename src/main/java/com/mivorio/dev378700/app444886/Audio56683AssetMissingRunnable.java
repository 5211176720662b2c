/*
 * Shows dialog 2 for an item without a track info result, using Audio56683's static helpers on the
 * activity: the item gives title and description, and artist, album, year and Shoutcast are
 * cleared.
 */
package com.mivorio.dev378700.app444886;

final class Audio56683AssetMissingRunnable implements Runnable {
  final Audio56683 activity;
  final AudioItem item;

  Audio56683AssetMissingRunnable(Audio56683 audio56683, AudioItem audioItem) {
    this.activity = audio56683;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio56683.resetTrackInfo(this.activity);
    // Called before the fields are set, where the track info callback calls it last.
    Audio56683.refreshTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio56683.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
