package com.mivorio.dev728034.app1046187;

final class Audio606288_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem val$item;
    final Audio606288 this$0;

    Audio606288_TrackInfoLoadedCallback(Audio606288 audio606288, AudioItem audioitem)
    {
        this$0 = audio606288;
        val$item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2 for this item. Null info still shows the dialog, with empty
     * artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshPlaylistView();
        this$0.showingTrackInfo = true;
        this$0.startBlink();
        this$0.showDialog(2);
    }
}
