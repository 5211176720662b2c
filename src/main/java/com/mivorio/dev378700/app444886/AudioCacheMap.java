/*
 * Keeps per-URL records in an access-ordered LinkedHashMap. Each setter goes through item(), which
 * creates a missing record; that insert can evict the eldest record and delete its file. Readers
 * go through getItem, which never inserts. The two listeners are transient, so a map that load
 * returns has neither until one is assigned. Public mutators and most readers lock the map itself.
 */
package com.mivorio.dev378700.app444886;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's records, by track URL, with at most capacity entries: the least recently
 * used one is dropped first, with its file. Saved and loaded as a file in the app's files.
 */
public class AudioCacheMap implements Serializable {

    public interface DeleteListener {
        void onDeleteResult(String fromUrl, String path, boolean success);
    }

    /**
     * Capacity 0 means any insert evicts at once: item() puts a new record, size 1 > 0, so that
     * same record is removed, and setters on EMPTY leave it empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient DeleteListener deleteCallback;
    transient AudioCacheManager.StatusListener statusCallback;
    private final int capacity;
    /**
     * Access order (the third constructor argument true) moves a key to the end on both get and
     * put, so the eldest entry is the one least recently read or written, and getItem's lookup
     * counts as use too.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /** The cache that every screen switches to, once the cache service has it. */
    static AudioCacheMap shared() {
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    public AudioCacheMap(int capacity, DeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 2, the third distinct URL makes size 3 > 2 and the eldest record
                // goes. The record just inserted is the newest, so it is never the one evicted
                // unless capacity is 0.
                if (size() <= AudioCacheMap.this.capacity) return false;
                String path = eldest.getValue().fileName;
                if (path != null) {
                    // The record is removed even when the file delete fails; only the callback
                    // learns the result.
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * A put of a new key here is what can trigger eviction in removeEldestEntry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        // The listener runs while this map's lock is held.
        if (statusCallback != null) statusCallback.onStatusChanged(key, status);
    }

    public synchronized void setStatusWithProgress(String key, int progress2, CacheItem.CacheState status) {
        item(key).progress2 = progress2;
        // Progress is stored before setStatus fires the listener, so a listener that reads the
        // item sees the new value.
        setStatus(key, status);
    }

    public synchronized void setProgress2(String key, int progress2) {
        item(key).progress2 = progress2;
    }

    public synchronized void setRetained(String key, boolean retained) {
        item(key).retained = retained;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).fileName = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get the shared CacheItem.empty() instance and nothing is inserted.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isStored(String key) {
        return getItem(key).fileName != null;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = getItem(key);
        // Only DOWNLOADED, PLAYING, STREAMING, PAUSED and STOPPED count, and only with a file path
        // set; a path stored during DOWNLOADING does not.
        return item.fileName != null && item.state != CacheItem.CacheState.NONE && item.state != CacheItem.CacheState.READY
                && item.state != CacheItem.CacheState.QUEUED && item.state != CacheItem.CacheState.DOWNLOADING
                && item.state != CacheItem.CacheState.CANCELLED && item.state != CacheItem.CacheState.ERROR;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public String getDisplayName(String key) {
        // A URL whose path ends in song.mp3 gives song.mp3; a URL with no path segment falls back
        // to the whole key.
        String name = Uri.parse(key).getLastPathSegment();
        return (name != null) ? name : key;
    }

    public String getDirectory() {
        return new File(MivorioApplication.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A new file in the cache directory for the URL's copy. */
    public String createFilePath(String key) {
        // A key whose hashCode is 255 gives a name like ff_<nanoTime>_song.mp3; the nanoTime part
        // keeps two copies of one URL apart.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + System.nanoTime() + "_" + getDisplayName(key)).getAbsolutePath();
    }

    /** Adds other's entries, which are the newer where both hold a URL. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Entries of other replace this map's entries for the same URL and become the most
            // recent; each insert can evict past this map's capacity. This map's lock is taken
            // before other's.
            items.putAll(other.items);
        }
    }

    static AudioCacheMap load(Context context, String file) throws IOException {
        // The existence check turns a missing file into FileNotFoundException before any stream
        // opens, which AudioCacheLoader reports apart from read errors.
        if (!context.getFileStreamPath(file).exists()) throw new FileNotFoundException(file);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    synchronized void save(Context context, String file) throws IOException {
        // MODE_PRIVATE replaces any earlier file; the lock keeps setters from changing records
        // while they are written.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }
}
