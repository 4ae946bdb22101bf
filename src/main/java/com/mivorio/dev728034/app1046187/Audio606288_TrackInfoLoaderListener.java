/*
 * Routes a status-page lookup for one item back to Audio606288: a result goes to showTrackInfo,
 * and a BAD_PAGE or NO_STATUS_PAGE error stores the URL in lastBadStatusUrl, while other error
 * codes change nothing.
 */
package com.mivorio.dev728034.app1046187;

final class Audio606288_TrackInfoLoaderListener implements TrackInfoLoader.Listener
{
    final AudioItem item;
    final Audio606288 audio;

    Audio606288_TrackInfoLoaderListener(Audio606288 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String url, int errorCode)
    {
        if (errorCode == TrackInfoLoader.BAD_PAGE || errorCode == TrackInfoLoader.NO_STATUS_PAGE)
            audio.lastBadStatusUrl = url;
    }
}
