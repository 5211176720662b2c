/*
 * Fills the dialog 2 fields from a track info result through Audio56683's static helpers, after
 * removing dialog 3; title and description always come from the item.
 */
package com.mivorio.dev378700.app444886;

final class Audio56683TrackInfoCallback implements TrackInfoCallback {
  final Audio56683 activity;
  final AudioItem item;

  Audio56683TrackInfoCallback(Audio56683 audio56683, AudioItem audioItem) {
    this.activity = audio56683;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    Audio56683.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings.
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio56683.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    // Runs after showingTrackInfo is set, the reverse of the asset-missing path, where it comes
    // before the fields.
    Audio56683.refreshTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
