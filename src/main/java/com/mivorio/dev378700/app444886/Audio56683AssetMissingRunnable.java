package com.mivorio.dev378700.app444886;

/**
 * Opens the info dialog with only the item's own title and description, with no artist data.
 */
final class Audio56683AssetMissingRunnable implements Runnable {
  final Audio56683 this$0;
  final AudioItem val$a;

  Audio56683AssetMissingRunnable(Audio56683 audio56683, AudioItem audioItem) {
    this.this$0 = audio56683;
    this.val$a = audioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio56683.resetTrackInfo(this.this$0);
    // The dialog is refreshed before the fields are set here; updateTrackInfoViews applies the new
    // values afterwards.
    Audio56683.refreshTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio56683.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
