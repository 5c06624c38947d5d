/*
 * Holds one playlist track's text fields, its url and its TrackType, and carries them between
 * components as a Parcelable. Identity is decided by isSameTrack, which compares only source and
 * url, so two items with different titles but the same address count as the same track. The shared
 * EMPTY sentinel matches nothing, not even itself. writeToParcel and CREATOR must keep the same
 * field order, with the type stored by its enum name.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name inside the playlist's asset folder for a bundled
 * sound, or a network address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as the *_track_types arrays name it ("asset", "url", "live"). */
    public enum TrackType {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One shared instance returned by empty(). isSameTrack compares against it by reference, so a
     * fresh new AudioItem() is not treated as the sentinel.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    /**
     * Defaults to ASSET, so an item built with the no-argument constructor is a bundled file until
     * source is set.
     */
    public TrackType source = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String url, TrackType source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /** A sentinel that is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A network address worth sharing: bundled file names are not. */
    public boolean hasUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    /** Packaged under assets/ in the playlist's folder. */
    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A network address: a file that can be downloaded, or a live stream. */
    public boolean isRemote() {
        return !isAsset();
    }

    public boolean isSameTrack(AudioItem other) {
        // Example: two items with source URL and equal url strings match. If either url is null or
        // either side is EMPTY, the result is false.
        return other != null && other != EMPTY && this != EMPTY && source == other.source
                && url != null && url.equals(other.url);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // source must not be null here because name() is called on it. createFromParcel reads it
        // back with valueOf.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads title, description and url in the order they were written. source is passed as
            // null and set from the parcel below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
