/*
 * Builds five-track playlists and checks where advance and previous leave the current index at the
 * list's ends under each repeat mode. It also checks that shuffling keeps the current track in
 * place and that repeat-all reshuffles when it wraps. playlist sets up the builder, and order
 * reads the URLs back by position so that two orders can be compared.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The order rules of a playlist at its ends, by repeat and shuffle mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same five letters go in as three of the builder's arrays, so getUrl(i) gives a letter.
     * current is the starting index; 4 is the last track.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int current) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "folder");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        builder.trackIndex = current;
        String[] files = { "a", "b", "c", "d", "e" };
        return builder.addTracks(files, files, files, new String[] { "asset", "asset", "url", "live", "asset" }).build();
    }

    /**
     * Reads the URLs by position, so comparing two results shows whether the track order changed
     * between them.
     */
    private static List<String> order(Playlist p) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            urls.add(p.getUrl(i));
        }
        return urls;
    }

    @Test
    public void pastTheLastTrackOnlyRepeatAllStartsOver() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 4);
        off.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, 4);
        one.advance(Playlist.AdvanceReason.COMPLETED);
        // ONE_TRACK stays on track 4 when a track completes, but a MANUAL advance falls off the
        // end to -1, just as OFF does.
        assertEquals(4, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL, 4);
        all.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        assertEquals("[a, b, c, d, e]", order(all).toString());
        // With ALL_TRACKS, previous at index 0 wraps to the last track, 4. With OFF (below) it
        // stays at 0.
        all.previous();
        assertEquals(4, all.getCurrentIndex());

        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndRepeatAllReshufflesAtTheEnd() {
        Playlist p = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, 1);
        p.shuffle();
        assertEquals("b", p.getCurrentItem().url);

        List<String> before = order(p);
        boolean reshuffled = false;
        // A reshuffle can give the same order by chance, so the test allows up to 30 wraps before
        // it fails.
        for (int round = 0; round < 30 && !reshuffled; round++) {
            p.setCurrentIndex(4);
            p.advance(Playlist.AdvanceReason.COMPLETED);
            assertEquals(0, p.getCurrentIndex());
            reshuffled = !order(p).equals(before);
        }
        assertNotEquals(before, order(p));
    }
}
