/*
 * Streams an HTTP GET response into a file, rejecting any status but 200 and any content type in
 * the unacceptable set before writing anything. The listener gets the total size first, then a
 * progress call about once per chunk, and a final one at the end. Returning true from a call
 * during the copy cancels it. The file is deleted whenever the copy does not finish, a cancel
 * included, and the connection is always disconnected.
 */
package com.mivorio.dev728034.app1046187;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a listener that can cancel.
 */
public class Downloader {
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            // Keeps only the media type before any parameters, lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". A missing header gives an empty string.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType);

            // getContentLength returns -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            long chunk = listener.getChunkSize();
            long total = 0;
            // With a chunk size of 0, every read is reported.
            long nextReport = chunk;
            byte[] buffer = new byte[8192];
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        // The next mark is set a chunk past the current total: with a chunk of
                        // 100000 and full 8192-byte reads, reports come at 106496 bytes (13
                        // reads), then at 212992.
                        nextReport = total + chunk;
                        // A cancel returns here with complete still false, so the finally below
                        // deletes the partial file.
                        if (listener.onProgress(total))
                            return;
                    }
                }
                complete = true;
            } finally {
                // A partial file would later pass for a finished download.
                if (!complete)
                    file.delete();
            }
            // A last report with the full byte count after the streams close, even when it fell
            // short of the next mark; what it returns is not looked at.
            listener.onProgress(total);
        } finally {
            connection.disconnect();
        }
    }
}
