/*
 * Loads one saved audio cache file on the IntentService worker thread. onHandleIntent takes the
 * file name from the request, and read turns the file's JSON into an AudioCacheMap with one
 * CacheItem per URI. The map is then handed to AudioCacheService.registerCacheMap, and the outcome
 * is reported only by local broadcast.
 */
package com.mivorio.dev728034.app1046187;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache file from the app's files into a map, registers the map under the file name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // getFileStreamPath resolves the bare name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // registerCacheMap runs only after the whole file has been read and parsed, so on
            // ERROR it is not called at all.
            try {
                AudioCacheService.registerCacheMap(filename, read(file));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra, the file name included, lets a receiver match the broadcast
        // to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The file is a JSON object of entries by URI, as AudioCacheSaver writes it.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB chunks until read returns -1 at end of file; an empty file gives empty
            // text, which JSONObject rejects with a JSONException.
            for (int n; (n = in.read(buffer)) != -1; )
                text.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(text.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pending = entry.getBoolean("pending");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
