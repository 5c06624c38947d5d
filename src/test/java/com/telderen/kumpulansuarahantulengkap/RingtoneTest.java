/*
 * Launches Audio604849 with write-settings allowed, storage permission granted and storage
 * mounted. It then drives the long-press menu through TrackInfoDialogTest's helpers. Each test
 * checks the result in the RingtoneManager defaults, the MediaStore row, the started intent or the
 * latest toast. setsDefault covers the three sound types. The other tests each remove one
 * precondition (telephony, storage or permission) and expect a refusal toast with no default set.
 * The last test shows that a permission answer delivered to a recreated activity finds no track.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** Set as ringtone, notification or alarm sound, and share, from Audio604849's long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The controller is kept so a test can recreate the activity. screen keeps pointing at the
     * first instance even after recreate.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void grantAndMount() throws Exception {
        // The user has allowed this app to modify system settings and to write storage.
        AppOpsManager appOps = (AppOpsManager) AppHost.app().getSystemService(Context.APP_OPS_SERVICE);
        // Set through the AppOpsManager shadow so the app's write-settings check sees
        // MODE_ALLOWED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), AppHost.app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // noExternalStorageIsRefused later switches this to MEDIA_REMOVED after launch, so the app
        // checks storage only when an entry is clicked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The grants come before the launch, so the activity sees them from its first call.
        controller = AppHost.launch("Audio604849", null);
        screen = controller.get();
    }

    /**
     * Reads the private playlist field by reflection. Tests edit the returned item to change what
     * the menu will act on.
     */
    private AudioItem track(int position) {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        return playlist.getItem(position);
    }


    /** The middle tone chosen with label becomes the device's default of type, flagged in MediaStore. */
    private void setsDefault(int label, int type, String flag) throws Exception {
        // Row 1 is the middle tone of the asset playlist.
        TrackInfoDialogTest.choose(screen, 1, label);

        // The default URI is read back from the system setting for that type, then queried in
        // MediaStore for its title and its type flag.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        ContentResolver resolver = screen.getContentResolver();
        try (Cursor row = resolver.query(sound, new String[] { MediaStore.MediaColumns.TITLE, flag }, null, null, null)) {
            row.moveToFirst();
            assertEquals("Middle tone", row.getString(0));
            // A flag value of 1 means the row is marked as that kind of sound.
            assertEquals(1, row.getInt(1));
        }
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        // Compares the bytes behind the stored URI with the asset tone_middle.wav in the
        // playlist's folder, so the whole file must have been copied.
        assertArrayEquals(AppHost.read(screen.getAssets().open(playlist.folder + "/tone_middle.wav")),
                AppHost.read(resolver.openInputStream(sound)));
    }

    @Test
    public void ringtone() throws Exception {
        setsDefault(R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSound() throws Exception {
        setsDefault(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSound() throws Exception {
        setsDefault(R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void shareSendsTitleArtistAlbumYearAndUrl() throws Exception {
        AudioItem item = track(1);
        // With a URL source the share text ends with the URL. The expected text follows "Listening
        // to title (artist, album, year) url".
        item.source = AudioItem.TrackType.URL;
        item.url = "http://127.0.0.1/tones/tone_middle.wav";
        item.artist = "Ann";
        item.album = "Tones";
        item.year = "2024";
        TrackInfoDialogTest.choose(screen, 1, R.string.audio_context_menu_share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Middle tone (Ann, Tones, 2024) http://127.0.0.1/tones/tone_middle.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        // Track 2 becomes a live stream before the menu is opened, so the click reaches the app's
        // live-stream refusal.
        track(2).source = AudioItem.TrackType.LIVE;
        TrackInfoDialogTest.choose(screen, 2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // Null shows that no default sound was written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void ringtoneNeedsTelephony() throws Exception {
        // The menu is built while telephony is still present, so it still has the ringtone entry.
        // The phone type is removed afterwards, so the app's check at click time is what gets
        // tested.
        ListView menu = TrackInfoDialogTest.menu(screen, 0);
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoDialogTest.pick(menu, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Without telephony the menu offers no ringtone at all.
        menu = TrackInfoDialogTest.menu(screen, 0);
        // The menu built after the change must not contain the ringtone label in any of its rows.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            assertFalse(screen.getString(R.string.audio_context_menu_ringtone).equals(menu.getAdapter().getItem(i).toString()));
        }
    }

    @Test
    public void noExternalStorageIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoDialogTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void permissionGrantedAfterRotationFindsNoTrack() throws Exception {
        // Denying the permission makes the app ask for it, with request code 2, instead of acting.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrackInfoDialogTest.choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        // The pending track lives only in the old instance; the new one gets the answer.
        controller.recreate();
        // Runs the work queued by the new instance before the permission answer arrives.
        AppHost.pump();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant goes to controller.get(), the recreated instance, which never saw the chosen
        // track.
        controller.get().onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // screen is the old instance, but it reads the same string resources.
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
