/*
 * Shows the track-info dialog for one item using only the item's own title and description: it
 * removes the loading dialog, stops the title blink, clears artist, album, year and shoutcast,
 * refreshes the playlist view, and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev728034.app1046187;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio606939 audio;


	ShowTrackInfoRunnable(final Audio606939 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio606939.DIALOG_GETTING_TRACK_INFO);
		audio.stopTitleBlink();
		audio.startRefreshSpinner();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshPlaylistView();
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(Audio606939.DIALOG_TRACK_INFO);
	}
}
