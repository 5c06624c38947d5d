/*
 * As an IntentService it handles requests one at a time on a worker thread and stops itself when
 * the queue empties. load is also used by AudioCacheUpdater as a fallback when no map is
 * registered. The answer goes out through LocalBroadcastManager, so only receivers in this process
 * hear it.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files, registers the map under that name with
 * AudioCacheService and answers with AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR.
 * Every answer carries the FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Returns null when the file does not exist. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files directory and rejects
        // a name that contains a path separator.
        File file = context.getFileStreamPath(filename);
        // A missing file gives null rather than an exception, which lets the caller tell
        // FILE_NOT_FOUND apart from a read ERROR.
        if (!file.exists())
            return null;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            // Closing the outer stream also closes the buffered and file streams, even when
            // readFrom throws.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap cache = load(this, filename);
            if (cache == null) {
                result = "com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                // Registered before LOADED is sent, because the service takes the map from there.
                AudioCacheService.registerCache(filename, cache);
                result = "com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, because a filter that lacks
        // a category of the intent does not match it.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
