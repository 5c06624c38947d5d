/*
 * Drives the Audio604849 screen's player by advancing the main looper's clock. Each check lets one
 * track run out, pumps the app, and reads what the AudioService moved on to, while taps on the
 * repeat indicator change the mode between checks.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** What the player does when a track ends (each lasts 3 s here), by the repeat mode. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Audio604849 screen;

    private String afterTrackEnds() {
        // 3100 ms is just past the 3 s track, so exactly one end of track happens per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class);
        // A playing service reports its current title; an idle one reports its state name, as in
        // "Stopped".
        return service.isPlaying() ? service.getCurrentItem().title : service.getPlaybackState().name();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        AppHost.pump();
    }

    /**
     * Clicks the row at position 2, the third one, which the test treats as the last track.
     */
    private void playLast() {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(2).performClick();
        AppHost.pump();
    }

    @Test
    public void atTheEndOfATrackThePlayerMovesOnByTheRepeatMode() throws Exception {
        screen = (Audio604849) AppHost.launch("Audio604849", null).get();
        assertEquals("Middle tone", afterTrackEnds());
        tap(R.id.indicator_repeat);
        assertEquals("Middle tone", afterTrackEnds());
        tap(R.id.indicator_repeat);
        playLast();
        assertEquals("Low tone", afterTrackEnds());
        tap(R.id.indicator_repeat);
        playLast();
        assertEquals("Stopped", afterTrackEnds());
    }
}
