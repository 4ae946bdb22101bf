/*
 * The calls a bound client may make on the offline cache, mostly keyed by track uri: looking up
 * and querying entries, starting, tracking and cancelling downloads, marking entries pending, and
 * deleting cached files. startDownload also takes force and autoplay flags and a PendingIntent.
 */
package com.mivorio.dev728034.app1046187;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may ask of the offline cache.
 */
public interface CacheController {
    CacheItem getItem(String uri);

    void ensureLoaded(String filename);

    void selectFile(String filename);

    boolean hasEntry(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    boolean download(String uri);

    boolean startDownload(String from_uri, boolean force, boolean autoplay, PendingIntent autoplay_intent);

    void setStatus(String from_uri, CacheItem.CacheState status);

    void setProgress(String from_uri, int prog);

    void cancelDownload(String from_uri);

    void setPending(String uri, boolean pend);

    boolean deleteCachedFile(String from_uri);
}
