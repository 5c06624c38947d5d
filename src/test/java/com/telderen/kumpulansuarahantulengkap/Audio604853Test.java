/*
 * Drives the Audio604853 screen under Robolectric, launched through AppHost as the launcher would
 * launch it, and checks it against the real AudioService and its own playlist manager. Each test
 * starts a fresh screen and acts through its views, menus or intents. It then calls AppHost.pump
 * so the queued service and main-thread work runs before the assertions. The manager reports
 * through local broadcasts and through a status read back with getStatus, and it keeps the
 * playlist in Audio604853_playlist.json in the files dir; the load tests edit that file between
 * stopping and restarting the screen. Other shared state is the AudioService instance that
 * AppHost.service returns, the screen's preferences, and the toast and dialog shadows.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The third audio screen, started as the launcher starts it, with its real player and manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio604853Test {
    /**
     * Prefix of every action the manager uses: broadcast names add "broadcast." to it and commands
     * add "action.", which is why it ends in a dot.
     */
    private static final String MANAGER = "com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.";
    /**
     * The file the manager saves to and loads from in the screen's files dir; the tests check it,
     * delete it or backdate it directly.
     */
    private static final String PLAYLIST_FILE = "Audio604853_playlist.json";

    /**
     * Returns only the started activity from the controller, so tests that need lifecycle control
     * call AppHost.launch themselves.
     */
    private static Audio604853 launch() throws Exception {
        return (Audio604853) AppHost.launch("Audio604853", null).get();
    }

    private static AudioService player() {
        return AppHost.service(AudioService.class);
    }

    @Test
    public void opensPlaysATappedTrackAndItsManagerAnswers() throws Exception {
        Audio604853 screen = launch();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Launch alone fills the list with three rows and starts playback at the first track, Low
        // tone.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(player().isPlaying());
        assertEquals("Low tone", player().getCurrentItem().title);

        // Row 2 is the third track, High tone; its title showing in track_title proves the tap
        // reached the player and not just the adapter.
        list.getChildAt(2).performClick();
        AppHost.pump();
        assertTrue(player().isPlaying());
        assertEquals("High tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The manager expanded the arrays and saved them, under the screen's class name as the id.
        assertEquals(PlaylistStatus.SAVED, Audio604853_PlaylistManager.getStatus(screen));
        // The saved playlist's id is the screen's fully qualified class name.
        assertEquals(Audio604853.class.getName(), player().getPlaylist().id);
        assertTrue(new File(screen.getFilesDir(), PLAYLIST_FILE).exists());
    }

    @Test
    public void timeBlinksOnlyWhilePaused() throws Exception {
        Audio604853 screen = launch();
        TextView time = screen.findViewById(R.id.time_current);
        // While playing, the current-time label keeps the same visibility for the whole sampling
        // window.
        assertFalse(blinks(time));

        // Pausing starts the blink; resuming must stop it and also leave the label visible,
        // because the blink could stop while the label is hidden.
        screen.findViewById(R.id.pause).performClick();
        AppHost.pump();
        assertTrue(blinks(time));

        screen.findViewById(R.id.play).performClick();
        AppHost.pump();
        assertTrue(player().isPlaying());
        assertFalse(blinks(time));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Advances main-looper time three times by 500 ms (1.5 s in all) and records the visibility
     * after each step; a steady label leaves one value in the set, so a size above 1 means it
     * toggled.
     */
    private static boolean blinks(View view) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // idleFor moves the paused main looper's clock forward and runs any delayed toggles
            // that fall due within the step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view.getVisibility());
        }
        return seen.size() > 1;
    }

    @Test
    public void seekBarMovesThePlayer() throws Exception {
        Audio604853 screen = launch();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; progress is in
        // milliseconds, so 1500 moves the player to 1500 and the label shows 0:01 with the half
        // second dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        AppHost.pump();
        assertEquals(1500, player().getPosition());
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void managerExpandsForAMissingOrStaleFileAndLoadsAFreshOne() throws Exception {
        // Keeps the controller and not just the activity, so the test can stop and restart the
        // same screen.
        ActivityController<? extends Activity> controller = AppHost.launch("Audio604853", null);
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        // An intent's categories must all be in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.";
                // Strips the prefix and the ten characters of "broadcast.", so
                // ...broadcast.PLAYLIST_LOADED becomes PLAYLIST_LOADED, then appends the status
                // and playlist id extras; a missing extra prints as null.
                heard.add(intent.getAction().substring(MANAGER.length() + 10) + " "
                        + intent.getStringExtra(extra + "STATUS") + " " + intent.getStringExtra(extra + "PLAYLIST_ID"));
            }
        }, filter);

        File file = new File(controller.get().getFilesDir(), PLAYLIST_FILE);
        // Round one deletes the file to get NOT_FOUND. Every stop saves a new file, so round two
        // backdates that save by two days (2 × 86,400,000 ms) to get STALE, and round three leaves
        // it fresh to get LOADED.
        leaveAndComeBack(controller, file, -1);
        leaveAndComeBack(controller, file, System.currentTimeMillis() - 2 * 86400000L);
        leaveAndComeBack(controller, file, 0);

        // One broadcast per return, in round order: the not-loaded ones carry a status but no id,
        // and the loaded one carries the id but no status.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND null, PLAYLIST_NOT_LOADED STALE null, PLAYLIST_LOADED null "
                + Audio604853.class.getName() + "]", heard.toString());
        // After the fresh load the list still holds the three tracks.
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /**
     * Stops the screen (it saves), then deletes the saved file (savedAt -1) or dates it back to
     * savedAt (unless 0), and restarts the screen, which loads it again.
     */
    private static void leaveAndComeBack(ActivityController<? extends Activity> controller, File file, long savedAt)
            throws Exception {
        // Stopping is what writes the file, so the stop must be pumped to completion before the
        // file is touched.
        controller.pause().stop();
        AppHost.pump();
        if (savedAt == -1) {
            // The stop just saved the file, so it must exist; delete returning false fails the
            // test.
            assertTrue(file.delete());
        } else if (savedAt != 0) {
            // Rewrites only the timestamp and keeps the rest of the saved JSON, so the load sees a
            // valid file that differs only in age.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", savedAt);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // restart brings the stopped screen back to started and resume makes it active; pump then
        // lets the manager's load run and broadcast.
        controller.restart().resume();
        AppHost.pump();
    }

    @Test
    public void cancelEndsAQueuedLoad() throws Exception {
        Audio604853 screen = launch();
        Audio604853_PlaylistManager manager = AppHost.service(Audio604853_PlaylistManager.class);
        // The manager's worker looper, read by reflection; pausing it holds commands in its queue
        // instead of running them.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        // The load is queued first (start id 2) and the cancel second (start id 3), both while the
        // worker waits.
        manager.onStartCommand(Audio604853_PlaylistManager.createLoadIntent(screen, PLAYLIST_FILE), 0, 2);
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, screen, Audio604853_PlaylistManager.class), 0, 3);
        // idle drains both held commands. The status ends as CANCELLED_LOADING, so the cancel
        // ended the load even though it was queued after it.
        shadowOf(worker).idle();
        // Returns the looper to normal running so later work is not held back.
        shadowOf(worker).unPause();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio604853_PlaylistManager.getStatus(screen));
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndKeepTheirModes() throws Exception {
        Audio604853 screen = launch();
        // The modes are read from the preferences file with this exact name, not one named after
        // the screen's class.
        SharedPreferences prefs = screen.getSharedPreferences("com.telderen.kumpulansuarahantulengkap.AudioActivity", 0);
        // One click turns shuffle on, saves it to prefs and applies it to the player at once, with
        // no pump needed.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Each click moves repeat to the next mode, ONE_TRACK, then ALL_TRACKS, then OFF, so three
        // clicks end at OFF; every step must show its toast, its saved name and its player mode.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], player().getRepeatMode());
        }
    }

    @Test
    public void refreshSpinsUntilTheManagerHasExpandedTheList() throws Exception {
        Audio604853 screen = launch();
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh action view expands at once when the item is chosen and collapses only after
        // the manager's work has been pumped and reported SAVED.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio604853_PlaylistManager.getStatus(screen));
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackSetsModesAndStops() throws Exception {
        Audio604853 screen = launch();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Share starts an ACTION_SEND activity whose text names the track now playing, Low tone.
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // onPrepareOptionsMenu is called by hand so the checked states are set from the new modes
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Stop leaves the player Stopped and shows the play button again.
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        AppHost.pump();
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackMenuShowsTrackInfo() throws Exception {
        Audio604853 screen = launch();
        // Runs AsyncTask work inline on the calling thread, so the info loader finishes inside
        // pump.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The second argument picks the track by position: 0 here is Low tone, whose title and
        // description fill the dialog.
        screen.onContextItemSelected(AppHost.menuItem(6, 0));
        AppHost.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second at 330 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackMenuSetsTheRingtoneOnceSettingsAndStorageMayBeWritten() throws Exception {
        Audio604853 screen = launch();
        // External storage must report mounted for the ringtone path to go on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes Settings.System.canWrite return false, so the menu item has to ask
        // for the write-settings permission first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));

        // Item 1 on position 1 (Middle tone) shows a confirm dialog with the permission-request
        // text instead of acting.
        screen.onContextItemSelected(AppHost.menuItem(1, 1));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog opens the system's write-settings screen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Both grants are in place before the result arrives, so the result alone is enough for
        // SetRingtoneService to be started.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // peek leaves the intent in the queue, so the service is only checked here and not run.
        Intent set = shadowOf(AppHost.app()).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Middle tone", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("Audio604853/playlist_1044462_911592_604853", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        // The default of -1 makes a missing type extra fail the check.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }

    @Test
    public void trackMenuSharesTheTrack() throws Exception {
        Audio604853 screen = launch();
        // Position 2 is High tone, so the share text names it.
        screen.onContextItemSelected(AppHost.menuItem(4, 2));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackMenuDeleteStartsTheCacheService() throws Exception {
        Audio604853 screen = launch();
        // The file name of position 1, tone_middle.ogg, is sent as the FROM_URI extra of a DELETE
        // action to AudioCacheService.
        screen.onContextItemSelected(AppHost.menuItem(19, 1));
        Intent delete = shadowOf(AppHost.app()).peekNextStartedService();
        assertEquals("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DELETE", delete.getAction());
        assertEquals(AudioCacheService.class.getName(), delete.getComponent().getClassName());
        assertEquals("tone_middle.ogg", delete.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI"));
        // Pumps so the started service's work does not stay pending past the test.
        AppHost.pump();
    }
}
