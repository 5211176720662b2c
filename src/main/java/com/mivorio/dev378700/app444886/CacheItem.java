package com.mivorio.dev378700.app444886;

import java.io.Serializable;

/**
 * What the offline cache knows of one remote track: its state, the file that holds its copy, the
 * playback position and whether the copy is kept.
 */
public class CacheItem implements Serializable {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    String fileName;
    int progress2;
    boolean retained;

    public static CacheItem empty() {
        return EMPTY;
    }
}
