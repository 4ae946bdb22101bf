/*
 * Runs against Audio608197 when a track-info lookup fails, ending the wait and telling the user.
 */
package com.mivorio.dev728034.app1046187;

import android.widget.Toast;

	/**
	 * Closes DIALOG_PROGRESS and reports the failed track-info lookup with a long toast.
	 */
	final
	class Audio608197_UnableToGetTrackInfoRunnable
	implements Runnable
	{

		final Audio608197 audio;

		Audio608197_UnableToGetTrackInfoRunnable(Audio608197 audio)
		{
			this.audio = audio;
		}

		public final void run()
		{
			audio.removeDialog(Audio608197.DIALOG_PROGRESS);
			// The toast uses the activity as its context.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
