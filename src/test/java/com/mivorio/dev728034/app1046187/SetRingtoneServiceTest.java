/*
 * Runs SetRingtoneService's onHandleIntent directly for asset, cached remote, uncached remote and
 * live items, then checks the broadcast it answers with and the system setting it changes. A local
 * receiver collects ACTION_RINGTONE_SET and ACTION_ERROR broadcasts in arrival order, and each
 * call to set takes the oldest one out, so every service run must post exactly one result. After a
 * successful run the test opens the sound URI stored in Settings.System, compares its bytes with
 * the asset track and checks the MediaStore flag for that sound type.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder holding track_1.ogg. It is also sent as EXTRA_AUDIO_FOLDER with every item.
     */
    private static final String FOLDER = "Audio606288/playlist_1046187_728034_606288";
    /**
     * Broadcasts received so far, oldest first. The receiver adds to this list only when the main
     * looper is idled.
     */
    private final List<Intent> results = new ArrayList<>();
    private Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            results.add(intent);
        }
    };

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void forget() {
        // Both outlive the test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * Builds the intent the service reads, handles it synchronously on the test thread, then idles
     * the main looper so the broadcast arrives before the oldest result is taken. If the service
     * posted nothing, remove(0) throws IndexOutOfBoundsException and the test fails there.
     */
    private Intent set(String uri, AudioItem.TrackType trackType, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", trackType))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // create() runs onCreate before the intent is handled, as the system would do.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, which Robolectric runs only when it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return results.remove(0);
    }

    @Test
    public void eachSoundTypeIsCopiedRegisteredAndSet() throws Exception {
        // Reference bytes that every sound set below must match.
        byte[] tone;
        try (InputStream in = context.getAssets().open(FOLDER + "/track_1.ogg")) {
            tone = in.readAllBytes();
        }
        // The alarm comes from the cached copy of a remote file.
        String remote = "http://127.0.0.1/files/track_1.ogg";
        // The cached copy is a temp file with the asset's bytes. The map points the remote URL at
        // it and marks it pending, and the map is then registered under the name audio_cache.dat.
        File cached = File.createTempFile("cached", ".ogg");
        Files.write(cached.toPath(), tone);
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(remote, cached.getPath());
        cache.setPending(remote, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // Parallel arrays pair each item with its ringtone type, the Settings.System key for that
        // type and the MediaStore column for it. Index 0 sets the asset as ringtone, 1 sets the
        // same asset as notification sound, and 2 sets the cached remote file as alarm.
        String[] uris = {"track_1.ogg", "track_1.ogg", remote};
        AudioItem.TrackType[] trackTypes = {AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET,
                AudioItem.TrackType.REMOTE_FILE};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < 3; i++) {
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set(uris[i], trackTypes[i], types[i]).getAction());
            // The setting holds a content URI string, and opening that URI must yield the copied
            // bytes.
            Uri sound = Uri.parse(Settings.System.getString(resolver, settings[i]));
            try (InputStream in = resolver.openInputStream(sound)) {
                assertArrayEquals(tone, in.readAllBytes());
            }
            // The media row for that URI must have the flag for its type set to 1.
            try (Cursor row = resolver.query(sound, new String[]{flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
            }
        }
    }

    @Test
    public void uncachedRemoteFileIsReadFromItsAddress() throws Exception {
        StandInServer server = new StandInServer();
        try {
            // StandInServer answers on the feed URL's host and port, so replacing only the path
            // gives an address it serves the tone bytes from.
            String remote = Uri.parse(context.getString(R.string.Audio606288_feed_url)).buildUpon()
                    .path("/files/uncached.ogg").toString();
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET,
                    set(remote, AudioItem.TrackType.REMOTE_FILE, RingtoneManager.TYPE_RINGTONE).getAction());
            ContentResolver resolver = context.getContentResolver();
            try (InputStream in = resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE)))) {
                assertArrayEquals(server.tone, in.readAllBytes());
            }
            // A file the server does not have is no sound.
            Intent result = set(remote.replace(".ogg", ".mp3"), AudioItem.TrackType.REMOTE_FILE, RingtoneManager.TYPE_RINGTONE);
            // StandInServer answers 404 here because the path neither ends in .ogg nor starts with
            // /live/. The error message then carries the item's title, Tone.
            assertEquals(SetRingtoneService.ACTION_ERROR, result.getAction());
            assertTrue(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).startsWith("Unable to set Tone"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails, because every
            // StandInServer binds the same port.
            server.stop();
        }
    }

    @Test
    public void unreadableItemEndsInError() {
        // An asset that cannot be opened ends in ACTION_ERROR, not in a set sound.
        Intent result = set("missing.ogg", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ACTION_ERROR, result.getAction());
        // This test starts no StandInServer, and only the message of this second result is
        // checked.
        result = set(context.getString(R.string.Audio606288_live_url), AudioItem.TrackType.LIVE_STREAM, RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ACTION_ERROR, result.getAction());
        assertTrue(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).startsWith("Unable to set Tone"));
    }
}
