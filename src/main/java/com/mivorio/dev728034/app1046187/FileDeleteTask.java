/*
 * Deletes the one path given to execute on AsyncTask's background thread, then passes
 * File.delete's result to the callback on the main thread. Only the first path is used, and false
 * means nothing was deleted, for example because the file was missing.
 */
package com.mivorio.dev728034.app1046187;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With a null callback the result is simply dropped.
        if (callback != null)
            callback.onResult(result);
    }
}
