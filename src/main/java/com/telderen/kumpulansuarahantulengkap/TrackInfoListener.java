/*
 * Declares a single callback that is handed a TrackInfo.
 */
package com.telderen.kumpulansuarahantulengkap;

public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
