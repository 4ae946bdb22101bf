/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. CANCEL requests are caught in onStartCommand on the main thread, so they can stop work
 * that is already running. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, and the static isLoading, isSaving and isExpanding checks read the stored
 * copy, so other components can check progress without a service instance. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field that the static getter
 * and setter share.
 */
package com.mivorio.dev728034.app1046187;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio606288_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread by updateStatus and read on the main thread in onDestroy;
     * volatile makes each write visible there. It starts as UNKNOWN until the first intent is
     * handled.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Points at whichever loader ran last, whether it was loading or saving, so onStartCommand and
     * onDestroy on the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND and kept afterwards, so a cancelled expansion also makes a later LOAD in
     * this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio606288_PlaylistManager()
    {
        super("Audio606288_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Builds an explicit intent for the LOAD action. A maximum age of 0 makes loadPlaylist
        // accept a saved playlist of any age, whereas a LOAD intent without that extra gets one
        // day.
        Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.action.LOAD", null, context, Audio606288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxPlaylistAge)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // The clock is read before loading, so a slow load doesn't add to the playlist's
                // measured age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status as the caller set
                // it, which is LOADING; onHandleIntent then decides what to report.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                long playlistAge = currentTime - loader.timestamp;
                // a non-positive maximum age accepts any saved playlist
                boolean expired = (maxPlaylistAge > 0L) && ((playlistAge < 0L) || (playlistAge > maxPlaylistAge));
                if (expired)
                {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException filenotfound)
            {
                // A missing file is reported as NOT_FOUND rather than as a read error, so that
                // receivers can tell the two apart.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(failureStatus);
        }
        return playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public static String getActionPrefix()
    {
        // Action and broadcast names all start with this prefix, followed by "action." or
        // "broadcast."; the extra keys use a different prefix.
        return "com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as both loading and saving here and in isSaving, since an expansion may
        // end by saving the result.
        PlaylistStatus status = readStatus(context);
        if (status != PlaylistStatus.LOADING)
        {
            if (status != PlaylistStatus.EXPANDING)
            {
                return false;
            }
        }
        return true;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        if (status != PlaylistStatus.SAVING)
        {
            if (status != PlaylistStatus.EXPANDING)
            {
                return false;
            }
        }
        return true;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename, or a null playlist, skips straight to ERROR_SAVING and an
        // error broadcast without touching the loader.
        boolean canSave = playlist != null && filename != null && !"".equals(filename);
        if (canSave)
        {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with a saving loader is what onDestroy relies on when it
            // leaves the loader alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                // Only a completed save reaches SAVED and the PLAYLIST_SAVED broadcast; an
                // IOException falls through to the ERROR_SAVING path below.
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                String playlist_saved = "com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_SAVED";
                intent.setAction(playlist_saved);
                String category_default = "android.intent.category.DEFAULT";
                intent.addCategory(category_default);
                String extra_filename = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
                intent.putExtra(extra_filename, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit writes synchronously, so when this returns, readStatus in another component
        // already sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        String playlist_error = "com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.ERROR";
        intent.setAction(playlist_error);
        String category_default = "android.intent.category.DEFAULT";
        intent.addCategory(category_default);
        String extra_status = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS";
        // The STATUS extra takes the current field, so callers must run updateStatus first for the
        // broadcast to name the right failure.
        String status_name = status.name();
        intent.putExtra(extra_status, status_name);
        boolean hasFilename = filename != null;
        if (hasFilename)
        {
            String extra_filename = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
            intent.putExtra(extra_filename, filename);
        }
        boolean hasPlaylistId = playlistId != null;
        if (hasPlaylistId)
        {
            String extra_playlistId = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID";
            intent.putExtra(extra_playlistId, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // The stored name is turned back with valueOf, which throws
                // IllegalArgumentException if the text is not a PlaylistStatus constant; a missing
                // key yields UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress, the loader is not cancelled, so a write already under way
        // can finish.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                boolean isLoadingCancellable;
                if (loader.isRunning())
                    isLoadingCancellable = true;
                else if (loader.isPending())
                    isLoadingCancellable = true;
                else
                    isLoadingCancellable = false;
                // Cancelling the loader means setting its state field directly; only a loader that
                // is running or pending is marked.
                if (isLoadingCancellable)
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null)
        {
            Playlist.PlaylistBuilder builder = expander;
            boolean isExpandingCancellable;
            if (builder.isRunning())
                isExpandingCancellable = true;
            else if (expander.isPending())
                isExpandingCancellable = true;
            else
                isExpandingCancellable = false;
            if (isExpandingCancellable)
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // LOAD sets LOADING and rejects a missing or empty filename with ERROR_LOADING before
            // any file is read.
            if ("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.action.LOAD".equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                String extra_filename = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
                String filename = intent.getStringExtra(extra_filename);
                String extra_max_age = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS";
                long maxPlaylistAge = intent.getLongExtra(extra_max_age, DateUtils.DAY_IN_MILLIS);
                boolean isBadIntent = (filename == null) || ("".equals(filename));
                if (!isBadIntent)
                {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Any cancel, whether from the service flag, the loader or the expander,
                    // overrides the load result and is reported as CANCELLED_LOADING, even if a
                    // playlist was read.
                    boolean isCancelled = cancelled;
                    if (!isCancelled)
                    {
                        boolean isLoaderCancelled = (loader != null) && (loader.isCancelled());
                        if (!isLoaderCancelled)
                        {
                            boolean isExpanderCancelled = (expander != null) && (expander.isCancelled());
                            if (!isExpanderCancelled)
                            {
                                if (playlist != null)
                                {
                                    if (playlist != null)
                                    {
                                        Intent loadedIntent = new Intent();
                                        loadedIntent.setAction("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The loaded playlist becomes the shared current one
                                        // before receivers hear of it, so a receiver calling
                                        // getCurrentPlaylist gets it.
                                        currentPlaylist = playlist;
                                        String filename_extra = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
                                        loadedIntent.putExtra(filename_extra, filename);
                                        String extra_id = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID";
                                        String playlistId = playlist.id;
                                        loadedIntent.putExtra(extra_id, playlistId);
                                        localBroadcastManager.sendBroadcast(loadedIntent);
                                    }
                                }
                                else
                                {
                                    Intent notLoadedIntent = new Intent();
                                    notLoadedIntent.setAction("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    String status_extra = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS";
                                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set
                                    // in loadPlaylist, or still LOADING if the loader failed
                                    // without an exception.
                                    String status_name = status.name();
                                    notLoadedIntent.putExtra(status_extra, status_name);
                                    String filename_extra1 = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
                                    notLoadedIntent.putExtra(filename_extra1, filename);
                                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                                }
                                return;
                            }
                        }
                    }
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.action.EXPAND".equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // The local copy shadows the static field; it is read once here, and the write at
                // the end names the class to reach the field itself.
                Playlist currentPlaylist = Audio606288_PlaylistManager.currentPlaylist;
                boolean hasPlaylist = currentPlaylist != null;
                if (hasPlaylist)
                {
                    String playlistId = currentPlaylist.id;
                    String extra_res = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID";
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none, and getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(extra_res, 0);
                    String titlesExtra = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID";
                    int titlesResId = intent.getIntExtra(titlesExtra, 0);
                    String descriptionsExtra = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
                    int descriptionsResId = intent.getIntExtra(descriptionsExtra, 0);
                    String trackTypesExtra = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID";
                    int trackTypesResId = intent.getIntExtra(trackTypesExtra, 0);
                    String filenameExtra = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
                    String filename = intent.getStringExtra(filenameExtra);
                    // A null filename passes the empty check, so with SAVE_AFTER_EXPANDING set,
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder takes the id and title of the current playlist and
                            // copies its description, image URL, author and link before the new
                            // tracks are added, so the expanded playlist keeps the same identity.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build is checked before the result, so even
                    // a finished expansion is reported as CANCELLED_EXPANDING.
                    boolean isExpanderCancelled = (expander != null) && (expander.isCancelled());
                    if (isExpanderCancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is recorded, and AudioService is told, before the playlist
                        // replaces the current one and is broadcast; an optional save then moves
                        // the status on to SAVING and SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent expanded = new Intent();
                            expanded.setAction("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio606288_PlaylistManager.currentPlaylist = expandedPlaylist;
                            String extra_id2 = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID";
                            String expandedId = expandedPlaylist.id;
                            expanded.putExtra(extra_id2, expandedId);
                            localBroadcastManager.sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, there is nothing to expand, and the error
                    // broadcast carries neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if ("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.action.SAVE".equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current when the intent is handled, which may
                // be one that an EXPAND just before it put there.
                Playlist playlistToSave = currentPlaylist;
                String extra_toSave = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
                String fileToSave = intent.getStringExtra(extra_toSave);
                savePlaylist(playlistToSave, fileToSave);
                return;
            }
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread for each start request before it is queued, so CANCEL takes
        // effect while the worker is busy with an earlier intent.
        if (intent != null)
        {
            if ("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                // The flag stays set for the life of this instance, so later LOAD and EXPAND
                // intents in the queue are reported as cancelled.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
