/*
 * Runs downloads end to end. A cache intent goes to AudioCacheService, which hands the fetch to
 * FileDownloader, which fetches from the local server. The tests then check the cache record and
 * its state, the file on disk, the server's hit count and the broadcasts both services send.
 * Cancels are delivered by calling FileDownloader.onStartCommand directly from inside a server
 * handler, so they arrive while a fetch is in flight or still waiting its turn.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** AudioCache.action.DOWNLOAD and FileDownloader's cancel, through the real services and a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends CacheServiceTest {
    /** FileDownloader's cancel for key, or of the action alone for null. */
    static Intent cancel(String key) {
        // The explicit component means only FileDownloader receives it.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, AppHost.app(), FileDownloader.class);
        if (key != null)
            cancel.putExtra(P + "extra.FROM_URI", key);
        return cancel;
    }

    @Test
    public void downloadFetchesTheTrackRecordsItSavesTheCacheAndAutoplays() throws IOException {
        byte[] body = bytes(5000);
        serve("/track.mp3", 200, "audio/mpeg", body);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Robolectric's default network counts as online, which a download depends on (see
        // offlineNothingIsQueued).
        assertTrue(ConnectivityChecker.isOnline());
        // The finished download is saved into this file, which is read back at the end.
        cache.setCurrentCache("audio_cache.dat");
        Intent intent = cacheIntent("DOWNLOAD");
        intent.putExtra(P + "extra.FROM_URI", url("/track.mp3"));
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // An immutable broadcast PendingIntent serves as the autoplay hook; sending it shows up
        // among the app's global broadcasts, not among the local ones in heard.
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(AppHost.app(), 0,
                new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        AppHost.app().startService(intent);
        AppHost.pump();

        CacheItem item = cache.getItem(url("/track.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(body, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(1, count("FileDownloader.broadcast.DOWNLOADING"));
        // The last PROGRESS reports the whole body, 5000 bytes.
        assertEquals(5000L, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(item.filePath, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("test.PLAY", shadowOf(AppHost.app()).getBroadcastIntents().get(0).getAction());
        // Reading the file fresh from disk shows the cache was saved, not only kept in memory.
        assertTrue(AudioCacheLoader.load(AppHost.app(), "audio_cache.dat").isDownloaded(url("/track.mp3")));
    }

    @Test
    public void aRecordedItemIsFetchedOnceUnlessOverwriteIsAsked() {
        serve("/track.mp3", 200, "audio/mpeg", bytes(100));
        String key = url("/track.mp3");
        send("DOWNLOAD", key, false);
        send("DOWNLOAD", key, false); // while the first one is pending
        AppHost.pump();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String firstPath = cache.getFilePath(key);
        // There was only one request, because the second DOWNLOAD found the first one already
        // pending.
        assertEquals(1, hits);

        send("DOWNLOAD", key, false);
        AppHost.pump();
        assertEquals(1, hits);
        // The third DOWNLOAD finds the record and answers ALREADY_IN_CACHE with the same path,
        // with the state READY and no fetch.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);
        assertEquals(firstPath, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Without a fetch the service never shows a foreground notification.
        assertNull(shadowOf(cache).getLastForegroundNotification());

        send("DOWNLOAD", key, true);
        AppHost.pump();
        assertEquals(2, hits);
        // Overwriting fetches again and stores the body at a new path.
        assertNotEquals(firstPath, cache.getFilePath(key));
        assertTrue(new File(cache.getFilePath(key)).exists());
    }

    @Test
    public void offlineNothingIsQueued() {
        serve("/track.mp3", 200, "audio/mpeg", bytes(100));
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        ConnectivityManager manager = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        send("DOWNLOAD", url("/track.mp3"), false);
        AppHost.pump();
        // Offline, the request is dropped: no hit, no record and no foreground notification.
        assertEquals(0, hits);
        assertFalse(cache.hasItem(url("/track.mp3")));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void anErrorAnswerOrAnHtmlPageEndsInError() {
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // No context matches /missing.mp3, so the server answers 404.
        send("DOWNLOAD", url("/missing.mp3"), false);
        AppHost.pump();
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(url("/missing.mp3"), error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/missing.mp3")).state);
        // No file is left at the item's path after an error.
        assertFalse(new File(cache.getFilePath(url("/missing.mp3"))).exists());

        // The page answers 200, but its text/html type is refused all the same.
        send("DOWNLOAD", url("/page.mp3"), false);
        AppHost.pump();
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/page.mp3")).state);
        assertFalse(new File(cache.getFilePath(url("/page.mp3"))).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        final String key = url("/long.mp3");
        final FileDownloader downloader = AppHost.service(FileDownloader.class);
        server.createContext("/long.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Announces 3 MiB but sends 1 MiB first and flushes it, so the worker is partway
                // through the download when the cancel arrives.
                exchange.sendResponseHeaders(200, 3 << 20);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[1 << 20]);
                out.flush();
                // The main thread takes the cancel while the worker is still fetching.
                downloader.onStartCommand(cancel(key), 0, 2);
                try {
                    out.write(new byte[2 << 20]);
                    exchange.close();
                } catch (IOException e) {
                    // the downloader hung up
                }
            }
        });
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        send("DOWNLOAD", key, false);
        AppHost.pump();
        // Only the presence of CANCELLED is checked, not how many were sent.
        assertTrue(count("FileDownloader.broadcast.CANCELLED") > 0);
        // The cancelled fetch is not also reported as an error.
        assertEquals(0, count("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(key).state);
        // No file remains at the item's path.
        assertFalse(new File(cache.getFilePath(key)).exists());

        // A cancel of the action alone is meant for any download.
        int cancelled = count("FileDownloader.broadcast.CANCELLED");
        downloader.onStartCommand(cancel(null), 0, 3);
        AppHost.pump();
        // It is answered with one more CANCELLED even though no download is running.
        assertEquals(cancelled + 1, count("FileDownloader.broadcast.CANCELLED"));
    }

    @Test
    public void aCancelledDownloadStillInTheQueueIsNeverFetched() {
        final String queued = url("/queued.mp3");
        final FileDownloader downloader = AppHost.service(FileDownloader.class);
        serve("/queued.mp3", 200, "audio/mpeg", bytes(100));
        server.createContext("/first.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The main thread takes the cancel while the queued download waits for this one.
                downloader.onStartCommand(cancel(queued), 0, 2);
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write(bytes(100));
                exchange.close();
            }
        });
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        send("DOWNLOAD", url("/first.mp3"), false);
        send("DOWNLOAD", queued, false);
        AppHost.pump();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url("/first.mp3")).state);
        // hits counts only serve contexts, so 0 shows /queued.mp3 was never requested; the
        // /first.mp3 handler is not counted.
        assertEquals(0, hits);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(queued).state);
        // The cache service holds no foreground notification afterwards.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        serve("/track.mp3", 200, "audio/mpeg", bytes(100));
        String key = url("/track.mp3");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.setCurrentCache("Audio604849_cache.dat");
        AppHost.pump();
        // The download starts while the screen's cache is current, and the switch comes before the
        // pump that completes it.
        cache.download(key);
        cache.setCurrentCache("audio_cache.dat");
        AppHost.pump();
        // Loaded from disk, the screen's saved cache holds the record, its state and its file.
        AudioCacheMap other = AudioCacheLoader.load(AppHost.app(), "Audio604849_cache.dat");
        assertTrue(other.isDownloaded(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(key));
        assertTrue(new File(other.getPath(key)).exists());
        // The DOWNLOADED broadcast names that same path.
        assertEquals(other.getPath(key), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }
}
