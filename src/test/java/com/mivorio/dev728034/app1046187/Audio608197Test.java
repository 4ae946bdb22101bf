/*
 * Drives screen Audio608197 end to end under Robolectric, with a StandInServer serving the feed
 * and AudioService doing the playback. Each test gets a fresh screen, launched in start and closed
 * in stop, so nothing carries over but the files and preferences the app writes. The private
 * helpers act on a view, menu item or dialog and then call Launcher.settle, so a test reads the
 * screen only after the work that action started has run. Rows are addressed by adapter position
 * in list order: 0 Low Chime, 1 High Chime, 2 Episode 1, 3 Episode 2, 4 Tone Radio.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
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
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The jobs of screen Audio608197, each run from the start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio608197Test {
    /**
     * Created before the first launch, because the screen reads its feed from it while opening;
     * the refresh test stops it early on purpose.
     */
    private StandInServer server;
    /**
     * Replaced on every relaunch, and stop closes only the latest one.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
        launch();
    }

    @After
    public void stop() {
        // A screen left open would go on hearing the broadcasts of the tests that follow.
        controller.pause().stop().destroy();
        server.stop();
    }

    private void launch() throws Exception {
        launch(null);
    }

    /**
     * Null launches the screen without extras. The new controller and activity overwrite the
     * fields, so an earlier controller must be destroyed first, as
     * autoPlayTrackExtraStartsThatTrack does.
     */
    private void launch(Intent extras) throws Exception {
        controller = Launcher.launch("Audio608197", extras);
        screen = controller.get();
    }

    private AudioService service() {
        return (AudioService) Launcher.services.get(AudioService.class).get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String shown() {
        // Joins every text with "|". Neighbouring views can then be matched as one substring, as
        // in trackInfoForAnAssetARemoteAndALiveTrack, and a failed assertion prints the whole
        // screen.
        return String.join("|", Launcher.texts(screen));
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Launcher.settle();
    }

    private void option(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Launcher.settle();
    }

    private AudioListAdapter rows() {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows currently on screen can be tapped or long-pressed.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        Launcher.settle();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextMenu(int position, String title) throws Exception {
        row(position).performLongClick();
        // The context menu comes up as a framework AlertDialog, while pressPositive works on the
        // support-library AlertDialog used by the confirm and info dialogs.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Every item whose text equals the title gets clicked. A title with no match clicks
            // nothing, and the test then fails only at its later assertions.
            if (title.equals(String.valueOf(items.getItemAtPosition(i))))
                shadowOf(items).performItemClick(i);
        }
        Launcher.settle();
    }

    private void pressPositive() throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.settle();
    }

    private byte[] asset(String name) throws Exception {
        // Reads the raw bytes of a bundled asset so they can be compared with the sound a system
        // setting points at.
        try (InputStream in = screen.getAssets().open("Audio608197/playlist_1046187_728034_608197/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void opensWithItsTitleAndTracks() throws Exception {
        // The first argument is the assertion message, so a failure lists everything shown.
        assertTrue(shown(), Launcher.texts(screen).containsAll(Arrays.asList("Chimes and Radio",
                "Low Chime", "High Chime", "Episode 1", "Episode 2", "Tone Radio")));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        // The screen opened in start is closed first, so that only one screen hears the service's
        // broadcasts.
        controller.pause().stop().destroy();
        // Track positions count from zero: 3 is the fourth row, Episode 2.
        launch(new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Episode 2", text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() throws Exception {
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("High Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While playback is paused, the current time blinks. One BlinkTimer interval on the main
        // looper flips its visibility, and resuming with the next click sets it back to VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertTrue(before != time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.prev);
        assertEquals("Low Chime", text(R.id.track_title));
        click(R.id.next);
        assertEquals("High Chime", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The service moves to
        // 500 ms, which still shows as 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Launcher.settle();
        assertEquals(500, service().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchTheModesAndKeepThem() throws Exception {
        tap(0);
        // Each indicator tap switches its mode and announces the new mode in a toast, while the
        // menu options further down set a mode directly.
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
        // The modes are kept by enum name in the screen's preferences file, so they outlast the
        // screen.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev728034.app1046187.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshSpinsUntilExpandedAndThePlaylistIsSavedAndLoadedBack() throws Exception {
        AudioItem before = rows().getItem(2);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Clicked without settling, so the refresh is still running and the item's action view is
        // expanded.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Launcher.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The refreshed list holds new item objects, not the ones loaded at launch.
        assertNotSame(before, rows().getItem(2));
        assertEquals("Episode 1", rows().getItem(2).title);
        // Destroying the screen and then settling writes the playlist to Audio608197_playlist.json
        // in the files directory.
        controller.pause().stop().destroy();
        Launcher.settle();
        assertTrue(new File(screen.getFilesDir(), "Audio608197_playlist.json").exists());
        // The feed is gone: only the saved playlist can bring its episodes back.
        server.stop();
        launch();
        assertTrue(Launcher.texts(screen).contains("Episode 2"));
    }

    @Test
    public void trackInfoForAnAssetARemoteAndALiveTrack() throws Exception {
        // Row 0 is a bundled asset with tag fields, row 2 a podcast episode with only a
        // description, and row 4 a live stream that reports station status.
        contextMenu(0, "Track info");
        assertTrue(shown(), shown().contains("Low Chime|Artist|Mivorio Test Band|Album|Chimes|Year|2021|Description|A one"));
        pressPositive();
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on
        // each show, which dropping the closed one gives here.
        screen.removeDialog(2);
        contextMenu(2, "Track info");
        assertTrue(shown(), shown().contains("Episode 1|Description|The first tone|OK"));
        pressPositive();
        screen.removeDialog(2);
        contextMenu(4, "Track info");
        assertTrue(shown().contains("Tone Radio\n\nTone Song, Live|Station|Station is online\nListeners: 3 (2 unique)"));
    }

    private void writeSettings(int mode) {
        ((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissions() throws Exception {
        // MODE_ERRORED denies the write-settings app-op. Confirming therefore opens the system
        // screen for that permission instead of setting the sound.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as ringtone");
        pressPositive();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the op now allowed moves on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(storage);
        // grantPermissions only changes the granted state, so the result callback is called here
        // as the system would; settling then lets the ringtone be written.
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        Launcher.settle();
        // With both permissions held, the next two items set their sounds without another prompt.
        contextMenu(1, "Set as notification sound");
        // A podcast episode, read from the server.
        contextMenu(2, "Set as alarm sound");
        ContentResolver resolver = screen.getContentResolver();
        String[] sounds = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        byte[][] tones = {asset("chime_1.ogg"), asset("chime_2.ogg"), server.tone};
        // Each system setting must now name a URI whose bytes equal its source: the two chime
        // assets and the tone the server sent.
        for (int i = 0; i < 3; i++) {
            try (InputStream in = resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, sounds[i])))) {
                assertArrayEquals(tones[i], in.readAllBytes());
            }
        }
    }

    @Test
    public void shareOffersTheTrack() throws Exception {
        contextMenu(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High Chime", share.getStringExtra(Intent.EXTRA_TEXT));
        // Once the live track plays, the toolbar's share option adds the station URL to the shared
        // text.
        tap(4);
        option(R.id.share);
        assertEquals("Listening to Tone Radio " + screen.getString(R.string.Audio606288_live_url),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        tap(0);
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        tap(0);
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
    }
}
