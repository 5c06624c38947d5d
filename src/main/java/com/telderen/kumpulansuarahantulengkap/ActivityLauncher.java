/*
 * Starts screens from a given activity without crashing when no installed app can handle the
 * intent.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /** Starts the screen; a screen that no app declares is not started. */
    public static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The failure is only logged, and the caller is not told that nothing started.
            e.printStackTrace();
        }
    }
}
