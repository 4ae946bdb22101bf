package com.mivorio.dev728034.app1046187;

/**
 * Told on the main thread of the tags an AssetTrackInfoTask or RemoteTrackInfoTask found.
 */
public interface TrackInfoCallback {
    /**
     * @param info the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
