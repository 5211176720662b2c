package com.mivorio.dev378700.app444886;

/**
 * Shows dialog 2 with only the item's title and source filled in.
 */
final class TrackInfoRunnable
  implements Runnable
{
  final Audio56690 audio;
  final AudioItem item;

  TrackInfoRunnable(Audio56690 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.finishTrackInfoLookup();
    // Runs before showingInfo is set, unlike the order in TrackInfoDialogCallback.
    this.audio.refreshTrackInfoState();
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoSource = this.item.source;
    this.audio.updateTrackInfoDialog();
    this.audio.showingInfo = true;
    this.audio.showDialog(2);
  }
}
