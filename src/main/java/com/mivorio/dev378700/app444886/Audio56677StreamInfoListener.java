/*
 * Per-item listener for Audio56677. A track-info result goes straight to showTrackInfoDialog with
 * the captured item. Any error other than cancellation opens the same dialog with empty info.
 */
package com.mivorio.dev378700.app444886;

final class Audio56677StreamInfoListener
    implements AudioCallbacks.AudioListener
{

    final Audio56677 activity;
    final AudioItem item;

    Audio56677StreamInfoListener(Audio56677 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        activity.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String s, int i) 
    {
        // Only codes -3 and -1 keep the page text in lastHtml; other codes leave it unchanged.
        if (i == AudioCallbacks.ERROR_CONNECTION || i == AudioCallbacks.ERROR_NOT_STATUS_PAGE)
        {
            // This is stored before showTrackInfoDialog is called below, so that call already sees
            // the new lastHtml.
            activity.lastHtml = s;
        }
        if (i != AudioCallbacks.ERROR_CANCELLED)
            activity.showTrackInfoDialog(item, TrackInfo2.empty());
    }
}
