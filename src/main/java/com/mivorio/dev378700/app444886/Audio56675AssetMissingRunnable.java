/*
 * Shows dialog 2 for one AudioItem on an Audio56675 activity, with its title and description in
 * the info fields and artist, album, year and shoutcast empty.
 */
package com.mivorio.dev378700.app444886;

final class Audio56675AssetMissingRunnable
  implements Runnable
{

  final AudioItem item;

  Audio56675AssetMissingRunnable(Audio56675 audio56675, AudioItem audioitem)
  {
    owner = audio56675;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfoProgress();
    // prepareTrackInfoDialog runs before the info fields are assigned.
    owner.prepareTrackInfoDialog();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;

    owner.applyTrackInfoToViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Audio56675 owner;
}
