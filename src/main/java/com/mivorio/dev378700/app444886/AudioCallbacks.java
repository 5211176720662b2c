package com.mivorio.dev378700.app444886;

/**
 * Callbacks of the live-stream info fetch.
 */
public class AudioCallbacks {

    /** Error codes of onError. */
    static final int ERROR_NOT_STATUS_PAGE = -1, ERROR_CANCELLED = -2, ERROR_CONNECTION = -3;

    public interface AudioListener {
        void onTrackInfo(TrackInfo2 trackInfo2);

        /** The stream's URL and an ERROR_ code. */
        void onError(String url, int code);
    }
}
