/*
 * Reads a remote file's tags in the background and hands the result, or null on failure, to the
 * callback on the main thread.
 */
package com.mivorio.dev378700.app444886;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a remote file's tags over HTTP in the background.
 */
public class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements PendingTask {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Reading starts with an empty header map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure gives null, and the callback receives null.
            return null;
        } finally {
            // The retriever is released on every path, success or failure.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
