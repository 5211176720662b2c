/*
 * Closes dialog 3, resets and prepares the track-info views on Audio56690, fills them from one
 * AudioItem, and then opens dialog 2.
 */
package com.mivorio.dev378700.app444886;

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
    this.audio.resetTrackInfoProgress();
    // Runs before showingTrackInfo is set, unlike the order in TrackInfoDialogCallback.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album, genre and shoutcast are cleared, so only the title and source come from the
    // item and nothing is left over from an earlier track.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.infoSource = this.item.source;
    this.audio.applyTrackInfoToViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
