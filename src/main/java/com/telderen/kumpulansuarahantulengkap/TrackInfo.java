/*
 * Holds the artist, album and year tags read from a track.
 */
package com.telderen.kumpulansuarahantulengkap;

/** The tags of a track file; any of them may be empty. */
public class TrackInfo {
	public String artist, album, year;
}
