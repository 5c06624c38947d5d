/*
 * A foreground IntentService that records a finished download in a cache map that is not the
 * active one. It finds the map in three steps, marks the entry as downloaded at its path, and
 * writes it through the shared, locked AudioCacheSaver.save. Every request extra is echoed back,
 * so the receiver can match the answer to its request.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (AUDIO_CACHE_FILENAME):
 * KEY becomes downloaded at PATH, and the file is saved. The answer,
 * AudioCacheUpdater.broadcast.SAVED or ERROR, carries all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, which asks for this on every start.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.KEY");
        String path = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.PATH");
        String result = "com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The map registered under that name, else the file, else a new map.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                cache = AudioCacheLoader.load(this, filename);
            if (cache == null)
                cache = new AudioCacheMap(null);
            // Path and flag are set before setState, so a status listener on a registered map
            // already sees them when it is told.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map is changed in place, so anyone holding that map sees the new entry
            // as well as the saved file.
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies AUDIO_CACHE_FILENAME, KEY and PATH back, so the receiver can tell which download
        // was recorded.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
