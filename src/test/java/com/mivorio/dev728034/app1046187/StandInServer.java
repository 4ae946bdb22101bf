/*
 * Serves one in-process HTTP handler on the host and port taken from the app's feed URL string, so
 * code reaching that URL talks to this process. The constructor reads the asset tone, builds an
 * RSS body whose enclosures point back at the same base, binds with retries and starts serving.
 * Callers must call stop() so the next instance can bind the same port.
 */
package com.mivorio.dev728034.app1046187;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The network tracks of Audio606288 served in-process, at the address its settings name: a podcast
 * feed with two episodes, a remote file, and a live station with its Shoutcast status page.
 */
final class StandInServer {
    /**
     * Status fields in the order TrackInfoLoader parses them: current listeners, status, peak,
     * max, unique listeners and bitrate. Everything after these, commas included, is the song
     * title.
     */
    static final String STATUS_PAGE = "<html><body>3,1,5,100,2,64,Tone Song, Live</body></html>";

    private final HttpServer server;
    /** The bytes of every .ogg file and live stream it serves. */
    final byte[] tone;

    StandInServer() throws IOException, InterruptedException {
        Uri feed = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.Audio606288_feed_url));
        String base = "http://" + feed.getHost() + ":" + feed.getPort();
        // The tone is read from the source tree by a relative path, so the tests must run with the
        // project directory as working directory.
        tone = Files.readAllBytes(Paths.get("src/main/assets/Audio606288/playlist_1046187_728034_606288/track_1.ogg"));
        String rss = "<rss version=\"2.0\"><channel><title>Tone Podcast</title><link>" + base + "</link>"
                + "<description>Tones each week</description>"
                + "<item><title>Episode 1</title><description>The first tone</description><enclosure url=\""
                + base + "/podcast/episode_1.ogg\" type=\"audio/ogg\"/></item>"
                + "<item><title>Episode 2</title><description>The second tone</description><enclosure url=\""
                + base + "/podcast/episode_2.ogg\" type=\"audio/ogg\"/></item></channel></rss>";
        // Created unbound so that bind can be retried below.
        server = HttpServer.create();
        // Other runs on this machine (the stand-in of stubs/) may hold the port for a while.
        for (long end = System.currentTimeMillis() + 30000; ; ) {
            try {
                server.bind(new InetSocketAddress(feed.getHost(), feed.getPort()), 0);
                break;
            } catch (java.net.BindException e) {
                // Binding is retried every 200 ms. Once 30 seconds have passed, the last
                // BindException is rethrown.
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routing is by path: the feed URL's own path gets the RSS, /7.html gets the status
            // page, and any .ogg or /live/ path gets the tone bytes. Everything else gets a 404,
            // so /files/x.mp3 gets a 404.
            byte[] body = path.equals(feed.getPath()) ? rss.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/7.html") ? STATUS_PAGE.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith(".ogg") || path.startsWith("/live/") ? tone : null;
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
    }

    void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
