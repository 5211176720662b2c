package com.mivorio.dev378700.app444886;

/**
 * Gets the tags that AssetInfoTask or StreamInfoTask read; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
