package com.mivorio.dev728034.app1046187;

import android.widget.Toast;

final class Audio606288_UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio606288 this$0;

    Audio606288_UnableToGetTrackInfoRunnable(Audio606288 audio606288)
    {
        this$0 = audio606288;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
