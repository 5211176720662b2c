package com.mivorio.dev378700.app444886;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting progress to a callback that may
 * cancel. A cancelled or failed download leaves no file behind.
 */
public class Downloader {

    public interface ProgressCallback {
        /** Bytes between two progress calls. */
        int getChunkSize();

        /** Bytes read so far; true cancels the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Returns the file, or null when the callback cancelled. Throws IOException for an HTTP error
     * status, a MIME type in unacceptableMimeTypes, or a failed read or write.
     */
    public static File download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                mimeType = mimeType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable MIME type: " + mimeType);
            }
            if (callback != null) callback.setTotalBytes(connection.getContentLengthLong());
            File dir = toFile.getParentFile();
            if (dir != null) dir.mkdirs();
            long total = 0;
            long nextReport = (callback != null) ? callback.getChunkSize() : Long.MAX_VALUE;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        if (callback.onProgress(total)) {
                            cancelled = true;
                            break;
                        }
                        nextReport = total + callback.getChunkSize();
                    }
                }
            }
            if (!cancelled && callback != null) cancelled = callback.onProgress(total);
            if (cancelled) return null;
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
            return toFile;
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
