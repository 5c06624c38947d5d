/*
 * Exercises the cache's delete, save and load paths against real AudioCacheService instances. Each
 * test starts requests through intents or direct calls, then pumps the app so background work and
 * local broadcasts finish before anything is asserted. Files are checked on disk, and broadcasts
 * through the receiver that CacheServiceTest registers. A process restart is imitated by
 * destroying the service and clearing the static registries by reflection.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/** AudioCache.action.DELETE, SAVE_CACHE and LOAD_CACHE, and loadAndMerge, through the real services. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest extends CacheServiceTest {
    /**
     * A key that is only ever recorded, never served or downloaded.
     */
    static final String KEY = "http://127.0.0.1:9/stored.mp3";

    /**
     * Returns the full URL, which is also the cache key, once the 100-byte download has finished.
     */
    String download(String path) {
        serve(path, 200, "audio/mpeg", bytes(100));
        send("DOWNLOAD", url(path), false);
        AppHost.pump();
        return url(path);
    }

    @Test
    public void deleteRemovesTheCachedFileAndItsRecordOrSaysWhyNot() throws IOException {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String key = download("/track.mp3");
        String path = cache.getFilePath(key);
        send("DELETE", key, false);
        AppHost.pump();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(key));
        // The record stays in the cache at READY, while isCached turns false.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));

        String stuck = download("/stuck.mp3");
        File file = new File(cache.getFilePath(stuck));
        // a folder with content in the file's place cannot be deleted
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        send("DELETE", stuck, false);
        AppHost.pump();
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(stuck, error.getStringExtra(P + "extra.FILE"));
        assertEquals(AppHost.app().getString(R.string.unable_to_delete_file, file.getPath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the item counted as cached.
        assertTrue(cache.isCached(stuck));

        // The service leaves before the background delete reports back.
        String gone = download("/gone.mp3");
        File goneFile = new File(cache.getFilePath(gone));
        cache.deleteItem(gone);
        // onDestroy comes before the pump, so the finished delete must still remove the file and
        // broadcast DELETED.
        cache.onDestroy();
        AppHost.pump();
        assertFalse(goneFile.exists());
        assertEquals(goneFile.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void theSavedCacheIsSavedOnlyIfChangedAndReadBack() {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.setCurrentCache("audio_cache.dat");
        cache.setItemState(KEY, CacheItem.CacheState.STOPPED);
        Intent save = cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        AppHost.app().startService(save);
        AppHost.pump();
        // The second save finds nothing changed, so only one SAVED broadcast follows.
        AppHost.app().startService(save);
        AppHost.pump();
        assertEquals(1, count("AudioCache.broadcast.SAVED"));

        // The next process: a new service and no registered maps.
        cache.onDestroy();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AppHost.class, "services")).clear();
        // Clearing this leaves the file on disk as the only source of the state checked below.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        AudioCacheService next = AppHost.service(AudioCacheService.class);
        AppHost.app().startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        AppHost.pump();
        next.setCurrentCache("audio_cache.dat"); // takes the loaded map
        assertEquals(CacheItem.CacheState.STOPPED, next.getItem(KEY).state);
    }

    @Test
    public void aScreensOwnCacheFileIsMergedOnceAndDeleted() {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.setCurrentCache("Audio604849_cache.dat");
        cache.setItemState(KEY, CacheItem.CacheState.STOPPED);
        cache.setCurrentCache("audio_cache.dat"); // saves the screen's file
        AppHost.pump();
        // KEY was recorded in the screen's cache, so the cache switched to does not hold it.
        assertFalse(cache.hasItem(KEY));

        cache.loadAndMerge("Audio604849_cache.dat");
        cache.loadAndMerge("Audio604851_cache.dat"); // no such file
        AppHost.pump();
        // Merging copies the screen's STOPPED record into the current cache and deletes the
        // screen's file, and the missing file is passed over without failing.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(KEY).state);
        assertFalse(AppHost.app().getFileStreamPath("Audio604849_cache.dat").exists());

        // both files are remembered as gone: no loader is started again
        cache.loadAndMerge("Audio604849_cache.dat");
        cache.loadAndMerge("Audio604851_cache.dat");
        // Nothing is waiting to be started, so neither call started a service.
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
    }
}
