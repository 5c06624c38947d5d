package com.telderen.kumpulansuarahantulengkap;

/** Told of every state an AudioCacheMap sets for a key. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
