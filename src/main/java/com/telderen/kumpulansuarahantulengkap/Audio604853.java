package com.telderen.kumpulansuarahantulengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

//
// Audio player screen with a playlist of tracks.
//
public class Audio604853 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.PlaylistItemListener,
        AudioListAdapter.PlaylistContextMenuListener
{
    /**
     * One checker is held statically and so is shared by every instance of this screen;
     * isParentReachable() passes it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Listener for taps on a track.
    //
    @Override
    public final void onPlaylistItemClick(int position)
    {
        // A negative position, such as -1 for a row that no longer has an adapter position, is
        // ignored so that playTrackAt() and the playlist's current index are left untouched.
        if (position < 0) return;

        // playTrackAt() moves the playlist's current index first and only then asks the service to
        // play; with no connected service the index still changes but nothing plays.
        playTrackAt(position);

        // Analytics.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item stores the action in its group id and the track position in its item id, and
     * onContextItemSelected() reads both back. For example, a long press on row 3 with every flag
     * on and a phone present adds items with groups 6, 1, 2, 3 and 4, all with item id 3.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position)
    {
        // Build the context menu for a track.
        // This listener method is called from the view holder.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        // A valid index can still give a null item; the menu then gets the generic header and no
        // track-info entry, although the set-as and share entries are still added.
        AudioItem item = playlist.getItem(position);

        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        } else {
            menu.setHeaderTitle(item.title);

            // Item to view track information.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry needs both the flag and a phone; hasPhoneService() also answers true
        // when no TelephonyManager is available, so the entry shows on such devices.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //
    // Listener for the ActivityCompat#requestPermissions() method.
    //
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Request codes 1 to 3 are the operation codes passed to requestPermissions.
        // An interrupted request delivers an empty grantResults array, which counts as a denial.
        switch (requestCode) {
            case 1: {
                // WRITE_EXTERNAL_STORAGE permission for the ringtone menu item.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was stored by requestSetAsWithPermission() before the
                    // request, so it names the track the user chose even though the permission
                    // dialog ran in between.
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // WRITE_EXTERNAL_STORAGE permission for the notification sound menu item.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // WRITE_EXTERNAL_STORAGE permission for the alarm sound menu item.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                // Request codes other than 1 to 3 belong to the superclass and are passed through
                // unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset.
        pendingPermissionRequest = -1;
        // The pending fields are cleared after every result, including denials and codes handled
        // by the superclass, so a later unrelated callback can never start a set-as operation for
        // a stale track.
        pendingTrackIndex = -1;
    }

    //
    // Listener for request to modify system settings used after returning from a system settings screen.
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the one given to startActivityForResult() in
        // requestWriteSettingsPermission(). The result code is not consulted; canWriteSettings()
        // reads the real permission state after the settings screen closes.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Granted permission.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    // With settings access granted the flow continues to the storage permission
                    // step, which either runs the operation at once or keeps the pending fields
                    // for onRequestPermissionsResult().
                    requestSetAsWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }

            } else {
                // Permission was not granted.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, including code 50, after this screen has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // pendingPermissionRequest is the request ID of the operation to use after permission is granted.
    //
    private int pendingPermissionRequest = -1;

    //
    // pendingTrackIndex is the track to use after permission is granted.
    //
    private int pendingTrackIndex = -1;

    //
    // requestWriteSettingsPermission() may show the Modify System Settings screen.
    //
    private void requestWriteSettingsPermission(int operationRequestId, int trackIndex)
    {
        // The operation and track are stored before the dialog opens, because the answer arrives
        // later in onActivityResult() and must know which set-as action and which track to resume.
        pendingPermissionRequest = operationRequestId;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        // The same click listener serves both buttons, so the switch on which separates OK from
        // Cancel; the cancel listener covers the back key and taps outside the dialog.
        showConfirmDialog(message,

            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Open the Modify System Settings screen.
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                .setData(Uri.parse("package:" + "com.telderen.kumpulansuarahantulengkap"));

                            // The settings screen opens for this package only; its return is
                            // handled under request code 50 in onActivityResult().
                            startActivityForResult(i, 50);
                            break;
                        }

                        // Cancel, or any button other than OK, drops the pending operation so a
                        // later return from settings cannot resume it.
                        default: {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Allow back-out to cancel.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    //
    // requestSetAsWithPermission() handles saving a file to external storage
    // for the items in the context menu, asking for permission when needed.
    //
    private void requestSetAsWithPermission(int operationRequestCode, int trackIndex)
    {
        // Stored now so that the permission callback can find the track; when the permission is
        // already held they are cleared again below before returning.
        pendingPermissionRequest = operationRequestCode;
        pendingTrackIndex = trackIndex;

        // Make sure that the user hasn't turned off permission to write to external storage.
        int permissionStatus = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Operation codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code
        // starts nothing, but the pending fields are still cleared.
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            switch (operationRequestCode) {
                case 1:
                    startSetAsService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetAsService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetAsService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            return;
        }

        // Ask to use the external storage.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The rationale branch runs when the user has denied the storage permission before;
            // the dialog's OK button then makes the real request, and its result comes back
            // through onRequestPermissionsResult() under the same operation code.
            String message = getString(R.string.file_save_permission_request);

            showConfirmDialog(message,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field, which still holds
                                // operationRequestCode unless another set-as request replaced it
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Audio604853.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            // Any other button value is treated like Cancel and drops the pending
                            // operation.
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Allow back-out to cancel.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });

        } else {
            // No reason to show a rationale. Just request the permission.
            ActivityCompat.requestPermissions(this,
                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                operationRequestCode);
        }
    }

    //
    // Listener for the context menu.
    //
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track position set in onCreatePlaylistContextMenu, and the group
        // id picks the action. An id of -1 is no track position and goes to the superclass.
        int itemID = menuItem.getItemId();
        // The item id carries the track position set in onCreatePlaylistContextMenu(); an id of -1
        // carries no track position and is left to the superclass.
        if (itemID == -1) return super.onContextItemSelected(menuItem);

        // Each case that handles its group returns true. A set-as or share group whose flag is off
        // breaks out of the switch and still reaches the final return true, so the selection is
        // consumed without any action.
        switch (menuItem.getGroupId()) {
            case 6: {
                // Track info.
                if (playlist != null) {
                    // pendingItem is set before showDialog() because onPrepareDialog() for the
                    // progress dialog reads it to choose and start a loader; with no playlist or a
                    // null item nothing is shown.
                    AudioItem item = playlist.getItem(itemID);

                    if (item != null) {
                        item.source.isLive();

                        pendingItem = item;
                        showDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                    }
                }

                return true;
            }

            // Ringtone: without the Modify System Settings right the flow first detours through
            // requestWriteSettingsPermission(), which resumes at requestSetAsWithPermission() via
            // onActivityResult() once access is granted.
            case 1: {
                if (!ringtoneMenuEnabled) break;

                if (canWriteSettings()) {
                    requestSetAsWithPermission(1, itemID);

                } else {
                    requestWriteSettingsPermission(1, itemID);
                }

                return true;
            }

            // Notification sound follows the same two-step permission path as the ringtone, with
            // operation code 2.
            case 2: {
                if (!notificationMenuEnabled) break;

                if (canWriteSettings()) {
                    requestSetAsWithPermission(2, itemID);

                } else {
                    requestWriteSettingsPermission(2, itemID);
                }

                return true;
            }

            // Alarm sound follows the same two-step permission path, with operation code 3.
            case 3: {
                if (!alarmMenuEnabled) break;

                if (canWriteSettings()) {
                    requestSetAsWithPermission(3, itemID);

                } else {
                    requestWriteSettingsPermission(3, itemID);
                }

                return true;
            }

            case 4: {
                if (!shareMenuEnabled) break;

                // The text starts empty; with no playlist or no item an error toast is shown and
                // nothing is shared.
                String text = "";

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemID);

                    if (item != null) {
                        // Use "Listening to <title>".
                        text = buildNowPlayingText(item);

                        // buildNowPlayingText() always formats its base into the listening_to
                        // string, so this fallback to the app label applies only when that
                        // formatted result comes out empty.
                        if (text.length() == 0) {
                            // Use "Listening to" and the label.
                            text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                        }

                        // Create the intent.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);

                        startActivity(intent);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            // The download-and-play request builds two pending intents: a PLAY intent for
            // AudioService carrying the track index, player type 0, playlist id, manager prefix
            // and title, and inside it a LOAD pending intent so the service can reload the saved
            // playlist file before playing.
            case 11: {
                // Download with URI and autoplay.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemID);

                    // Only remote items that are not live streams are downloaded; a local or live
                    // item makes this case do nothing and still consume the selection.
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        // Request codes come from IdGenerator so that each pending intent gets its
                        // own code, since the system can return an existing PendingIntent for a
                        // matching code and intent.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;

                        // Create the playback intent (play a track on completion of the download).
                        Intent playbackIntent = new Intent("com.telderen.kumpulansuarahantulengkap.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX", itemID);
                        playbackIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playbackIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_ID", list.id);
                        }

                        playbackIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio604853_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TITLE", title);
                        }

                        // Add the load intent used by the audio service to reload the playlist.
                        Intent loadIntent = Audio604853_PlaylistManager.createLoadIntent(this, "Audio604853_playlist.json");

                        int loadCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                        playbackIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Get the pending intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);

                        // If no pending intent is available an error is shown and no download
                        // starts, because the cache service would then have nothing to fire on
                        // completion.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carrying the URL, the autoplay flag and the same pending intent starts
                        // the cache service, which can then start playback itself.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.url, false, true, pendingIntent);

                        } else {
                            Intent i = new Intent("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", item.url);
                            i.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", true);
                            i.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }

                        // Analytics.
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }

            // Cancelling needs a bound cache service; there is no intent fallback here, so without
            // a binding nothing is cancelled.
            case 13: {
                // Cancel a download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemID);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }

                return true;
            }

            // Download only: the same remote and not-live rule as group 11, but no playback intent
            // is built and the AUTOPLAY extra is false.
            case 12: {
                // Download without playback.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemID);

                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url);

                        } else {
                            // Create and start the cache service as needed.
                            Intent i = new Intent("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", item.url);
                            i.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }

                return true;
            }

            // Deleting a cached item has no remote or live check; a bound cache service is called
            // directly, otherwise a DELETE intent starts the service.
            case 19: {
                // Delete a cached item.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemID);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.url);

                        } else {
                            Intent i = new Intent("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", item.url);
                            startService(i);
                        }
                    }
                }

                return true;
            }

            // Groups 14 and 15 both simply play the chosen track.
            case 14:
            case 15: {
                playTrackAt(itemID);

                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service plays this same playlist and the chosen
                    // item is current. Any other item is ignored, though the selection is still
                    // consumed.
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID));

                    if (isCurrent) {
                        // startIndex is reset to 0 and auto-start turned off before the pause is
                        // sent, the same pattern used whenever this screen hands the service a
                        // command.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;
            }

            // Stop follows the same rule as pause: only the current item on the playlist the
            // service is playing is acted on.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID));

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;
            }

            // Restart from the beginning: the service seeks to 0 only for the current item, while
            // the stored cache progress of any chosen item is reset whenever the cache service is
            // bound; the list is redrawn if either change happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID));

                    if (isCurrent) {
                        // Reset the track on the audio service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                    }

                    // getUrl() gives the URL under which the cache service keys this item's
                    // progress.
                    String uri = playlist.getUrl(itemID);

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(uri, 0);
                    }

                    if (isCurrent || audioCacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Builds the share text from the item's title, artist, album, year and URL. For example, title
     * "T", artist "A" and album "B" give "T (A, B)", followed by a space and the URL when hasUrl()
     * is true; album "B" with a year and no artist gives "T (B, year)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Create the base text to use when sharing.
        String base = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a title alone stays plain, as "T".
                boolean useSeparator = (hasArtist || hasAlbum || hasYear);

                base = item.title;

                if (useSeparator) {
                    base += " (";
                }

                if (hasArtist) {
                    base += item.artist;

                    if (hasAlbum) {
                        base += ", " + item.album;
                    }

                    if (hasYear) {
                        base += ", " + item.year;
                    }

                } else if (hasAlbum) {
                    base += item.album;

                    if (hasYear) {
                        base += ", " + item.year;
                    }

                } else if (hasYear) {
                    base += item.year;
                }

                if (useSeparator) {
                    base += ")";
                }

                // Append the URL if present.
                if (item.hasUrl()) {
                    // The base is never empty at this point because the title is non-empty, so the
                    // URL is always preceded by one space.
                    if (base.length() > 0) {
                        base += " ";
                    }

                    base += item.url;
                }

            } else {
                // With no title the base is the URL alone, with no parentheses; a null item or an
                // item with neither title nor URL leaves the base empty before formatting.
                boolean hasText = (item.url != null && item.url.length() > 0);

                if (hasText) {
                    base = item.url;
                }
            }
        }

        // Create the text to share.
        return getString(R.string.listening_to, base);
    }

    //
    // Listener for menu item "Track Info".
    //

    // The item to get information for.
    AudioItem pendingItem;

    // The task that is getting the metadata/track info.
    TrackInfoLoader pendingTask;

    // Last bad URL for metadata/track info loaded. This prevents
    // repeat requests for URLs that do not support metadata.
    volatile String lastBadUrl;

    /**
     * Called from the loader callbacks, which may run off the main thread, so the dialog work is
     * posted to handler; the Handler is created with the activity and so runs the posted work on
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackData)
    {
        // Clearing pendingTask and pendingItem at once means onSaveInstanceState() stops saving
        // the item, so a recreated screen does not start the loader a second time.
        pendingTask = null;
        pendingItem = null;
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                // The progress dialog is removed rather than dismissed, so the managed instance is
                // discarded and not restored when the activity is recreated.
                removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);

                String shoutcastInfo = "";

                // Compared by reference. The ShoutcastInfo.empty() passed on errors and for known
                // bad URLs shows only the item title and no stream block.
                if (trackData != null && trackData != ShoutcastInfo.empty()) {
                    // The platform line separator joins the title and the status lines.
                    String newline = System.getProperty("line.separator");

                    // With a song title the dialog title becomes the item title, a blank line and
                    // the song, for example "Radio X", an empty line, then "Tune"; without one it
                    // is just the item title.
                    boolean hasTitle = (trackData.getSongTitle().length() > 0);

                    trackInfoTitle = (hasTitle) ? item.title + newline + newline + trackData.getSongTitle() : item.title;

                    // The stream block is five lines: online or offline depending on whether
                    // online is non-zero, current and unique listeners, peak listeners, maximum
                    // listeners and bitrate.
                    shoutcastInfo = getString(((trackData.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, trackData.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, trackData.bitrate);

                } else {
                    trackInfoTitle = item.title;
                }

                // Artist, album and year are emptied, so onPrepareDialog() hides those three
                // sections and only the title, stream block and description can appear.
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A freshly loaded dialog starts scrolled to the top; only a restored dialog
                // reuses a saved scroll position.
                trackInfoScrollY = 0;

                // onPrepareDialog() fills the dialog views only while this flag is true, and it is
                // saved in the instance state so the dialog is refilled after recreation.
                showingTrackInfo = true;

                showDialog(ID_TRACK_INFO_DIALOG);

                differsFromLastBad(item.url);
            }
        });
    }

    // Returns true if <url> is different than the last bad URL
    // that has no metadata.
    private boolean differsFromLastBad(String url)
    {
        // A null URL answers false, so a live item without a URL is handled like a known bad URL
        // and gets no loader. For example, with lastBadUrl "u", the URL "u" answers false and "v"
        // answers true.
        return (url != null && !url.equals(lastBadUrl));
    }

    // Local broadcast receivers for status messages from the services.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while its receiver is registered; onStart() creates and
     * registers it and onStop() unregisters it and sets it back to null, so the null checks
     * prevent a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Registered in onStart() for the RINGTONE_SET and ERROR actions of SetRingtoneService;
     * onReceive() changes no state and shows nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get information about the broadcast action.
            String action = intent.getAction();

            // Ringtone now set or error; nothing is reported.
            if (!"com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //
    // Brings the playlist on the audio service in line with a loaded playlist.
    //
    private void synchronizeServicePlaylist(Playlist loadedList)
    {
        // Called after the shown playlist has been replaced by a loaded one; with no service or no
        // list there is nothing to align.
        if (audioService == null || loadedList == null) return;

        // A service with no playlist skips the index matching and simply takes the loaded list at
        // the end.
        Playlist audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null) {
            // ensureLoaded() is called before any of the comparisons below.
            Playlist.ensureLoaded();

            // Because callers assign playlist = loadedList before calling, this asks whether the
            // service already holds the loaded object itself; if so only the playback state is
            // copied. A different object that is not the same playlist makes the method return and
            // leaves the service on its own list.
            if (!audioPlaylist.isSameInstance(playlist)) {
                if (!audioPlaylist.isSamePlaylist(loadedList)) {
                    return;
                }

                // Get the index matching the item on the playlist.
                // If the audio service has no current index, use its
                // inferred item.
                int index = audioPlaylist.getCurrentIndex();

                // The service's index is kept only when it exists and its item is the same track
                // as the service's current item; otherwise the current item is looked up in the
                // loaded list, first by object and then by URL. For example, a current item whose
                // URL now sits at position 6 gives index 6.
                if (index == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        // Matches by object.
                        index = loadedList.indexOf(audioItem);

                        if (index == -1) {
                            // Matches by URL.
                            index = loadedList.indexOfUrl(audioItem.url);
                        }

                    } else {
                        index = -1;
                    }
                }

                // Only a valid index is applied; -1 leaves the loaded list's current index as it
                // was.
                if (loadedList.isValidIndex(index)) {
                    loadedList.setCurrentIndex(index);
                }
            }

            // The loaded list takes the service's playback state so the rows can show whether the
            // current track is playing or paused.
            loadedList.playbackState = audioService.getPlaybackState();
        }

        // Update the audio service to use the loaded playlist.
        audioService.setPlaylist(loadedList);
        // startIndex is reset after every setPlaylist() call in this screen, and the service now
        // holds the loaded list.
        audioService.startIndex = 0;
    }

    /**
     * Registered in onStart() for the LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts of
     * the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // Broadcast receiver used for messages from the PlaylistManager.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get information about the broadcast action.
            String action = intent.getAction();

            // When no saved playlist could be loaded, the list is rebuilt from the track
            // resources, which in turn ends with an EXPANDED broadcast.
            if ("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list: the service adopts the new list only if it had none or was playing
                // this screen's list.
                boolean updateQueue = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Make sure the repeat mode and shuffle mode are kept after loading the playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The modes come from the preferences, so they override whatever the loaded file
                // held; they are read before playlist is replaced because the fallbacks in the
                // load methods use the current list.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the loaded list over through a static slot; a null value
                // leaves the screen unchanged.
                Playlist loadedList = Audio604853_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    // Use the loaded playlist.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after playlist is replaced, because synchronizeServicePlaylist()
                    // compares the service's list with this field.
                    synchronizeServicePlaylist(playlist);

                    // populateAdapter() also runs any pending auto-play request, so that happens
                    // only once a real list is in place.
                    populateAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the current playlist, including the repeat mode and shuffle mode.
                    savePlaylist();

                    // The service is given the new list again when it was playing the old one or
                    // had none, replacing whatever synchronizeServicePlaylist() left it holding.
                    if (updateQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshing after the new list is set lets the controls, times and title
                    // match the service's state for this list.
                    refreshPlayerUi();

                    // A paused service blinks the current time.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // After a load the paused state has no state broadcast to start the blink,
                        // so it is started here; it is stopped again by startTimeBlink() on the
                        // next state change.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED: decided against the old list before it is replaced.
                boolean updateQueue = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Make sure the repeat mode and shuffle mode are kept after expanding the playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedList = Audio604853_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    // Use the loaded playlist.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);

                    populateAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Unlike LOADED, an expansion is not saved here; the expand request asked the
                    // manager to save after expanding.
                    if (updateQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation is stopped even when no list was handed over, so a failed
                // hand-off cannot leave it spinning.
                stopRefreshAnimation();

            } else if ("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as the enum name in a string extra.
                String statusData = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS");

                if (statusData != null) {
                    // valueOf() throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusData);

                    switch (status) {
                        // Saving and loading errors.
                        case ERROR_SAVING:
                        // Saving and loading errors leave the screen unchanged.
                        case ERROR_LOADING: {
                            break;
                        }

                        // Expanding errors.
                        case ERROR_EXPANDING: {
                            // An expansion error only stops the refresh animation started by
                            // expandPlaylist().
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Broadcast receiver for messages from the AudioCacheService.
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart() for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR actions; every broadcast is ignored unless the service is playing
     * the list shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Broadcast receiver used for messages from the AudioService.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get information about the broadcast action.
            String action = intent.getAction();

            // Only the playlist being played is updated.
            if (!isPlayingCurrentPlaylist()) return;

            // The state arrives as an enum name; a missing STATE extra gives null, and valueOf()
            // then throws.
            if ("com.telderen.kumpulansuarahantulengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateData = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.STATE");
                intent.getIntExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateData)) {
                    // Preparing shows the service's now-playing text, switches to the playing
                    // controls, stops any blink, and puts the seek bar and current time back at
                    // zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // setPlayingControls(true) shows pause instead of play only because
                        // isPlayingCurrentPlaylist() was already checked above.
                        setPlayingControls(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets progress and controls; the title is cleared unless it already
                    // shows the no-track string.
                    case Stopped: {
                        resetProgress();
                        setPlayingControls(false);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    // Playing reloads everything from the service, which also starts the progress
                    // updater.
                    case Playing: {
                        refreshPlayerUi();
                        setPlayingControls(true);
                        startTimeBlink();
                        break;
                    }

                    // Paused shows the play button and starts the blink; it is ended again by
                    // startTimeBlink() on the next Preparing, Stopped or Playing state.
                    case Paused: {
                        setPlayingControls(false);

                        // Paused starts the blink timer, so the current time blinks while
                        // paused.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so that they show the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.telderen.kumpulansuarahantulengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which
                // refreshPlayerUi() sets from getDuration(); a missing extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.telderen.kumpulansuarahantulengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.telderen.kumpulansuarahantulengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked while the service is stopped and the title shows
                // anything but the no-track string; an empty or missing text becomes the no-track
                // string. For example, a stopped service with title "Song" turns a new "Song 2"
                // into "".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitleText(text);

            } else if (!"com.telderen.kumpulansuarahantulengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.telderen.kumpulansuarahantulengkap.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED makes no change here.
                // The message replaces the title text when present.
                String message = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's item states with the files on the device
     * and with what the service is playing. The activity field must be set before execute(), since
     * it is dereferenced without a check. It returns whether any state changed, and
     * onPostExecute() then redraws the list; onStop() cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604853 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] args) {
            boolean generatedEvent = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isOnWifi = ConnectivityChecker.isWifi();
                boolean hasConnection = ConnectivityChecker.isOnline();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the playing item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    String uri;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item so that cancel(true) from
                        // onStop() ends the loop between items.
                        if (isCancelled()) {
                            break;
                        }

                        // Update the state of the item if needed.
                        item = activity.playlist.getItem(i);

                        if (item == null) continue;

                        uri = item.url;
                        // isPlayingItem marks the row the service is currently playing, compared
                        // with isSameTrack().
                        boolean isPlayingItem = item.isSameTrack(playingItem);

                        // AudioCacheService has item and may need to be refreshed.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            CacheItem.CacheState itemState = cacheItem.state;
                            boolean isDownloaded = false;

                            // AudioCacheService is keeping the item for offline use.
                            if (cacheItem.downloaded) {
                                // An item marked downloaded counts as present only when on Wi-Fi,
                                // with a non-empty file path whose file exists; otherwise its
                                // downloaded flag is cleared and an event is recorded.
                                if (isOnWifi &&
                                    activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists()) {

                                    isDownloaded = true;
                                }

                                if (!isDownloaded) {
                                    // Item has been removed. Reset it.
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    generatedEvent = true;
                                }

                            } else if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                // An item in the DOWNLOADED state without the flag is set as
                                // downloaded when the same check passes and is reset to NONE when
                                // it fails; an event is recorded either way.
                                if (isOnWifi &&
                                    activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists()) {

                                    isDownloaded = true;
                                }

                                if (isDownloaded) {
                                    // Item is present on device.
                                    activity.audioCacheService.setItemDownloaded(uri, true);

                                } else {
                                    // Item has been removed. Reset it.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                generatedEvent = true;
                            }

                            // The state is read from cacheItem after the updates above.
                            CacheItem.CacheState state = cacheItem.state;

                            // With a connection, a QUEUED remote non-live item is handed to
                            // download(); a PLAYING or STREAMING item that is not the one being
                            // played on this list is moved to STOPPED, and that change records an
                            // event.
                            if (hasConnection && state == CacheItem.CacheState.QUEUED) {
                                // Download the item in the queue.
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isPlayingItem)) {
                                // Reset to "Stopped" when playback has already stopped.
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

                                generatedEvent = true;
                            }
                        }

                        // The item being played is marked STREAMING or PLAYING, or PAUSED, to
                        // match the service; a stopped service leaves its state as it is.
                        if (isSamePlaylist && isPlayingItem) {
                            // The item being played.

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);

                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }

                                generatedEvent = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);

                                generatedEvent = true;
                            }
                        }
                    }

                } else {
                    // No audio service; only the downloaded state is checked.

                    AudioItem item;
                    // Without an audio service only the downloaded checks run, by the same rules
                    // as above, and no playing state is touched.
                    String uri;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Update the state of the item if needed.
                        item = activity.playlist.getItem(i);

                        if (item == null) continue;

                        uri = item.url;

                        // AudioCacheService has item and may need to be refreshed.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            CacheItem.CacheState itemState = cacheItem.state;
                            boolean isDownloaded = false;

                            // AudioCacheService is keeping the item for offline use.
                            if (cacheItem.downloaded) {
                                if (isOnWifi &&
                                    activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists()) {

                                    isDownloaded = true;
                                }

                                if (!isDownloaded) {
                                    // Item has been removed. Reset it.
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    generatedEvent = true;
                                }

                            } else if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnWifi &&
                                    activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists()) {

                                    isDownloaded = true;
                                }

                                if (isDownloaded) {
                                    // Item is present on device.
                                    activity.audioCacheService.setItemDownloaded(uri, true);

                                } else {
                                    // Item has been removed. Reset it.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                generatedEvent = true;
                            }
                        }
                    }
                }

            }

            // The result is boxed because the raw AsyncTask returns Object; onPostExecute() casts
            // it back to Boolean.
            return new Boolean(generatedEvent);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, at least one item changed
            // and the RecyclerView exists.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string doubles as the analytics screen title.
        return getString(R.string.Audio604853_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        // Inflates the audio_main layout, which must contain the music_controls stub and the
        // recycler view used by onCreate().
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int lightMutedColor)
    {
        // -1 means no muted color was found; the controls bar then keeps its color and
        // toolbarColor is unchanged.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The light muted color goes on to applyThemeColors(), where -1 makes it use the toolbar
        // theme color instead.
        applyThemeColors(lightMutedColor);
    }

    private void expandPlaylist()
    {
        // Request the playlist be expanded again.
        Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604853_PlaylistManager.class);

        // Builds an empty list carrying the key, the AUTOMATIC source, the saved shuffle and
        // repeat modes and the owner class; the manager fills it from the four track array
        // resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key string is used for the synchronous build in onCreate().
        builder.key = "Audio604853/playlist_1044462_911592_604853";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Hand the playlist to the manager before it is expanded.
        Playlist loadedList = builder.build();
        // The list must be in the manager's static slot before startService(), since the EXPAND
        // action works on the list placed there.
        Audio604853_PlaylistManager.setLoadedPlaylist(loadedList);

        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604853_track_files);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604853_track_titles);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604853_track_descriptions);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604853_track_types);

        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME", "Audio604853_playlist.json");
        // The manager is asked to save the expanded list to the playlist file, so a later
        // onRestart() can load it instead of expanding again.
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation is stopped by the EXPANDED broadcast, an ERROR_EXPANDING status or
        // onStop(); if the menu does not exist yet it starts once onCreateOptionsMenu() runs.
        startRefreshAnimation();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Returns TRUE if the playlist in view is the one on the audio service.
        boolean isPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        // False with no service or no list; isSamePlaylist() compares the shown list with the
        // service's list.
        return isPlaying;
    }

    private void playTrackAt(int index)
    {
        if (playlist != null) {
            // The current index moves even when nothing can be played, so the row selection
            // follows the tap.
            playlist.setCurrentIndex(index);
        }

        // The adapter is read from recyclerView without a check on recyclerView itself, so this
        // must run after onCreate() has set it; the adapter's positions match the playlist's
        // indices.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service is given this screen's list before the PLAY intent, so TRACK_INDEX
            // refers to a position in it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitleText() look it up again.
            trackTitleView = null;

            // Bind again if the service is not yet bound.
            if (!serviceBound) {
                // Binding with the same PLAY intent when not yet bound; serviceStartRequested
                // keeps onStart() from binding a second time, and onStop() unbinds while either
                // flag is set.
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                // When already bound the controls are refreshed at once; otherwise
                // onServiceConnected() refreshes them.
                refreshPlayerUi();
            }
        }
    }

    private void populateAdapter()
    {
        // With no RecyclerView there is nothing to fill, and pending auto-play is left for
        // onServiceConnected().
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as both the item listener and the
            // context menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio604853));

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // The scroll offset comes from this activity's own preferences, where
            // savePlaylistPosition() stored the first fully visible row; it defaults to 0.
            int offset = prefs.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }

        // Request play if pending.
        if (playlist != null && audioService != null) {
            // An explicit auto-play track takes precedence over the general auto-play request.
            boolean restartPlayback = false;

            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback restarts only when the service is stopped, or paused on a different
                // list; a paused service on this list is left paused. For example, track 2
                // requested while the service is paused on this list plays nothing, but the
                // request is still used up.
                restartPlayback = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);

                if (restartPlayback) {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit request is used up whether or not it played.
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The general request plays the first track by the same restart rule.
                restartPlayback = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);

                if (restartPlayback) {
                    playTrackAt(0);
                }

            } else {
                // With nothing pending the method returns before clearing autoPlayPending.
                return;
            }

            // Clears the general request after either kind of auto-play check.
            autoPlayPending = false;
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int ringtoneType)
    {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;

            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(stringId);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        boolean hasPhone = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    //
    // Use startSetAsService() to start the SetRingtoneService to copy the file
    // to external storage and set the ringtone to the desired type.
    //
    private void startSetAsService(int index, int ringtoneType)
    {
        // The checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and for the ringtone type a phone; each failure shows a toast
        // and returns without starting the service.
        String status = Environment.getExternalStorageState();

        // Make sure that external storage is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(index)) {
            // An invalid index leaves item null, which is reported below as an unavailable item.
            item = playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Do not write live stream data.
        if (item.source.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // The phone check is repeated here because the permission callbacks reach this method
        // without passing through the context menu.
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasPhoneService()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        // SetRingtoneService receives the item itself, the playlist folder where the track files
        // live and the ringtone type; it reports back through the broadcasts SetRingtoneReceiver
        // listens for.
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    //
    // loadRepeatMode() gets the repeat mode used by the music player.
    //
    private Playlist.RepeatMode loadRepeatMode()
    {
        // Reads the shared preferences file; a missing key gives OFF, and a stored name that is
        // not a RepeatMode constant makes valueOf() throw. For example, a stored "ONE_TRACK" gives
        // ONE_TRACK.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null) ?
            Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;

        // The fallbacks run only when no preferences object is available: the list's mode, then
        // the service's mode, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Without the indicator view in the layout nothing is updated.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) return;

        Resources resources = getResources();
        Drawable drawable;

        switch (mode) {
            // Repeat all and repeat one are tinted with themeColor to show they are active; OFF
            // keeps the repeat icon with the inactive tintColor.
            case ALL_TRACKS: {
                drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                view.setImageDrawable(drawable);
                view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK: {
                drawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                view.setImageDrawable(drawable);
                view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                view.setImageDrawable(drawable);
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    //
    // setRepeatMode() sets the repeat mode used by the music player.
    //
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service, the shown list, the indicator and the preferences all get the same mode, so
        // loadRepeatMode() returns it later.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Ensure that the playlist's setting matches.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat mode.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;

        if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, mode.name());
            // commit() writes synchronously, so the next loadRepeatMode() on this thread sees the
            // new value.
            editor.commit();
        }

        // The toast shows only for a non-empty message; menu selections pass null and so show
        // none.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        Resources resources = getResources();
        Drawable drawable;

        switch (mode) {
            // Shuffle keeps the current icon and only switches to the active tint; the other modes
            // restore the shuffle icon with the inactive tint.
            case SHUFFLE: {
                // Keep icon, but change tint color.
                button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SEQUENTIAL: {
                drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(drawable);
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(drawable);
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    //
    // loadShuffleMode() gets the shuffle mode used by the audio list playlist.
    //
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Same reading rules as loadRepeatMode(), with SEQUENTIAL as the default and the last
        // fallback.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null) ?
            Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    //
    // setShuffleMode() sets the shuffle mode for the playlist.
    //
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Change the mode.
        if (playlist != null) {
            // Switching to shuffle reorders the shown list at once; switching back to sequential
            // only sets the mode on it.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Ensure that the audio service has the same track order.
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            // Ensure that the playlist's setting matches.
            audioPlaylist.shuffleMode = mode;

            // The service's list gets the mode too, and is shuffled only when
            // hasSameOrder(playlist) does not report the same order as the shown list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the audio service's playlist unless it already has the same tracks.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the playlist mode (ShuffleMode).
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;

        if (editor != null) {
            // Stored under PLAYLIST_MODE, the key that loadShuffleMode() reads.
            editor.putString(PREF_PLAYLIST_MODE, mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void requestPlaylistLoad(long maxAge)
    {
        // Asks the manager to load the saved playlist file; maxAge is in milliseconds and is
        // passed on for the manager to apply. The answer arrives as a LOADED, NOT_LOADED or ERROR
        // broadcast.
        Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.action.LOAD", null, this, Audio604853_PlaylistManager.class);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME", "Audio604853_playlist.json");
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons use the same listener, which tells OK from Cancel by the which argument; the
     * cancel listener handles the back key.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Show a confirmation dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    //
    // setTrackTitleText() sets text that describes the current track.
    //
    private void setTrackTitleText(String title)
    {
        // The text is kept in statusText even when no view is found; it is saved in the instance
        // state and compared with the no-track string by the receiver and refreshPlayerUi().
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blink and makes the time visible; with no timer or no cached time view it does
     * nothing.
     */
    void startTimeBlink()
    {
        // Ends the blink and makes the time visible at once.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // setCurrentTimeText() sets the time text for the current track.
    //
    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and cached; onStop() does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    //
    // resetProgress() moves the seek bar and current time back to the start.
    //
    private void resetProgress()
    {
        // The seek bar is looked up again because onStop() sets the field to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    //
    // setTotalTimeText() sets the total time text for the current track.
    //
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    //
    // setPlayingControls() toggles the play/pause controls.
    //
    private void setPlayingControls(boolean isPlaying)
    {
        // The button depends on whether the current playlist is being shown.
        boolean isCurrentList = (isPlaying && isPlayingCurrentPlaylist());

        // Play is hidden, and pause shown, only when playback is active on the list shown here.
        // For example, a service playing another list passes true but still leaves play visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // getPrefs() gets the preferences shared by the audio screens.
    //
    private SharedPreferences getPrefs()
    {
        // A named preferences file shared by the audio screens, unlike getPreferences(), which
        // this screen uses only for its list position and track state.
        return getSharedPreferences(PREFS_GLOBAL_SETTINGS, Context.MODE_PRIVATE);
    }

    //
    // savePlaylistPosition() saves the list position and the current track.
    //
    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, which findFirstCompletelyVisibleItemPosition() reports as
            // NO_POSITION, position 0 is stored.
            int index = (firstVisible == RecyclerView.NO_POSITION) ? 0 : firstVisible;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = (settings != null) ? settings.edit() : null;

            if (editor != null) {
                editor.putInt(PREFS_LIST_INDEX, index);

                if (playlist != null) {
                    // Save the track number.
                    editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    //
    // savePlaylist() saves a Playlist.
    //
    private void savePlaylist()
    {
        Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.action.SAVE", null, this, Audio604853_PlaylistManager.class);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME", "Audio604853_playlist.json");

        // Hand the current Playlist object to the manager.
        Audio604853_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Modify System Settings is a runtime grant only from Android M on; older versions always
        // answer true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void applyThemeColors(int mutedColor)
    {
        // Get the theme color for the controls.
        int color;

        // -1 asks for the toolbar theme color; when the theme attribute does not resolve,
        // themeColor keeps its current value, which starts as the field's initial value.
        if (mutedColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, attr));
                themeColor = color;
            }

        } else {
            color = mutedColor;
            themeColor = color;
        }

        tintColor = themeColor;
        // From here every control uses themeColor, whichever branch set it above.
        color = themeColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            // tintColor is the inactive shade derived from the theme color, used for the shuffle
            // and repeat indicators until their update methods set a tint by mode.
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, attr), themeColor);
        }

        // Play button.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // Play, pause, title, times, previous and next all take the active color.
            playImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Pause button.
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Track title.
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(color);
        }

        // Current time.
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(color);
        }

        // Previous button.
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Next button.
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator button.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Both indicators start with the inactive tint here; updateShuffleIndicator() and
            // updateRepeatIndicator() replace it according to the mode.
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator button.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time.
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(color);
        }
    }

    //
    // refreshPlayerUi() updates the player user interface elements
    // to the state of the audio service.
    //
    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on every call because onStop() clears the field; without
        // it the method does nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // With no service, or a service playing another list, every control is reset to the idle
        // look and the no-track title.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startTimeBlink();

            // Clear the selection.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Without a track only the progress is reset; the times, title and timer are left as they
        // are.
        if (audioService.hasTrack()) {
            // Set the maximum seek value of the seek bar.
            seekBar.setMax(audioService.getDuration());

            // Allow the broadcast receiver a chance to update the title first.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            // Update the current and total times.
            String text;

            // -1 means the position is unknown; it is shown as 0 and "0:00".
            int time = audioService.getPosition();

            if (time != -1) {
                seekBar.setProgress(time);
                text = TimeFormatter.format(time);

            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }

            setCurrentTimeText(text);

            // Update the total time.
            time = audioService.getDuration();

            // A duration of -1 is shown as "0:00".
            text = (time != -1) ? TimeFormatter.format(time) : "0:00";
            setTotalTimeText(text);

            // Start the timer to update the progress if currently playing.
            if (audioService.isPlaying()) {
                // progressUpdater then re-posts itself every 1000 ms while the service keeps
                // playing.
                seekBar.postDelayed(progressUpdater, 1000L);
            }

        } else {
            seekBar.setProgress(0);
        }

        // The listener is set again on every refresh; only changes made by the user seek, and only
        // when the service plays this list, but the time text follows the thumb either way.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // If the user manually changed the progress, adjust the appropriate controls.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    // Update the time.
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };

        seekBar.setOnSeekBarChangeListener(listener);

        // Update the controls.
        boolean isPlaying = audioService.isPlaying();

        // The controls follow the service's playing state, limited to this list by
        // setPlayingControls().
        setPlayingControls(isPlaying);
    }

    private void showToast(String message)
    {
        // One Toast object is reused, so a new message replaces the text of the one on screen
        // instead of queuing behind it.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Before the options menu exists the request is only remembered, and onCreateOptionsMenu()
        // starts the animation once refreshItem is found.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;

        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // The pending flag is cleared too, so a menu created later does not start an animation
        // that was already stopped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an action with the share icon; with sharing off it
        // is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; keeping it in refreshItem lets the
        // animation methods find it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload takes the inflater, the menu and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // An item left with selected false is also offered to the superclass, and a true result
        // from there marks it handled.
        boolean selected = true;

        switch (item.getItemId()) {
            // Shuffle modes. These are also passed on to the superclass.
            case R.id.shuffle_mode_off: {
                // Shuffle selections always fall through to the superclass as well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;
            }

            // Repeat modes.
            case R.id.repeat_mode_off: {
                // Repeat selections are handled here only when a list exists; otherwise they go to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    selected = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    selected = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    selected = false;
                }

                break;
            }

            // Stop the playback service.
            case R.id.stop: {
                // Stopping sends the service's stop action; with no service nothing happens.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Get and send the current item.
            case R.id.share: {
                // The share text prefers the service's now-playing text and current item URL, then
                // the shown list's current item, then the app label. For example, a service
                // playing "Song" with URL "u" gives the listening_to text for "Song", then a space
                // and "u".
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.url;
                    }

                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        // Use "Listening to <title>".
                        text = buildNowPlayingText(currentItem);
                    }
                }

                // Create the text to share.
                if (text.length() == 0) {
                    // Use "Listening to" and the label.
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                // Create the intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }

            case R.id.goto_current_track: {
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Reexpand the playlist.
            case R.id.refresh: {
                // The list position is saved first, so populateAdapter() scrolls back to it after
                // the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();

                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            default: {
                selected = false;
                break;
            }
        }

        if (!selected) {
            if (super.onOptionsItemSelected(item)) {
                selected = true;
            }
        }

        return selected;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int iid = -1;

        // Check the shuffle mode items.
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        SubMenu parentMenu = (parentItem != null) ? parentItem.getSubMenu() : null;
        MenuItem item;

        if (parentMenu != null) {
            // The checked submenu items are taken from the saved preferences, not from the shown
            // list.
            iid = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            item = parentMenu.findItem(iid);
            if (item != null) {
                item.setChecked(true);
            }
        }

        // Check the repeat mode items.
        parentItem = menu.findItem(R.id.repeat_mode);
        parentMenu = (parentItem != null) ? parentItem.getSubMenu() : null;

        if (parentMenu != null) {
            // Repeat one and repeat all select their own items; every other mode checks the off
            // item.
            iid = R.id.repeat_mode_off;

            switch (loadRepeatMode()) {
                case ONE_TRACK: {
                    iid = R.id.repeat_mode_single;
                    break;
                }

                case ALL_TRACKS: {
                    iid = R.id.repeat_mode_all;
                    break;
                }

                default: {
                    break;
                }
            }

            item = parentMenu.findItem(iid);
            if (item != null) {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs in this order: controls inflated from the stub, button listeners, the list view,
        // restored state, intent extras, playlist load or build, volume stream, ads, rotation and
        // theme colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604853_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The inflated root keeps the id from the music_controls layout instead of taking the
            // stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            // If inflating gives no view the stub is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the button listeners.
        if (playButton == null) {
            // Every control button sends its clicks to onClick(), which tells them apart by view
            // id.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button listener.
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Next button listener.
        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle button listener.
        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Repeat button listener.
        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView shows the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since recyclerView is used without null checks
        // here and in the later methods.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            // The label id is resolved once; -1 means not yet resolved.
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean showingDialog = false;

        if (savedInstanceState != null) {
            // Handle the showing and pending track info.
            showingTrackInfo = savedInstanceState.getBoolean(ON_SCREEN_TRACK_INFO);
            // Restoring lastBadUrl keeps a known metadata-less live URL from being fetched again
            // after recreation.
            lastBadUrl = savedInstanceState.getString(LAST_BAD_METADATA_URL);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
            // A saved pending item means a track-info load was running; showingDialog then forces
            // the playlist load below to skip the cache age.
            if (pendingItem != null) {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                // The restored title is shown at once, before any broadcast or refresh arrives.
                setTrackTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Get the track to play, if any, from the intent.
        int trackIndex = -1;
        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // The "AutoPlayTrack" extra names a track to play; -1 means none.
            trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = trackIndex;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is pending only on a fresh start that did not come from a notification; for
        // example, a rotation gives a saved state and so never auto-plays.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Don't start loading the playlist again while it is loading.
        if (Audio604853_PlaylistManager.isLoading(this)) {
            // While the manager is already loading, no new request is made; the expandable and
            // refresh flags are computed here only on a fresh start and otherwise come from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604853_track_types, R.array.Audio604853_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the running load is an expansion, the refresh animation is resumed.
            if (Audio604853_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            // The playlist counts as expandable according to Playlist.isExpandable() on the track
            // types and files resources.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio604853_track_types, R.array.Audio604853_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 0L;

                // Only use a cached playlist for a day when not showing track info.
                if (!showingTrackInfo && !showingDialog) {
                    // 86,400,000 ms is 24 hours; with track info showing or loading, maxAge stays
                    // 0.
                    maxAge = 86400000L;
                }

                requestPlaylistLoad(maxAge);

            } else {
                // Playlist has no bundled tracks.
                // Build the playlist synchronously.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key as in expandPlaylist(); this list is built at once from the track
                // resources and shown immediately.
                builder.key = "Audio604853/playlist_1044462_911592_604853";

                builder = builder.withTrackResources(this, R.array.Audio604853_track_files, R.array.Audio604853_track_titles,  R.array.Audio604853_track_descriptions, R.array.Audio604853_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                populateAdapter();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Ads load into the content ad layout and are loaded again by onDelayedAdLoad().
        AdHelper.load(this, adLayout);

        // Remember the rotation.
        Display display = ((WindowManager) (getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();

        if (display != null) {
            // The display rotation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors() take the toolbar theme color until onToolbarSwatchReady()
        // supplies a muted one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running track-info loader is cancelled so that its callback does not post work to a
        // destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // Only the reference is dropped; the unbinding happens in onStop().
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The preferred player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind happens once per start; onStop() clears both flags. The START intent asks for
        // player type 0.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent serviceIntent = new Intent("com.telderen.kumpulansuarahantulengkap.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive specific broadcasts from playback service.
        if (audioServiceReceiver == null) {
            // Each receiver is created only when its field is null, so a repeated onStart()
            // without onStop() does not register twice.
            IntentFilter filter = new IntentFilter("com.telderen.kumpulansuarahantulengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The first refresh usually runs before the service connects and so shows the idle look;
        // onServiceConnected() refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio604853_PlaylistManager.getStatus(this);

            // A manager status of EXPANDED leads to a fresh expansion; SAVED leads to a load that
            // accepts a file up to 24 hours old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the list position for populateAdapter() when the screen
        // returns.
        savePlaylistPosition();

        // configChanging is true only from onRetainCustomNonConfigurationInstance() until the next
        // onPause().
        configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Align with the restoration in onCreate().
        if (pendingItem != null) {
            // The keys written here match the ones onCreate() reads; a null pendingItem is left
            // out, so no load restarts after recreation.
            outState.putParcelable(GETTING_TRACK_INFO_ITEM, pendingItem);
        }

        // Save the last bad URL used for metadata/track information.
        outState.putString(LAST_BAD_METADATA_URL, lastBadUrl);

        // Show the track information after startup.
        outState.putBoolean(ON_SCREEN_TRACK_INFO, showingTrackInfo);

        // Save the scroll position of the track information.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is taken from the live dialog view only when it is showing;
            // otherwise none is saved and onCreate() restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh animation and expandable flags are saved so onCreate() can restore them
        // while a load is still running.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop()
    {
        // The playlist is saved on stop only when it is expandable and no save is already running.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio604853_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it does not keep running after the screen stops.
        if (pendingCacheSync != null) {
            pendingCacheSync.cancel(true);
            pendingCacheSync = null;
        }

        // serviceStartRequested is included because bindService() was already called even if
        // onServiceConnected() has not run yet.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister all the broadcast receivers.
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and set to null so onStart() registers fresh ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, and the next lookups find them again.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation if it is running.
        stopRefreshAnimation();
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog() fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ID_TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogView = inflater.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog() can fill it and
                // onSaveInstanceState() can read its scroll position.
                trackInfoView = dialogView;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                android.support.v7.app.AlertDialog alert = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing the dialog with OK and cancelling it end the
                                // track-info display, so it is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

                dialog = alert;
                break;
            }

            case ID_TRACK_INFO_PROGRESS_DIALOG: {
                // The indeterminate progress dialog stays until showTrackInfo() or an error path
                // removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the loader and clears the pending item; when no
                            // loader exists the dialog is simply dismissed by the cancel.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;

                                removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                            }
                        }
                    });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO_DIALOG: {
                // Each of the five sections is shown with its heading, divider and text when its
                // value is non-empty, and all three views are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    // Artist.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Album.
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Year.
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast information.
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Description.
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is applied in a posted runnable so that it runs after the
                            // dialog has laid out its content.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case ID_TRACK_INFO_PROGRESS_DIALOG: {
                // Taken from pendingItem, which the context menu or the saved state set before
                // this dialog was shown.
                final AudioItem item = pendingItem;

                // A progress dialog with no item to load is removed again from a posted runnable.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }

                    break;
                }

                // Callback for showing the loaded track information.
                TrackInfoLoader.InfoListener reporter = new TrackInfoLoader.InfoListener() {
                    // An illegal-state error for a live item records its URL as having no
                    // metadata, so later requests skip the loader; every error still shows the
                    // dialog with the item's own details.
                    @Override
                    public void onError(boolean asIllegalState, String itemUri, String errorMessage) {
                        // Metadata not retrieved. A live server without a status page is remembered.
                        if (asIllegalState && item.source.isLive()) {
                            lastBadUrl = item.url;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                    @Override
                    public void onGotTrackInfo(String itemUri, ShoutcastInfo trackData) {
                        showTrackInfo(item, trackData);
                    }
                };

                // Live streams use the remote loader unless their URL is known to have no
                // metadata, in which case the dialog is shown at once without a stream block.
                if (item.source.isLive()) {
                    // Don't create a new loader for a URL known to have no metadata.
                    if (!differsFromLastBad(item.url)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }

                    pendingItem = item;
                    RemoteInfoLoader remoteLoader = new RemoteInfoLoader(reporter);
                    pendingTask = remoteLoader;
                    remoteLoader.execute(new String[]{ item.url });

                } else {
                    pendingItem = item;

                    // Bundled assets are opened from the playlist folder when it is non-empty; for
                    // example, folder "a" and URL "t.mp3" open "a/t.mp3".
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(reporter);
                        pendingTask = assetLoader;

                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String asset = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                            // An IOException from openFd() clears the pending state and removes
                            // the progress dialog, so no track info is shown.
                            assetLoader.execute(new AssetFileDescriptor[]{ getAssets().openFd(asset) });

                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler == null) {
                                break;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                                }
                            });

                            break;
                        }

                    } else {
                        // Any other local item is read by the file loader from its URL.
                        FileInfoLoader fileLoader = new FileInfoLoader(reporter);
                        pendingTask = fileLoader;
                        fileLoader.execute(new String[]{ item.url });
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this list and starts at the list's current index, or 0
                // with no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Create the intent using the service's play action.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // they only move the list's current index and redraw the rows, without playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                // Move to the previous track in the list.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                // Move to the next track in the list.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Replaced in every onStart() by the preference value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // AudioService bound to this activity from a connection.
    private AudioService audioService;

    // AudioCacheService bound to this activity from a connection.
    private AudioCacheService audioCacheService;

    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;

    private Toast toast = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cachedItem;
    /**
     * Cancelled and cleared in onStop().
     */
    private CacheSyncTask pendingCacheSync;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playlist object used by the list adapter.
    private Playlist playlist;

    // The RecyclerView displays the list.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Needed for menu.
    private MenuItem refreshItem;

    // Text shown.
    private String statusText;

    // Theme colors.
    private int toolbarColor;
    /**
     * These starting values stay in effect until applyThemeColors() resolves a theme or muted
     * color.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Ids for showDialog(), removeDialog() and the dialog callbacks.
     */
    final static int ID_TRACK_INFO_DIALOG = 2;
    final static int ID_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * The track-info fields survive recreation through the saved instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    private boolean playlistExpandable;

    // Flag used to request playing the first track once the playlist is ready.
    private boolean autoPlayPending;
    /**
     * -1 means no explicit track to auto-play.
     */
    private int autoPlayTrack = -1;

    private boolean configChanging;

    /**
     * -1 until onCreate() reads the display rotation.
     */
    private int lastRotation = -1;

    // Start the refresh animation once the refresh menu item exists.
    private boolean startProgressPending;

    /**
     * True only for expandable playlists; decides whether the refresh menu item is kept.
     */
    private boolean needRefreshAction;

    /**
     * Created on the main thread along with the activity, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * serviceStartRequested means bindService() was called; serviceBound means
     * onServiceConnected() has run.
     */
    private boolean serviceStartRequested = false;
    private boolean serviceBound = false;

    // Enabled menu items.
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags decide which context menu items are added and acted on; they are all on by
     * default.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // Resource ID of the label describing the source.
    int appLabelId = -1;

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the preferences file that getPrefs() opens for the repeat and shuffle modes.
     */
    private static final String PREFS_GLOBAL_SETTINGS = "com.telderen.kumpulansuarahantulengkap.AudioActivity";

    // Bundle keys.
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_METADATA_URL = "LastBad7Html";
    private static final String ON_SCREEN_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * blinkVisible flips on every tick of blinkTimer; since it starts false, the first tick hides
     * the current time.
     */
    private boolean blinkVisible = false;

    // Toggles the visibility of the current time.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater stops for good when the service reference is gone and does not post
            // itself again.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int time = audioService.getPosition();

                if (time != -1) {
                    // Update the progress position in the seek bar.
                    seekBar.setProgress(time);

                    // Update the current time.
                    setCurrentTimeText(TimeFormatter.format(time));

                } else {
                    // A position of -1 is passed to the seek bar as is, and the time shows "0:00".
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }

                // Keep updating while playback continues.
                if (audioService.isPlaying()) {
                    // The updater re-posts itself only while playing, so pausing or stopping ends
                    // the one-second updates.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Connection to the audio service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; if that reference is empty,
            // audioService is null and the refresh below shows the idle look.
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) (b.serviceRef.get());

            // serviceBound is set before refreshing so that later playTrackAt() calls refresh
            // instead of binding again.
            serviceBound = true;
            refreshPlayerUi();

            // A service already paused on this list has no state broadcast to start the blink, so
            // it is started here.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Ensure that the AudioService and the Playlist object match.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no list or an empty one is given this screen's list; a service on
                // the same playlist has its instance adopted so the screen and the service share
                // one object; a different non-empty list is left alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Use the audio service's copy of the playlist.
                    playlist = audioPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Pending auto-play runs once the service is connected: an explicit track first,
                // otherwise the first track; both requests are used up.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    // One-time request.
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrackAt(0);

                    // One-time request.
                    autoPlayPending = false;
                }
            }

            // Show the current shuffle and repeat modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy().
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            // The cache service takes audio_cache.dat as its current cache and merges in this
            // screen's own cache file.
            audioCacheService = (AudioCacheService) (b.serviceRef.get());
            cacheServiceBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio604853_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Disconnecting drops the bound flag and the cached controller, but keeps the
            // audioCacheService reference.
            cachedItem = null;
        }
    };
}
