/*
 * Robolectric tests of the Audio606939 screen, run through Launcher as a user would. Here start
 * both creates a StandInServer and launches the screen, so every test begins on an open screen.
 * stop destroys the screen unless a test has already done so and set controller to null. Tests act
 * through row taps, long-press menus, options menu items and control buttons, settling after each
 * action. They then check the views, the toasts, the AudioService and the saved state.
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
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of screen Audio606939, each run from the start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio606939Test {
    private StandInServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
        controller = Launcher.launch("Audio606939", null);
        screen = controller.get();
    }

    @After
    public void stop() {
        // A screen left open would go on hearing the broadcasts of the tests that follow.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
    }

    private AudioService service() {
        return (AudioService) Launcher.services.get(AudioService.class).get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Launcher.settle();
    }

    /**
     * Settles after the click so that the item's effects are done before the caller asserts.
     */
    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Launcher.settle();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void longPress(int position, String entry) throws Exception {
        row(position).performLongClick();
        // Entries are read from the dialog's list adapter and clicked through the dialog's shadow,
        // and are matched by their text.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(String.valueOf(entries.getItem(i))))
                shadowOf(menu).clickOnItem(i);
        }
        // Settling after the loop lets a picked lookup or action finish before the caller checks.
        Launcher.settle();
    }

    /**
     * The user leaves the track info. Robolectric prepares a managed dialog only when it creates it,
     * Android on every show, so the screen's dialog is dropped for the next one to be prepared.
     */
    private void closeTrackInfo() {
        // Cancelling closes the dialog that is showing; removeDialog then drops it from the
        // screen's managed dialogs.
        ShadowDialog.getLatestDialog().cancel();
        screen.removeDialog(2);
    }

    private void writeSettings(int mode) {
        // Sets the mode on the shadow by op name, so the screen's check for system settings access
        // sees an allowed or an errored mode.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private void assertShows(String... texts) {
        List<String> shown = Launcher.texts(screen);
        // The shown texts become the failure message, so a miss lists what the screen did show.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertShows("Chimes and Podcast",
                "Low Chime", "High Chime", "Episode 1", "Episode 2", "Tone Radio");
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() throws Exception {
        // Row 0 is Low Chime. Its total of 0:01 means a duration of 1000 to 1999 ms.
        row(0).performClick();
        Launcher.settle();
        assertTrue(service().isPlaying());
        assertEquals("Low Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        // Play and pause swap, so only the button that fits the current state is visible.
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        click(R.id.pause);
        assertTrue(service().isPaused() && shown(R.id.play));
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("High Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Chime", text(R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 600 ms must move the service to exactly that position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        Launcher.settle();
        assertEquals(600, service().getCurrentPosition());

        // Paused, the time blinks, until the user leaves the screen.
        click(R.id.pause);
        controller.pause().stop();
        // Two full intervals are idled, so a blink still running would have hidden the time at
        // least once.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
            assertTrue(shown(R.id.time_current));
        }
        controller.destroy();
        // Set to null so that stop does not destroy the screen a second time.
        controller = null;
    }

    @Test
    public void shuffleAndRepeatSwitchTheModes() throws Exception {
        // Each toast names the new mode: shuffle turns on from its start state, and repeat goes to
        // the current track.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        row(1).performClick();
        Launcher.settle();
        // Shuffle is read from the service's playlist, and repeat from the service itself.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // The repeat mode is kept under REPEAT_MODE in the preferences named after AudioActivity,
        // the same store Audio606288Test reads.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev728034.app1046187.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshSpinsUntilExpandedAndTheSavedPlaylistLoadsBack() throws Exception {
        File saved = new File(screen.getFilesDir(), "Audio606939_playlist.json");
        // The saved playlist already exists after the launch in start.
        assertTrue(saved.exists());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The item is looked up after the click. Its action view is expanded during the reload and
        // collapsed after settling.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Launcher.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Without the server, the next start reads the list back from the saved file.
        server.stop();
        controller.pause().stop().destroy();
        // The relaunch replaces controller and screen, and stop then tears these down.
        controller = Launcher.launch("Audio606939", null);
        screen = controller.get();
        assertShows("Episode 1", "Tone Radio");
    }

    @Test
    public void trackInfoOfAnAssetARemoteAndALiveTrack() throws Exception {
        longPress(0, "Track info");
        // The dialog shows the asset's tags, with 2022 as its year.
        assertShows("Low Chime", "Mivorio Test Band", "Chimes", "2022");
        closeTrackInfo();
        longPress(2, "Track info");
        // Row 2 is the remote Episode 1; only its title view in the dialog is checked.
        assertEquals("Episode 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText());
        closeTrackInfo();
        longPress(4, "Track info");
        // The live station shows its name, a blank line and the stream's song. Then comes one line
        // per count from the status page, with the bitrate in kbps.
        assertShows("Tone Radio\n\nTone Song, Live", "Station is online\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                + "Maximum listeners: 100\nBitrate: 64 kbps");
    }

    @Test
    public void setAsAlarmAsksForSettingsAccessThenSetsTheSound() throws Exception {
        // Storage permission is granted up front, so only system settings access is asked for.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        longPress(1, "Set as alarm sound");
        assertShows("To set a sound, allow this app to modify system settings.");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.settle();
        // The settings screen is started for a result. receiveResult returns RESULT_OK to the
        // screen once access has been allowed.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Launcher.settle();
        // A non-null default alarm URI shows that the sound was set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareOffersTheTrack() throws Exception {
        longPress(4, "Share");
        // For a live stream, the share text adds the stream URL from the Audio606288_live_url
        // string after the name.
        assertEquals("Listening to Tone Radio " + screen.getString(R.string.Audio606288_live_url),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        Launcher.settle();
        // Share from the options menu names the track that is playing, here High Chime from row 1.
        menu(R.id.share);
        assertEquals("Listening to High Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        // No track has been started, so Go to current track finds nothing and says so.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        row(0).performClick();
        Launcher.settle();
        menu(R.id.stop);
        assertTrue(service().isStopped());
        // Stopping also clears the current track from the controls, not just the service's state.
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
    }
}
