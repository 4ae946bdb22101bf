/*
 * Records one finished download in a cache file on the IntentService worker thread, reusing
 * AudioCacheLoader.read and AudioCacheSaver.write for the file format. The map to change is found
 * in a fixed order, and the updated map is written back to the same file.
 */
package com.mivorio.dev728034.app1046187;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Writes a finished download into a cache file that is no longer the live one: the map
 * registered under that name, else the file's contents, else a new map gets the entry as
 * DOWNLOADED and kept, and is saved to the file. SAVED or ERROR is broadcast with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.dev728034.app1046187.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Reading the file fresh keeps its other entries; a new map is used only when the file
            // does not exist yet.
            if (map == null)
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            // Path and pending are set before setStatus because setStatus is the only call that
            // tells a status listener, so the listener sees a complete entry.
            map.setPath(key, path);
            map.setPending(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev728034.app1046187.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
