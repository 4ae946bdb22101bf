package com.mivorio.dev728034.app1046187;

import android.widget.Toast;

/**
 * Reports a failed track-info lookup.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	
	final Audio606939 audio;


	UnableToGetTrackInfoRunnable(final Audio606939 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio606939.DIALOG_GETTING_TRACK_INFO);
		// The activity doubles as the Toast context, after DIALOG_GETTING_TRACK_INFO is removed.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
