package com.mivorio.dev378700.app444886;

final class Audio56677StreamInfoListener
    implements AudioCallbacks.AudioListener
{

    final Audio56677 this$0;
    final AudioItem val$item;

    Audio56677StreamInfoListener(Audio56677 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        this$0.showTrackInfoDialog(val$item, trackInfo);
    }

    @Override
    public final void onError(String s, int i) 
    {
        // Only codes -3 and -1 keep the page text in lastHtml; other codes leave it unchanged.
        if (i == -3 || i == -1)
        {
            this$0.lastHtml = s;
        }
    }
}
