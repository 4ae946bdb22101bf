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
        // Only codes -3 and -1 keep the HTML on the activity. Other codes are dropped.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = url;
    }
}
