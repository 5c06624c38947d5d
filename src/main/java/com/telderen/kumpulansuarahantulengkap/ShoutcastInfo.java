/*
 * An immutable snapshot of the status page's numbers and song title, all set once in the
 * constructor.
 */
package com.telderen.kumpulansuarahantulengkap;

/**
 * The status of a SHOUTcast v1 server, as its /7.html page gives it. empty() is the one instance
 * that stands for "no status": callers compare it with ==.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the stream is up. */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * The parameters follow the status line's order (current, status, peak, max, unique, bitrate,
	 * title), not the order the fields are declared in.
	 */
	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title becomes the empty string, so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
