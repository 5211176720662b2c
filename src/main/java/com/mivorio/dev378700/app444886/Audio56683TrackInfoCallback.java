package com.mivorio.dev378700.app444886;

/**
 * Fills the track info fields for the captured item and opens the info dialog.
 */
final class Audio56683TrackInfoCallback implements TrackInfoCallback {
  final Audio56683 this$0;
  final AudioItem val$a;

  Audio56683TrackInfoCallback(Audio56683 audio56683, AudioItem audioItem) {
    this.this$0 = audio56683;
    this.val$a = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    Audio56683.resetTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    // With no info, artist, album and year become empty strings rather than keeping earlier
    // values.
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    // The views and the showingTrackInfo flag are updated before the dialog is refreshed and
    // shown, so it shows the new values.
    Audio56683.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio56683.refreshTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
