/*
 * Tests AudioCacheService, which keeps a map from audio URIs to cached files, loads and saves that
 * map through helper IntentServices, and downloads through FileDownloader. A local HttpServer
 * serves 50000 bytes at /a.mp3 and counts the requests, while the receiver records each cache
 * broadcast by the last word of its action. Robolectric only records the services that get
 * started, so run plays the system's part: it executes them one by one and notes their class
 * names. The tests then check the service's entries, the files on disk, the order of started
 * services and the broadcasts.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev728034.app1046187.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] audio = new byte[50000];
    /**
     * Incremented on each request for /a.mp3. It shows whether a download went to the network
     * again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Together with resume, this lets cancelStopsTheRunningDownload cancel while a response is
     * half sent. The handler opens this latch after 1000 bytes and, for a URI with a query, then
     * waits on resume.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> started = new ArrayList<>();
    private HttpServer server;
    private String base;
    private String tmpdir;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        // As Android does for an app, java.io.tmpdir points at the app's cache directory.
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            hits.incrementAndGet();
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is always the full 50000 bytes, even when the body stalls after
            // its first 1000.
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(audio, 0, 1000);
                out.flush();
                firstPartSent.countDown();
                if (ex.getRequestURI().getQuery() != null)
                    resume.await(10, TimeUnit.SECONDS);
                out.write(audio, 1000, audio.length - 1000);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs here; start commands and binding are driven by the tests.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the receivers go with it.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Runs the services the cache service started, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        // Idling first lets callbacks posted by the last action run and start their services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // The class is taken from the intent's component, so any IntentService started by
            // explicit intent can run here. handleIntent runs it on the test thread, and the
            // looper is idled again before the next intent is taken.
            Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
            started.add(c.getSimpleName());
            Robolectric.buildIntentService(c, i).create().handleIntent();
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls at most 200 times 20 ms, about 4 seconds. The main looper is idled each time so
        // that results posted from worker threads are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(String action, String uri, boolean autoplay, PendingIntent play) {
        Intent intent = new Intent(action).putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", autoplay);
        // Calls onStartCommand directly with startId 1, in place of a start by intent.
        service.onStartCommand(intent.putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
    }

    /** Writes a cache file of kept entries: URI, path, URI, path... */
    private void writeCacheFile(String name, String... uriPaths) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The arguments must come in URI-then-path pairs; each entry is also marked pending.
        for (int i = 0; i < uriPaths.length; i += 2) {
            map.setPath(uriPaths[i], uriPaths[i + 1]);
            map.setPending(uriPaths[i], true);
        }
        AudioCacheSaver.write(map, app.getFileStreamPath(name));
    }

    @Test
    public void selectedFileIsLoadedAndASecondFileMergedThenDeleted() throws Exception {
        // Binding returns a ServiceBinder, and its reference yields the service through its
        // CacheController type.
        CacheController cache = (CacheController) ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get();
        writeCacheFile("sel_a.dat", "u1", "/a1");
        writeCacheFile("sel_c.dat", "u1", "/c1", "u3", "/c3");
        cache.selectFile("sel_a.dat");
        run();
        assertTrue(cache.isCached("u1"));
        assertEquals("/a1", cache.getFilePath("u1"));

        cache.ensureLoaded("sel_c.dat");
        run();
        // The live entry wins over the merged file's entry for the same URI.
        assertEquals("/a1", cache.getFilePath("u1"));
        assertEquals("/c3", cache.getFilePath("u3"));
        // After the merge, the second file is deleted off the test thread, hence the wait.
        waitFor(() -> !app.getFileStreamPath("sel_c.dat").exists());
        // Loading the now-missing file again starts no loader and sends no broadcast, leaving two
        // of each in all.
        cache.ensureLoaded("sel_c.dat");
        run();
        assertEquals(List.of("AudioCacheLoader", "AudioCacheLoader"), started);
        assertEquals(List.of("LOADED", "LOADED"), broadcasts);
    }

    @Test
    public void downloadAutoplaysIsSavedWhenIdleAndIsNotFetchedAgain() throws Exception {
        String uri = base + "/a.mp3";
        service.selectFile("dl.dat");
        run();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(AudioCacheService.ACTION_DOWNLOAD, uri, true, play);
        run();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pending);
        assertEquals(audio.length, new File(item.fileName).length());
        // The autoplay PendingIntent is sent once the file is complete.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // FileDownloader is listed because run took it from the started services. The save comes
        // only after the download has finished.
        assertEquals(List.of("AudioCacheLoader", "FileDownloader", "AudioCacheSaver"), started);
        // Reading the file back shows that the saved entry matches the live one.
        CacheItem saved = AudioCacheLoader.read(app.getFileStreamPath("dl.dat")).getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertEquals(item.fileName, saved.fileName);

        start(AudioCacheService.ACTION_DOWNLOAD, uri, false, null);
        run();
        // The second request finds the entry already downloaded. It broadcasts ALREADY_IN_CACHE,
        // leaves the foreground, and the server sees no new request.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, hits.get());
        assertEquals(List.of("ERROR", "DOWNLOADED", "SAVED", "ALREADY_IN_CACHE", "SAVED"), broadcasts);
    }

    @Test
    public void lateDownloadIsWrittenIntoItsNoLongerCurrentFile() throws Exception {
        String uri = base + "/a.mp3";
        service.selectFile("late_1.dat");
        run();
        service.download(uri);
        // Taking the download intent off the queue keeps run from handling it, so it runs only
        // after late_2.dat has been selected.
        Intent download = shadowOf(app).getNextStartedService();
        service.selectFile("late_2.dat");
        run();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        run();

        // Selecting late_2.dat first saves late_1.dat and then loads late_2.dat. The finished
        // download then goes through AudioCacheUpdater into late_1.dat rather than into the
        // current file.
        assertEquals(List.of("AudioCacheLoader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater", "AudioCacheSaver"), started);
        CacheItem item = AudioCacheLoader.read(app.getFileStreamPath("late_1.dat")).getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(audio.length, new File(item.fileName).length());
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // The query makes the server stall after the first 1000 bytes until resume opens.
        String uri = base + "/a.mp3?slow";
        service.download(uri);
        // As on a device, the download runs on the service's worker thread and the CANCEL intent
        // queued behind it is dropped when the stopped service is destroyed.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // onStartCommand hands the intent to the IntentService's worker thread, so the download
        // runs while the test goes on.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        // Lets the stalled response finish, so the server thread does not sit out its 10-second
        // wait.
        resume.countDown();
        waitFor(() -> broadcasts.size() == 2);
        // The cancellation is broadcast twice, both times under FileDownloader's CANCELLED action,
        // and the entry ends in CANCELLED.
        assertEquals(List.of("CANCELLED", "CANCELLED"), broadcasts);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
    }

    @Test
    public void downloaderErrorLeavesTheEntryInErrorAndEndsTheForeground() throws Exception {
        // No context handles /missing.mp3, so the server answers 404 and the download fails.
        String uri = base + "/missing.mp3";
        service.download(uri);
        run();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertEquals(List.of("ERROR"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same when the download's cache file is no longer selected as it fails.
        service.selectFile("err_1.dat");
        run();
        service.download(uri);
        Intent download = shadowOf(app).getNextStartedService();
        service.selectFile("err_2.dat");
        run();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        run();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileAndIgnoresUnknownUris() throws Exception {
        String uri = base + "/a.mp3";
        service.download(uri);
        run();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        start(AudioCacheService.ACTION_DELETE, uri, false, null);
        waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deleting removes the file but keeps the entry, reset to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        // A URI the service has never seen has nothing to delete, so the call returns false.
        assertFalse(service.deleteCachedFile(base + "/other.mp3"));
    }
}
