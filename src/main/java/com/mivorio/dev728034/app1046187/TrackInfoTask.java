/*
 * Base class for the AsyncTask lookups. Its release frees a MediaMetadataRetriever and swallows
 * any exception that release throws, so cleanup never replaces the lookup's result.
 */
package com.mivorio.dev728034.app1046187;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup running in the background; the screens keep the running one so they can
 * cancel it. A cancelled lookup tells its listener nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
