/*
 * Holds a single constant, which PodcastPreferences always returns.
 */
package com.telderen.kumpulansuarahantulengkap;

/** How tracks are played: the app plays each one as it comes (PLAYER_TYPE extra 0). */
public enum PlayerType {
    STREAM
}
