package com.mivorio.dev378700.app444886;

/**
 * What the offline cache tells of a remote track.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String fromUrl, CacheItem.CacheState status);
    }

    boolean isDownloaded(String fromUrl);

    boolean isStored(String fromUrl);

    String getFilePath(String fromUrl);

    String getDisplayName(String fromUrl);
}
