/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the
 * work by the intent action in onHandleIntent and reporting each outcome as a local broadcast.
 * Every step goes through setStatus, which writes the status to SharedPreferences so the static
 * isLoading, isSaving and isExpanding checks can read it from any Context without a service
 * instance. The playlist produced by LOAD or EXPAND is kept in a static field that EXPAND and SAVE
 * then read, so EXPAND only has something to work on after a load or a setCurrentPlaylist call. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which sets a volatile flag and
 * cancels whichever loader or builder is running while onHandleIntent checks them afterwards.
 */
package com.mivorio.dev728034.app1046187;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio606607_PlaylistManager extends IntentService {
   /**
    * In-memory copy of the last status set; volatile because onDestroy reads it on the main thread
    * while the worker thread writes it.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it is shared across service instances and with setCurrentPlaylist callers, and it
    * outlives this service for as long as the process lives.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Replaced for every load and every save; volatile so onStartCommand and onDestroy on the main
    * thread see the loader the worker is using.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * This class only ever sets it to true, so after a CANCEL this instance reports later LOAD work
    * as cancelled and stops EXPAND before it builds.
    */
   private volatile boolean cancelled;

   public Audio606607_PlaylistManager() {
      super("Audio606607_PlaylistManager");
      // Only the in-memory status is UNKNOWN here; SharedPreferences keeps its previous value
      // until the first setStatus.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
    * maxAgeMillis is greater than 0.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.action.LOAD", null, context, Audio606607_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the loader is cancelled or failed, when the data is stale, or on an IO
    * error. Only success, staleness and exceptions change the status; a cancel or failure leaves
    * the caller's LOADING in place. For example, with maxAgeMillis 86400000 and a timestamp
    * 90000000 ms before now, age exceeds the limit and STALE is set. A timestamp later than now
    * gives a negative age and is also treated as stale.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader currentLoader = this.loader;
      Playlist playlist = null;
      if(currentLoader != null) {
         PlaylistStatus errorStatus;
         try {
            // The time is taken before load, so the time spent loading does not add to the
            // computed age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told before this returns, so it hears about the playlist before
               // the PLAYLIST_LOADED broadcast goes out.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   public static String getActionPrefix() {
      return "com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
    * ERROR broadcast carrying the filename, which may be null. Success sets SAVED and sends
    * PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The saving loader takes the loader field's place; onDestroy leaves it alone while the
         // status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * The status is stored by enum name so getStatus can turn it back with valueOf. commit blocks
    * until the write is done, which only happens on the worker thread because every caller is in
    * onHandleIntent.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra is read from the field, so callers set the status before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reads the persisted status rather than an instance, so it works from any ContextWrapper
    * without a reference to the service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      PlaylistStatus currentStatus = getStatus(wrapper);
      return currentStatus == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus currentStatus = getStatus(wrapper);
      // EXPANDING counts as loading here, and isSaving below counts it as saving as well.
      return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus currentStatus = getStatus(wrapper);
      return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * A missing key gives UNKNOWN. A stored string that is not a constant name would make valueOf
    * throw IllegalArgumentException.
    */
   private static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result;
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      } else {
         result = PlaylistStatus.UNKNOWN;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created before any intent is handled, so every broadcast in onHandleIntent has a manager
      // to use.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader that is saving is not cancelled, so a save in progress is not cut off when the
      // service is destroyed.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A null intent carries no action, so nothing is done.
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME");
            // Without the extra, the limit is 86400000 ms, one day; createLoadIntent always puts
            // 0.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked after the load, so a playlist loaded just before a CANCEL
               // still ends as CANCELLED_LOADING and is not published.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }

                     return;
                  }

                  // Not cancelled but nothing loaded: the STATUS extra tells receivers why, for
                  // example STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a loader failure.
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            // A null or empty filename is reported as a load error without touching the loader.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Read once, so a setCurrentPlaylist call during the expansion does not change the
            // source.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               Playlist expanded = null;
               // Each resource id defaults to 0, and getStringArray with id 0 throws
               // Resources.NotFoundException, so all four extras must be supplied.
               int filesResId = intent.getIntExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null filename passes this check, so a save can be requested without a name;
               // savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filename)) {
                  boolean saveRequested = intent.getBooleanExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  saveAfterExpanding = false;
                  if(saveRequested) {
                     saveAfterExpanding = true;
                  }
               }

               if(this.cancelled) {
                  expanded = null;
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder takes its id and title from the source, copies the source's
                     // metadata fields, and adds tracks from the four arrays given by resource id.
                     this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expander;
                        builder.description = source.description;
                        builder.imageUrl = source.imageUrl;
                        builder.author = source.author;
                        builder.link = source.link;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Catches a CANCEL that reached the builder through onStartCommand while build was
               // running.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  // The order matters: the status becomes EXPANDED and AudioService is told before
                  // currentPlaylist is replaced and broadcast. An optional save afterwards moves
                  // the status on to SAVED or ERROR_SAVING.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                  }

                  return;
               }

               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            // No playlist has been loaded or set, so there is nothing to expand.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The playlist saved is whatever currentPlaylist holds when this intent is handled,
            // not when it was sent.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME"));
            return;
         }

         // cancelling is handled in onStartCommand
         if("com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.action.CANCEL".equals(action)) {
            ;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect at
      // once instead of waiting in the queue behind the work it should stop.
      if(intent != null && "com.mivorio.dev728034.app1046187.Audio606607.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // stopSelf has no start id, so it stops the service whatever other intents are still
         // queued.
         this.stopSelf();
      }

      // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent, which does
      // nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
