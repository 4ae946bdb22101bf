package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/**
 * The jobs of the first screen, each run from the start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio606288Test
{
    private StandInServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void start() throws Exception
    {
        server = new StandInServer();
    }

    @After
    public void stop()
    {
        server.stop();
    }

    private void launch(Intent extras) throws Exception
    {
        controller = Launcher.launch("Audio606288", extras);
        screen = controller.get();
    }

    private AudioService service()
    {
        return (AudioService) Launcher.services.get(AudioService.class).get();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        Launcher.settle();
    }

    private View row(int position)
    {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithItsTitleAndTracks() throws Exception
    {
        launch(null);
        assertTrue(Launcher.texts(screen).containsAll(Arrays.asList("Tones and Podcasts",
                "First Tone", "Second Tone", "Episode 1", "Episode 2", "Tone Radio", "Remote Tone")));
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() throws Exception
    {
        launch(null);
        row(1).performClick();
        Launcher.settle();
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertTrue(before != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.prev);
        assertEquals("First Tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        android.widget.SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Launcher.settle();
        assertEquals(1500, service().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception
    {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Episode 1", text(R.id.track_title));
    }
}
