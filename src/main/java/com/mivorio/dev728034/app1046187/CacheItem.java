/*
 * A mutable record for one cache entry. Its defaults are state NONE, not pending and progress 0,
 * and empty() returns a fresh default instance each call, so callers may change it freely.
 */
package com.mivorio.dev728034.app1046187;

/**
 * One entry of the audio cache: its download or playback state, whether its downloaded file is
 * kept (pending), the full path of that file and the playback progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pending;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
