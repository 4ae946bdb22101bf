/*
 * Reads an asset's tags as a TrackInfoTask and hands the result to a callback. doInBackground
 * points a MediaMetadataRetriever at the descriptor's offset and length, builds a TrackInfo from
 * it, and then releases the retriever. onPostExecute passes that TrackInfo to the callback.
 */
package com.mivorio.dev728034.app1046187;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, then closes its descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure of the retriever, such as unreadable data, becomes a null
            // result, which onPostExecute still passes on.
            return null;
        } finally {
            release(retriever);
            try {
                // The task owns the descriptor: it is closed here whatever the outcome, so the
                // caller must not use it afterwards.
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
