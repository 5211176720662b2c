/*
 * Routes a TrackInfo2 result for one AudioItem to Audio56671.showTrackInfo. On an error it may
 * store the text in lastBadHtml and then shows the item with TrackInfo2.empty().
 */
package com.mivorio.dev378700.app444886;

final class Audio56671StreamInfoListener implements AudioCallbacks.AudioListener
{
    final Audio56671 owner;
    final AudioItem item;

    Audio56671StreamInfoListener(Audio56671 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 details)
    {
        this.owner.showTrackInfo(this.item, details);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Both ERROR_CONNECTION and ERROR_NOT_STATUS_PAGE store the text; other codes leave
        // lastBadHtml unchanged.
        if (code == AudioCallbacks.ERROR_CONNECTION) {
            this.owner.lastBadHtml = text;
        }
        if (code == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
            this.owner.lastBadHtml = text;
        }
        if (code != AudioCallbacks.ERROR_CANCELLED)
            this.owner.showTrackInfo(this.item, TrackInfo2.empty());
    }
}
