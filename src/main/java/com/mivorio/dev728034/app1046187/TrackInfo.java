/*
 * Holds the title, artist, album and year, read once from a MediaMetadataRetriever when the object
 * is built. The retriever is neither kept nor released here. Missing tags become empty strings, so
 * no field is ever null.
 */
package com.mivorio.dev728034.app1046187;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A tag the file lacks is an empty string.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
