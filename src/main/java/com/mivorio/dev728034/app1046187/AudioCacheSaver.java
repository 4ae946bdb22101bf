/*
 * Persists one AudioCacheMap as JSON on the IntentService worker thread. onHandleIntent looks up
 * the live map by file name through AudioCacheService.getCacheMap and passes it to write. write
 * serialises each CacheItem's state, pending flag, file name and progress under its URI, then
 * swaps the result into place. write and startForeground are static so that AudioCacheUpdater can
 * reuse them.
 */
package com.mivorio.dev728034.app1046187;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under a cache file name into that file in the app's files and
 * broadcasts SAVED, CANCELLED (no map registered) or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(this, R.id.audio_cache_save_notification);
    }

    /**
     * Uses the "audio_cache" channel that AudioCacheService creates before it starts a saver or updater.
     */
    static void startForeground(Service service, int id) {
        // The notification carries only a title and a sync icon; setShowWhen(false) hides the
        // timestamp.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // With no map registered, nothing is written and the file on disk stays as it was.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(map, getFileStreamPath(filename));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev728034.app1046187.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only the file name is passed on, not the request's other extras.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Written to a temporary file first, which then replaces the file, so a failed write leaves
     * the previous file whole.
     */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterating a ConcurrentHashMap does not throw while other threads change entries, but the
        // iteration may or may not include those changes.
        for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
            CacheItem item = e.getValue();
            // The state is stored by enum name, which AudioCacheLoader.read turns back with
            // valueOf, so renaming a CacheState constant makes older files unreadable.
            json.put(e.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("pending", item.pending)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        // The temporary file sits beside the target; for example, cache.json gets cache.json.tmp.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        if (!temp.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }
}
