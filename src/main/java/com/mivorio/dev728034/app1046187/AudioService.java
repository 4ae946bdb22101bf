package com.mivorio.dev728034.app1046187;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service
{

    public enum PlaybackState
    {
        Preparing, Stopped, Playing, Paused
    }

    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }
}
