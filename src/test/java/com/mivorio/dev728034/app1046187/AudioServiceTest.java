/*
 * Tests AudioService's playback by sending it start intents for play, pause, stop, next and
 * previous, and by recording the local broadcasts it sends back. Robolectric's ShadowMediaPlayer
 * plays the tracks: each of the three track URLs is given a 60000 ms duration, and an exception
 * registered for a URL makes preparing it fail. The main looper is idled after every command, so
 * the player's callbacks and the broadcasts they trigger have run before a test reads the list.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    final Context context = RuntimeEnvironment.getApplication();
    /** Each broadcast as its action's last word and its extra, e.g. "STATE_CHANGED Playing". */
    final List<String> received = new ArrayList<String>();
    final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // EXTRA_STATE is read first. Otherwise the first non-null of the other three extras is
            // kept, so a broadcast carrying several extras shows only one.
            Object extra = intent.getExtras() == null ? null : intent.getExtras().get(AudioService.EXTRA_STATE);
            for (String key : new String[] {AudioService.EXTRA_NOW_PLAYING_TEXT, AudioService.EXTRA_SEEK_POSITION, AudioService.EXTRA_ERROR_MESSAGE})
                extra = extra == null && intent.getExtras() != null ? intent.getExtras().get(key) : extra;
            // An empty extra still counts, so the now-playing broadcast sent on stop reads
            // "NOW_PLAYING_TEXT_CHANGED " with a trailing space.
            received.add(extra == null ? action : action + " " + extra);
        }
    };
    AudioService service;
    /**
     * The tests rely on its three tracks having the URIs url(0) to url(2).
     */
    Playlist playlist = PlaylistTest.playlist(3);

    @Before
    public void setUp()
    {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        for (int i = 0; i < 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    static String url(int i)
    {
        return "http://127.0.0.1/" + i + ".mp3";
    }

    List<String> send(String action, int index)
    {
        received.clear();
        // Every action carries the index. Play with -1 resumes the paused track at its old
        // position, as playPauseResumeSeekAndStop shows.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the live list, so later broadcasts still land in it.
        return received;
    }

    @Test
    public void playPauseResumeSeekAndStop()
    {
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED " + url(1) + ", STATE_CHANGED Playing]",
                send(service.getPlayAction(), 1).toString());
        assertEquals(60000, service.getDuration());
        received.clear();
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[POSITION_CHANGED 5000]", received.toString());
        assertEquals("[STATE_CHANGED Paused]", send(service.getPauseAction(), 0).toString());
        assertEquals("[STATE_CHANGED Playing]", send(service.getPlayAction(), -1).toString());
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("[STATE_CHANGED Stopped, NOW_PLAYING_TEXT_CHANGED ]", send(service.getStopAction(), 0).toString());
        // After stop there is no track, and getDuration gives -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void previousAndNextFollowTheRepeatMode()
    {
        send(service.getPlayAction(), 2);
        // With repeat off, next on the last track does nothing and broadcasts nothing.
        assertEquals("[]", send(service.getNextAction(), 0).toString());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), 0);
        assertEquals(url(0), service.getCurrentItem().uri);
        send(service.getPreviousAction(), 0);
        assertEquals(url(2), service.getCurrentItem().uri);
        // A track that ends goes on to the next one, and after the last one stops when nothing repeats.
        received.clear();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // 61 seconds runs past the 60-second track, so the end-of-track path runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(url(1), service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void brokenTrackIsSkippedUntilEveryTrackFailed()
    {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("broken"));
        // Preparing track 1 fails. Playback stops, the error is reported, and the service moves on
        // to prepare track 2.
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play " + url(1) + ", STATE_CHANGED Preparing]",
                send(service.getPlayAction(), 1).subList(0, 3).toString());
        assertEquals(url(2), service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        for (int i = 0; i < 3; i++)
            ShadowMediaPlayer.addException(DataSource.toDataSource(url(i)), new IOException("broken"));
        send(service.getPlayAction(), 0);
        // With every track broken and ALL_TRACKS on, each track fails once, giving three errors,
        // and playback then stops instead of cycling.
        assertEquals(3, received.stream().filter(s -> s.startsWith("ERROR")).count());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndThenPlays()
    {
        PendingIntent load = PendingIntent.getService(context, 1,
                Audio608197_PlaylistManager.createLoadIntent(context, "p.json"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "other").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load), 0, 1);
        // A play for a playlist other than the current one starts the load intent instead of
        // playing.
        assertEquals(Audio608197_PlaylistManager.getActionPrefix() + "action.LOAD",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        Playlist other = PlaylistTest.playlist(3);
        other.id = "other";
        // Answers as the loader would. The pending play then applies track index 2 to the new
        // playlist and starts it.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertEquals(2, other.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
