/*
 * Carries an Audio606288 and one AudioItem so that run can later fill the activity's shared
 * trackInfo fields and swap its dialogs without any lookup. Every field is written before
 * refreshPlaylistView and showDialog, so the dialog reads this item's values and not those of an
 * earlier one.
 */
package com.mivorio.dev728034.app1046187;

final class Audio606288_ShowTrackInfoRunnable
    implements Runnable
{
    final AudioItem item;
    final Audio606288 audio;

    Audio606288_ShowTrackInfoRunnable(Audio606288 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * fields are emptied.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopRefreshSpinner();
        audio.stopBlink();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
