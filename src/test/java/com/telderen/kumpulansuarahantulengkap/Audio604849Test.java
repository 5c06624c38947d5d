/*
 * Drives the Audio604849 screen through a real launch and checks what it shows and what the
 * AudioService it binds does. Opening plays the first of its three tracks. The transport buttons,
 * rows, seek bar, mode indicators and options menu steer the service. Stopping and restarting the
 * screen saves and reloads the playlist while unbinding and rebinding. Each helper that acts on
 * the screen pumps afterwards, so service intents and posted UI updates have landed before the
 * assertions.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the Audio604849 screen, through the real screen, its manager and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio604849Test {
    private ActivityController<? extends android.app.Activity> controller;
    private Audio604849 screen;

    private void open(Intent extras) throws Exception {
        controller = AppHost.launch("Audio604849", extras);
        // The cast holds because launch built this very class.
        screen = (Audio604849) controller.get();
    }

    private AudioService service() {
        // The same instance the screen bound, so its state is what the screen sees.
        return AppHost.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        AppHost.pump();
    }

    private View row(int position) {
        // findViewByPosition returns null for a row that is not laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private SharedPreferences modes() {
        // The modes are kept under AudioActivity's preferences name, in private mode (0).
        return screen.getSharedPreferences("com.telderen.kumpulansuarahantulengkap.AudioActivity", 0);
    }

    private void menu(int id) {
        // Runs the item as if it were selected from the options menu, with no flags.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        AppHost.pump();
    }

    @Test
    public void openingListsTheTracksAndPlaysTheFirst() throws Exception {
        open(null);
        assertEquals("Suara Hantu 1", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Middle tone", ((TextView) row(1).findViewById(R.id.audio_row_title)).getText());
        // The state marker shows only on the row being played.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_row_state).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.audio_row_state).getVisibility());
        assertTrue(service().isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        // The 3000 ms duration set up by AppHost is shown as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        Notification playing = shadowOf(service()).getLastForegroundNotification();
        assertEquals("audio_manager_notification_channel", playing.getChannelId());
        assertEquals("Low tone", shadowOf(playing).getContentTitle());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // Index 2 is the third track.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("High tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void transportButtonsDriveThePlayer() throws Exception {
        open(null);
        tap(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        tap(R.id.next);
        assertEquals("Middle tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Low tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // Stopping clears the title and takes the service out of the foreground.
        assertEquals("", text(R.id.track_title));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open(null);
        row(2).performClick();
        AppHost.pump();
        assertEquals("High tone", text(R.id.track_title));
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.audio_row_state).getVisibility());
    }

    @Test
    public void seekBarFollowsAndMovesThePlayerAndTheTimeBlinksWhilePaused() throws Exception {
        open(null);
        // Advancing the main looper's clock by one second lets the screen move the bar; progress
        // is in milliseconds, so 1000 / 1000 = 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(1, seekBar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));

        // fromUser true marks the change as the user's, so the player seeks to 2500 ms, shown as
        // 0:02 because partial seconds are dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        AppHost.pump();
        assertEquals(2500, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden at once and visible again 500 ms
        // later; once playing, it stays visible.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleToggleAndRepeatCycleKeepTheirModes() throws Exception {
        open(null);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored by enum name.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Repeat cycles from off to one track, to all tracks, then back to off, each step with its
        // own toast and icon.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void optionsMenuSharesGoesToTrackSetsModesRefreshesAndStops() throws Exception {
        open(null);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        Menu options = shadowOf(screen).getOptionsMenu();
        // Called by hand so the check marks reflect the modes just chosen.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // The list comes from the manager, so refresh is there; its spinner stops once expanded.
        assertNotNull(options.findItem(R.id.refresh));
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio604849_PlaylistManager.getStatus(screen));
        // The refresh item's action view, the spinner, is collapsed again once the manager has
        // answered.
        assertFalse(options.findItem(R.id.refresh).isActionViewExpanded());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }

    @Test
    public void leavingSavesAndUnbindsAndComingBackLoadsAndBinds() throws Exception {
        open(null);
        // A download first: the cache service it creates must not take the player's bind.
        HttpServer server = AppHost.serve("/tone.wav", new byte[4000]);
        // The playlist field is private and read by reflection; track 1 is turned into a download
        // from the local server.
        AudioItem item = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(1);
        item.source = AudioItem.TrackType.URL;
        item.url = AppHost.url(server, "/tone.wav");
        // Context group 12 with item id 1 downloads track 1.
        screen.onContextItemSelected(AppHost.menuItem(12, 1));
        AppHost.pump();
        // The server is stopped only after the pump, when the download is done.
        server.stop(0);
        assertTrue(AppHost.<AudioCacheService>service(AudioCacheService.class).getItem(item.url).downloaded);
        controller.pause().stop();
        AppHost.pump();
        assertEquals(PlaylistStatus.SAVED, Audio604849_PlaylistManager.getStatus(screen));
        // No bound connection remains once the screen is stopped.
        assertTrue(shadowOf(AppHost.app()).getBoundServiceConnections().isEmpty());

        // Registered after stopping; the broadcast manager instance is kept, since there is no new
        // launch.
        IntentFilter loadedFilter = new IntentFilter(
                "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<String> loaded = new ArrayList<>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getAction());
            }
        }, loadedFilter);
        controller.restart().resume();
        AppHost.pump();
        // Coming back gives exactly one load and exactly one bind, not two.
        assertEquals(1, loaded.size());
        assertEquals(1, shadowOf(AppHost.app()).getBoundServiceConnections().size());
        assertEquals("Low tone", text(R.id.track_title));
    }

    @Test
    public void savedStateBringsTheScreenBackWithoutPlayingAgain() throws Exception {
        open(null);
        tap(R.id.stop);
        // recreate saves the instance state and builds a new activity, so screen must be fetched
        // again.
        controller.recreate();
        AppHost.pump();
        screen = (Audio604849) controller.get();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The restored screen still has its three tracks and did not start playback again.
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }
}
