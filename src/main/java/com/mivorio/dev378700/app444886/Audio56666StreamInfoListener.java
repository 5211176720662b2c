/*
 * Passes a TrackInfo2 result for one AudioItem to the Audio56666 activity's showTrackInfo. On an
 * error it keeps the text in lastBadHtml for two codes and then shows the item with
 * TrackInfo2.empty().
 */
package com.mivorio.dev378700.app444886;

final class Audio56666StreamInfoListener implements AudioCallbacks.AudioListener
{
    final Audio56666 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION fall through to the empty display;
        // ERROR_CANCELLED and every other code return without showing anything.
        switch (i)
        {
        case AudioCallbacks.ERROR_NOT_STATUS_PAGE:
        case AudioCallbacks.ERROR_CONNECTION:
            activity.lastBadHtml = s;
            break;

        case AudioCallbacks.ERROR_CANCELLED:
        default:
            return;
        }
        if (i != AudioCallbacks.ERROR_CANCELLED)
            activity.showTrackInfo(item, TrackInfo2.empty());
    }

    Audio56666StreamInfoListener(Audio56666 audio56666, AudioItem audioitem)
    {
        this.activity = audio56666;
        item = audioitem;
    }
}
