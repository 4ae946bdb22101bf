/*
 * Fixed answers for the cache settings: isEnabled and isAutoDownload always return true, so every
 * check on them passes.
 */
package com.mivorio.dev728034.app1046187;

/**
 * Static settings of the offline cache. Caching is on, and queued entries are downloaded again
 * when a screen syncs its list with the cache.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDownload() {
        return true;
    }
}
