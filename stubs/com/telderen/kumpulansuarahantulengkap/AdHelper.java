// Stand-in for the app's ad service (banner ads in the screens' contentAdLayout). The ad network is
// not included: this loads no ad and leaves the ad layout empty.
package com.telderen.kumpulansuarahantulengkap;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into adLayout (which may be null); loads none. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the loaded ads; there are none. */
    public static void refreshAds() {
    }
}
