/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * it with tracks from resource string arrays, saving it to a file, and cancelling. onHandleIntent
 * dispatches on the intent action, and each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can query progress through the static isXxx
 * helpers. Results go out as local broadcasts, and AudioService is notified directly. The last
 * loaded or expanded playlist is held in a static field that expand and save read, so an expand
 * needs a prior successful load or a setCurrentPlaylist call. Cancel is acted on in
 * onStartCommand, which runs on the main thread while the worker may still be busy.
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

public class Audio606939_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action and broadcast names, and exposed through getActionPrefix so receivers
	 * can match on it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * These keys are used both on incoming request intents and on outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored as the enum constant's name, and readStatus parses it with
	 * Enum.valueOf, so renaming a PlaylistStatus constant makes previously stored values throw
	 * IllegalArgumentException.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives this service instance; it is read and replaced through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio606939_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio606939_PlaylistManager");

	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading, unless we're in the process of saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}

		// Cancel expanding
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The system can deliver a null intent when it restarts the service.
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		// Loading the playlist
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			// Get the filename, and check that it's valid
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Maximum age the loaded file can be without being considered stale
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Check if the overall loading and expanding process was cancelled
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on a successful load, so a failed or cancelled load leaves
						// the previous playlist in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE when the
					// file is older than the maximum age, or NOT_FOUND when the file is missing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}

		// Expanding the playlist
		else if (ACTION_EXPAND.equals(action))
		{

			setStatus(PlaylistStatus.EXPANDING);

			// Check the current playlist exists
			if (currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured before expanding, because currentPlaylist is replaced on success and error
			// broadcasts still need the original ID.
			final String playlistId = currentPlaylist.id;

			// Get the resource IDs
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this check, but savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			// Get the resources and expand the playlist
			final Resources resources;
			// The cancel flag is checked only once, before the build; a cancel that arrives later
			// is seen through expander.isCancelled below.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}

			else if (currentPlaylist != null)
			{
				resources = getResources();
				if (resources != null)
				{
					// Expand the playlist
					expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
					if (expander != null)
					{
						// Get the array references
						final String[] files = resources.getStringArray(filesResId);


						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);


						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The builder starts from only the ID and title, so the remaining metadata
						// is copied across before the tracks are added.
						expander.author = currentPlaylist.author;
						expander.description = currentPlaylist.description;
						expander.link = currentPlaylist.link;
						expander.imageUrl = currentPlaylist.imageUrl;

						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation is checked first, so a playlist that did build is still discarded if
			// the expander was cancelled.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}

			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Runs on the same worker thread, so the status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}

			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		// Saving the playlist
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist has been loaded or expanded, savePlaylist gets null and broadcasts
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}

		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that the worker is still running; the queued cancel intent itself does nothing in
		// onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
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

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value rather than the field, so any context can ask without a service
	 * instance; returns UNKNOWN when nothing has been stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored in the field before loading so that onStartCommand and onDestroy can cancel it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load. With a one-day maximum of 86,400,000 ms and a
				// file timestamp two days old, the age is 172,800,000 ms, so the result is STALE
				// and null.
				final long ageCheckMillis = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long ageMillis = ageCheckMillis - loader.timestamp;

					if (maxAgeMillis > 0)
					{
						// The clock may have been reset so that the system clock is now before the last
						// download. In that case, the age of the file will be negative, so treat that
						// as being out of date.
						if ((ageMillis < 0) || (ageMillis > maxAgeMillis))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					// Reached when maxAgeMillis is zero or less, or when the file is young enough.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}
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

		// Null here means the load was cancelled, failed, or threw; the status then shows which,
		// or stays LOADING when the loader reports failure without an exception.
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist for writing; onDestroy
			// checks for SAVING before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on an invalid playlist or filename, or on an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field for this instance and persists the status for the static readers.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as this returns; it runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * The current status is included so receivers can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Builds a load request with a maximum age of 0, which turns off the staleness check, so a
	 * saved file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename)

	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio606939_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// Reports true for the in-progress states only; a finished or failed step reads as false.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
