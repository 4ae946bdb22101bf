/*
 * Brings up an app screen in a Robolectric test. launch() resets the per-process state, finds the
 * activity behind the MAIN/LAUNCHER filter, hands every screen the binder of one AudioService
 * instance, and starts the activity. settle() then loops: it sends start commands to the services,
 * runs the main looper and watches the other loopers and the AsyncTask pool, until 200 ms pass
 * with nothing to do. The services map and startId are shared by these calls, so the AudioService
 * that launch binds is the same instance that later start commands reach. installDecoder hooks the
 * media shadows so that file descriptors and http URLs resolve to the duration and tags read from
 * their Ogg pages. texts and writePng then read the settled screen.
 */
package com.mivorio.dev728034.app1046187;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the device's part of starting a screen under Robolectric: launches the activity of the
 * manifest's MAIN/LAUNCHER intent, starts and binds the services it asks for, runs the main looper,
 * and decodes the audio sources that MediaPlayer and MediaMetadataRetriever are given.
 */
final class Launcher {
    /** The services the host has created, one per class, as Android keeps them. */
    static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each start command that settle delivers, and never reset by launch, so
     * start ids keep growing across launches.
     */
    private static int startId;

    private Launcher() {
    }

    /**
     * screen must be the simple class name of an activity with a MAIN/LAUNCHER filter, and extras,
     * if any, are copied onto the launch intent. The controller returned has been through setup()
     * and settle().
     */
    static ActivityController<? extends Activity> launch(String screen, Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A launch starts as a new process would: no services, no receivers of an earlier one.
        services.clear();
        // A device has its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LocalBroadcastManager keeps its singleton in the static field mInstance. Setting that
        // field to null makes the next getInstance build a new manager with no receivers.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Installed before the activity is built, so a player that is set up in onCreate already
        // gets decoded media info.
        installDecoder();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = null;
        // The match requires a dot before screen, so "Main" does not match "OtherMain". If several
        // activities end in the same name, the last one listed wins.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen))
                name = info.activityInfo.name;
        }
        if (name == null)
            throw new IllegalArgumentException(screen + " has no MAIN/LAUNCHER entry in the manifest");
        // FLAG_ACTIVITY_NEW_TASK matches how a home screen starts an app.
        Intent intent = new Intent(main).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null)
            intent.putExtras(extras);
        // The screens bind AudioService; the host hands them the binder of its one instance.
        Service audio = service(new Intent(app, AudioService.class));
        // From here on Robolectric answers every bindService for this component with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
        settle();
        return controller;
    }

    /**
     * The intent must name a component. The first request for a class builds and creates its
     * service with that intent, and later requests reuse the stored instance.
     */
    private static Service service(Intent intent) throws ClassNotFoundException {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) type;
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(type, controller);
        }
        return controller.get();
    }

    /**
     * Runs what the app set going until all is quiet: the started services' commands, their
     * worker threads, and the main looper's due messages.
     */
    static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        long quietSince = start;
        // Example: if the last busy round ended at t=5000 ms, the loop stops at t=5200 unless
        // something becomes busy first. It always stops 20 seconds after it began.
        while (System.currentTimeMillis() - quietSince < 200 && System.currentTimeMillis() - start < 20000) {
            boolean busy = false;
            Intent started;
            // Takes each start request the app has made since the last round and sends it to the
            // one instance for that class, with a new start id.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service(started).onStartCommand(started, 0, ++startId);
                busy = true;
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Due messages run now; those due within a frame or two (layout, animations) too.
            long next = main.getNextScheduledTaskTime().toMillis();
            if (!main.isIdle() || (next > 0 && next - SystemClock.uptimeMillis() <= 50)) {
                // idleFor moves the looper clock ahead by the gap and runs what becomes due.
                // max(0, …) stops an overdue task from giving a negative duration.
                main.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
                busy = true;
            }
            // Other loopers are only watched, not run, so settle waits while any of them still has
            // work.
            for (Looper looper : ShadowLooper.getAllLoopers())
                busy |= looper != Looper.getMainLooper() && !shadowOf(looper).isIdle();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // AsyncTask work counts as busy while a task is running or still queued in the default
            // pool.
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // Any activity restarts the quiet period. A quiet round sleeps 10 ms so that real
            // threads can make progress.
            if (busy)
                quietSince = System.currentTimeMillis();
            else
                Thread.sleep(10);
        }
    }

    /**
     * The texts the user sees: the window's, the showing dialog's and the last toast.
     */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), texts);
        if (ShadowToast.getLatestToast() != null)
            texts.add(ShadowToast.getTextOfLatestToast());
        return texts;
    }

    /**
     * Walks the tree depth-first, skipping hidden subtrees and empty TextViews, so texts come back
     * in layout order.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Draws the decor view at its current laid-out size and creates parent directories first. PNG
     * is lossless, so the quality value 100 has no effect.
     */
    static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // The decoder: what a device reads from an Ogg Vorbis file, its length and its comment tags.

    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> decoded = new HashMap<>();

    private static void installDecoder() {
        decoded.clear();
        // Robolectric turns a file-descriptor source into the name this transform returns. Here
        // that name is the one register files the decoded info under. At most 16384 bytes are read
        // from offset: a 10,000-byte file read from offset 0 yields all 10,000.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // A positional read leaves the position that the descriptor shares as it was.
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(16384, channel.size() - offset));
                channel.read(bytes, offset);
                return register(null, new ByteArrayInputStream(bytes.array(), 0, bytes.position()));
            } catch (IOException e) {
                // The name returned on failure was never registered, so lookups for this source
                // find no media info.
                return "undecodable " + fd + " " + offset;
            }
        });
        // A source already decoded is returned at once. An http source not yet seen is fetched and
        // decoded on first request. A failed fetch, or any other unknown name, yields null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = decoded.get(source);
            if (info == null && name(source).startsWith("http")) {
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(name(source)).openConnection();
                    try (InputStream in = http.getInputStream()) {
                        register(name(source), in);
                    }
                } catch (IOException e) {
                    return null;
                }
                info = decoded.get(source);
            }
            return info;
        });
    }

    private static String name(DataSource source) {
        // DataSource has no getter for its string, so the private field is read by reflection. A
        // failure there is rethrown unchecked.
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes an Ogg Vorbis stream and registers its duration and tags under name, or under a name
     * made from its tags. A stream that does not end within its first 16 KB is live: no duration.
     */
    private static String register(String name, InputStream in) throws IOException {
        // Reads Ogg pages: a 27-byte header whose byte 26 is the segment count, then the lacing
        // table whose values add up to the body length. The end-of-stream flag is bit 4 of byte 5,
        // and the granule position is the 64-bit value at offset 6.
        long rate = 0;
        long granule = -1;
        boolean ended = false;
        Map<String, String> tags = new HashMap<>();
        byte[] header = new byte[27];
        // The 16 KB limit is checked before each page, so a page that begins under the limit is
        // still read whole. The loop also stops at end of input.
        for (int page = 0, read = 0; !ended && read < 16384 && readFully(in, header); page++) {
            ByteBuffer h = ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            byte[] segments = new byte[header[26] & 0xff];
            readFully(in, segments);
            int length = 0;
            for (byte segment : segments)
                length += segment & 0xff;
            byte[] body = new byte[length];
            readFully(in, body);
            read += 27 + segments.length + length;
            ByteBuffer b = ByteBuffer.wrap(body).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            if (page == 0)
                rate = b.getInt(12);
            else if (page == 1 && body[0] == 3) {
                // After the 1-byte packet type and 6-byte codec name come the vendor length and
                // vendor string, then the comment count and length-prefixed KEY=value comments.
                b.position(7);
                int vendor = b.getInt();
                b.position(b.position() + vendor);
                for (int i = b.getInt(); i > 0; i--) {
                    byte[] comment = new byte[b.getInt()];
                    b.get(comment);
                    // A limit of 2 keeps any '=' inside the value. A comment with no '=' gets an
                    // empty value, and keys are upper-cased so lookups ignore case.
                    String[] pair = new String(comment, "UTF-8").split("=", 2);
                    tags.put(pair[0].toUpperCase(), pair.length > 1 ? pair[1] : "");
                }
            }
            granule = h.getLong(6);
            ended = (header[5] & 4) != 0;
        }
        // Example: a final granule of 441000 at rate 44100 gives 441000 * 1000 / 44100 = 10000 ms.
        // A stream with no end page or no rate gets -1.
        int duration = ended && rate > 0 ? (int) (granule * 1000 / rate) : -1;
        if (name == null)
            name = "decoded " + duration + " " + tags;
        DataSource source = DataSource.toDataSource(name);
        decoded.put(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
        tag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("TITLE"));
        tag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("ARTIST"));
        tag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("ALBUM"));
        tag(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("DATE"));
        // The duration tag is set only when a duration is known.
        tag(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration < 0 ? null : String.valueOf(duration));
        return name;
    }

    private static void tag(DataSource source, int key, String value) {
        // Null values are skipped, so a missing tag leaves its key unset.
        if (value != null)
            ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    /**
     * Short reads simply loop. The method returns false only when the stream ends before the
     * buffer is full.
     */
    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        for (int done = 0, n; done < buffer.length; done += n) {
            if ((n = in.read(buffer, done, buffer.length - done)) < 0)
                return false;
        }
        return true;
    }
}
