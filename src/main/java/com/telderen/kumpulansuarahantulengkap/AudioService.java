/*
 * Owns one MediaPlayer at a time and plays the current track of the Playlist a bound screen hands
 * it. Start-intent actions decide whether to play, pause, stop, go back or go forward. Each
 * playCurrent releases the old player, announces the new track, sets the asset descriptor or URL,
 * and prepares asynchronously. onPrepared starts playback and goes foreground, onCompletion
 * advances and plays again, and any error stops everything and broadcasts a message. setState
 * mirrors state into playlist.playbackState for the list adapter and broadcasts every change.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player of the audio screens. A screen binds it (action START), hands it its playlist and
 * starts it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions its getters name (extra
 * TRACK_INDEX). It plays a bundled asset (the playlist's folder + "/" + the track's file) or a
 * track URL, moves on by the playlist's repeat and shuffle modes, shows a notification while it
 * plays, and tells the screens what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused have a prepared
     * player whose position can be read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.telderen.kumpulansuarahantulengkap.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * A missing extra reads as -1, which play() turns into the first track.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_manager_notification_channel";
    /**
     * The same id is used for every startForeground call, so each newly prepared track replaces
     * the notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The start position in ms that callers reset after setPlaylist; playback starts from 0. */
    public int startIndex;

    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    /**
     * When set, setPlaylist starts playback at the playlist's current index if the service is
     * still Stopped.
     */
    private boolean autoStart;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;

    /** Called by a playlist manager; the screens hand the loaded playlist over themselves. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager; the screens hand the expanded playlist over themselves. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing is ignored because the player has not started yet.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        // With START_NOT_STICKY, a killed process does not bring the service back, so playback
        // stays stopped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Copies the service's state onto the new playlist, so its adapter draws the current
            // row correctly before the next state change.
            playlist.playbackState = state;
            if (autoStart && state == PlaybackState.Stopped) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The title of the track, or no_track before the first one. */
    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Stopped, with nothing playing or preparing. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // True only while a URL or LIVE track is actually playing. A paused or preparing remote
        // track does not count.
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // Sent at once with the requested ms, so listeners update without waiting for the
            // asynchronous seek to finish.
            broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Resumes a paused track; otherwise plays the track at index (the first one for -1). */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // A paused player is resumed in place only for the current index. Any other index prepares
        // a new track from its beginning.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Example: -1, meaning no TRACK_INDEX extra, becomes 0, the first track.
        playlist.setCurrentIndex(Math.max(index, 0));
        playCurrent();
    }

    private void playCurrent() {
        // Released first so that only one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            // No current item, for example in an empty playlist: playback ends and the service
            // stops itself.
            stop();
            return;
        }
        currentItem = item;
        nowPlayingText = item.title;
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                try {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    // Closed in finally, so the descriptor is released even when setDataSource
                    // throws.
                    file.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Asynchronous, so a network URL does not block the main thread. onPrepared or onError
            // continues the sequence.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle modes. If that leaves no
        // current item, playCurrent stops the service.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // true also removes the notification. A screen that is still bound keeps the service alive
        // after stopSelf until it unbinds.
        stopForeground(true);
        stopSelf();
    }

    private void fail() {
        stop();
        // Sent after stop(), so receivers see Stopped before the error.
        broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.reason_might_be_bad_file)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private static Intent broadcast(String action) {
        // Intent filters match all of an intent's categories, so receivers must list DEFAULT to
        // get these broadcasts.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Tapped, it opens the playlist's screen (the id is its class name) marked fromNotification. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras for each track.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
