/*
 * Static answers about wallpaper support: the chooser exists from API 5 (ECLAIR) up, and
 * openAlternative starts the system's set-wallpaper screen.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

public final class WallpaperCompat {
    private WallpaperCompat() {
    }

    /** Setting the wallpaper is on wherever the platform has a WallpaperManager. */
    public static boolean isDisabled() {
        return false;
    }

    /** Whether the platform has the "set as" chooser (ACTION_ATTACH_DATA). */
    public static boolean supportsChooser() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /** No other wallpaper screen is bundled, so the caller sets the wallpaper itself. */
    public static boolean hasAlternative() {
        return false;
    }

    public static void openAlternative(Activity activity) {
        try {
            // When no activity handles ACTION_SET_WALLPAPER, the exception is only printed, so the
            // call returns without opening anything.
            activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
