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

/**
 * An {@link IntentService} subclass for handling asynchronous load,
 * expand and save requests for the {@link Playlist} in a background thread.
 * <p>
 * Use {@link #createLoadIntent(Context, String)} to request loading of a 
 * saved playlist. A local broadcast is sent when the request is completed, 
 * to indicate success or failure, and the ID of the loaded playlist.
 * <p>
 * An expand request carries the resource IDs required to expand a 
 * partially loaded playlist. A local broadcast is sent when the expansion 
 * is complete, to indicate success or failure.
 * <p>
 * A save request stores the current {@code Playlist}. A local broadcast 
 * is sent once the save is complete, to indicate success/failure.
 * <p>
 * Use {@link #isSaving(ContextWrapper)}, etc. to determine status of this 
 * {@code Service}.
 */
public class Audio608197_PlaylistManager extends IntentService {
	
	/* Static Members */

	// Extras
	// Action extras
	private static final String EXTRA_FILENAME = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Broadcast extras
	private static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_STATUS = 
			"com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS";
	// Action names
	private static final String ACTION_LOAD = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.action.CANCEL";
	// Broadcast names
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Status keys
	private static final String SHARED_PREF_KEY = 
			"com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	// Current playlist
	private static Playlist currentPlaylist;
	
	/**
	 * This prefix matches the start of the action and broadcast names, but not the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.";
	}
	
	/**
	 * <p>Get an {@link Intent} for requesting the loading of the 
	 * {@link Playlist} saved in the given file, regardless of its age.</p>
     * <p>When the load is complete, a local broadcast will be sent. 
     * On success it will contain the filename and ID of the loaded 
     * {@code Playlist}, which is then available from 
     * {@link Audio608197_PlaylistManager#getCurrentPlaylist()}.</p> 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		// The intent is explicit to this class, so only this service receives the request.
		Intent intent = 
				new Intent(ACTION_LOAD, null, 
						context, Audio608197_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE, 0L);
    	
    	return intent;
	}
	
	// Last reported status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Sets the playlist used by expand and save requests
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is held in a static field, shared across service instances, so it survives
		// the service being destroyed.
		currentPlaylist = playlist;
	}
	// Allows us to cancel loading when the service dies
	private volatile Playlist.PlaylistLoader loader;
	// Allows us to cancel expanding when the service dies
	private volatile Playlist.PlaylistBuilder expander;
	// Did we start cancelling a process
	private volatile boolean cancelled;
	// Sends our broadcast messages
	private LocalBroadcastManager broadcaster;
	
	public Audio608197_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio608197_PlaylistManager");
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcaster = 
				LocalBroadcastManager.getInstance(
						this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any loader
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isRunning() || loader.isPending())) {

	    	// Skipped while SAVING because savePlaylist() reuses the loader field for the writer,
	    	// and cancelling it there would target a save in progress.
	    	loader.state = 
	    			Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		
		// Cancel any expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Nothing to do without intent
		if (intent == null) {
			return;
		}
		
		// Parse action and handle request
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
            
			setStatus(
					PlaylistStatus.LOADING);

	        // Parse parameters from intent
			final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			// Used only when the extra is absent: 86400000 ms = 24 h. createLoadIntent() always
			// sends 0, meaning no age limit.
			final long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE, 
							DateUtils.DAY_IN_MILLIS);

			// Loading problem when no file specified
			if (filename == null || "".equals(filename)) {

				setStatus(
						PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the indicated playlist, getting what we want
			Playlist loadedPlaylist = 
					loadPlaylist(filename, maxAge); 
			
			// Not broadcast anything if loader was cancelled
			if (cancelled || 
					(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
				
				setStatus(
						PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Playlist was not loaded, broadcast with the status
			if (loadedPlaylist == null) {
				
				Intent actionIntent = 
						new Intent();
				actionIntent.setAction(
						BROADCAST_PLAYLIST_NOT_LOADED);
				actionIntent.addCategory(
						Intent.CATEGORY_DEFAULT);
				// The status carries the reason set in loadPlaylist(), such as STALE or NOT_FOUND.
				actionIntent.putExtra(EXTRA_PLAYLIST_STATUS, 
						status.name());
				actionIntent.putExtra(EXTRA_FILENAME, 
						filename);
				
				// Broadcast intent containing requested file name
				broadcaster.sendBroadcast(actionIntent);
	            
				return;
			}
            
			if (loadedPlaylist != null) {

				// Send playlist loaded broadcast
				if (loadedPlaylist != null) {
					
					Intent actionIntent = 
	    					new Intent();
					actionIntent.setAction(
							BROADCAST_PLAYLIST_LOADED);
		        	actionIntent.addCategory(
		        			Intent.CATEGORY_DEFAULT);
				        
		        	// Remember for playlist expansion
		        	currentPlaylist = loadedPlaylist;
				        
		        	// Broadcast intent containing file name and ID
		        	actionIntent.putExtra(EXTRA_FILENAME, 
		        			filename);
		        	actionIntent.putExtra(EXTRA_PLAYLIST_ID, 
		        			loadedPlaylist.id);
		        	
		        	broadcaster.sendBroadcast(actionIntent);
				}
	        }
        } else if (ACTION_EXPAND.equals(action)) {

	        setStatus(
	        		PlaylistStatus.EXPANDING);
	        
	        // Read once so the whole request works on one playlist even if setCurrentPlaylist()
	        // runs meanwhile.
	        final Playlist sourcePlaylist = currentPlaylist;
	        
	        // Nothing to expand without a loaded playlist; we must do a 
	        // "quick load" first to expand this
			if (sourcePlaylist == null) {
				
				setStatus(
						PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured here so that cancel and error broadcasts name the playlist that was being
			// expanded.
			final String id = 
					sourcePlaylist.id;
			
	        // Parse parameters from intent
			final int filesResID = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResID = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);       
			// An empty filename disables the save. A null filename does not, so with the flag set,
			// savePlaylist() reports ERROR_SAVING.
			final boolean storeAfterExpanding = 
					(!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// Load the indicated playlist information, getting what we want
			Playlist expandedPlaylist = null; 

			// Report cancellation; the result stays empty
			if (cancelled) {
				
				setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}

			// Expand the current playlist we remember
			else if (sourcePlaylist != null) {

				final Resources res = 
						this.getResources();
		        		        
		        if (res != null) {
		        
		        	// Create expander to do the work
			        expander = 
			        		new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

					if (expander != null) {
				    	 		        
						// All four resource IDs must be supplied. Their extras default to 0, which
						// is not a valid resource ID, and getStringArray() then throws
						// Resources.NotFoundException.
						final String[] files = res.getStringArray(filesResID);
						final String[] titles = res.getStringArray(titlesResID);
						final String[] descriptions = res.getStringArray(descriptionsResID);
						final String[] types = res.getStringArray(typesResID);
						
						// Set properties from old list
						final Playlist.PlaylistBuilder playlistExpander = expander;
						// Playback state is copied from the source so the expanded playlist
						// resumes at the same track, position and modes.
						playlistExpander.currentIndex = sourcePlaylist.currentIndex;
						playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
						playlistExpander.repeatMode = sourcePlaylist.repeatMode;
						playlistExpander.position = sourcePlaylist.position;

						// Get a loaded playlist
					    expandedPlaylist = 
					    		playlistExpander.addTracks(files, titles, 
				    	        		descriptions, types).build();
					}
		        }
			}

			// Quit before broadcasting anything if we cancelled expanding
			if (expander != null && expander.isCancelled()) {
				
				setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
            
            // Expanded successfully
            if (expandedPlaylist != null) {

		        setStatus(
		        		PlaylistStatus.EXPANDED);
            	
            	// Start tracking this playlist 
            	AudioService.onPlaylistExpanded(expandedPlaylist);

            	// Send playlist expanded broadcast
            	if (expandedPlaylist != null) {
            		
					Intent actionIntent = 
	    					new Intent();
					actionIntent.setAction(
							BROADCAST_PLAYLIST_EXPANDED);
		        	actionIntent.addCategory(
		        			Intent.CATEGORY_DEFAULT);
				        
		        	// Remember for playlist expansion
		        	currentPlaylist = expandedPlaylist;
				        
		        	// Broadcast intent containing the new ID
		        	actionIntent.putExtra(EXTRA_PLAYLIST_ID, 
		        			expandedPlaylist.id);
		        	
		        	broadcaster.sendBroadcast(actionIntent);
            	}

            	// Saving happens after the expanded broadcast, so receivers see EXPANDED before
            	// the SAVED or error broadcast.
            	if (storeAfterExpanding) {
            		
            		savePlaylist(expandedPlaylist, filename);
            	}
            } else {

            	// Could not expand previously loaded playlist
	            setStatus(
	            		PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	
	        setStatus(
	        		PlaylistStatus.SAVING);
	        
			// Parse parameters from intent
			final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currentPlaylist, filename);
 	        
        } else if (ACTION_CANCEL.equals(action)) {
	        
			// Cancellation is handled in onStartCommand
		}
	}
	
    /**
     * Handles cancel requests immediately, instead of queueing them 
     * behind the work that they cancel.
     * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, 
	 * int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
	    // A cancel arrives here on the main thread, ahead of the queue, so it can stop a load or
	    // expand that is running now on the worker thread. It is still passed to super and queued,
	    // where onHandleIntent ignores it.
	    if (intent != null && 
	    		ACTION_CANCEL.equals(intent.getAction())) {
			
	    	cancelled = true;
	    	
	    	if (loader != null) {

	        	loader.state = 
	        			Playlist.PlaylistLoader.FileState.CANCELLED;
	    	}
	    	
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	
	    	// stopSelf() ends the service, so onDestroy() runs and cancels whatever the loader or
	    	// expander still has in progress.
	    	stopSelf();
		}
	    
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load the indicated saved playlist.
	 * 
	 * @param filename			the name of the file to be parsed
	 * @param maxAge			the maximum age, in milliseconds, that the 
	 * 							playlist may be before it is reported as 
	 * 							too old to be used; 0 or less for no limit
	 * @return					fully loaded playlist, if this was possible
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;
		// Kept in a field so onStartCommand() and onDestroy() can mark it CANCELLED while read()
		// is running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return result;
		}
		
		try {

			// Taken before the read so the time spent reading does not add to the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
		
			// No playlist loaded if canceled
			if (loader.isCancelled() || loader.hasFailed()) {
				
				return result;
			}
			
			// Playlist older than maximum age is not used; a negative 
			// age means the saved time lies in the future
			long age = (now - loader.timestamp);
			
			// A limit applies only when maxAge > 0. For example, with maxAge 86400000 and a file
			// saved 25 h ago, age is 90000000, so the result is STALE. A timestamp in the future
			// also counts as STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				
				setStatus(
						PlaylistStatus.STALE);
				return result;
			}

	        result = loader.getPlaylist(this);
	        
			setStatus(
					PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {

			setStatus(
					PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {

			e.printStackTrace();
			setStatus(
					PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// State broadcast as failure if previous playlist was 
        // not loaded
        if (playlist == null || filename == null || "".equals(filename)) {

        	setStatus(
        			PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }

        // Set again here because a save that follows an expand starts with the status EXPANDED.
        setStatus(
        		PlaylistStatus.SAVING);

		// A loader built from the playlist does the writing, and it occupies the same field that
		// onDestroy() checks.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {

			try {

				loader.save(this, filename);
				setStatus(
						PlaylistStatus.SAVED);

            	Intent actionIntent = 
    					new Intent();
    			actionIntent.setAction(
    					BROADCAST_PLAYLIST_SAVED);
	        	actionIntent.addCategory(
	        			Intent.CATEGORY_DEFAULT);

	        	// Broadcast intent containing file name
	        	actionIntent.putExtra(EXTRA_FILENAME, 
	        			filename);
	        	
	        	broadcaster.sendBroadcast(actionIntent);
		        
			} catch (IOException e) {
			
				e.printStackTrace();
				setStatus(
						PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
		}
	}
	
	/**
	 * The status is written both to the volatile field and to private preferences. The static
	 * isLoading()/isSaving() checks read it from preferences, so any component with a Context can
	 * query it without a service instance. commit() writes synchronously on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences sharedPref = 
				this.getSharedPreferences(
						SHARED_PREF_KEY, Context.MODE_PRIVATE);
	    
	    if (sharedPref != null) {
	    	
	    	SharedPreferences.Editor editor = 
	    			sharedPref.edit();
	    	
	    	if (editor != null) {

	    		editor.putString(SHARED_PREF_STATUS, status.name());
	    		editor.commit();
	    	}
	    }
	}

	private void broadcastError(String filename, String id) {

		Intent actionIntent = 
				new Intent();
		actionIntent.setAction(
				BROADCAST_ERROR);
    	actionIntent.addCategory(
    			Intent.CATEGORY_DEFAULT);
    	// The status name lets receivers tell which failure or cancellation caused the error.
    	actionIntent.putExtra(EXTRA_PLAYLIST_STATUS, 
    			status.name());
        
    	// Include extras if not null
    	if (filename != null) {
    		actionIntent.putExtra(EXTRA_FILENAME, 
        			filename);
    	}
    	
    	if (id != null) {
    		actionIntent.putExtra(EXTRA_PLAYLIST_ID, 
        			id);
    	}
    	
    	// Broadcast intent containing requested file name
    	broadcaster.sendBroadcast(actionIntent);
	}

	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading as well as saving.
	 */
	static boolean isLoading(ContextWrapper context) {

		switch (getStatus(context)) {
		case LOADING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	/**
	 * EXPANDING counts as saving because an expand request may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {

		switch (getStatus(context)) {
		case SAVING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = 
				PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPref = 
	    		context.getSharedPreferences(
	    				SHARED_PREF_KEY, Context.MODE_PRIVATE);
	    
	    if (sharedPref != null && 
	    		sharedPref.contains(SHARED_PREF_STATUS)) {

	    	// The stored string must be a PlaylistStatus name, because valueOf() throws
	    	// IllegalArgumentException for any other value.
	    	return 
	    			PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_STATUS, 
	    					PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return result;
	}
}
