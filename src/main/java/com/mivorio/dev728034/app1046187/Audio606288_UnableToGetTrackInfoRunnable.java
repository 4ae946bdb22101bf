/*
 * A Runnable that ends a failed track lookup on Audio606288 by removing dialog 3 and showing a
 * long toast, using the activity it holds as the context.
 */
package com.mivorio.dev728034.app1046187;

import android.widget.Toast;

final class Audio606288_UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio606288 audio;

    Audio606288_UnableToGetTrackInfoRunnable(Audio606288 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is closed before the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
