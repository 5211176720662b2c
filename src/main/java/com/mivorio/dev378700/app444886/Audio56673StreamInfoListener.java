package com.mivorio.dev378700.app444886;

final class Audio56673StreamInfoListener implements AudioCallbacks.AudioListener
{
    final Audio56673 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; every other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    Audio56673StreamInfoListener(Audio56673 audio56673, AudioItem item)
    {
        this$0 = audio56673;
        val$item = item;
    }
}
