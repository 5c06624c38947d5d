/*
 * Static access to playback settings. The class cannot be instantiated, and the context argument
 * is never read.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one kind of player, so there is no preference to read. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
