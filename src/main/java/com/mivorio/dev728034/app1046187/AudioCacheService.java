/*
 * Keeps a map of audio cache entries for the selected cache file, starts downloads into it through
 * FileDownloader, and has separate loader, saver and updater services read, write and patch cache
 * files. Clients reach it by binding, which gives them the CacheController calls, or by start
 * commands. Results come back as local broadcasts to four inner receivers, which update the map
 * and republish the results under this class's own broadcast actions. Each started download takes
 * a slot in activeDownloads and keeps the service in the foreground with a progress notification.
 * When the last slot is released, the map is saved if it changed and the notification is removed.
 * Maps live in a static registry keyed by cache file name, and currentFile, loadingFile,
 * savingFile and pendingUrls record which file is selected and which loads, saves and downloads
 * are in flight.
 */
package com.mivorio.dev728034.app1046187;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands out a ServiceBinder wrapping this instance, so bound clients call the
 * CacheController methods directly, while onStartCommand serves the same features through intent
 * actions. All state below is touched from the receivers and from these calls.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Handles the outcome of AudioCacheUpdater runs, which the downloader receiver starts when a
     * download finishes for a cache file other than the selected one. Only URLs still tracked in
     * pendingUrls give back a counter slot, so a result for a URL this instance never tracked
     * leaves activeDownloads alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On success the downloaded broadcast goes out whether or not the URL is tracked; only
            // the slot release depends on isPending.
            if ("com.mivorio.dev728034.app1046187.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.PATH");
                    // The autoplay PendingIntent is fired before the slot is released; a cancelled
                    // PendingIntent is swallowed so the rest of the bookkeeping still runs.
                    if (intent.getBooleanExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(from_uri)) {
                        pendingUrls.remove(from_uri);
                        // The set is dropped when it empties; isPending treats null as empty and
                        // trackDownload creates a new set on demand.
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                        broadcastDownloaded(from_uri, path);
                        // Same release steps as releaseDownload: decrement, clamp at zero, save
                        // the map if it changed, then leave the foreground and remove the
                        // notification. For example, with two slots taken, the first release
                        // leaves 1 and keeps the service foreground; the second reaches 0 and
                        // triggers the save.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from_uri, path);
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.KEY");
                // Cancelled and failed updates only release the slot; unlike SAVED, nothing is
                // broadcast to clients.
                if (from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.KEY");
                if (from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader runs. current_file is true when the run was tagged with the cache file
     * now selected (startDownload puts currentFile into the AUDIO_CACHE_FILENAME extra). Results
     * for other files are applied here only when the current map already has an entry for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cache_file = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as "not the current file", so the result then
            // depends on cache.hasEntry.
            boolean current_file = cache_file != null && cache_file.equals(currentFile);
            // DOWNLOADING marks the entry and records the URL in pendingUrls, so that a later
            // DOWNLOADED, CANCELLED or ERROR for it releases a slot even after the selected file
            // has changed.
            if ("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && (current_file || cache.hasEntry(from_uri))) {
                    String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                    trackDownload(from_uri);
                    broadcastDownloading(from_uri, to_path);
                }
            }
            // Two independent steps: update the current map when it holds the entry, then, for a
            // run tagged with another file, forward the result to AudioCacheUpdater so that file's
            // stored map is patched. When both conditions hold, both steps run for the same
            // broadcast.
            if ("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    if (current_file || cache.hasEntry(from_uri)) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The entry is flagged pending and set to DOWNLOADED before the downloaded
                        // broadcast, so listeners that react to it see the new state.
                        cache.setPending(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decides whether this result frees a slot. Runs for the selected file
                        // always free one; runs for another file free one only if this instance
                        // tracked the URL.
                        boolean releaseSlot = false;
                        if (!current_file)
                            releaseSlot = isPending(from_uri);
                        else releaseSlot = true;
                        // Removal has to come after releaseSlot is computed, because isPending
                        // reads the same set; reversing the order would make releaseSlot false for
                        // every run from another file.
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(from_uri, to_path);
                        if (releaseSlot) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Results for another cache file go to AudioCacheUpdater as a foreground
                    // service. All of the downloader's extras are copied first and then the
                    // filename, KEY and PATH extras are set. The hand-off is skipped unless the
                    // filename, URL and path are all non-empty.
                    if (!current_file) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cache_file != null && cache_file.length() > 0 && from_uri != null && from_uri.length() > 0 && to_path != null && to_path.length() > 0) {
                            Intent update_download = new Intent("com.mivorio.dev728034.app1046187.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                update_download.putExtras(intent.getExtras());
                            update_download.putExtra("com.mivorio.dev728034.app1046187.extra.AUDIO_CACHE_FILENAME", cache_file);
                            update_download.putExtra("com.mivorio.dev728034.app1046187.extra.KEY", from_uri);
                            update_download.putExtra("com.mivorio.dev728034.app1046187.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update_download);
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && (current_file || cache.hasEntry(from_uri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev728034.app1046187.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev728034.app1046187.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows just the last path segment: "/sdcard/cache/a1.mp3" becomes "a1.mp3".
                    // Backslash is tried only when there is no '/', and a path with neither
                    // separator is shown whole.
                    if (path != null) {
                        int delim = path.lastIndexOf('/');
                        if (delim < 0)
                            delim = path.lastIndexOf('\\');
                        if (delim >= 0)
                            path = path.substring(delim + 1);
                    } else {
                        path = "";
                    }
                    // Both byte counts are narrowed to int for setProgress. The shared builder
                    // keeps the bar it is given, so later builds from it show the same progress
                    // until it is set again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the id used by startForeground replaces the content of the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && (current_file || cache.hasEntry(from_uri))) {
                    cache.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                    if (current_file || isPending(from_uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && (current_file || cache.hasEntry(from_uri))) {
                    // Status and error broadcast are limited to entries of the current map; the
                    // error text, when present, goes out in the EXTRA_FILE extra.
                    cache.setStatus(from_uri, CacheItem.CacheState.ERROR);
                    String errormsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errormsg != null && errormsg.length() > 0)
                        broadcastError(errormsg);
                    else broadcastError();
                }
                // A download from another file releases its slot even when this cache has no
                // entry for it.
                if (from_uri != null && from_uri.length() > 0 && (current_file || isPending(from_uri))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    releaseDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes for two kinds of load: normal loads started by loadFile
     * for the selected file, and merge loads started by ensureLoaded with EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge load of a file other than the selected one. The loaded map takes the
                    // current items, becomes the current cache under currentFile's name, and the
                    // source file is deleted, marked not-found and unregistered. Nothing happens
                    // unless a map is registered under that filename when the broadcast arrives.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    // Listeners are moved onto the loaded map so deletions and
                                    // status changes keep reaching this service once it replaces
                                    // cache.
                                    map.deleteListener = mapListener;
                                    map.statusListener = cacheStatusListener;
                                    if (map != cache && cache != null)
                                        map.mergeFrom(cache);
                                    cache = map;
                                    // Registered under currentFile rather than filename, so the
                                    // next save of the selected file writes the merged items.
                                    registerCacheMap(currentFile, cache);
                                }
                                // We merged the map with the currently selected file, so delete the file if possible
                                File audio_file = getFileStreamPath(filename);
                                final String fpath = audio_file.getAbsolutePath();
                                if (audio_file.exists()) {
                                    // The delete result is not used; the file is marked not-found
                                    // below whether or not removal succeeds.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    task.execute(fpath);
                                }
                                // Records "notfound_" plus the name in the "AudioCacheService"
                                // preferences; ensureLoaded checks this flag and will not start
                                // another merge load for this file.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Bumping the change time makes isChanged true, so the next
                                // saveIfChanged persists the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else
                    if (filename.equals(currentFile)) {
                        // If the map registered under the name is the one switchCache created
                        // before loading, it is already cache and nothing merges. If another map
                        // is registered there, the items gathered meanwhile are merged into it.
                        switchCache(filename, true);
                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-load errors are dropped without marking the file, so a later ensureLoaded
                // call may try it again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Completes saves started by startSave; results for any file other than savingFile are
     * ignored. Whatever the outcome, a load queued in pendingFile is started once the save is no
     * longer in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app1046187.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime takes the save's start time, not the time now. Example: save
                    // starts at 1000, a status changes at 1500, SAVED arrives at 2000;
                    // lastSaveTime becomes 1000, and 1500 > 1000 keeps the map dirty.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Start-command actions handled in onStartCommand; ACTION_START only brings the service up.
     */
    public static final String ACTION_START = "com.mivorio.dev728034.app1046187.AudioCache.action.START";
    public static final String ACTION_SAVE = "com.mivorio.dev728034.app1046187.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD = "com.mivorio.dev728034.app1046187.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev728034.app1046187.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev728034.app1046187.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev728034.app1046187.AudioCache.action.DELETE";

    /**
     * Outgoing local broadcasts, each sent with CATEGORY_DEFAULT through broadcastManager.
     */
    public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_DELETED = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.DELETED";
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.ERROR";
    public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.LOADED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev728034.app1046187.AudioCache.broadcast.SAVED";

    public static final String EXTRA_FILE = "com.mivorio.dev728034.app1046187.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivorio.dev728034.app1046187.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev728034.app1046187.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev728034.app1046187.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev728034.app1046187.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev728034.app1046187.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev728034.app1046187.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev728034.app1046187.extra.TO_PATH";

    private static final String CHANNEL_ID = "audio_cache";

    /**
     * currentFile names the file whose map is in cache; the empty string means none has been
     * selected yet.
     */
    private String currentFile = "";
    /**
     * savingFile and loadingFile hold the file whose save or load is in flight and are "" when
     * idle. They are null until onCreate registers the receivers, and the comparisons are written
     * as filename.equals(...) so a null here is allowed. startSave and loadFile use them to avoid
     * starting the same file twice.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Checked after each save outcome; a non-empty name there is loaded once the save is no longer
     * in flight.
     */
    private String pendingFile = "";
    /**
     * Milliseconds from System.currentTimeMillis; isChanged compares lastChangeTime with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Number of download slots in use; every release clamps it at zero, and reaching zero is what
     * saves the map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs whose downloader run this instance is tracking; null stands for an empty set.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so registered maps outlive a single service instance within the process. It is
     * created lazily on the first registration and keyed by cache file name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private StatusListener statusListener;

    /**
     * Attached to each map this service uses, it turns the map's file-deletion outcomes into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean result) {
            if (result)
                broadcastDeleted(uri, path);
            else broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with the instance; onCreate replaces it when it is null or the shared emptyMap, and
     * attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Registers or, for a null map, unregisters a map under a file name. Empty or null names are
     * ignored, so "" never becomes a key.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for empty names, for an empty registry and for unregistered names alike.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the selected file's map only when a status changed after the start of the last
     * successful save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Persists the not-found flag that ensureLoaded reads; apply() writes it in the background.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for a file unless that same file is already being saved. The map is
     * registered under the name first, because the saver intent carries only the filename.
     * saveStartTime is kept for the SAVED handler.
     */
    private void startSave(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, cache);
            saver.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saver);
        }
    }

    /**
     * Every status change reported by the current map marks it dirty, is republished as
     * STATUS_CHANGE, and goes to statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, state);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, state);
        }
    };

    /**
     * Makes filename's map the current one. With no registered map, a new empty map is registered
     * and a load is started; the items then arrive through the LOADED broadcast. With a registered
     * map, its listeners are reattached and, if merge is set, the current items are folded in.
     * currentFile is updated in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheStatusListener;
            registerCacheMap(filename, cache);
            // Load the cache file
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = cacheStatusListener;
            if (merge && cache != null && map != cache) {
                // Merge the current items into the registered map
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFile = filename;
    }

    /**
     * The cache counts as dirty when a status change happened after the last completed save.
     * lastSaveTime is the start of the last save that succeeded, so a change made while it ran
     * still counts.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so every notification shares its title, icon, ongoing flag and any
     * progress set earlier.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, whatever file name is given.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Adding a URL that is already tracked leaves the set unchanged, so repeated DOWNLOADING
     * broadcasts do not stack.
     */
    private void trackDownload(String uri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(uri);
    }

    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The three error senders differ in their extras: this one puts an empty EXTRA_FILE, the next
     * puts the message itself in EXTRA_FILE, and broadcastFileError puts the URL in EXTRA_FILE and
     * the message in EXTRA_ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastError(String errormsg) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, errormsg);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastFileError(String file, String errormsg) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errormsg);
        broadcast.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastStatusChange(String from_uri, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so a receiver can turn it back with
        // CacheState.valueOf.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, from_uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String from_uri, String to_path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from_uri);
        broadcast.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String from_uri, String to_path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from_uri);
        broadcast.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String from_uri, String to_path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from_uri);
        broadcast.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader as a plain service, unlike the saver, and skips empty names and the
     * file already loading. A request for the file queued in pendingFile clears that queue.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(loader);
                if (filename.equals(pendingFile))
                    pendingFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, and every client gets this service as its
        // CacheController.
        return new ServiceBinder<CacheController>(this);
    }

    /**
     * Sets up the notification channel, makes sure a usable map has the status listener, and
     * registers the four receivers. savingFile and loadingFile are reset to "" as the saver and
     * loader receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Configure the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance and hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared emptyMap is swapped for a fresh map so that setting statusListener below does
        // not alter the shared instance.
        if (cache == null || cache == AudioCacheMap.emptyMap)
            cache = new AudioCacheMap(mapListener);
        cache.statusListener = cacheStatusListener;
        // Start listening for download activity
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev728034.app1046187.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev728034.app1046187.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev728034.app1046187.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev728034.app1046187.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev728034.app1046187.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev728034.app1046187.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast can touch the state being torn down.
     * The save must run before cache is nulled, since it reads cache. Once listeners are detached
     * and cache is null, the CacheController methods return their empty defaults.
     */
    @Override
    public void onDestroy() {
        // Stop listening for download activity
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with an action; the action is compared without a null check.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load request without a file name falls back to the selected file; with
            // neither, the request does nothing because startSave and loadFile ignore empty names.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0))
                filename = currentFile;
            // With EXTRA_ONLY_IF_CHANGED set, the save happens only when isChanged is true;
            // otherwise it always starts.
            boolean changecheck = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!changecheck || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0))
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Download requests pass the overwrite and autoplay extras straight to startDownload.
            boolean force = intent.getBooleanExtra("com.mivorio.dev728034.app1046187.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY_INTENT");
            startDownload(from_uri, force, autoplay, autoplay_intent);
        } else if (action.equals(ACTION_DELETE)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from_uri);
        }
        // START_NOT_STICKY: the system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;    // onRebind() is called when there are new clients
    }

    @Override
    public CacheItem getItem(String uri) {
        // With no map, which is the case after onDestroy, an empty item is returned instead of
        // null.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Starts a merge load of another cache file so its entries join the current map (see the
     * loader receiver). It is skipped for the selected file and for files flagged not-found. It
     * does not set loadingFile, so merge loads run alongside normal loads. filename must not be
     * null.
     */
    @Override
    public void ensureLoaded(String filename) {
        boolean notfound = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFile)) {
                Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, filename);
                loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loader);
            }
        }
    }

    /**
     * Three cases. Selecting the file already in use does nothing. When another file is selected,
     * its map is registered and saved, then the new file's map replaces it without merging. When
     * nothing was selected yet, the new file's map absorbs the entries gathered so far. Example:
     * entries added before any selection, then selectFile("a"), end up in a's map.
     */
    @Override
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return;
                if (currentFile != null && currentFile.length() > 0) {
                    registerCacheMap(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            // Also reached when cache is null; in that case nothing is saved and no entries are
            // merged.
            switchCache(filename, false);
        }
    }

    @Override
    public boolean hasEntry(String uri) {
        return cache != null ? cache.hasEntry(uri) : false;
    }

    @Override
    public boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    boolean isPending(String from_uri) {
        // False for a null URL and while no downloads are tracked.
        return pendingUrls != null && from_uri != null && pendingUrls.contains(from_uri);
    }

    /**
     * A URL that is already pending returns true without taking another counter slot. Otherwise
     * the counter is raised and the service goes foreground before any check; the already-cached
     * and disabled-cache paths give the slot back.
     */
    @Override
    public boolean startDownload(String from_uri, boolean force, boolean autoplay, PendingIntent autoplay_intent) {
        // A URL already in flight is answered without taking a second slot or posting the
        // notification again.
        if (isPending(from_uri))
            return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The slot is taken and the service goes foreground before any check, so every return
        // below either keeps the slot for the downloader or gives it back through releaseDownload.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && from_uri != null && from_uri.length() > 0) {
            // force skips this shortcut. A cached entry whose file is gone falls through and is
            // downloaded again.
            if (!force && cache.isCached(from_uri)) {
                String path = cache.getFilePath(from_uri);
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    // The entry is set READY and ALREADY_IN_CACHE is broadcast with the existing
                    // path instead of downloading.
                    cache.setStatus(from_uri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, from_uri);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                    releaseDownload();
                    return true;
                }
            }
            // With caching disabled, nothing is downloaded and the slot is released below with a
            // false result.
            if (CachePrefs.isEnabled()) {
                cache.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                // Make sure directory exists
                new File(cache.getDirectory()).mkdirs();
                String to_path = cache.generatePath(from_uri);
                cache.setPath(from_uri, to_path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, from_uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from_uri));
                downloadIntent.putExtra("com.mivorio.dev728034.app1046187.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", autoplay);
                // Tags the run with the selected file; the downloader receiver compares this tag
                // with currentFile to tell whether a result belongs to the map now in use.
                downloadIntent.putExtra("com.mivorio.dev728034.app1046187.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev728034.app1046187.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null)
                    downloadIntent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY_INTENT", autoplay_intent);
                // OVERWRITE is sent as false even when force is set; force only bypasses the
                // already-cached check above.
                downloadIntent.putExtra("com.mivorio.dev728034.app1046187.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable so a page served instead of audio is
                // rejected by the downloader.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev728034.app1046187.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // The URL is tracked only after the downloader is started; the slot stays taken
                // until a DOWNLOADED, CANCELLED or ERROR broadcast for it releases it.
                trackDownload(from_uri);
                return true;
            }
        }
        // Reached when there is no map, when the URL is null or empty, or when caching is
        // disabled.
        releaseDownload();
        return false;
    }

    /**
     * Gives back one slot. Example: at 1 the counter drops to 0, the map is saved if dirty and the
     * foreground notification is removed. An extra release at 0 goes to -1 and is clamped back to
     * 0, running the same steps again.
     */
    private void releaseDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void setStatus(String from_uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(from_uri, status);
        }
    }

    @Override
    public void setProgress(String from_uri, int prog) {
        if (cache != null) {
            cache.setProgress(from_uri, prog);
        }
    }

    /**
     * Only queued or running downloads get a cancel request, tagged like the original run with
     * currentFile. Status change and slot release wait for the downloader's CANCELLED broadcast.
     */
    @Override
    public void cancelDownload(String from_uri) {
        if (cache != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.CacheState state = cache.getState(from_uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.mivorio.dev728034.app1046187.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra(EXTRA_FROM_URI, from_uri);
                cancel.putExtra("com.mivorio.dev728034.app1046187.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.mivorio.dev728034.app1046187.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancel);
            }
        }
    }

    @Override
    public void setPending(String uri, boolean pend) {
        if (cache != null) {
            cache.setPending(uri, pend);
        }
    }

    /**
     * Returns false only when the checks on this line fail; otherwise it returns true before any
     * deletion finishes, and the outcome arrives as a DELETED or ERROR broadcast. An empty stored
     * path also yields true with nothing changed.
     */
    @Override
    public boolean deleteCachedFile(final String from_uri) {
        if (cache == null || from_uri == null || from_uri.length() <= 0 || !CachePrefs.isEnabled() || !cache.isCached(from_uri))
            return false;
        final String path = cache.getFilePath(from_uri);
        if (path != null && path.length() > 0) {
            File deletefile = new File(path);
            if (deletefile.exists()) {
                // The delete runs in the background. On success the entry is cleared of its
                // pending flag and set READY before DELETED is broadcast.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            cache.setPending(from_uri, false);
                            cache.setStatus(from_uri, CacheItem.CacheState.READY);
                            broadcastDeleted(from_uri, path);
                        }
                        else {
                            broadcastFileError(from_uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // A file already gone gets the same reset as a successful delete, but without a
                // broadcast.
                cache.setPending(from_uri, false);
                cache.setStatus(from_uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }
}
