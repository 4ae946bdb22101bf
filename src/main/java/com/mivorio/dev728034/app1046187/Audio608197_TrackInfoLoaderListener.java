package com.mivorio.dev728034.app1046187;

	/**
	 * Pick listener for one AudioItem, passing the result on together with the item captured at
	 * construction.
	 */
	final
	class Audio608197_TrackInfoLoaderListener
	implements TrackInfoLoader.Listener
	{

		final Audio608197 audio;
		final AudioItem item;

		Audio608197_TrackInfoLoaderListener(Audio608197 audio, AudioItem audioitem)
		{
			this.audio = audio;
			item = audioitem;
		}

		@Override
		public final void onInfoLoaded(ShoutcastInfo pickresult)
		{
			audio.showTrackInfo(item, pickresult);
		
		}

		@Override
		public final void onLoadError(String s, int i)
		{
			// Keep the text only for the -3 and -1 status codes
			switch (i)
			{
			case -3: 
			case -1: 
				audio.lastBadHtml = s;
				break;
			default:
				break;
			}
		}
	}
