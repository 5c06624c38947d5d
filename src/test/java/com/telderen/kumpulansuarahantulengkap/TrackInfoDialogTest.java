/*
 * Opens the track-info entry of Audio604849's long-press menu for asset, URL and live tracks, then
 * checks the info dialog's texts or the bad-file toast. menu, pick and choose are shared with
 * RingtoneTest: they long-press a row, click the labelled entry of the resulting AlertDialog and
 * pump the looper. afterLoading polls until progress dialog 3 is gone, then returns info dialog 2.
 * Live tracks get a local HTTP server, which stopServer closes after each test. Two tests recreate
 * the activity during or after a lookup to check the dialogs' restored state.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The long-press menu's track info on Audio604849, one loader kind each, and a rotation on every screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
    /**
     * Set only by liveTrack and null in the other tests, hence the null check. stop(0) closes it
     * without a delay.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long-presses the row at position: the menu the screen builds for it. */
    static ListView menu(Activity screen, int position) {
        // getChildAt counts only the row views laid out in the list, so position must be a row on
        // screen.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(position).performLongClick();
        AppHost.pump();
        // The latest dialog must be the menu's AlertDialog; any other dialog type makes the cast
        // fail.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks the menu entry with that label, as a user does. */
    static void pick(ListView menu, int label) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares the label text with each adapter item's toString, so menu entries must be
            // plain label strings.
            if (menu.getContext().getString(label).equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                AppHost.pump();
                return;
            }
        }
        // A missing entry fails the test and names the label it looked for.
        throw new AssertionError("no " + menu.getContext().getString(label) + " in the menu");
    }

    static void choose(Activity screen, int position, int label) {
        pick(menu(screen, position), label);
    }

    /**
     * Waits (10 s at most) until the screen removes its progress dialog 3, then gives its info
     * dialog 2 (null if none). Robolectric's removeDialog forgets a dialog without dismissing it.
     */
    private static Dialog afterLoading(Activity screen) throws InterruptedException {
        // At most 1000 rounds of 10 ms, which is 10 s. Each pump lets results posted from
        // background work reach the screen.
        for (int i = 0; i < 1000 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            AppHost.pump();
        }
        // Fails here if the progress dialog is still open after the time limit.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    private static AudioItem track(Activity screen, int position) {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        return playlist.getItem(position);
    }

    /** A live track whose server answers /7.html with body; the track's URL points at it. */
    private void liveTrack(Activity screen, String body) throws Exception {
        // The server answers /7.html. The track's URL points at /stream on the same server, so the
        // status page is fetched from the stream's host.
        server = AppHost.serve("/7.html", body.getBytes(StandardCharsets.UTF_8));
        AudioItem item = track(screen, 2);
        item.source = AudioItem.TrackType.LIVE;
        item.url = AppHost.url(server, "/stream");
    }

    @Test
    public void assetTrackShowsItsTitleAndDescription() throws Exception {
        Activity screen = AppHost.launch("Audio604849", null).get();
        choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = afterLoading(screen);
        assertEquals(Arrays.asList("Low tone", "Description", "One second at 220 Hz"),
                AppHost.texts(info.findViewById(R.id.scrollview)));
    }

    @Test
    public void infoDialogSurvivesARotation() throws Exception {
        ActivityController<? extends Activity> controller = AppHost.launch("Audio604849", null);
        choose(controller.get(), 0, R.string.audio_context_menu_track_info);
        afterLoading(controller.get());
        controller.recreate();
        AppHost.pump();
        // The platform shows the managed dialog 2 again (Robolectric's showDialog keeps its dialogs
        // to itself, so the test does that step); the screen's saved state fills it.
        controller.get().showDialog(2);
        assertEquals(Arrays.asList("Low tone", "Description", "One second at 220 Hz"),
                AppHost.texts(shadowOf(controller.get()).getDialogById(2).findViewById(R.id.scrollview)));
    }

    @Test
    public void aLookupCutByARotationEndsWithoutItsProgressDialogOnEveryScreen() throws Exception {
        for (String name : new String[] { "Audio604849", "Audio604851", "Audio604853", "Audio604854" }) {
            ActivityController<? extends Activity> controller = AppHost.launch(name, null);
            // An executor that drops its task keeps the lookup from ever running, so progress
            // dialog 3 stays open through the rotation.
            ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the asset lookup stays pending
            // Sends the context item straight to the activity, without a long-press, so the same
            // call works on all four screens.
            controller.get().onContextItemSelected(AppHost.menuItem(6, 0));
            AppHost.pump();
            controller.recreate();
            // The platform shows the managed dialog 3 again before the playlist has loaded.
            controller.get().showDialog(3);
            // From here on, tasks run synchronously on the calling thread, so the pump lets the
            // recreated screen finish its work.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            AppHost.pump();
            // The screen's name is the assertion message, which shows which of the four screens
            // failed.
            assertNull(name, shadowOf(controller.get()).getDialogById(3));
            // Each activity is shut down before the next screen is launched.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void fileTrackIsReadFromItsUrl() throws Exception {
        Activity screen = AppHost.launch("Audio604849", null).get();
        AudioItem item = track(screen, 1);
        item.source = AudioItem.TrackType.URL;
        // Robolectric's MediaMetadataRetriever reads no bytes: a source is good unless told otherwise.
        item.url = "http://127.0.0.1:1/tone_middle.wav";
        choose(screen, 1, R.string.audio_context_menu_track_info);
        Dialog info = afterLoading(screen);
        assertEquals(Arrays.asList("Middle tone", "Description", "One second at 440 Hz"),
                AppHost.texts(info.findViewById(R.id.scrollview)));
    }

    @Test
    public void liveTrackShowsTheStatusOfItsServer() throws Exception {
        Activity screen = AppHost.launch("Audio604849", null).get();
        // The expected text takes the first, third, fourth, fifth and sixth comma fields
        // (listeners 3, peak 10, max 100, unique 2, bitrate 128). Everything after the sixth comma
        // becomes the stream title, with its commas kept and &amp; turned into &.
        liveTrack(screen, "<html><body>3,1,10,100,2,128,Night, Rain &amp; Wind</body></html>");
        choose(screen, 2, R.string.audio_context_menu_track_info);
        Dialog info = afterLoading(screen);
        assertEquals(Arrays.asList("High tone\n\nNight, Rain & Wind",
                "Stream", "Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                "Description", "One second at 880 Hz"),
                AppHost.texts(info.findViewById(R.id.scrollview)));
    }

    @Test
    public void unreadableSourcesEndInTheBadFileToast() throws Exception {
        Activity screen = AppHost.launch("Audio604849", null).get();
        // A body without the comma fields counts as an unreadable source.
        liveTrack(screen, "<html><body>ICY 200 OK</body></html>");
        choose(screen, 2, R.string.audio_context_menu_track_info);
        assertNull(afterLoading(screen));
        assertEquals(screen.getString(R.string.reason_might_be_bad_file), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        AudioItem file = track(screen, 1);
        file.source = AudioItem.TrackType.URL;
        file.url = "http://127.0.0.1:1/bad.wav";
        // Registers an exception for this data source, so the retriever fails on it just as on a
        // broken file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.url), new IllegalArgumentException());
        choose(screen, 1, R.string.audio_context_menu_track_info);
        assertNull(afterLoading(screen));
        assertEquals(screen.getString(R.string.reason_might_be_bad_file), ShadowToast.getTextOfLatestToast());

        // The server without a status page is remembered: the next lookup doesn't ask it again.
        server.stop(0);
        choose(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("High tone", "Description", "One second at 880 Hz"),
                AppHost.texts(afterLoading(screen).findViewById(R.id.scrollview)));
    }
}
