/*
 * Keeps one cache for the whole process, built from the application context. loadBitmap either
 * answers from the cache at once or decodes the asset on a worker thread. It then stores the
 * result and passes it to the listener on the main thread. The LRU cache is measured in kilobytes
 * and drops the least recently used images once their total passes its limit.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/** Decodes asset images off the main thread and keeps them in a memory cache. */
public class ImageCache {

    public interface LoadListener {
        void onBitmapLoaded(String assetPath, BitmapDrawable drawable);
    }

    private static ImageCache instance;

    private final Resources resources;
    private final AssetManager assets;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache(Context context) {
        resources = context.getResources();
        assets = context.getAssets();
        // The limit is one eighth of the heap limit, in KB. For example, a 256 MB heap gives
        // 268435456 / 1024 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // Sizes are in KB so they match the limit. A 1000x1000 ARGB_8888 bitmap uses
                // 4000000 bytes, which counts as 3906. Tiny or missing bitmaps count at least 1,
                // so every entry uses up some of the limit.
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // screen that first asked for it.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached image at once, or null after starting a load that hands the image to the
     * listener on the main thread.
     */
    public BitmapDrawable loadBitmap(final String assetPath, final LoadListener listener) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // THREAD_POOL_EXECUTOR lets several images decode in parallel rather than queue behind
        // each other.
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                InputStream in = null;
                // An IOException, or a stream BitmapFactory cannot decode, gives null. The finally
                // block closes the stream in every case.
                try {
                    in = assets.open(assetPath);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
                } catch (IOException e) {
                    return null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                // A failed load is not cached, so a later call tries again. The listener still
                // hears the null.
                if (drawable != null) {
                    cache.put(assetPath, drawable);
                }
                if (listener != null) {
                    listener.onBitmapLoaded(assetPath, drawable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Null here means the load is still running, not that it failed. The image arrives through
        // the listener.
        return null;
    }
}
