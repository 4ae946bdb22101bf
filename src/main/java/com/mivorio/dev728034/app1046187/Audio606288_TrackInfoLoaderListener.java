package com.mivorio.dev728034.app1046187;

final class Audio606288_TrackInfoLoaderListener implements TrackInfoLoader.Listener
{
    final AudioItem val$item;
    final Audio606288 this$0;

    Audio606288_TrackInfoLoaderListener(Audio606288 audio606288, AudioItem audioitem)
    {
        this$0 = audio606288;
        val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 keep the HTML on the activity. Other codes are dropped.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
