/*
 * Runs playlist load, expand, save and cancel requests, which arrive as intents and are handled
 * one at a time on the IntentService worker thread, and reports each outcome as a local broadcast.
 * A load reads a file through a PlaylistLoader and rejects it when it is older than a maximum age.
 * An expand rebuilds the current playlist with tracks from four string-array resources and can
 * then save it. The last loaded or expanded playlist sits in a static field that later intents and
 * the static accessors read. Each status change goes to a volatile field and to shared
 * preferences, so the static isLoading, isSaving and isExpanding checks need only a context.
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

public class Audio606619_PlaylistManager extends IntentService
{

	// Playlist contructor or expander
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Action names are this prefix plus a suffix; the extra keys below use their own fixed strings
	 * instead.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.";

	// Extras
	static final String EXTRA_STATUS = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasted by PlaylistManager
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Actions accepted by PlaylistManager
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Set in onCreate, which runs before any intent is handled; every broadcast here goes through
	 * it, so results stay inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a cancel intent on the main thread and read by the worker; nothing here clears it, so
	 * it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status last written by setStatus; error and not-loaded broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; a successful load or expand, or
	 * setCurrentPlaylist, replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Status is kept in this preferences file so the static getStatus can read it with no service
	 * instance.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Factory methods to create intents with correct actions and extras

	static Intent createLoadIntent(final Context context, final String filename)
	{

		// Explicit intent aimed at this service; a max age of 0 turns off the staleness check,
		// whereas an intent without the extra gets the one-day default in onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio606619_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);// Indefinitely
		return intent;
	}

	public Audio606619_PlaylistManager()
	{
		super("Audio606619_PlaylistManager");
	}

	/**
	 * Returns null after a cancelled or failed read, a stale file, a missing file or an IO error,
	 * and sets NOT_FOUND, STALE or ERROR_LOADING for the last three; a cancelled or failed read
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while the load
		// runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{

				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				
				// No status is set here; onHandleIntent then checks the cancel flags and reports
				// the outcome.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return result;

				long dateLoaded = playlistLoader.timestamp;
				long age = now - dateLoaded;

				// Check the staleness on the date loaded timestamp

				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the playlist here, before onHandleIntent decides whether
				// to broadcast it as loaded.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
	 * no write; a successful write sets SAVED and broadcasts ACTION_PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{

		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field; onDestroy leaves it alone while the status is SAVING, but a
		// cancel intent still marks it cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null)
			return;

		try
		{

			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent result = new Intent();
			result.setAction(ACTION_PLAYLIST_SAVED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(result);

		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		return;
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is in place before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences preferences = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (preferences == null)
			return;

		SharedPreferences.Editor editor = preferences.edit();

		if (editor == null)
			return;

		editor.putString(PREF_STATUS, newStatus.name());

		editor.commit();

		return;
	}

	/**
	 * The current status goes into the broadcast so receivers can tell which step failed; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			result.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(result);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
	 * string names no constant.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled unless a save is in progress, and a pending or running build
	 * is cancelled.
	 */
	@Override
	public void onDestroy()
	{

		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Each intent runs in turn on the worker thread; a cancel has already taken effect in
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		// Gets data from the incoming Intent
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Without the extra the limit is 24 * 3600 * 1000 = 86400000 ms, one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 3600 * 1000);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist result = loadPlaylist(filename, maxAge);

			// Cancellation wins over the result: a loaded playlist is dropped and the static
			// playlist is left unchanged.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status sent is the one loadPlaylist left, such as STALE, NOT_FOUND or
			// ERROR_LOADING, or LOADING after a failed read.
			if (result == null)
			{
				Intent failResult = new Intent();
				failResult.setAction(ACTION_PLAYLIST_NOT_LOADED);
				failResult.addCategory(Intent.CATEGORY_DEFAULT);
				failResult.putExtra(EXTRA_STATUS, status.name());
				failResult.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(failResult);

				return;
			}

			if (result != null)
			{
				Intent okResult = new Intent();
				okResult.setAction(ACTION_PLAYLIST_LOADED);
				okResult.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so a receiver calling getCurrentPlaylist sees the new
				// playlist.
				Audio606619_PlaylistManager.currentPlaylist = result;
				okResult.putExtra(EXTRA_FILENAME, filename);
				okResult.putExtra(EXTRA_PLAYLIST_ID, result.id);

				broadcaster.sendBroadcast(okResult);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = Audio606619_PlaylistManager.currentPlaylist;

			// An expand needs a playlist from an earlier load, expand or setCurrentPlaylist.
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Only an empty filename forces false; a null filename with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				final Resources resources = getResources();

				if (resources != null)
				{

					// Build up the playlist
					
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					
					if (playlistExpander != null)
					{

						final String[] filenames = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						playlistExpander.author = playlist.author;
						playlistExpander.link = playlist.link;
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrives during the build is seen only after build returns, so the
			// result is dropped.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null)
			{
				Intent expandOkResult = new Intent();
				expandOkResult.setAction(ACTION_PLAYLIST_EXPANDED);
				expandOkResult.addCategory(Intent.CATEGORY_DEFAULT);
				// Replacing the static playlist means a later ACTION_SAVE writes the expanded
				// version.
				Audio606619_PlaylistManager.currentPlaylist = expandedPlaylist;
				expandOkResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				broadcaster.sendBroadcast(expandOkResult);
			}

			// The save runs after the expanded broadcast, so the status moves EXPANDED, SAVING,
			// then SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
				savePlaylist(expandedPlaylist, filename);

			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(Audio606619_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (ACTION_CANCEL.equals(action))
		{
			// The work for a cancel was done in onStartCommand when it arrived; this handler has
			// nothing left to do.
			return;
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can flag
	 * the loader and builder the worker is using; stopSelf then leads to onDestroy, which cancels
	 * them again.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{

		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
