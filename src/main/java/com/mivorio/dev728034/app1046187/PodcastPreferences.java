/*
 * Reads the player type from the default shared preferences by name, falling back to STREAM when
 * nothing is stored.
 */
package com.mivorio.dev728034.app1046187;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public class PodcastPreferences
{

    static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
