/*
 * Passes one AudioItem's track-info callbacks to Audio56690; every error except cancellation shows
 * empty track info in place of a result.
 */
package com.mivorio.dev378700.app444886;

final class TrackAudioListener
  implements AudioCallbacks.AudioListener
{
  final Audio56690 audio;
  final AudioItem item;

  TrackAudioListener(Audio56690 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // For connection and non-status-page errors, the message is kept in lastBadHtml.
    if ((code == AudioCallbacks.ERROR_CONNECTION) || (code == AudioCallbacks.ERROR_NOT_STATUS_PAGE))
      this.audio.lastBadHtml = message;
    if (code != AudioCallbacks.ERROR_CANCELLED)
      this.audio.showTrackInfo(this.item, TrackInfo2.empty());
  }
}
