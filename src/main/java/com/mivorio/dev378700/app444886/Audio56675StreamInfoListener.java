/*
 * Sends a TrackInfo2 result for one AudioItem to Audio56675.showTrackInfo. A failure other than
 * ERROR_CANCELLED shows the item with TrackInfo2.empty() instead.
 */
package com.mivorio.dev378700.app444886;

final class Audio56675StreamInfoListener
  implements AudioCallbacks.AudioListener
{

  final AudioItem item;

  Audio56675StreamInfoListener(Audio56675 audio56675, AudioItem audioitem)
  {
    owner = audio56675;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String result, int code)
  {
    // Only these two codes store the result string in lastBadHtml.
    if ((code == AudioCallbacks.ERROR_CONNECTION) || (code == AudioCallbacks.ERROR_NOT_STATUS_PAGE))
    {
      owner.lastBadHtml = result;
    }
    if (code != AudioCallbacks.ERROR_CANCELLED)
      owner.showTrackInfo(item, TrackInfo2.empty());
  }

  final Audio56675 owner;
}
