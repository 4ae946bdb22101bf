package com.mivorio.dev728034.app1046187;

	final
	class Audio608197_TrackInfoLoadedCallback
	implements TrackInfoCallback
	{

		final Audio608197 audio;
		final AudioItem item;

		Audio608197_TrackInfoLoadedCallback(Audio608197 audio, AudioItem audioitem)
		{
			this.audio = audio;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			audio.removeDialog(3);
			audio.stopRefreshAnimation();
			audio.trackInfoTitle = item.title;
			// A null result blanks the fields with empty strings instead of leaving them null. The
			// Shoutcast field is always blank.
			if (trackinfo != null)
			{
				audio.trackInfoArtist = trackinfo.artist;
				audio.trackInfoAlbum = trackinfo.album;
				audio.trackInfoYear = trackinfo.year;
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
			audio.showDialog(2);
		}
	}
