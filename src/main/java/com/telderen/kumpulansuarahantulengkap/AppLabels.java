/*
 * Resolves the app's display name, preferring the manifest label resource and falling back to
 * R.string.app_name when none is declared.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;

public final class AppLabels {
    private AppLabels() {
    }

    /** The resource id of the name the app goes by in share texts. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes != 0 ? context.getApplicationInfo().labelRes : R.string.app_name;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
