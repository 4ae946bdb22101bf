package com.mivorio.dev728034.app1046187;

/**
 * Forwards loader results for one item to the activity.
 */
final class TrackInfoLoaderListener implements TrackInfoLoader.Listener {

	final AudioItem item;
	final Audio606939 audio;


	TrackInfoLoaderListener(final Audio606939 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final ShoutcastInfo result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(final String url, final int errorCode)
	{
		if (errorCode == TrackInfoLoader.BAD_PAGE
				|| errorCode == TrackInfoLoader.NO_STATUS_PAGE)
			audio.lastBadStatusUrl = url;
		// Told on the main thread: the loading dialog goes and the failure is shown.
		new UnableToGetTrackInfoRunnable(audio).run();
	}
}
