/*
 * Tests the five playlist managers, all IntentServices that share the extra names under EXTRA but
 * each with its own action prefix from a static getActionPrefix. run() registers a receiver for
 * five broadcasts, builds the service, and calls its protected onHandleIntent through reflection
 * on the test thread. It then runs the main looper to deliver the broadcasts and reports the last
 * one's action suffix and STATUS. Playlists come either from disk, written by saveAged with a
 * chosen timestamp, or from RSS served by a local HTTP server. The server's URL reaches
 * FeedManager through replaced string arrays. Each manager holds its current playlist statically,
 * so tests set it before EXPAND and read it afterwards.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    static final String EXTRA = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.";
    /**
     * Two items, of which only the first has a description. The channel's description, image URL,
     * author and link are what the expand test expects on the playlist.
     */
    static final String RSS = "<rss><channel><title>Cast</title><link>http://cast</link><description>About</description>"
            + "<itunes:author>Ann</itunes:author><image><url>http://cast/i.png</url><title>x</title></image>"
            + "<item><title>Ep 1</title><description>one</description><enclosure url=\"http://cast/1.mp3\"/></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://cast/2.mp3\"/></item></channel></rss>";
    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<Intent>();
    /**
     * A single instance, so run, tearDown and the cancel tests can unregister it before the next
     * request registers it again.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            received.add(intent);
        }
    };
    HttpServer server;

    /** A manager whose resource arrays are the test's, so the feed URL can point at the test server. */
    public static class FeedManager extends Audio606607_PlaylistManager
    {
        /**
         * Set by serve. It is indexed by resource id minus one, so the ids 1 to 4 in expand()
         * select files, titles, descriptions and track types. Any other id falls outside the
         * array.
         */
        static String[][] arrays;

        @Override
        public Resources getResources()
        {
            Resources base = super.getResources();
            // Keeps the real assets, metrics and configuration, and replaces only string-array
            // lookups.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
            {
                @Override
                public String[] getStringArray(int id)
                {
                    return arrays[id - 1];
                }
            };
        }
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (server != null)
            server.stop(0);
    }

    /**
     * The filter is built from the given manager's own prefix, because each manager broadcasts
     * under a different one.
     */
    IntentService start(Class<? extends IntentService> cls, String prefix)
    {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return Robolectric.buildService(cls).create().get();
    }

    static void handle(IntentService service, Intent intent) throws Exception
    {
        // FeedManager inherits onHandleIntent, so the method has to be looked up on the class that
        // declares it. setAccessible is needed because it is protected.
        Class<?> cls = service.getClass() == FeedManager.class ? Audio606607_PlaylistManager.class : service.getClass();
        Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    /** Runs one request and returns the last broadcast as "action-suffix STATUS". */
    String run(Class<? extends IntentService> cls, String action, Intent extras) throws Exception
    {
        String prefix = (String) cls.getMethod("getActionPrefix").invoke(null);
        IntentService service = start(cls, prefix);
        // Each call builds a new service instance, and the main looper is run afterwards to
        // deliver its broadcasts.
        handle(service, new Intent(prefix + "action." + action).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        Intent last = received.get(received.size() - 1);
        // The +10 skips "broadcast.". Example: a last action ending in
        // ".broadcast.PLAYLIST_LOADED" with no STATUS extra becomes "PLAYLIST_LOADED null".
        return last.getAction().substring(last.getAction().indexOf("broadcast.") + 10) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    Intent load(String filename, long maxAge)
    {
        // maxAge is in milliseconds.
        return new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    void saveAged(String filename, long ageMillis) throws Exception
    {
        // Saves the playlist from PlaylistTest.playlist(2), then rewrites its JSON timestamp to
        // now minus ageMillis. A negative age puts the timestamp in the future.
        new Playlist.PlaylistLoader(PlaylistTest.playlist(2)).save(context, filename);
        File file = new File(context.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    static final Class<?>[] MANAGERS = {Audio606288_PlaylistManager.class, Audio606607_PlaylistManager.class,
            Audio606619_PlaylistManager.class, Audio606939_PlaylistManager.class, Audio608197_PlaylistManager.class};

    @Test
    public void loadFreshPlaylistInEachManager() throws Exception
    {
        saveAged("p.json", 0);
        for (Class<?> cls : MANAGERS)
        {
            received.clear();
            // A file saved just now loads within a 60-second maximum age. On success no STATUS
            // extra is set, and the first broadcast carries the playlist id "id".
            assertEquals("PLAYLIST_LOADED null", run(cls.asSubclass(IntentService.class), "LOAD", load("p.json", 60000)));
            assertEquals("id", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        // By now every manager has loaded the file; the last one's static playlist is used to
        // check the content.
        Playlist loaded = Audio608197_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("http://127.0.0.1/1.mp3", loaded.getItem(1).uri);
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception
    {
        Class<Audio606288_PlaylistManager> cls = Audio606288_PlaylistManager.class;
        saveAged("old.json", 2 * 86400000L);
        // With no MAX_AGE extra, a two-day-old file is reported STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(cls, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old.json")));
        // A maximum age of 0 loads the same two-day-old file, so 0 turns the age check off.
        assertEquals("PLAYLIST_LOADED null", run(cls, "LOAD", load("old.json", 0)));
        saveAged("future.json", -60000);
        // A timestamp 60 seconds in the future is STALE even under a one-day limit.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(cls, "LOAD", load("future.json", 86400000L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(cls, "LOAD", load("none.json", 0)));
        try (FileWriter w = new FileWriter(new File(context.getFilesDir(), "broken.json")))
        {
            // Truncated JSON, which fails to parse.
            w.write("{\"timestamp\": 1, \"playlist\": {\"items\": [");
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(cls, "LOAD", load("broken.json", 0)));
        // Without FILENAME the request ends in an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", run(cls, "LOAD", new Intent()));
    }

    /**
     * arrived is counted down when a request reaches /feed.xml. The handler then waits up to 10
     * seconds on release before it answers with the given code. Returns the bound port.
     */
    int serve(final int code, final CountDownLatch arrived, final CountDownLatch release) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            arrived.countDown();
            try
            {
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // When interrupted, the handler returns without sending a response.
                return;
            }
            byte[] body = RSS.getBytes("UTF-8");
            // The RSS body is sent whatever the code, so a 404 still carries a valid feed.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        FeedManager.arrays = new String[][] {
                {"a.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"},
                {"Tone", "Feed"}, {"A tone", "A feed"}, {"asset", "feed"}};
        // Sets a current playlist with id "list" and no items added. EXPAND adds to it: in the
        // expand test, 3 items follow from the file entry plus the two episodes.
        Audio606607_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("list", "Audio606607/list").build());
        return server.getAddress().getPort();
    }

    Intent expand(boolean save)
    {
        // Ids 1 to 4 select FeedManager.arrays rows, and FILENAME is where the playlist is saved
        // when SAVE_AFTER_EXPANDING is true.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", "x.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void expandPutsFeedEpisodesInAndSaves() throws Exception
    {
        serve(200, new CountDownLatch(1), new CountDownLatch(0));
        // With saving on, the last broadcast is PLAYLIST_SAVED, and the first one carries the id
        // of the expanded playlist.
        assertEquals("PLAYLIST_SAVED null", run(FeedManager.class, "EXPAND", expand(true)));
        assertEquals("list", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "x.json");
        // The in-memory playlist and the copy reloaded from x.json must agree: the asset entry
        // first, then one REMOTE_FILE item per enclosure, plus the channel's metadata.
        for (Playlist p : new Playlist[] {Audio606607_PlaylistManager.getCurrentPlaylist(), loader.getPlaylist(context)})
        {
            assertEquals(3, p.size());
            assertEquals("a.mp3", p.getItem(0).uri);
            assertEquals("Audio606607/list", p.folder);
            assertEquals("Ep 1", p.getItem(1).title);
            assertEquals("http://cast/2.mp3", p.getItem(2).uri);
            assertEquals(AudioItem.TrackType.REMOTE_FILE, p.getItem(2).trackType);
            assertEquals("About|http://cast/i.png|Ann|http://cast", p.description + "|" + p.imageUrl + "|" + p.author + "|" + p.link);
        }
    }

    @Test
    public void feedThatCannotBeFetchedEndsInErrorExpanding() throws Exception
    {
        serve(404, new CountDownLatch(1), new CountDownLatch(0));
        // A 404 answer makes expansion fail even though the body holds a valid feed.
        assertEquals("ERROR ERROR_EXPANDING", run(FeedManager.class, "EXPAND", expand(false)));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception
    {
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        serve(200, arrived, release);
        final FeedManager service = (FeedManager) start(FeedManager.class, Audio606607_PlaylistManager.getActionPrefix());
        final String prefix = Audio606607_PlaylistManager.getActionPrefix();
        // EXPAND runs on its own thread, so the test thread can send CANCEL while the request is
        // blocked on the server.
        Thread worker = new Thread(() -> {
            try
            {
                handle(service, new Intent(prefix + "action.EXPAND").putExtras(expand(false)));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Waits until the server has the request, so the CANCEL cannot arrive before the fetch has
        // begun.
        arrived.await(10, TimeUnit.SECONDS);
        // Unlike Android's, the JDK's HttpURLConnection may not be disconnected from another thread
        // before the worker reads the answer: getResponseCode would throw a NullPointerException,
        // not an IOException. So CANCEL waits until the worker is reading.
        for (int i = 0; i < 1000 && !Arrays.toString(worker.getStackTrace()).contains("HttpClient.parseHTTP"); i++)
            Thread.sleep(10);
        // Delivered through onStartCommand, as a start request that arrives while the worker is
        // busy would be.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        worker.join(10000);
        // Lets the server handler finish only after the worker has returned.
        release.countDown();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is allowed: the cancellation, with no ERROR and no expansion
        // result.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void eachManagerHandsTheExpandedPlaylistToTheAudioService() throws Exception
    {
        StandInServer stand = new StandInServer();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // A PendingIntent for Audio608197's load request, attached to each play request.
        PendingIntent load = PendingIntent.getService(context, 1,
                Audio608197_PlaylistManager.createLoadIntent(context, "p.json"), PendingIntent.FLAG_IMMUTABLE);
        // Every manager is given the real resource arrays defined for Audio606288.
        Intent arrays = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio606288_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio606288_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio606288_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio606288_track_types);
        try
        {
            for (Class<?> cls : MANAGERS)
            {
                // Each manager gets a playlist whose id includes its class name, so each play
                // request waits for a different list.
                cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null,
                        new Playlist.PlaylistBuilder("list" + cls.getSimpleName(), "Audio606288/playlist_1046187_728034_606288").build());
                // A play request for a list the service does not hold waits for that list.
                audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                        .putExtra(AudioService.EXTRA_PLAYLIST_ID, "list" + cls.getSimpleName())
                        .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load), 0, 1);
                audio.setContinuePlayback(false);
                assertEquals("PLAYLIST_EXPANDED null", run(cls.asSubclass(IntentService.class), "EXPAND", arrays));
                Playlist expanded = (Playlist) cls.getDeclaredMethod("getCurrentPlaylist").invoke(null);
                // assertSame requires the service to hold the very playlist object that the
                // manager expanded.
                assertEquals(6, expanded.size());
                assertSame(expanded, audio.getPlaylist());
            }
        }
        finally
        {
            // Runs even if an assertion fails, so StandInServer is always stopped.
            stand.stop();
        }
    }

    @Test
    public void cancelBeforeExpandIsReportedOnceByEachManager() throws Exception
    {
        for (Class<?> cls : MANAGERS)
        {
            received.clear();
            String prefix = (String) cls.getMethod("getActionPrefix").invoke(null);
            cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, PlaylistTest.playlist(1));
            IntentService service = start(cls.asSubclass(IntentService.class), prefix);
            // CANCEL reaches the service before EXPAND is handled, and the EXPAND that follows
            // must report the cancellation once.
            service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle(service, new Intent(prefix + "action.EXPAND").putExtras(expand(false)));
            shadowOf(Looper.getMainLooper()).idle();
            // Unregistered so that the next manager's receiver starts from a new filter built from
            // its own prefix.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            assertEquals(1, received.size());
            assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
