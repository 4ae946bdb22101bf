/*
 * Parameterized Robolectric tests that run the same user paths on two screens, Audio606607 and
 * Audio606619. The two screens differ only in title and first track. Each run takes one screen
 * name, its title and its first track from screens. start brings up a StandInServer, and each test
 * opens the screen itself. The tests cover the first load, refresh, reloading the saved playlist,
 * the track info of an asset and of a live stream, and the toast when a lookup fails.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the two screens that show a playlist and its track info, each run from the start as
 * a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio606607Audio606619Test {
    /**
     * The name placeholder labels each run with the screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio606607", "Hums and Radio", "Low Hum"},
                {"Audio606619", "Bells and Radio", "Small Bell"}});
    }

    private final String name;
    private final String title;
    private final String firstTrack;
    /**
     * Set to null by a test that stops it early, so stop skips it.
     */
    private StandInServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public Audio606607Audio606619Test(String name, String title, String firstTrack) {
        this.name = name;
        this.title = title;
        this.firstTrack = firstTrack;
    }

    @Before
    public void start() throws Exception {
        server = new StandInServer();
    }

    @After
    public void stop() {
        if (server != null)
            server.stop();
    }

    private void launch() throws Exception {
        controller = Launcher.launch(name, null);
        screen = controller.get();
    }

    /** Long press on a row, then Track info in its context menu. */
    private void trackInfo(int position) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView
                .performLongClick();
        // Picks Track info by position, so it must stay the first entry of the context menu.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Launcher.settle();
    }

    @Test
    public void opensWithItsTracksThroughItsManagerAndRefreshes() throws Exception {
        launch();
        assertTrue(Launcher.texts(screen).containsAll(Arrays.asList(title, firstTrack, "Episode 1", "Episode 2",
                "Tone Radio")));
        // The playlist is saved to the screen's <name>_playlist.json during the first start,
        // before the screen is ever left.
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Launcher.settle();
        assertFalse(refresh.isActionViewExpanded());

        // A new start loads the saved playlist: the feed is not asked again.
        controller.pause().stop().destroy();
        server.stop();
        // Cleared so that stop does not stop the server a second time.
        server = null;
        launch();
        assertTrue(Launcher.texts(screen).contains(firstTrack));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfALiveStream() throws Exception {
        launch();
        trackInfo(0);
        assertTrue(Launcher.texts(screen).containsAll(Arrays.asList(firstTrack, "Mivorio Test Band")));
        // button1 is the dialog's positive button; pressing it closes the first info dialog before
        // the next long press.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        trackInfo(4);
        String shown = String.join("\n", Launcher.texts(screen));
        // The texts are joined with newlines so that the multi-line status is matched as one text,
        // in order.
        assertTrue(shown.contains("Tone Song") && shown.contains("Station is online\nListeners: 3 (2 unique)"));
    }

    @Test
    public void aFailedLookupSaysSo() throws Exception {
        // A saved playlist names an asset that is no longer there.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name + "_playlist.json", 0)) {
            // The JSON follows the saved format: a current timestamp, the screen's own folder name
            // and one ASSET item whose file does not exist. The screen takes this file as its
            // saved playlist.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"folder\":\"" + name
                    + "\",\"loadMode\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                    + "\"playbackState\":\"Stopped\",\"position\":0,\"currentIndex\":-1,"
                    + "\"items\":[{\"uri\":\"gone.ogg\",\"title\":\"Gone\",\"trackType\":\"ASSET\"}]}}").getBytes("UTF-8"));
        }
        launch();
        trackInfo(0);
        // The asset lookup yields no tags, and the screen reports that with this toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
