/*
 * Robolectric tests that drive the Audio606288 screen through Launcher as a user would. They tap
 * rows, press the controls and pick context and options menu items. They then check the views, the
 * toasts, the AudioService state, the saved playlist file and the preferences. Each test gets a
 * fresh StandInServer in start and opens the screen itself through launch. stop destroys any open
 * screen and then stops the server. Launcher.settle is called after each action, before its
 * outcome is asserted.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * The jobs of the first screen, each run from the start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio606288Test {
    /**
     * Created anew before each test; stopping it takes the feed away, which
     * leavingSavesAndComingBackLoadsTheSavedPlaylist relies on to prove the saved playlist is
     * used.
     */
    private StandInServer server;
    /**
     * Set by launch; stop destroys the screen only when one was opened.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
    }

    @After
    public void stop() {
        // A screen left open would go on hearing the broadcasts of the tests that follow.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * extras may be null. Each call replaces controller and screen, so a test that launches twice
     * destroys the first screen before the second launch.
     */
    private void launch(Intent extras) throws Exception {
        controller = Launcher.launch("Audio606288", extras);
        screen = controller.get();
    }

    /**
     * Looked up on every call, so each assertion sees the service Launcher holds at that moment.
     */
    private AudioService service() {
        return (AudioService) Launcher.services.get(AudioService.class).get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Launcher.settle();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so every
     * position used here must be on screen at the configured w360dp-h800dp size.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithItsTitleAndTracks() throws Exception {
        launch(null);
        assertTrue(Launcher.texts(screen).containsAll(Arrays.asList("Tones and Podcasts",
                "First Tone", "Second Tone", "Episode 1", "Episode 2", "Tone Radio", "Remote Tone")));
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() throws Exception {
        launch(null);
        // Row 1 is Second Tone. The tap starts it in the service and fills the controls. Its total
        // of 0:02 means a duration of 2000 to 2999 ms, as TimeFormatter drops the part second.
        row(1).performClick();
        Launcher.settle();
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        // While playback is paused the current time blinks, so one BlinkTimer interval later its
        // visibility has flipped, whichever state it started in.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertTrue(before != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        // Resuming must leave the time visible even if a blink had just hidden it.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.prev);
        assertEquals("First Tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        android.widget.SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a user drag. 1500 ms moves the service
        // there and shows as 0:01, since the part second is dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Launcher.settle();
        assertEquals(1500, service().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        // Index 2 in the list is Episode 1, so the extra picks a track by position and playback
        // begins without a tap.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Episode 1", text(R.id.track_title));
    }

    @Test
    public void modesSwitchFromIndicatorsAndMenusAreKeptAndGivenToTheService() throws Exception {
        launch(null);
        // One tap on the repeat indicator takes repeat from its start state to ONE_TRACK and says
        // so in a toast. The menu items further down set ALL_TRACKS and SEQUENTIAL directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        // Both modes are kept as enum names in the preferences named after AudioActivity, under
        // REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev728034.app1046187.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextMenu(int position, String title) throws Exception {
        row(position).performLongClick();
        // The long press shows the context menu as an AlertDialog list. Items are matched by their
        // text, so the helper does not depend on their order.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i))))
                shadowOf(items).performItemClick(i);
        }
    }

    @Test
    public void trackInfoShowsProgressThenTheTrackAndTheStationStatus() throws Exception {
        launch(null);
        contextMenu(0, "Track info");
        // Right after the pick only the progress text shows; the tags appear once the lookup has
        // settled.
        assertTrue(Launcher.texts(screen).contains("Getting track info…"));
        Launcher.settle();
        assertTrue(Launcher.texts(screen).containsAll(Arrays.asList("First Tone", "Mivorio Test Band", "Tones", "2020",
                "A one second tone at 440 Hz")));
        // Robolectric prepares a managed dialog only when it creates it: the live station's info
        // is asked for on a new start.
        controller.pause().stop().destroy();
        launch(null);
        // Row 4 is the live station Tone Radio. Its info combines the stream's song with the
        // status page counts of 3 listeners, 2 of them unique.
        contextMenu(4, "Track info");
        Launcher.settle();
        // The texts are joined with newlines so that the two status lines can be matched as one
        // piece and in order.
        String shown = String.join("\n", Launcher.texts(screen));
        assertTrue(shown.contains("Tone Song, Live") && shown.contains("Station is online\nListeners: 3 (2 unique)"));
    }

    private void writeSettings(int mode) {
        ((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionsToSetRingtoneService() throws Exception {
        launch(null);
        // MODE_ERRORED denies writing system settings. Picking the action therefore first shows an
        // explanation dialog, whose positive button opens the system screen for that access.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, "Set as ringtone");
        Launcher.settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the result comes back. On RESULT_OK the screen then goes on to
        // ask for storage permission, as the next assertion shows.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with request code 1, which lets the screen finish writing
        // the ringtone setting.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Launcher.settle();
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void shareOffersTheTrack() throws Exception {
        launch(null);
        contextMenu(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsRefreshShareGoToCurrentAndStop() throws Exception {
        launch(null);
        // The refresh item's action view is expanded while the feed reloads and collapsed once it
        // is done, and the list then shows Episode 2 again.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Launcher.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(Launcher.texts(screen).contains("Episode 2"));

        shadowOf(screen).clickMenuItem(R.id.share);
        // With no current track, the share text names Audio rather than a track.
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        Launcher.settle();
        // Stop is tried only after a track has started, so there is playback for it to end.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Launcher.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }

    @Test
    public void leavingSavesAndComingBackLoadsTheSavedPlaylist() throws Exception {
        launch(null);
        File saved = new File(screen.getFilesDir(), "Audio606288_playlist.json");
        // The file was written during the launch. Deleting it proves that pausing and stopping
        // write it again, together with the listIndex preference.
        assertTrue(saved.delete());
        controller.pause().stop();
        Launcher.settle();
        assertTrue(screen.getPreferences(Activity.MODE_PRIVATE).contains("listIndex"));
        assertTrue(saved.exists());
        controller.destroy();
        // The feed is gone: only the saved playlist can bring its episodes back.
        server.stop();
        launch(null);
        assertTrue(Launcher.texts(screen).contains("Episode 1"));
    }
}
