/*
 * Tests FileDownloader under Robolectric against a local JDK HTTP server that serves three paths:
 * a 3 MB byte pattern as audio/mpeg, a small HTML page, and a slow copy of the audio that stops
 * after its first 1000 bytes. A receiver registered in setUp keeps every local broadcast the
 * service sends. actions() runs the main looper before it reads them, because
 * LocalBroadcastManager delivers through that looper. Each test builds a request with download(),
 * runs it, and checks the order of the status suffixes, the extras and the file on disk. Two
 * latches let the cancel test act while the slow transfer is half done.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * P is the common prefix of every action and extra name used here.
     */
    private static final String P = "com.mivorio.dev728034.app1046187.";
    /**
     * setUp fills each byte with its index modulo 256, so a missing, repeated or shifted chunk
     * makes the final byte comparison fail.
     */
    private final byte[] audio = new byte[3 * 1024 * 1024];
    private final List<Intent> received = new ArrayList<>();
    /**
     * The /slow.mp3 handler counts this down once it has flushed its first 1000 bytes, so the
     * client is then mid-transfer.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds back the rest of /slow.mp3 until the test has sent CANCEL, or for at most 10 seconds.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals audio.length, so the client gets a fixed-length body and
            // can report progress against it.
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(audio); }
        });
        server.createContext("/page.html", ex -> {
            byte[] body = "<html></html>".getBytes();
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(audio, 0, 1000);
                out.flush();
                firstPartSent.countDown();
                // If the client has already closed the connection after a cancel, the write below
                // throws and the catch ends the handler quietly.
                resume.await(10, TimeUnit.SECONDS);
                out.write(audio, 1000, audio.length - 1000);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists that
        // category; broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent download(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", base + path);
        intent.putExtra(P + "extra.TO_PATH", to.getPath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        ArrayList<String> html = new ArrayList<>();
        html.add("text/html");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", html);
        return intent;
    }

    private List<String> actions() {
        // Local broadcasts queued by the service are delivered only when the main looper runs.
        // Each action then loses the prefix, so ".broadcast.DOWNLOADED" becomes "DOWNLOADED".
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : received)
            actions.add(i.getAction().substring((P + "FileDownloader.broadcast.").length()));
        return actions;
    }

    @Test
    public void downloadFetchesTheFileWithProgress() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // handleIntent runs the request on the test thread, so every broadcast is already queued
        // before actions() is called.
        Robolectric.buildIntentService(FileDownloader.class, download("/track.mp3", dir)).create().handleIntent();

        List<String> actions = actions();
        assertEquals("DOWNLOADING", actions.get(0));
        assertTrue(actions.contains("PROGRESS"));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        Intent done = received.get(received.size() - 1);
        File file = new File(dir, "track.mp3");
        // The destination was the cache directory, and the final broadcast names the file derived
        // from the URL's last path segment: cacheDir/track.mp3.
        assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.mp3");
        // Built without an intent, so the request can run on its own thread while the test thread
        // sends CANCEL the way a later start command would arrive.
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(download("/slow.mp3", to)));
        worker.start();
        // Sends CANCEL only after the first 1000 bytes are on the wire, so it hits a running
        // download and not one that has yet to start.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", base + "/slow.mp3");
        // The CANCEL gets start id 2, which follows the download request.
        service.onStartCommand(cancel, 0, 2);
        // The server sends the remaining bytes only after the cancel, so the download cannot
        // finish first.
        resume.countDown();
        worker.join(10000);

        List<String> actions = actions();
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        // A cancelled download must leave no partial file behind.
        assertFalse(to.exists());

        // The worker skips the queued CANCEL, and a CANCEL without extras stops whatever runs.
        service.onHandleIntent(cancel);
        service.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 3);
        // Neither of the two extra CANCELs may turn into an ERROR broadcast.
        assertFalse(actions().contains("ERROR"));
    }

    @Test
    public void htmlAnswerAndUnreachableUrlEndInError() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The server answers with text/html, which is on the refused list, so this request ends in
        // ERROR without writing a track.
        Robolectric.buildIntentService(FileDownloader.class, download("/page.html", new File(dir, "page.mp3"))).create().handleIntent();
        // With the server stopped, the next request cannot connect.
        server.stop(0);
        Robolectric.buildIntentService(FileDownloader.class, download("/track.mp3", new File(dir, "gone.mp3"))).create().handleIntent();

        List<String> actions = actions();
        // Each failure still begins with DOWNLOADING, so the expected list is two DOWNLOADING,
        // ERROR pairs in order.
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions);
        // Index 1 is the first ERROR broadcast, and its message names the refused content type.
        assertTrue(received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }
}
