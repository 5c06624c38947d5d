/*
 * Checks the statuses the Audio604849 playlist manager broadcasts each time the screen is stopped
 * and started again. open launches the screen and records every manager broadcast as its action
 * suffix plus status. leaveAndComeBack stops the screen, lets the test edit the saved JSON file,
 * restarts the screen and returns what was heard. The age and presence of the file decide whether
 * the manager loads it or expands the playlist anew.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's statuses, as the screen meets them when it comes back (LOAD). */
@RunWith(RobolectricTestRunner.class)
public class Audio604849PlaylistManagerTest {
    private static final String PREFIX = "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.";

    private ActivityController<? extends android.app.Activity> controller;
    private final List<String> heard = new ArrayList<>();

    private void open() throws Exception {
        // The receiver is registered only after launch, because launch replaces the
        // LocalBroadcastManager instance.
        controller = AppHost.launch("Audio604849", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so this lets through
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS");
                // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status STALE is
                // recorded as "PLAYLIST_NOT_LOADED STALE"; without a status only the name is kept.
                heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Leaves the screen (which saves the playlist file) and changes the file before coming back. */
    private List<String> leaveAndComeBack(Runnable changeFile) throws Exception {
        controller.pause().stop();
        // The pump lets the save finish before changeFile touches the file.
        AppHost.pump();
        changeFile.run();
        // Cleared after the change so only the broadcasts caused by coming back are returned.
        heard.clear();
        controller.restart().resume();
        AppHost.pump();
        return heard;
    }

    private File playlistFile() {
        return new File(AppHost.app().getFilesDir(), "Audio604849_playlist.json");
    }

    @Test
    public void loadTellsFreshStaleAndMissingFilesApart() throws Exception {
        open();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", leaveAndComeBack(() -> { }).toString());
        assertEquals(3, Audio604849_PlaylistManager.getCurrentPlaylist().size());

        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", leaveAndComeBack(() -> {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
                // A timestamp 25 hours back makes the saved file older than a day, so it is
                // reported STALE and the playlist is expanded and saved again.
                json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
                try (FileOutputStream out = new FileOutputStream(playlistFile())) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so a failure here is rethrown as a
                // test failure.
                throw new AssertionError(e);
            }
        }).toString());

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                leaveAndComeBack(() -> playlistFile().delete()).toString());
        assertEquals(PlaylistStatus.SAVED, Audio604849_PlaylistManager.getStatus(AppHost.app()));
    }

    @Test
    public void cancelStopsTheLoadThatFollows() throws Exception {
        open();
        // An explicit intent to the manager class, delivered by the pump; the cancel takes effect
        // on the load that the return triggers, which then reports an error and neither loads nor
        // saves.
        AppHost.app().startService(new Intent(PREFIX + "action.CANCEL", null, AppHost.app(), Audio604849_PlaylistManager.class));
        AppHost.pump();
        assertEquals("[ERROR CANCELLED_LOADING]", leaveAndComeBack(() -> { }).toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio604849_PlaylistManager.getStatus(AppHost.app()));
    }
}
