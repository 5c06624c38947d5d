/*
 * Holds the download state of each URL for one cache file and defines that file's binary form.
 * Setters go through obtain, which records a key on its first write, while getters go through
 * getItem, which returns an unrecorded empty item for unknown keys, so reading never grows the
 * map. The file is a count followed by records, so writeTo and readFrom must stay in step field by
 * field. Only state changes reach the status listener; path, progress and download flag change
 * silently.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheItems of one cache file, keyed by track URL. The saver reads it on its own thread while
 * the service changes it, hence the concurrent map.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Assigned from outside; while it is null, state changes are not reported.
     */
    StatusListener statusListener;
    FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and records an empty item for an unknown key, so setters always have an item to
     * change; ConcurrentHashMap rejects a null key with NullPointerException.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** Records the key if it is new, and tells the status listener. */
    public void setState(String key, CacheItem.CacheState state) {
        obtain(key).state = state;
        // The listener runs after the state is stored, so a getState call from inside it already
        // sees the new value.
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The file path recorded for key, never null. The screens pass an item's filePath instead of
     * its URL; a string that is no key is such a path already and comes back unchanged.
     */
    public String getPath(String key) {
        // Examples: a null key gives "", a recorded URL whose filePath is null gives "", and an
        // unrecorded "/data/x.mp3" returns "/data/x.mp3".
        if (key == null)
            return "";
        CacheItem item = items.get(key);
        if (item == null)
            return key;
        return item.filePath != null ? item.filePath : "";
    }

    public void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * A path in getDirectory() named after the URL that neither exists nor is recorded for another
     * item, so the downloader, which never overwrites, always fetches into it.
     */
    public String createPath(String key) {
        // guessFileName takes the name from the URL's last path segment and falls back to a
        // generic name when there is none.
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        // Tries name, then 2_name, 3_name and so on: with song.mp3 on disk and 2_song.mp3 recorded
        // for another URL, the result is 3_song.mp3.
        for (int n = 2; file.exists() || isRecordedPath(file.getAbsolutePath()); n++)
            file = new File(getDirectory(), n + "_" + name);
        return file.getAbsolutePath();
    }

    private boolean isRecordedPath(String path) {
        // A linear scan over every item, so each candidate name costs one pass through the map.
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath))
                return true;
        }
        return false;
    }

    /**
     * The map has no Context, so the folder is the app's own one on external storage, where the
     * app needs no permission from API 19 on.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory()
                , "Android/data/com.telderen.kumpulansuarahantulengkap/files/audio_cache").getAbsolutePath();
    }

    /** The live item of key, or an empty one that is not recorded. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The empty item is not stored, so setting fields on it changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** Takes over every item of other; other's item wins where both have the key. */
    public void merge(AudioCacheMap other) {
        // The same CacheItem objects are shared, not copied, so later changes made through other
        // show here too; other's listeners are not taken over.
        items.putAll(other.items);
    }

    /** The cache file format, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. */
    void writeTo(DataOutputStream out) throws IOException {
        // Copying first keeps the written count equal to the number of records, even while another
        // thread adds or removes keys.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Stored by enum name, so renaming a CacheState constant makes older files fail to
            // load with an IOException.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            // A null path is written as "", so after a reload filePath is "" rather than null.
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // A loaded map starts with neither a delete nor a status listener.
        AudioCacheMap cache = new AudioCacheMap(null);
        // A zero or negative count yields an empty map, and a file that ends early throws
        // EOFException from the reads.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = CacheItem.empty();
            String key = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown cache state", e);
            }
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            // A key that appears twice keeps its last record.
            cache.items.put(key, item);
        }
        return cache;
    }
}
