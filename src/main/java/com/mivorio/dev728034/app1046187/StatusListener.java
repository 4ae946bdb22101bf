/*
 * Callback that reports each cache state change together with the URI of the entry.
 */
package com.mivorio.dev728034.app1046187;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
