/*
 * Connects a TrackInfoLoader to Audio608197: a result goes to showTrackInfo along with the
 * captured item, and some errors are remembered.
 */
package com.mivorio.dev728034.app1046187;

	/**
	 * Lookup listener for one AudioItem, passing the result on together with the item captured at
	 * construction.
	 */
	final
	class Audio608197_TrackInfoLoaderListener
	implements TrackInfoLoader.Listener
	{

		final Audio608197 audio;
		final AudioItem item;

		Audio608197_TrackInfoLoaderListener(Audio608197 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onInfoLoaded(ShoutcastInfo result)
		{
			audio.showTrackInfo(item, result);
		
		}

		@Override
		public final void onLoadError(String url, int errorCode)
		{
			// Only BAD_PAGE and NO_STATUS_PAGE record the URL in lastBadStatusUrl; every other
			// code is ignored and nothing is shown.
			switch (errorCode)
			{
			case TrackInfoLoader.BAD_PAGE: 
			case TrackInfoLoader.NO_STATUS_PAGE: 
				audio.lastBadStatusUrl = url;
				break;
			default:
				break;
			}
		}
	}
