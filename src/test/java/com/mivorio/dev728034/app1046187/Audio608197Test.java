package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * The jobs of screen Audio608197, each from the launcher's start. The stand-in podcast host and
 * live station answer in-process at the address the screen's track files name.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio608197Test
{
    private static final String FOLDER = "Audio608197/playlist_1046187_728034_608197/";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        String[] files = app.getResources().getStringArray(R.array.Audio608197_track_files);
        Uri feed = Uri.parse(files[2]);
        final byte[] tone = asset("chime_2.ogg");
        server = bind(feed.getPort());
        final String rss = "<rss><channel><title>Tone Podcast</title><item><title>Evening Tone</title>"
                + "<description>An episode</description><enclosure url=\"http://" + feed.getHost() + ":" + feed.getPort()
                + "/files/evening.ogg\" type=\"audio/ogg\"/></item></channel></rss>";
        server.createContext(feed.getPath(), exchange -> send(exchange, rss.getBytes("UTF-8")));
        server.createContext("/files/", exchange -> send(exchange, tone));
        server.createContext(Uri.parse(files[3]).getPath(), exchange -> send(exchange, tone));
        server.createContext("/7.html", exchange -> send(exchange,
                "<html><body>3,1,5,32,2,64,Night Chime</body></html>".getBytes("UTF-8")));
        server.start();
        controller = Launcher.launch("Audio608197", null);
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /** The stand-in's port is the one the screen names; another test run may hold it a while. */
    private static HttpServer bind(int port) throws Exception
    {
        for (int tries = 0; ; tries++)
        {
            try
            {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            }
            catch (BindException e)
            {
                if (tries == 600)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws java.io.IOException
    {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private byte[] asset(String name) throws Exception
    {
        try (InputStream in = app.getAssets().open(FOLDER + name))
        {
            return in.readAllBytes();
        }
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioService service()
    {
        return (AudioService) Launcher.services.get(AudioService.class).get();
    }

    private void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        Launcher.settle();
    }

    private void tapRow(int row) throws Exception
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Launcher.settle();
    }

    private void option(int id) throws Exception
    {
        shadowOf(activity).clickMenuItem(id);
        Launcher.settle();
    }

    /** Long-presses a row and picks the entry of its context menu that reads label. */
    private void contextAction(int row, String label) throws Exception
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++)
        {
            if (label.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString()))
                entries.performItemClick(entries.getChildAt(i), i, i);
        }
        Launcher.settle();
    }

    private List<String> texts()
    {
        return Launcher.texts(activity);
    }

    @Test
    public void opensWithItsTitleAndTracks() throws Exception
    {
        List<String> texts = texts();
        assertEquals("Chimes and Radio", activity.getTitle().toString());
        assertTrue(texts.toString(), texts.containsAll(List.of("Low Chime", "High Chime", "Evening Tone", "An episode")));
        AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, rows.getItemCount());
        assertEquals("Tone Radio", rows.getItem(3).title);
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() throws Exception
    {
        tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals("High Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service().isPaused());
        click(R.id.play);
        assertTrue(service().isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Launcher.settle();
        assertEquals(500, service().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.prev);
        assertEquals("Low Chime", text(R.id.track_title));
        click(R.id.next);
        assertEquals("High Chime", text(R.id.track_title));
    }
}
