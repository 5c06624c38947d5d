/*
 * Records what the cache knows about one track: a state, whether a file exists, its path and a
 * saved position.
 */
package com.telderen.kumpulansuarahantulengkap;

/** One entry of an AudioCacheMap: the cache state of a track URL and its downloaded file. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public CacheState state = CacheState.NONE;
    /** Set while the file at filePath holds the downloaded track. */
    public boolean downloaded;
    public String filePath = "";
    /** The saved playback position in ms. */
    public int progress;

    /** A fresh item with nothing recorded, for keys that have none. */
    public static CacheItem empty() {
        // Returns a new instance on every call, so a caller can change it without affecting other
        // empty entries.
        return new CacheItem();
    }
}
