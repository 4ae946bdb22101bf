/*
 * Takes a TrackInfo lookup result for one item and copies its artist, album and year into the
 * activity, or empty strings when the result is null. The title and description always come from
 * the item, and the shoutcast field is always cleared before the dialog opens.
 */
package com.mivorio.dev728034.app1046187;

/**
 * Fills the track-info fields for one item, then replaces DIALOG_GETTING_TRACK_INFO with
 * DIALOG_TRACK_INFO.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio606939 audio;


	TrackInfoLoadedCallback(final Audio606939 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		audio.removeDialog(Audio606939.DIALOG_GETTING_TRACK_INFO);
		audio.stopTitleBlink();
		
		audio.trackInfoTitle = item.title;
		
		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		
		audio.startRefreshSpinner();
		audio.showDialog(Audio606939.DIALOG_TRACK_INFO);
	}

}
