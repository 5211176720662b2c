/*
 * Reads title, artist, album, year and genre from fds[0] on a background thread, then hands the
 * TrackInfo, or null, to the callback on the UI thread in onPostExecute. The tag helper turns
 * missing tags into empty strings, so returned fields are never null. readTags returns null when
 * artist, album and year are all empty, and doInBackground returns null when the retriever throws
 * a RuntimeException. The finally block releases the retriever on every path.
 */
package com.mivorio.dev378700.app444886;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a bundled track's tags in the background.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements PendingTask {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the read to this asset's bytes within the file
            // behind the descriptor.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    /** The retriever's tags; null when it has no artist, album or year. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Example: a file tagged only with a title gives empty artist, album and year, so null is
        // returned and the title tag is dropped.
        return (info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty()) ? null : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
