/*
 * Exercises the Audio604854 screen end to end: playback from the list, the long-press track menu,
 * the track info dialogs, setting a notification sound, and the download cache. Tests change
 * tracks in place through the screen's private playlist, sometimes pointing them at a local
 * HttpServer. They then act through the menu and pump or await until the background work shows its
 * result. The controller and any server are kept in fields so close can stop them after each test.
 * Assertions read the playing item from AudioService, cache entries from AudioCacheService, and
 * the notification sound back through MediaStore.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The Audio604854 screen, through its own code, its own playlist manager and the shared services. */
@RunWith(RobolectricTestRunner.class)
public class Audio604854Test {
    private ActivityController<? extends Activity> controller;
    private Audio604854 screen;
    /**
     * Set only by tests that serve files; close stops it when it is set.
     */
    private HttpServer server;

    /** LocalBroadcastManager outlives a test, so the screen leaves it; the local server stops. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() throws Exception {
        controller = AppHost.launch("Audio604854", null);
        screen = (Audio604854) controller.get();
    }

    private AudioService service() {
        return AppHost.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the live item, so setting source or url on it changes what the screen uses next for
     * that row.
     */
    private AudioItem track(int position) {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        return playlist.getItem(position);
    }

    /** Long-presses the row and picks the menu entry with that label, as a user does. */
    private void choose(int position, int label) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewByPosition needs the row to be laid out; the long press opens the track menu as
        // an AlertDialog list.
        list.getLayoutManager().findViewByPosition(position).performLongClick();
        AppHost.pump();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Matches on the entry's shown text, so it keeps working if the menu's order changes;
            // no match fails the test.
            if (screen.getString(label).equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                AppHost.pump();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(label) + " in the menu");
    }

    /** Waits (10 s at most) for background work, pumping the services and the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s cap. On timeout it returns quietly, and the caller's
        // assertions fail instead.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppHost.pump();
        }
    }

    /** The latest dialog, once the loader behind the progress dialog is done. */
    private static Dialog afterLoading() throws InterruptedException {
        // Done once the latest dialog is no longer a showing ProgressDialog, whether the loader
        // replaced that dialog or dismissed it.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensPlaysATappedTrackAndItsManagerAnswers() throws Exception {
        open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Deep tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        // Position 2 is Sharp tone, a three-second track, so time_total shows 0:03.
        list.getLayoutManager().findViewByPosition(2).performClick();
        AppHost.pump();
        assertEquals("Sharp tone", text(R.id.track_title));
        assertTrue(service().isPlaying());
        assertEquals("0:03", text(R.id.time_total));

        Menu options = shadowOf(screen).getOptionsMenu();
        // Refresh collapses its action view only after the manager has saved.
        options.performIdentifierAction(R.id.refresh, 0);
        AppHost.pump();
        assertEquals(PlaylistStatus.SAVED, Audio604854_PlaylistManager.readStatus(screen));
        assertFalse(options.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoShowsTheTrackAndAnUnreadableFileStillEndsInTheDialog() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_track_info);
        // texts lists the scrollview's text in order: the title, the section heading, then the
        // description.
        assertEquals(Arrays.asList("Deep tone", "Description", "One second at 330 Hz"),
                AppHost.texts(afterLoading().findViewById(R.id.scrollview)));
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        AudioItem item = track(1);
        // Turns track 1 into a URL track whose metadata read is set to throw
        // IllegalArgumentException; the dialog must still show its stored title and description.
        item.source = AudioItem.TrackType.URL;
        item.url = "http://127.0.0.1:1/tone_550.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.url), new IllegalArgumentException());
        choose(1, R.string.audio_context_menu_track_info);
        Dialog info = afterLoading();
        assertTrue(info.isShowing());
        assertEquals(Arrays.asList("Bright tone", "Description", "One second at 550 Hz"),
                AppHost.texts(info.findViewById(R.id.scrollview)));
    }

    @Test
    public void liveTrackInfoShowsTheStatusOfItsServer() throws Exception {
        open();
        // A status page of comma-separated values. The expected text carries its 3, 10, 100, 2 and
        // 128 as the listener, peak, max, unique and bitrate figures, and shows its last field
        // after the title.
        byte[] page = "<html><body>3,1,10,100,2,128,Night Rain</body></html>".getBytes(StandardCharsets.UTF_8);
        // Only /7.html is served, while the track url is /stream on the same server, so the status
        // lines can only come from the screen requesting that page.
        server = AppHost.serve("/7.html", page);
        AudioItem item = track(2);
        item.source = AudioItem.TrackType.LIVE;
        item.url = AppHost.url(server, "/stream");
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Sharp tone\n\nNight Rain", "Stream",
                "Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                "Description", "One second at 660 Hz"),
                AppHost.texts(afterLoading().findViewById(R.id.scrollview)));
    }

    @Test
    public void notificationSoundAsksForSettingsAndStorageThenIsSet() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        // Writing settings is refused at first, so the menu shows the confirm dialog instead of
        // setting the sound.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent names this app's package as its data.
        assertEquals("package:com.telderen.kumpulansuarahantulengkap", settings.getDataString());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once settings can be written, the result makes the screen ask for storage next; granting
        // it and replaying the answer lets the screen carry on.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.pump();
        // SetRingtoneService got this track, its folder and the notification type.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = screen.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("tone_330.wav", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void shareFromTheTrackMenuSendsItsLabel() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bright tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayThenDeleteGoThroughTheCacheService() throws Exception {
        open();
        // Serves 4000 zero bytes as the download body.
        server = AppHost.serve("/tone.wav", new byte[4000]);
        AudioItem item = track(1);
        item.source = AudioItem.TrackType.URL;
        item.url = AppHost.url(server, "/tone.wav");

        // Item 11 on position 1 downloads the track through the cache and plays it; after pump the
        // entry is DOWNLOADED, its file exists and Bright tone is playing.
        screen.onContextItemSelected(AppHost.menuItem(11, 1));
        AppHost.pump();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(item.url).state);
        File file = new File(cache.getItem(item.url).filePath);
        assertTrue(file.exists());
        assertEquals("Bright tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        screen.onContextItemSelected(AppHost.menuItem(19, 1));
        AppHost.pump();
        // Deletion runs in the background, so the test waits for downloaded to clear before it
        // checks that the file is gone and the entry is back to READY.
        await(() -> !cache.getItem(item.url).downloaded);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(item.url).state);
    }
}
