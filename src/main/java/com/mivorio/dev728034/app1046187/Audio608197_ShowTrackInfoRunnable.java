/*
 * Runs against the Audio608197 instance to end the progress state and open the track-info dialog
 * using the AudioItem's own text, without waiting on a lookup.
 */
package com.mivorio.dev728034.app1046187;

	/**
	 * Shows track info without a lookup result. Only title and description come from the item;
	 * every other field is blank.
	 */
	final
	class Audio608197_ShowTrackInfoRunnable
	implements Runnable
	{

		final Audio608197 audio;
		final AudioItem item;

		Audio608197_ShowTrackInfoRunnable(Audio608197 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		public final void run()
		{
			audio.removeDialog(Audio608197.DIALOG_PROGRESS);
			audio.stopRefreshAnimation();
			audio.stopBlinking();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// All the track-info fields are assigned before the playlist refresh and before
			// showDialog is called.
			audio.refreshPlaylistView();
			audio.showingTrackInfo = true;
			audio.showDialog(Audio608197.DIALOG_TRACK_INFO);
		}
	}
