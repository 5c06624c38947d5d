/*
 * Checks what Audio604854's playlist manager broadcasts when its screen is stopped, its saved file
 * is changed, and the screen is started again. open launches the screen and registers one
 * listener, which records each broadcast as its short name plus its status. leaveAndComeBack stops
 * the screen so it saves, applies the change to the file, clears the record and restarts the
 * screen, returning only what the return produced. close tears down the screen and the listener
 * after every test.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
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

/** Audio604854's own playlist manager, as its screen meets it when the user comes back. */
@RunWith(RobolectricTestRunner.class)
public class Audio604854PlaylistManagerTest {
    private static final String PREFIX = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.";

    private ActivityController<? extends android.app.Activity> controller;
    private final List<String> heard = new ArrayList<>();
    /**
     * Turns ...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with status STALE into
     * "PLAYLIST_NOT_LOADED STALE"; a broadcast without a status adds nothing after the name.
     */
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS");
            heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
    };

    /** LocalBroadcastManager outlives a test: the screen and this listener leave it. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(AppHost.app()).unregisterReceiver(listener);
    }

    private void open() throws Exception {
        controller = AppHost.launch("Audio604854", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(listener, filter);
    }

    /** Leaves the screen (which saves the playlist file), runs change, and comes back. */
    private String leaveAndComeBack(Runnable change) {
        controller.pause().stop();
        AppHost.pump();
        change.run();
        // Clearing after the change drops the PLAYLIST_SAVED sent while stopping, so only the
        // broadcasts of the return remain.
        heard.clear();
        controller.restart().resume();
        AppHost.pump();
        return heard.toString();
    }

    private static File playlistFile() {
        return new File(AppHost.app().getFilesDir(), "Audio604854_playlist.json");
    }

    private static void ageFileByHours(int hours) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
            // 60L makes the product a long; 25 hours subtracts 90,000,000 ms from the current
            // time.
            json.put("timestamp", System.currentTimeMillis() - hours * 60L * 60 * 1000);
            try (FileOutputStream out = new FileOutputStream(playlistFile())) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // A Runnable cannot throw checked exceptions, so a failure to read or write the file
            // surfaces as an assertion error.
            throw new AssertionError(e);
        }
    }

    @Test
    public void comingBackLoadsAFreshFileAndRebuildsAStaleOrMissingOne() throws Exception {
        open();
        // By these expectations the stale limit lies between 23 and 25 hours: a 23-hour-old file
        // loads, a 25-hour-old one is rebuilt, and every return ends by saving again.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", leaveAndComeBack(() -> ageFileByHours(23)));
        assertEquals(3, Audio604854_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                leaveAndComeBack(() -> ageFileByHours(25)));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                leaveAndComeBack(() -> playlistFile().delete()));
        // After the missing-file round the status reads back as SAVED, with three items current.
        assertEquals(PlaylistStatus.SAVED, Audio604854_PlaylistManager.readStatus(AppHost.app()));
        assertEquals(3, Audio604854_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelStopsTheLoadThatFollowsIt() throws Exception {
        open();
        // The cancel is sent while nothing is loading. The load on the next return is what ends,
        // as one ERROR broadcast with CANCELLED_LOADING and no loaded or saved broadcasts.
        AppHost.app().startService(new Intent(PREFIX + "action.CANCEL", null, AppHost.app(), Audio604854_PlaylistManager.class));
        assertEquals("[ERROR CANCELLED_LOADING]", leaveAndComeBack(() -> { }));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio604854_PlaylistManager.readStatus(AppHost.app()));
    }
}
