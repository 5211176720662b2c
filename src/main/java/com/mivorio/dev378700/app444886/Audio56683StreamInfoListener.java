/*
 * Passes stream info results and errors for one item to Audio56683.showTrackInfo.
 */
package com.mivorio.dev378700.app444886;

final class Audio56683StreamInfoListener implements AudioCallbacks.AudioListener {
  final Audio56683 activity;
  final AudioItem item;

  Audio56683StreamInfoListener(Audio56683 audio56683, AudioItem audioItem) {
    this.activity = audio56683;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo) {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String status, int errorCode) {
    // Connection and not-a-status-page errors keep their text in lastBadHtml; every error but a
    // cancel then shows empty info, so a connection error does both and a cancel does neither.
    if (errorCode == AudioCallbacks.ERROR_CONNECTION || errorCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
      this.activity.lastBadHtml = status;
    }
    if (errorCode != AudioCallbacks.ERROR_CANCELLED)
      this.activity.showTrackInfo(this.item, TrackInfo2.empty());
  }
}
