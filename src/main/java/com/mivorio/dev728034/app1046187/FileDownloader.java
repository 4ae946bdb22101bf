/*
 * Downloads one URL per start request on IntentService's worker thread and reports each stage
 * through in-process local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and calls downloadFile, which holds a Wi-Fi lock while
 * Downloader fetches the file and feeds a ProgressReporter. A CANCEL intent is handled on the main
 * thread in onStartCommand, which sets the volatile cancel flags that the worker and the current
 * ProgressReporter read. Every broadcast carries the request's own extras plus the URI and result
 * fields.
 */
package com.mivorio.dev728034.app1046187;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service to perform file downloads in background and broadcast notification.
 */
public class FileDownloader extends IntentService {
    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads file from specified URI to specified filename or path name.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Returns the destination file on success or when an existing file is kept, and null for a
        // null argument or an IOException, in which case an ERROR broadcast has already gone out.
        if (fromUri == null || toPath == null)
            return null;

        File dstFile = new File(toPath);
        // When toPath is an existing directory the name comes from the URI, e.g. a URI ending in
        // /files/report.pdf with toPath /sdcard/Download gives /sdcard/Download/report.pdf.
        if (dstFile.isDirectory()) {
            // guess filename from the source URI
            String guess = URLUtil.guessFileName(fromUri, null, null);
            if (guess == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            dstFile = new File(dstFile, guess);
        }

        // skip existing files
        if (!overwrite && dstFile.exists()) {
            // This return comes before any DOWNLOADING broadcast, and onHandleIntent then reports
            // the kept file as DOWNLOADED.
            return dstFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often acquire ran.
                wl.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported the failure is only logged and the download goes
                    // on without the lock.
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Receivers see this absolute path as TO_PATH here and in the later DOWNLOADED
            // broadcast.
            String toPathCanon = dstFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.TO_PATH", toPathCanon);
            broadcastManager.sendBroadcast(intent);

            // Kept in a field so onStartCommand and onDestroy can flag a cancel while Downloader
            // runs.
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, dstFile, acceptHeader, unacceptableMimeTypes, reporter);
            return dstFile;
        }
        catch (IOException e) {
            e.printStackTrace();

            // Only IOException becomes an ERROR broadcast; the method then falls through to return
            // null.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // isHeld keeps release from running when acquire failed.
            if (wl != null && wl.isHeld())
                wl.release();
        }

        return null;
    }

    /**
     * Set in onCreate, before any intent is handled; every broadcast goes through it, so delivery
     * stays inside this process.
     */
    LocalBroadcastManager broadcastManager;

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev728034.app1046187.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Listener of the current or most recent download, written on the worker thread and read from
     * onStartCommand and onDestroy.
     */
    ProgressReporter reporter;

    @Override
    public void onDestroy() {
        // Stopping mid-download flags both the service and the running reporter, so when
        // downloadFile returns the worker sends CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * Volatile because it is set on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        // A CANCEL was handled in onStartCommand.
        if ("com.mivorio.dev728034.app1046187.FileDownloader.action.CANCEL".equals(originalIntent.getAction()))
            return;
        // Stored in fields so a CANCEL arriving in onStartCommand can be matched against the
        // running request; a missing TIMESTAMP reads as 0.
        fromUri = originalIntent.getStringExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI");
        timestamp = originalIntent.getLongExtra("com.mivorio.dev728034.app1046187.extra.TIMESTAMP", 0);

        String toPath = originalIntent.getStringExtra("com.mivorio.dev728034.app1046187.extra.TO_PATH");
        String acceptHeader = originalIntent.getStringExtra("com.mivorio.dev728034.app1046187.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = originalIntent.getStringArrayListExtra("com.mivorio.dev728034.app1046187.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is replaced unless the request says
        // otherwise.
        boolean overwrite = originalIntent.getBooleanExtra("com.mivorio.dev728034.app1046187.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            // fromUri may be null in this ERROR broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), originalIntent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, originalIntent);
        // The flag is checked before the result, so a flagged download reports CANCELLED even if a
        // file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, originalIntent);
            return;
        }
        if (file != null) {
            String toPathCanon = file.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.TO_PATH", toPathCanon);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Written by the worker in onHandleIntent and read on the main thread in onStartCommand.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev728034.app1046187.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev728034.app1046187.extra.TIMESTAMP", 0);

                    // a cancel request older than the running download is ignored
                    boolean freshRequest = true;
                    // Example: with a running TIMESTAMP of 2000 a cancel stamped 1500 is stale,
                    // while one stamped 2500 or 0 is fresh, as is any cancel while no stamp is
                    // stored.
                    if (this.timestamp != 0 && timestamp != 0 && timestamp < this.timestamp)
                        freshRequest =  false;
                    // A CANCEL without FROM_URI cancels whatever is running regardless of
                    // timestamp; otherwise the URI must be non-empty, equal the current one, and
                    // the request must be fresh.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && freshRequest) {
                        cancelled = true;
                        if (reporter != null)
                            reporter.cancelled = true;
                        broadcastCancelled(this.fromUri, intent);
                        // Asks the service to stop, after which onDestroy sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, CANCEL included, is still passed on to IntentService, whose worker skips
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback bound to one download; it turns Downloader's progress calls into PROGRESS
     * broadcasts and hands the cancel flag back.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total but at least 2 MiB: a 100 MiB total gives 5 MiB, a 10 MiB total
            // gives 512 KiB and so 2 MiB, and before setTotalBytes it is 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS broadcast goes out after a cancel; the return value is the flag itself,
            // true once onStartCommand or onDestroy set it.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.PROGRESS_BYTES", progressBytes);
            // Whatever setTotalBytes last stored, or 0 if it was never called.
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
