/*
 * Binds one stream info lookup to one Audio56673 item, so both results and errors reach
 * activity.showTrackInfo with that item.
 */
package com.mivorio.dev378700.app444886;

final class Audio56673StreamInfoListener implements AudioCallbacks.AudioListener
{
    final Audio56673 activity;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; every other code is ignored.
        if (i == AudioCallbacks.ERROR_CONNECTION || i == AudioCallbacks.ERROR_NOT_STATUS_PAGE)
        {
            activity.lastBadHtml = s;
        }
        // Cancellation is the only code that shows nothing; any other code, the two stored above
        // included, opens the item with TrackInfo2.empty().
        if (i != AudioCallbacks.ERROR_CANCELLED)
            activity.showTrackInfo(item, TrackInfo2.empty());
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    Audio56673StreamInfoListener(Audio56673 audio56673, AudioItem item)
    {
        this.activity = audio56673;
        this.item = item;
    }
}
