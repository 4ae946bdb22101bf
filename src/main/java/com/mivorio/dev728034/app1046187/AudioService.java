/*
 * Plays the held playlist with one MediaPlayer at a time. onStartCommand dispatches the action
 * intents. handlePlay either plays an index right away or, for a playlist it does not hold,
 * records a pending id and index and sends the load intent; deliver then posts the loaded list to
 * the main thread, where takePendingPlaylist starts it. startTrack builds a fresh player per track
 * and prepares it asynchronously; onPrepared seeks and starts it, while onCompletion and onError
 * advance through the playlist. Every state change is copied into the playlist and sent as a local
 * broadcast.
 */
package com.mivorio.dev728034.app1046187;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with the platform MediaPlayer: asset tracks from the playlist's
 * asset folder, the others by URL. Screens bind to it to hand over their playlist and ask for its
 * state, and start it with the action intents; it reports every change with local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

    public enum PlaybackState
    {
        Preparing, Stopped, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dev728034.app1046187.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, told of playlists loaded or expanded by the playlist managers. */
    private static volatile AudioService instance;

    /** Tracks that failed in a row; playback gives up once every track of the playlist failed. */
    public int errorCount;
    /**
     * Main-thread handler: deliver posts through it, so takePendingPlaylist runs on the main
     * thread like onStartCommand, whatever thread reported the playlist.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next releasePlayer. getDuration, getCurrentPosition and
     * seekTo leave the player alone until then.
     */
    private boolean prepared;
    /**
     * Position in ms that onPrepared seeks to; it is reset to 0 once used.
     */
    int startPosition;
    /**
     * Set by handlePlay when it asks for a load, changed by setContinuePlayback, and read when the
     * awaited playlist arrives.
     */
    private boolean continuePlayback;
    /**
     * Id of the playlist a play request is waiting for; null when nothing is awaited.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Read from PodcastPreferences in onCreate and sent as its ordinal with every state broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Serves getRepeatMode and getShuffleMode while no playlist is held; copied from each playlist
     * that is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    public static void onPlaylistLoaded(Playlist playlist)
    {
        deliver(playlist);
    }

    /** Told of the playlist once expanded. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist)
    {
        // Read once into a local, so onDestroy clearing instance cannot turn it null between the
        // check and the post.
        final AudioService service = instance;
        if (service != null && playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takePendingPlaylist(playlist);
                }
            });
        }
    }

    /**
     * A play request for a playlist the service did not hold had it loaded; once it is here with
     * its tracks, the requested one plays, unless a screen has turned continued playback off.
     */
    void takePendingPlaylist(Playlist loaded)
    {
        // Ignores any playlist but the awaited one, and an empty one, and keeps waiting. For
        // example, a load of list A while B is pending changes nothing.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id) || loaded.size() == 0)
            return;
        pendingPlaylistId = null;
        setPlaylist(loaded);
        if (continuePlayback)
            play(pendingIndex);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        playerType = PodcastPreferences.getPlayerType(this);
        // Set last, after broadcaster exists, since the work that deliver posts ends in
        // broadcasts.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first so that deliver stops posting to a service being destroyed.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action))
        {
            // A new track starts, from position 0, only when previous returns true; the same holds
            // for moveNext below.
            if (playlist != null && playlist.previous())
                startTrack(0);
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL))
                startTrack(0);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // deliver this command again.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent)
    {
        // -1 when the extra is absent, which play reads as the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load happens only when a load intent is given and the id differs from the held list.
        // An id without a load intent plays the index on the held list.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // Played from elsewhere (a finished download) while another list is held: load it.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            continuePlayback = true;
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // The load can no longer happen, so nothing stays awaited and the request is
                // dropped.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index, or the current one for -1; a paused track at that index resumes.
     */
    void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        // Math.max turns a negative current index into 0, so the first track plays.
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        if (!playlist.isValidIndex(index))
            return;
        // The same index, a live player and the same item: nothing restarts. A paused track
        // resumes; one that is Preparing or Playing is left as it is.
        if (index == playlist.getCurrentIndex() && player != null && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Replaying the current index without a live player resumes from the saved
        // playlist.position; any other index starts at 0.
        int resumeAt = index == playlist.getCurrentIndex() ? playlist.position : 0;
        playlist.setCurrentIndex(index);
        startTrack(resumeAt);
    }

    private void startTrack(int positionMs)
    {
        // The old player is released before the new one is made, so at most one MediaPlayer
        // exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        playlist.position = positionMs;
        startPosition = positionMs;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "x" and uri "a.mp3"
                // give "x/a.mp3". A null or empty folder uses the uri as it is.
                String path = folder == null || folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs this descriptor once setDataSource returns, so it is
                // closed here.
                fd.close();
            }
            else
            {
                player.setDataSource(currentItem.uri);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset or a bad URL goes through the same path as a player error: it counts
            // toward errorCount and moves on.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // State and track broadcasts go out before prepareAsync, so screens show the new title
        // while it prepares.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Ignores a callback from a player that is no longer the current one.
        if (mp != player)
            return;
        prepared = true;
        // A track that prepares ends the run of failures.
        errorCount = 0;
        if (startPosition > 0)
            player.seekTo(startPosition);
        startPosition = 0;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When moveNext gives no next track, playback stops and the saved position goes back to 0.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED))
            startTrack(0);
        else
            stop();
    }

    /**
     * Reports the failed track and goes on with the next one, unless every track failed in a row.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        errorCount++;
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_playing_track, title));
        // With 3 tracks, the third failure in a row makes errorCount 3, which is not below the
        // size of 3, so playback stays stopped instead of trying another track.
        if (playlist != null && errorCount < playlist.size() && playlist.moveNext(Playlist.AdvanceReason.MANUAL))
            startTrack(0);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause()
    {
        if (state == PlaybackState.Playing && player != null)
        {
            player.pause();
            // Saves the position on the playlist, so replaying this index after the player is
            // released resumes there.
            playlist.position = player.getCurrentPosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        if (playlist != null)
            playlist.position = 0;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Cleared in every case, so isTrackLoaded never trusts a new player before onPrepared.
        prepared = false;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
    }

    private void sendError(String message)
    {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver whose filter lists categories
        // must include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Holds the playlist; the track playing goes on, and the next one comes from this list. */
    public void setPlaylist(Playlist newPlaylist)
    {
        // The player is untouched, so the current track plays on; only later moves use the new
        // list.
        playlist = newPlaylist;
        if (playlist != null)
        {
            // Repeat and shuffle follow the playlist and overwrite any modes set while no list was
            // held.
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
        }
    }

    /** Whether a playlist loaded for an earlier play request still starts playing when it comes. */
    public void setContinuePlayback(boolean continuePlayback)
    {
        this.continuePlayback = continuePlayback;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isTrackLoaded()
    {
        // A player exists from startTrack on, but it can only be used after onPrepared.
        return player != null && prepared;
    }

    /** Playing a track from the network rather than from the app's assets. */
    public boolean isStreaming()
    {
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText()
    {
        // Empty while stopped, even though currentItem keeps the last track.
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
    }

    /** In ms, or -1 when no track is loaded. */
    public int getDuration()
    {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** In ms, or -1 when no track is loaded. */
    public int getCurrentPosition()
    {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int positionMs)
    {
        if (!isTrackLoaded())
            return;
        player.seekTo(positionMs);
        // The broadcast carries the requested ms, not a position read back from the player.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, positionMs));
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Prefers the playlist's own mode; the field only answers while no list is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
