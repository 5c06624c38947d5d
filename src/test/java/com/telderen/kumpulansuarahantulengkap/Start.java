/*
 * Launches the activity named by the screen system property and prints the launcher list, the
 * activity's class, its title and every text in its view tree. It is for looking at a screen by
 * hand and asserts nothing.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric as a launcher would. mvn -q test -Dtest=Start -Dscreen=NAME
 * starts the launcher activity NAME (default: the first) and prints its title and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen");
        // An unset or empty property passes null, so AppHost.launch falls back to its default
        // activity.
        Activity activity = AppHost.launch(screen == null || screen.isEmpty() ? null : screen, null).get();
        System.out.println("Launcher screens: " + AppHost.launcherActivities());
        System.out.println("Started " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
