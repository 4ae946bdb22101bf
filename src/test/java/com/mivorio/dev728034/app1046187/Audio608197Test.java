package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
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
    private String rss;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        String[] files = app.getResources().getStringArray(R.array.Audio608197_track_files);
        Uri feed = Uri.parse(files[2]);
        final byte[] tone = asset("chime_2.ogg");
        server = bind(feed.getPort());
        base = "http://" + feed.getHost() + ":" + feed.getPort();
        rss = "<rss><channel><title>Tone Podcast</title><item><title>Evening Tone</title>"
                + "<description>An episode</description><enclosure url=\"" + base + "/files/evening.ogg\"/></item></channel></rss>";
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

    private static void send(HttpExchange exchange, byte[] body) throws IOException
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

    private View row(int row) throws Exception
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        Launcher.settle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private void tapRow(int row) throws Exception
    {
        row(row).performClick();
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
        row(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++)
        {
            if (label.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString()))
                entries.performItemClick(entries.getChildAt(i), i, i);
        }
        Launcher.settle();
    }

    private AudioListAdapter rows()
    {
        return (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Closes the track info dialog with OK. A device prepares a managed dialog on each show;
     * Robolectric's showDialog only when it creates one, so the host drops the closed one.
     */
    @SuppressWarnings("deprecation")
    private void dismiss() throws Exception
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.settle();
        activity.removeDialog(2);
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
        assertEquals(4, rows().getItemCount());
        assertEquals("Tone Radio", rows().getItem(3).title);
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

    @Test
    public void shuffleAndRepeatSwitchTheModesAndKeepThem() throws Exception
    {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        SharedPreferences prefs =
                app.getSharedPreferences("com.mivorio.dev728034.app1046187.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshSpinsUntilExpandedAndThePlaylistIsSavedAndLoadedBack() throws Exception
    {
        rss = rss.replace("</channel>", "<item><title>Morning Tone</title><enclosure url=\"" + base
                + "/files/morning.ogg\"/></item></channel>");
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Launcher.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, rows().getItemCount());
        controller.pause().stop().destroy();
        Launcher.settle();
        assertTrue(new File(app.getFilesDir(), "Audio608197_playlist.json").isFile());
        server.stop(0);
        activity = Launcher.launch("Audio608197", null).get();
        assertEquals("Morning Tone", rows().getItem(3).title);
    }

    @Test
    public void trackInfoForAnAssetARemoteAndALiveTrack() throws Exception
    {
        contextAction(0, "Track info");
        assertTrue(String.join("|", texts()).contains("Low Chime|Description|A one second chime at 523 Hz"));
        dismiss();
        contextAction(2, "Track info");
        assertTrue(String.join("|", texts()).contains("Evening Tone|Description|An episode"));
        dismiss();
        contextAction(3, "Track info");
        String shown = String.join("|", texts());
        assertTrue(shown, shown.contains("Tone Radio\n\nNight Chime|Station|Station is online\nListeners: 3 (2 unique)"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissions() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextAction(0, "Set as ringtone");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Launcher.settle();
        contextAction(1, "Set as notification sound");
        contextAction(1, "Set as alarm sound");
        ContentResolver resolver = app.getContentResolver();
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        byte[][] tones = {asset("chime_1.ogg"), asset("chime_2.ogg"), asset("chime_2.ogg")};
        for (int i = 0; i < 3; i++)
        {
            try (InputStream in = resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, settings[i]))))
            {
                assertArrayEquals(tones[i], in.readAllBytes());
            }
        }
    }

    @Test
    public void sharesATrack() throws Exception
    {
        contextAction(1, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High Chime", share.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(3);
        option(R.id.share);
        assertEquals("Listening to Tone Radio " + base + "/live/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception
    {
        tapRow(0);
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopEndsPlayback() throws Exception
    {
        tapRow(0);
        option(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("No track", text(R.id.track_title));
    }
}
