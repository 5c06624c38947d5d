/*
 * Keeps the tracks in a list with a current index and moves through them under the shuffle and
 * repeat modes. PlaylistBuilder turns parallel string arrays into a Playlist. PlaylistLoader
 * restores a playlist from JSON by calling load and then readPlaylist, or writes one with save.
 * Each helper has a volatile state that another thread may set to cancelled. build and
 * readPlaylist check that state between tracks and then return null instead of a partial playlist.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one audio screen, in play order, with the current track and the play modes. The
 * id is the owner screen's class name; the name is the playlist's key, which is also the asset
 * folder of its bundled sounds.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is the user's next; COMPLETED is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String description;
    public String category;
    public String author;
    public String version;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Copied in from the builder or from the file and written back by save. Nothing in this class
     * reads it.
     */
    public int trackPosition;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Always -1 (no current track) or a valid index of items. Every method that sets it either
     * checks the range or takes the value from the list itself.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any out-of-range value, such as 5 on a 3-track list, clears the current track instead of
     * throwing.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether index is the track being played. */
    public boolean isCurrentIndex(int index) {
        // Passing -1 always gives false, so having no current track never counts as playing index
        // -1.
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        // A null url matches nothing, because the loop condition stops at once. When several
        // tracks share a url, the first one wins.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the same owner id, whichever copy holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * Compares the two lists position by position with AudioItem.areSameTrack. The same tracks in
     * another order, or a different count, give false.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a new random order; the current track stays current. */
    public void shuffle() {
        // Finding the current track again after the shuffle gives its new index. With no current
        // track, current is null and the index stays -1, since items never holds null.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        currentIndex = items.indexOf(current);
    }

    /** Goes one track back; before the first, ALL_TRACKS goes to the last one. */
    public void previous() {
        // With 3 tracks, index 2 goes to 1. At 0, ALL_TRACKS wraps to 2 and any other mode stays
        // at 0. From -1 the same two branches apply, so the list starts at the last or the first
        // track. An empty list stays at -1.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            setCurrentIndex(0);
        }
    }

    /**
     * Goes to the next track. A completed track plays again under ONE_TRACK. Past the last track
     * ALL_TRACKS starts over (in a new order when shuffling), and otherwise the list ends with no
     * current track.
     */
    public void advance(AdvanceReason reason) {
        // Only a completed track repeats. A manual next under ONE_TRACK moves on just as it does
        // under OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // From -1 this starts at track 0. With 3 tracks under OFF, index 2 gives -1 and the list
        // ends. Under ALL_TRACKS, index 2 wraps to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The order is reshuffled only on this wrap. Index 0 is set after the shuffle, so
                // the first track of the new order plays next.
                Collections.shuffle(items);
            }
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Whether a screen's tracks go through its playlist manager (load, expand, save) rather than
     * being built on the spot: true when a bundled asset is among them.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(trackFilesArrayRes);
        // The arrays are paired by position up to the shorter one. An ASSET entry with an empty
        // file name does not count, and a type name TrackType does not know throws
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.ASSET && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** A playlist holds all its tracks once built, so there is nothing left to load. */
    public static void ensureLoaded() {
    }

    static AudioItem.TrackType parseType(String type) {
        // Trimmed and upper-cased with Locale.US, so " asset" gives ASSET whatever the device
        // language is.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /**
     * Builds a playlist from the four parallel track arrays. A screen builds it directly; a
     * playlist manager builds it on its worker thread, where cancel() may come from the main
     * thread.
     */
    public static class PlaylistBuilder {
        /**
         * build moves the state from PENDING to RUNNING to FINISHED. cancel moves it to CANCELLED
         * from any state except FINISHED.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2, CANCELLED = 3;

        public String key;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String category;
        public String author;
        public String version;
        /**
         * With the default of -1, a built playlist has no current track. An out-of-range index
         * also ends up as -1 through setCurrentIndex.
         */
        public int trackIndex = -1;
        public int trackPosition;

        private final List<String[]> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel on the main thread is seen by the loop in build on the worker
         * thread without any locking.
         */
        private volatile int state = PENDING;

        /**
         * Leaves key and ownerClassName null. The context is not used.
         */
        public PlaylistBuilder(Context context) {
        }

        /** For a playlist manager: the id and name of the playlist to expand. */
        public PlaylistBuilder(String id, String name) {
            ownerClassName = id;
            key = name;
        }

        public PlaylistBuilder withTrackResources(Context context, int filesArr, int titlesArr,
                                                  int descriptionsArr, int typesArr) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArr), resources.getStringArray(titlesArr),
                    resources.getStringArray(descriptionsArr), resources.getStringArray(typesArr));
        }

        /**
         * Adds one row per file, so the other arrays must be at least as long as files or an
         * ArrayIndexOutOfBoundsException is thrown. Rows from several calls are kept in call
         * order.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                // Each row is stored as file, title, description, type. build reads the row back
                // by these indexes.
                tracks.add(new String[] { files[i], titles[i], descriptions[i], trackTypes[i] });
            }
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // A builder cancelled before build starts returns null without doing any work.
            if (state == CANCELLED) {
                return null;
            }
            state = RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = key;
            playlist.folder = key;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.trackPosition = trackPosition;
            // Checked before each track, so a cancel during a long list stops at the next track
            // and the partial playlist is dropped.
            for (String[] track : tracks) {
                if (state == CANCELLED) {
                    return null;
                }
                // The AudioItem constructor takes title, description, file and type, in a
                // different order from the stored row.
                playlist.items.add(new AudioItem(track[1], track[2], track[0], parseType(track[3])));
            }
            playlist.setCurrentIndex(trackIndex);
            state = FINISHED;
            return playlist;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public void cancel() {
            // After FINISHED, cancel does nothing, so a playlist already returned stays valid. In
            // any other state it stops the current build or the next one.
            if (state != FINISHED) {
                state = CANCELLED;
            }
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files: load reads the header with the
     * save time, readPlaylist the tracks.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from outside. finish and fail never overwrite that value. load returns
         * without reading when the state is already cancelled, but save sets RUNNING whatever the
         * state was.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** The save time, in ms since the epoch. */
        public long timestamp;

        /**
         * Null from the no-argument constructor, which can only load. save reads its fields.
         */
        private final Playlist toSave;
        /**
         * Set by a successful load and read by readPlaylist, so load must succeed before
         * readPlaylist is called.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The whole file is collected in memory before it is parsed.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // getLong throws when timestamp is missing or not a number. load therefore checks
                // the header and also keeps the parsed object for readPlaylist.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                fail();
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type. The state becomes FAILED unless the loader was cancelled.
                throw new IOException(fileName + ": " + e.getMessage());
            } catch (IOException e) {
                fail();
                // A FileNotFoundException passes through unchanged, so a missing file can be told
                // apart from a broken one.
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist playlist = new Playlist();
                // A missing key gives null. save leaves out every null field, so null values
                // survive the round trip.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.description = json.optString("description", null);
                playlist.category = json.optString("category", null);
                playlist.author = json.optString("author", null);
                playlist.version = json.optString("version", null);
                playlist.folder = json.optString("folder", null);
                // The modes are required and must match an enum name exactly. An unknown name
                // throws IllegalArgumentException, which is turned into an IOException below.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.trackPosition = json.optInt("trackPosition");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // Returns null while leaving the state CANCELLED, and the tracks read so far
                    // are dropped.
                    if (state == LoadState.CANCELLED) {
                        return null;
                    }
                    JSONObject o = array.getJSONObject(i);
                    // source is required and must name a TrackType. All the other item fields are
                    // optional.
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.optString("url", null), AudioItem.TrackType.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    playlist.items.add(item);
                }
                // A missing currentIndex, or one past the tracks that were read, leaves no current
                // track.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                finish();
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException(e.getMessage());
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // A new save time is written on every save, and load reads it back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                // On Android, JSONObject.put with a null value leaves the key out of the file.
                json.put("id", toSave.id);
                json.put("name", toSave.name);
                json.put("description", toSave.description);
                json.put("category", toSave.category);
                json.put("author", toSave.author);
                json.put("version", toSave.version);
                json.put("folder", toSave.folder);
                json.put("shuffleMode", toSave.shuffleMode.name());
                json.put("repeatMode", toSave.repeatMode.name());
                json.put("trackPosition", toSave.trackPosition);
                json.put("currentIndex", toSave.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : toSave.items) {
                    // put returns the object itself, so each item is built in one chain.
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("source", item.source.name()));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of this name among the app's own files.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    // The file is opened only after the whole JSON is built, so a JSONException
                    // leaves an existing file untouched.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private void finish() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.FINISHED;
            }
        }

        private void fail() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.FAILED;
            }
        }
    }
}
