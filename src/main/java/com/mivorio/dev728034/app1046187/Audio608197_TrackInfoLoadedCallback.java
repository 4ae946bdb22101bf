/*
 * Receives a track-info lookup result for one AudioItem and shows it: it closes the progress
 * dialog, fills the Audio608197 track-info fields from the result and the item, then opens
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev728034.app1046187;

	final
	class Audio608197_TrackInfoLoadedCallback
	implements TrackInfoCallback
	{

		final Audio608197 audio;
		final AudioItem item;

		Audio608197_TrackInfoLoadedCallback(Audio608197 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			audio.removeDialog(Audio608197.DIALOG_PROGRESS);
			audio.stopRefreshAnimation();
			// The title always comes from the item, never from the lookup result.
			audio.trackInfoTitle = item.title;
			// A null result blanks the fields with empty strings instead of leaving them null. The
			// Shoutcast field is always blank.
			if (trackInfo != null)
			{
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshPlaylistView();
			audio.showingTrackInfo = true;
			audio.stopBlinking();
			// Every field is set before the dialog is shown.
			audio.showDialog(Audio608197.DIALOG_TRACK_INFO);
		}
	}
