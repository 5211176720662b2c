/*
 * Fills the Audio56675 activity's info fields from a TrackInfo lookup for one AudioItem. It then
 * calls applyTrackInfoToViews, sets showingTrackInfo, calls prepareTrackInfoDialog and opens
 * dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class Audio56675TrackInfoCallback
  implements TrackInfoCallback
{

  final AudioItem item;

  Audio56675TrackInfoCallback(Audio56675 audio56675, AudioItem audioitem)
  {
    owner = audio56675;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);

    owner.resetTrackInfoProgress();
    owner.infoTitle = item.title;
    // A null result sets infoArtist, infoAlbum and infoYear to empty strings, so none keeps an
    // earlier item's value.
    if (trackInfo != null) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.applyTrackInfoToViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }

  final Audio56675 owner;
}
