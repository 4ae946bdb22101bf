/*
 * Checks how Playlist moves its current index under each repeat and shuffle mode. The tests change
 * the public repeatMode and shuffleMode fields between calls, so each assertion depends on the
 * mode left by the step before it.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Builds a playlist of size remote tracks in which track i points at i.mp3, so an index can be
     * read straight back from a track.
     */
    static Playlist playlist(int size)
    {
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            types[i] = "remote_file";
        }
        return new Playlist.PlaylistBuilder("id", "Audio/list").addTracks(files, files, files, types).build();
    }

    @Test
    public void sequentialAdvanceStopsOrWrapsAtTheEnds()
    {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // With the default repeat mode, a manual next at the last track is refused and the index
        // stays at 2.
        assertFalse(p.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the ended track: the move succeeds but the index stays at 2.
        assertTrue(p.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index 2 to 0, and previous() from 0 wraps back to 2.
        assertTrue(p.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF, previous() at the first track fails instead of wrapping.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd()
    {
        Playlist p = playlist(6);
        // Track 3 is current before shuffle(), and the shuffled order is expected to start there,
        // so five ended-track moves must visit the other five indices once each.
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(3);
        for (int i = 1; i < 6; i++)
        {
            assertTrue(p.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(6, seen.size());
        // After all six tracks, advancing fails while repeat is off, and with ALL_TRACKS it starts
        // the order again from its first track, 3.
        assertFalse(p.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
    }
}
