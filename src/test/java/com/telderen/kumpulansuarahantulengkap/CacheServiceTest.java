/*
 * Gives the cache and downloader tests a shared base. setUp wipes the static registries and the
 * broadcast manager, makes AsyncTasks run inline, records every cache and downloader broadcast in
 * heard, and starts an HTTP server on a free port. Subclasses then register paths with serve,
 * start cache actions with send or cacheIntent, pump the app, and read the outcome through count
 * and last.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The audio cache tests' ground: fresh static state, a local HTTP server on 127.0.0.1 and a
 * record of the cache's local broadcasts.
 */
public abstract class CacheServiceTest {
    /**
     * Prefix of every action and extra name that the cache and the downloader use.
     */
    static final String P = "com.telderen.kumpulansuarahantulengkap.";

    HttpServer server;
    /**
     * Counts requests to every path registered with serve; contexts created directly on server are
     * not counted.
     */
    int hits;
    final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Static state of an earlier test's application must not leak into this one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AppHost.class, "services")).clear();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        // A fresh broadcast manager drops the receivers an earlier test registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask work runs inline on the calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + action);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // Intents that carry the default category match this filter as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port, and url builds addresses from it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves body at path with the given status and content type, counting the requests. */
    void serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            hits++;
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sends a fixed length of body.length; with HttpServer a length of 0 means a chunked
            // reply instead.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    String url(String path) {
        return AppHost.url(server, path);
    }

    static Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, AppHost.app(), AudioCacheService.class);
    }

    static void send(String action, String key, boolean overwrite) {
        Intent intent = cacheIntent(action);
        intent.putExtra(P + "extra.FROM_URI", key);
        intent.putExtra(P + "extra.OVERWRITE", overwrite);
        AppHost.app().startService(intent);
    }

    int count(String action) {
        int n = 0;
        for (Intent intent : heard)
            n += intent.getAction().equals(P + action) ? 1 : 0;
        return n;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : heard)
            found = intent.getAction().equals(P + action) ? intent : found;
        // Keeps the latest match, or null when none was heard.
        return found;
    }

    /**
     * Fills size bytes with their own index cast to byte, so values wrap every 256: index 300
     * holds 44.
     */
    static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++)
            body[i] = (byte) i;
        return body;
    }
}
