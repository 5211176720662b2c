/*
 * Fetches a live stream's status page in the background, parses it, and adds the server's name and
 * URL headers. On success the listener receives the info; on a connection error or an unparsable
 * page it receives the stream's URL and an error code. If the task is cancelled, it receives a
 * cancel error with a null URL instead.
 */
package com.mivorio.dev378700.app444886;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status page (/7.html on the stream's server) in the background.
 */
public class StreamInfoTask2 extends AsyncTask<String, Void, TrackInfo2> implements PendingTask {
    /**
     * Applies to both connecting and reading.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final AudioCallbacks.AudioListener listener;
    /**
     * Set by fail; they hold the stream URL and the error code for onPostExecute.
     */
    private String error;
    private int errorCode;

    public StreamInfoTask2(AudioCallbacks.AudioListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        Uri stream = Uri.parse(urls[0]);
        String statusUrl = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the page only to a browser; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; status reader)");
            String html;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) out.write(buffer, 0, n);
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
            TrackInfo2 info = TrackInfo2.parse(html);
            // A page that does not parse is reported as not being a status page.
            if (info == null) fail(urls[0], AudioCallbacks.ERROR_NOT_STATUS_PAGE);
            else {
                // Missing headers become empty strings, never null.
                info.name = orEmpty(connection.getHeaderField("icy-name"));
                info.url = orEmpty(connection.getHeaderField("icy-url"));
            }
            return info;
        } catch (IOException e) {
            fail(urls[0], AudioCallbacks.ERROR_CONNECTION);
            return null;
        }
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Records the failure; the null result then sends these values to onError.
     */
    private void fail(String url, int code) {
        error = url;
        errorCode = code;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info != null) listener.onTrackInfo(info);
        else listener.onError(error, errorCode);
    }

    @Override
    protected void onCancelled() {
        // Called on cancellation in place of onPostExecute, with no URL.
        listener.onError(null, AudioCallbacks.ERROR_CANCELLED);
    }
}
