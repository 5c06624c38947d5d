/*
 * A foreground IntentService that writes a registered cache map to disk. save is the writer of
 * cache files for this service and for AudioCacheUpdater, and its class-wide lock keeps the two
 * from interleaving writes to the same temporary file. NOTIFICATION_ID and buildNotification are
 * shared, so both services show the same ongoing notification.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME into that file of the app's files and answers with
 * AudioCacheSaver.broadcast.SAVED or ERROR, carrying the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /** The foreground notification of the saver and the updater. */
    static final int NOTIFICATION_ID = 6048;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shown while the saver or the updater runs in the foreground, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        // The channel id must equal the id that AudioCacheService registers for its channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Written to a temporary file first, so a failed save leaves the last good file. Synchronized,
     * because the saver and the updater may write the same file.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary name is fixed for each target file, so two writers would share it without
        // the lock.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            cache.writeTo(out);
        } finally {
            // Closed before the rename so the buffered bytes reach the temp file; if writeTo
            // throws, the rename is skipped and the previous file stays as it was.
            out.close();
        }
        // A false result becomes an IOException, so the service answers ERROR, and the .tmp file
        // is left in place.
        if (!temp.renameTo(file))
            throw new IOException("Cannot write " + file);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, which asks for this on every start.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // The base class queues the intent for onHandleIntent and stops the service once the queue
        // drains, which also ends the foreground state.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
        String result = "com.telderen.kumpulansuarahantulengkap.AudioCacheSaver.broadcast.SAVED";
        try {
            // The map is taken from AudioCacheService's registry; saving without a registered map
            // answers ERROR instead of writing an empty file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                throw new IOException("No cache registered as " + filename);
            save(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.telderen.kumpulansuarahantulengkap.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
