/*
 * Holds per-URI CacheItem records for the audio cache and offers null-tolerant reads and
 * auto-creating writes. Reads go through getItem, which falls back to CacheItem.empty() so callers
 * never get null. Writes go through entry, which adds a fresh CacheItem the first time a URI is
 * touched. Only setStatus notifies the listener; the path, pending and progress setters do not.
 */
package com.mivorio.dev728034.app1046187;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by URI. The saver and updater read it on their worker threads,
 * so the entries live in a ConcurrentHashMap. Every status change is passed to statusListener.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean result);
    }

    /**
     * A shared instance with no delete or status listener.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    FileDeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's entries are taken over; for a URI in both, the other map's entry wins.
     */
    void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Creates and stores a new CacheItem when the URI has none, so a setter on an unknown URI adds
     * an entry.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    boolean hasEntry(String uri) {
        // A null URI gets false instead of being passed to the map, because ConcurrentHashMap does
        // not accept null keys.
        return uri != null && items.containsKey(uri);
    }

    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A downloaded entry counts as cached while it is kept (pending); the file itself is not checked.
     */
    boolean isCached(String uri) {
        return getItem(uri).pending;
    }

    CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    String getFilePath(String uri) {
        return getItem(uri).fileName;
    }

    void setStatus(String uri, CacheItem.CacheState state) {
        entry(uri).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, state);
    }

    void setPending(String uri, boolean pending) {
        entry(uri).pending = pending;
    }

    void setPath(String uri, String path) {
        entry(uri).fileName = path;
    }

    void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The file name guessed from the URI, prefixed with the URI's hash so that two URIs with the
     * same last segment get different files.
     */
    String generatePath(String uri) {
        // For a URI whose guessed name is track.mp3, the result is <tmpdir>/audio/<hex
        // hash>_track.mp3; a null URI throws NullPointerException.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }
}
