package com.mivorio.dev378700.app444886;

final class Audio56674$16 implements TrackInfoDownloader.DownloadListener {
    final Audio56674 activity;
    final AudioItem item;

    Audio56674$16(Audio56674 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        Audio56674.showTrackInfo(activity, item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only statuses -3 and -1 keep the text in lastBadHtml; all other statuses are ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
