/*
 * Answers online and Wi-Fi questions from a static application Context, with both checks going
 * through the same active-network lookup.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that have no Context at hand. The application Context comes from the
 * first bound service (ServiceBinder); before that, no network is reported.
 */
public class ConnectivityChecker {

    private static Context context;

    static void setContext(Context service) {
        // Keeps the application Context rather than the service itself, so the static field does
        // not hold on to a service after it is destroyed.
        context = service.getApplicationContext();
    }

    /** Any connected network; downloads need it. */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** Connected through Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        // Until setContext has run, isOnline and isWifi both return false.
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
