package com.mivorio.dev378700.app444886;

/**
 * Fills the info fields from the lookup result and then shows dialog 2. A null result leaves
 * artist, album and genre blank.
 */
final class TrackInfoDialogCallback
  implements TrackInfoCallback
{
  final Audio56690 audio;
  final AudioItem item;

  TrackInfoDialogCallback(Audio56690 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.finishTrackInfoLookup();
    this.audio.infoTitle = this.item.title;
    if (info != null)
    {
      this.audio.infoArtist = info.artist;
      this.audio.infoAlbum = info.album;
      this.audio.infoGenre = info.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoSource = this.item.source;
    this.audio.updateTrackInfoDialog();
    this.audio.showingInfo = true;
    // Runs after showingInfo is set, so the refresh sees it as true.
    this.audio.refreshTrackInfoState();
    this.audio.showDialog(2);
  }
}
