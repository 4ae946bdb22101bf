/*
 * Tests the three metadata loaders. AssetTrackInfoTask and RemoteTrackInfoTask report tags through
 * TrackInfoCallback, and TrackInfoLoader fetches a status page and reports a ShoutcastInfo or an
 * error code through its Listener. Tags come from ShadowMediaMetadataRetriever, registered for the
 * exact data source each task should open. Status pages come from a local HttpServer whose /7.html
 * answer each test sets through page. The callbacks only copy their arguments into fields, which
 * the assertions read after run() has waited for the task and drained the main looper.
 */
package com.mivorio.dev728034.app1046187;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Body served at /7.html, where null makes the handler answer 404. It is volatile because the
     * server's thread reads it.
     */
    private volatile String page;
    private String base;
    private TrackInfo tags;
    private ShoutcastInfo status;
    private String badUrl;
    /**
     * Error code from the last onLoadError, which stays 0 until one arrives.
     */
    private int code;

    private final TrackInfoCallback callback = info -> tags = info;
    private final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            status = info;
        }

        @Override
        public void onLoadError(String url, int errorCode) {
            badUrl = url;
            code = errorCode;
        }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // With no page, the length is -1 for no body, and writing the empty array sends
            // nothing.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Waits up to ten seconds for the background work, throwing TimeoutException if it is not
     * done. It then idles the main looper so onPostExecute reaches the callback before the
     * assertions run.
     */
    private static void run(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the same four tags for one data source, and a task sees them only if it opens
     * exactly that source.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
    }

    private void assertTags() {
        assertEquals("Tone", tags.title);
        assertEquals("Sox", tags.artist);
        assertEquals("Tests", tags.album);
        assertEquals("2024", tags.year);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("tone", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        tag(DataSource.toDataSource(asset.getFileDescriptor(), 16, 32));
        run(new AssetTrackInfoTask(callback).execute(asset));
        assertTags();
    }

    @Test
    public void remoteTagsAreRead() throws Exception {
        // The server has no /tone.mp3 route, so the tags can only come from the source registered
        // under this URL string.
        tag(DataSource.toDataSource(base + "/tone.mp3"));
        run(new RemoteTrackInfoTask(callback).execute(base + "/tone.mp3"));
        assertTags();
    }

    @Test
    public void liveStatusIsRead() throws Exception {
        page = "<html><head></head><body>3,1,5,32,2,128,Band - Song, live</body></html>";
        // The loader is given the stream address but only /7.html is served, so it must reach the
        // status page on the stream's host and port.
        run(new TrackInfoLoader(listener).execute(base + "/stream"));
        assertEquals(3, status.currentListeners);
        assertEquals(1, status.status);
        assertEquals(5, status.peakListeners);
        assertEquals(32, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Band - Song, live", status.getSongTitle());
    }

    @Test
    public void missingOrBadStatusPageEndsInErrorWithItsCode() throws Exception {
        // page is still null, so /7.html answers 404 and the loader reports NO_STATUS_PAGE with
        // the URL it was given.
        run(new TrackInfoLoader(listener).execute(base + "/stream"));
        assertEquals(TrackInfoLoader.NO_STATUS_PAGE, code);
        assertEquals(base + "/stream", badUrl);
        page = "<html><body>Not a Shoutcast server</body></html>";
        // A 200 page whose body is not the comma list gives BAD_PAGE, and status stays null, so no
        // ShoutcastInfo was delivered.
        run(new TrackInfoLoader(listener).execute(base + "/stream"));
        assertEquals(TrackInfoLoader.BAD_PAGE, code);
        assertNull(status);
    }

    @Test
    public void statusPageParsing() {
        // parse returns null for fewer than seven fields, for a number field that is not an
        // integer, or for text with no body element. Tag case and attributes do not matter, spaces
        // before numbers are accepted, and a blank last field gives an empty title.
        assertNull(ShoutcastInfo.parse("<body>3,1,5,32,2,128</body>"));
        assertNull(ShoutcastInfo.parse("<body>3,1,five,32,2,128,Song</body>"));
        assertNull(ShoutcastInfo.parse("3,1,5,32,2,128,Song"));
        assertEquals("", ShoutcastInfo.parse("<BODY class=x> 0,0,0,0,0,0, </BODY>").getSongTitle());
    }
}
