package com.mivorio.dev728034.app1046187;

final class Audio606288_ShowTrackInfoRunnable
    implements Runnable
{
    final AudioItem val$item;
    final Audio606288 this$0;

    Audio606288_ShowTrackInfoRunnable(Audio606288 audio606288, AudioItem audioitem)
    {
        this$0 = audio606288;
        val$item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * fields are emptied.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.startBlink();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshPlaylistView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
