/*
 * Turns a tag lookup result for one AudioItem into Audio606288's info dialog. It closes dialog 3,
 * copies artist, album and year from the TrackInfo, and takes the title and description from the
 * item before it opens dialog 2. All the activity's trackInfo fields are written before
 * showDialog, so the dialog reads a complete set.
 */
package com.mivorio.dev728034.app1046187;

final class Audio606288_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio606288 audio;

    Audio606288_TrackInfoLoadedCallback(Audio606288 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 for this item. Null info still shows the dialog, with empty
     * artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.stopRefreshSpinner();
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.stopBlink();
        audio.showDialog(2);
    }
}
