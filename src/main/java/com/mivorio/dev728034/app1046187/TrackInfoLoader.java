/*
 * Fetches a stream server's status page in the background and hands the result to a Listener on
 * the main thread: either the parsed ShoutcastInfo or an error code. doInBackground stores the URL
 * and the error code in fields, and onPostExecute reads them afterwards. An instance handles one
 * URL, as an AsyncTask runs only once. The page comes from /7.html on the stream's host, is cut
 * off near MAX_PAGE bytes, decoded as UTF-8 and given to ShoutcastInfo.parse.
 */
package com.mivorio.dev728034.app1046187;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the status of a live stream on its Shoutcast server's status page, /7.html on the
 * stream's host.
 */
public class TrackInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server answered, but has no status page. */
    public static final int NO_STATUS_PAGE = -1;
    /** The server could not be reached. */
    public static final int UNREACHABLE = -2;
    /** The status page could not be read as one. */
    public static final int BAD_PAGE = -3;

    /** A status page is a few hundred bytes; a server that streams audio here is cut off. */
    private static final int MAX_PAGE = 16 * 1024;

    /**
     * Told on the main thread how the lookup of one stream ended.
     */
    public interface Listener {
        void onInfoLoaded(ShoutcastInfo info);

        /**
         * @param url the stream whose status could not be had; the screens keep it for
         *            NO_STATUS_PAGE and BAD_PAGE so that they don't ask again
         * @param errorCode NO_STATUS_PAGE, UNREACHABLE or BAD_PAGE
         */
        void onLoadError(String url, int errorCode);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path against the stream URL keeps its scheme, host and port
            // but replaces its path, so a stream at port 8000 with path /live is asked for /7.html
            // on that host and port. A malformed URL throws here and ends as UNREACHABLE.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers send the stream itself, not the page, to other agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = NO_STATUS_PAGE;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // The size is checked before each read, so the loop stops at end of stream or once
            // MAX_PAGE is reached. The page can exceed the cap by up to one buffer less a byte:
            // 16383 bytes plus a full read gives 20479.
            for (int n; page.size() < MAX_PAGE && (n = in.read(buffer)) > 0; )
                page.write(buffer, 0, n);
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null)
                errorCode = BAD_PAGE;
            return info;
        } catch (IOException | IllegalArgumentException e) {
            // Failures to connect, to read and to build the URL are all reported the same way.
            errorCode = UNREACHABLE;
            return null;
        } finally {
            // Disconnecting in finally frees the connection on every path, including the early
            // returns and the exception.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null result always comes with errorCode set by one of the three failure branches.
        if (info != null)
            listener.onInfoLoaded(info);
        else listener.onLoadError(url, errorCode);
    }
}
