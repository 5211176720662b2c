/*
 * Shows dialog 2 for an item without a track info result, via Audio56686's static helpers: the
 * item gives title and description and the other four fields are cleared.
 */
package com.mivorio.dev378700.app444886;

final class Audio56686AssetMissingRunnable implements Runnable {
    final Audio56686 activity;
    
    Audio56686AssetMissingRunnable(Audio56686 audio56686, AudioItem audioItem) {
      this.activity = audio56686;
      item = audioItem;
    }

    @Override
    public final void run() {
      activity.removeDialog(3);
      Audio56686.hideProgress(activity);
      // Called before the fields are set; the track info callback calls it after showingTrackInfo.
      Audio56686.resetTrackState(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio56686.updateTrackFields(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }

    private final AudioItem item;

}
