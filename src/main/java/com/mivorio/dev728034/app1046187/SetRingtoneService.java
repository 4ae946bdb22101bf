/*
 * Runs on the IntentService worker thread, one request at a time: onHandleIntent reads the item,
 * asset folder and sound type from the intent, save() opens the source through open(), copies it
 * into shared storage with copy() and returns the MediaStore uri, and only then is that uri made
 * the default for the type. Success or failure is reported as a local broadcast that carries the
 * type.
 */
package com.mivorio.dev728034.app1046187;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, or a
 * remote file from its cached copy when there is one, else from its address) into the shared
 * storage folder for that sound type, registers the copy in MediaStore and sets it through
 * RingtoneManager. The outcome is a local RINGTONE_SET broadcast, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev728034.app1046187.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev728034.app1046187.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing item takes the same error path as a missing file.
            if (item == null)
                throw new FileNotFoundException();
            // The default changes only after save() returned a uri, so any failure leaves the
            // current sound in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound,
                    item != null ? item.title : "", String.valueOf(e.getMessage())));
        }
        // Both outcomes carry the type so a receiver knows which sound was meant.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into shared storage and returns its MediaStore entry.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the uri: "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The MIME type comes from the name's extension; when it is unknown the column is left
        // out.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For the three known types exactly one of these flags is true, and IS_MUSIC false marks
        // the copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Opened before anything is written, so an unreadable source fails without creating a file
        // or entry; the finally below closes it.
        InputStream in = open(item, folder);
        try {
            // From Android 10 the row is inserted first and the bytes are written through its
            // content uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through MediaStore itself.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri sound = resolver.insert(table, values);
                if (sound == null)
                    throw new IOException(name);
                copy(in, resolver.openOutputStream(sound));
                return sound;
            }
            // On older versions the file is written directly into the public folder and then
            // registered by its path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException(dir.getPath());
            // A file of the same name in that folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A copy set before gets a fresh entry.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri sound = resolver.insert(table, values);
            if (sound == null)
                throw new IOException(name);
            return sound;
        } finally {
            in.close();
        }
    }

    /**
     * Copies until read() reports no more bytes and closes out in every case; in is left for the
     * caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }

    /**
     * An asset's path is the folder and the uri, as the screens open it.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset path example: folder "bells" and uri "a.mp3" give "bells/a.mp3"; a null or empty
        // folder uses the uri alone.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        // A live stream has no end to copy, so it is reported as not found.
        if (item.trackType.isLive())
            throw new FileNotFoundException(item.uri);
        String cached = cachedFile(item.uri);
        // The cached file is preferred; otherwise the track is read over the network on this
        // worker thread.
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    /**
     * The downloaded copy of a remote file, as the shared cache that every screen selects
     * records it, or null.
     */
    private static String cachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : null;
    }
}
