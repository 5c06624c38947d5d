package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio604854 screen, through its own code, its own playlist manager and the shared services. */
@RunWith(RobolectricTestRunner.class)
public class Audio604854Test {
    private Audio604854 screen;

    private Audio604854 open() throws Exception {
        screen = (Audio604854) AppHost.launch("Audio604854", null).get();
        return screen;
    }

    private AudioService service() {
        return AppHost.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void screenIsJoinedPlaysATappedTrackAndItsManagerAnswers() throws Exception {
        open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Deep tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        list.getLayoutManager().findViewByPosition(2).performClick();
        AppHost.pump();
        assertEquals("Sharp tone", text(R.id.track_title));
        assertTrue(service().isPlaying());
        assertEquals("0:03", text(R.id.time_total));

        Menu options = shadowOf(screen).getOptionsMenu();
        options.performIdentifierAction(R.id.refresh, 0);
        AppHost.pump();
        assertEquals(PlaylistStatus.SAVED, Audio604854_PlaylistManager.readStatus(screen));
        assertFalse(options.findItem(R.id.refresh).isActionViewExpanded());
    }
}
