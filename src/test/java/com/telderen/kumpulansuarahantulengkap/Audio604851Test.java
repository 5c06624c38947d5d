/*
 * Exercises the Audio604851 screen with its playlist manager, AudioService, cache service and
 * ringtone service all running for real. listen records local broadcasts, and statuses turns them
 * into action suffix and status pairs. choose long-presses a row and clicks a context-menu label,
 * while select calls the track menu handler directly for groups the menu does not list. Work that
 * finishes on background threads, such as track info lookups and file deletion, is waited for with
 * awaitTrue, which pumps between short sleeps. Local HTTP servers stand in for streams and
 * downloads and are stopped after each test.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of the Audio604851 screen that run through its own code, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio604851Test {
    /**
     * Prefix of the manager's action names; the status and max-age extras use the shorter EXTRA
     * prefix instead.
     */
    private static final String PM = "com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.";
    private static final String EXTRA = "com.telderen.kumpulansuarahantulengkap.";

    private Audio604851 screen;
    /**
     * Set only by the tests that need a server and null otherwise, which stopServer checks.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() throws Exception {
        screen = (Audio604851) AppHost.launch("Audio604851", null).get();
    }

    private static AudioService service() {
        return AppHost.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private Playlist playlist() {
        // The screen's private playlist field, read by reflection.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    /** Records the local broadcasts with these actions. */
    private static List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if all of its categories are in the filter, so this lets the
        // broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, so callers can read and clear it later.
        return heard;
    }

    private static List<String> statuses(List<Intent> heard) {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            // 10 is the length of "broadcast."; PM + "broadcast.ERROR" with status
            // CANCELLED_EXPANDING becomes "ERROR CANCELLED_EXPANDING", and a missing status prints
            // as "null".
            names.add(intent.getAction().substring(PM.length() + 10) + " " + intent.getStringExtra(EXTRA + "PlaylistManager.extra.STATUS"));
        }
        return names;
    }

    /** Runs the app until done holds (10 s at most): work on background threads posts back to it. */
    private static void awaitTrue(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s limit; each pump delivers whatever the background
        // threads posted.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppHost.pump();
        }
        // Fails plainly if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    /** The texts of the track info dialog, once the lookup's progress dialog is gone. */
    private List<String> trackInfo() throws InterruptedException {
        // Dialog 3 is the progress dialog and dialog 2 the info dialog, as this test uses them;
        // the texts come from the info dialog's scroll view.
        awaitTrue(() -> shadowOf(screen).getDialogById(3) == null);
        return AppHost.texts(shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview));
    }

    /** Long-presses a row and picks the context-menu entry with that label. */
    private void choose(int position, int label) {
        list().getLayoutManager().findViewByPosition(position).performLongClick();
        AppHost.pump();
        // Robolectric shows the context menu as an AlertDialog list, the latest dialog shown.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by label text, so the test does not depend on their order.
            if (screen.getString(label).equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                AppHost.pump();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(label) + " in the menu");
    }

    /** The track-menu actions that the menu itself does not list (groups 11 to 19). */
    private void select(int group, int position) {
        // true means the screen handled the item.
        assertTrue(screen.onContextItemSelected(AppHost.menuItem(group, position)));
    }

    @Test
    public void opensPlaysATappedTrackAndItsManagerAnswers() throws Exception {
        open();
        assertEquals("Suara Hantu 2", screen.getSupportActionBar().getTitle());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView) list().getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.audio_row_title)).getText());
        // No file yet: the manager expanded the arrays, the screen took that list, and it was saved.
        assertSame(Audio604851_PlaylistManager.getCurrentPlaylist(), playlist());
        assertEquals(PlaylistStatus.SAVED, Audio604851_PlaylistManager.getStatus(screen));
        // The save wrote the playlist file into the app's files directory.
        assertTrue(new File(screen.getFilesDir(), "Audio604851_playlist.json").exists());
        // The first track is current without having been tapped.
        assertEquals("Tone C", service().getCurrentItem().title);

        list().getLayoutManager().findViewByPosition(2).performClick();
        AppHost.pump();
        assertTrue(service().isPlaying());
        assertEquals("Tone G", service().getCurrentItem().title);
        assertEquals("Tone G", text(R.id.track_title));
    }

    @Test
    public void managerLoadsAFreshFileAndReExpandsAStaleOne() throws Exception {
        ActivityController<? extends Activity> controller = AppHost.launch("Audio604851", null);
        screen = (Audio604851) controller.get();
        controller.pause().stop();
        AppHost.pump();
        // Listening starts after the stop, so only the broadcasts of the return are recorded.
        List<Intent> manager = listen(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED");
        // Coming back to a saved list loads its file (at most a day old), and the screen takes it.
        controller.restart().resume();
        AppHost.pump();
        // A successful load carries no status extra, hence null.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), statuses(manager));
        assertSame(Audio604851_PlaylistManager.getCurrentPlaylist(), playlist());
        assertEquals("Tone G", playlist().getItem(2).title);

        manager.clear();
        // Waits so the saved file is older than the 1 ms maximum age given next.
        Thread.sleep(5);
        // The explicit load with MAX_AGE_MILLISECS 1 finds the file stale, so the manager expands
        // the playlist again and saves it.
        screen.startService(Audio604851_PlaylistManager.createLoadIntent(screen, "Audio604851_playlist.json")
                .putExtra(EXTRA + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        AppHost.pump();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null"), statuses(manager));
        assertEquals(3, playlist().size());
        assertEquals(PlaylistStatus.SAVED, Audio604851_PlaylistManager.getStatus(screen));
    }

    @Test
    public void refreshSpinsUntilTheManagerAnswersAndACancelEndsTheExpansion() throws Exception {
        open();
        List<Intent> errors = listen(PM + "broadcast.ERROR");
        // The cancel is sent first, and the expansion that refresh starts meets it.
        screen.startService(new Intent(PM + "action.CANCEL", null, screen, Audio604851_PlaylistManager.class));
        AppHost.pump();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0));
        // The spinner shows as soon as refresh is chosen, before the manager is pumped.
        assertTrue(refresh.isActionViewExpanded());
        AppHost.pump();
        assertFalse(refresh.isActionViewExpanded());
        // The cancelled expansion reports CANCELLED_EXPANDING and then ERROR_EXPANDING, and the
        // screen keeps its three tracks.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"), statuses(errors));
        assertEquals(3, playlist().size());
    }

    @Test
    public void aNewScreenDoesNotInterruptTheTrackThatPlays() throws Exception {
        open();
        list().getLayoutManager().findViewByPosition(2).performClick();
        AppHost.pump();
        // A second screen built from the same intent must leave the current track playing.
        Robolectric.buildActivity(Audio604851.class, screen.getIntent()).setup();
        AppHost.pump();
        assertTrue(service().isPlaying());
        assertEquals("Tone G", service().getCurrentItem().title);
    }

    @Test
    public void trackMenuShowsTheTrackInfo() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_track_info);
        // A plain track shows its title, a Description heading and the description text.
        assertEquals(Arrays.asList("Tone E", "Description", "0.8 seconds at 330 Hz"), trackInfo());
    }

    @Test
    public void liveTrackInfoShowsItsServerStatusAndAServerWithoutOneIsAskedOnce() throws Exception {
        // One-element arrays let the handler see the page and count changed later; the expected
        // dialog shows 3 listeners, 10 peak, 100 max, 2 unique, 128 kbps and the title Night Rain
        // from this line.
        final String[] page = {"<html><body>3,1,10,100,2,128,Night Rain</body></html>"};
        final int[] hits = {0};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The lookup for a stream at /stream on this server asks for /7.html, which the hit count
        // tracks.
        server.createContext("/7.html", exchange -> {
            hits[0]++;
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        open();
        AudioItem item = playlist().getItem(2);
        item.source = AudioItem.TrackType.LIVE;
        item.url = AppHost.url(server, "/stream");
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Tone G\n\nNight Rain", "Stream",
                "Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                "Description", "0.8 seconds at 392 Hz"), trackInfo());
        // A reply that is not a status page, for a new URL so no earlier answer is reused.
        page[0] = "ICY 200 OK";
        item.url += "2";
        for (int i = 0; i < 2; i++) {
            // Robolectric prepares a dialog only when it creates it; the device prepares it each time.
            screen.removeDialog(2);
            choose(2, R.string.audio_context_menu_track_info);
            // Without a status page, the dialog shows no stream section and no server title.
            assertEquals(Arrays.asList("Tone G", "Description", "0.8 seconds at 392 Hz"), trackInfo());
        }
        // One hit comes from the first lookup and one from the new URL; the second pass on that
        // URL does not ask again.
        assertEquals(2, hits[0]);
    }
    @Test
    public void trackMenuSharesTheTrack() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackMenuSetsTheRingtoneNotificationAndAlarmSounds() throws Exception {
        open();
        // Mounted external storage lets the ringtone be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> results = listen(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        // Storage is not granted yet: the screen asks for it, and the user grants it.
        choose(0, R.string.audio_context_menu_ringtone);
        // The storage permission request is recorded as an activity started for result with code
        // 1, the code the result is handed back with below.
        assertEquals(1, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call back by itself, so the grant is delivered by hand.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Changing settings is not allowed yet: the screen asks, opens the system screen, and goes
        // on once the user allowed it there.
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies changing system settings, so the screen asks first; its dialog's
        // positive button opens the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the op allowed lets the screen go on and set the
        // notification sound.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AppHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Both permissions are in place now, so the alarm sound is set without a prompt.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // Each of the three sets broadcast RINGTONE_SET, and none broadcast ERROR.
        assertEquals(3, results.size());
        for (Intent result : results) {
            assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        }
    }

    @Test
    public void trackMenuDownloadsDeletesAndDownloadsThenPlaysThroughTheCacheService() throws Exception {
        final byte[] body = new byte[3000];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone_e.ogg", exchange -> {
            // An audio content type for the cache service's download.
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        open();
        AudioItem item = playlist().getItem(1);
        item.source = AudioItem.TrackType.URL;
        item.url = AppHost.url(server, "/tone_e.ogg");

        // Group 12 downloads track 1; peek shows the queued intent without taking it, and the pump
        // then delivers it.
        select(12, 1);
        Intent download = shadowOf(AppHost.app()).peekNextStartedService();
        assertEquals(EXTRA + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(item.url, download.getStringExtra(EXTRA + "extra.FROM_URI"));
        AppHost.pump();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        File file = new File(cache.getItem(item.url).filePath);
        assertTrue(cache.getItem(item.url).downloaded);
        // The saved file holds exactly the 3000 bytes the server sent.
        assertEquals(3000, file.length());

        // Group 19 deletes the download; the deletion completes off the main thread, hence the
        // wait.
        select(19, 1);
        awaitTrue(() -> !cache.getItem(item.url).downloaded);
        assertFalse(file.exists());

        // Group 11 downloads the track again and then plays it.
        select(11, 1);
        AppHost.pump();
        assertTrue(cache.getItem(item.url).downloaded);
        assertEquals("Tone E", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }
}
