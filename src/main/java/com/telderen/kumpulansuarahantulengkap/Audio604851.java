/*
 * Shows one fixed playlist of audio tracks in a list, with a control bar and a menu, and drives
 * playback by binding to AudioService and sending it action intents. The playlist is built
 * straight from resource arrays. When it is expandable, it instead comes from
 * Audio604851_PlaylistManager, which loads or expands a JSON file and reports back through local
 * broadcasts handled by PlaylistManagerReceiver. The playlist, audioService and cacheService
 * fields are shared by the UI handlers, the service connection and the receivers, and most
 * playback updates apply only while the service holds this same playlist. Shuffle and repeat modes
 * persist in shared preferences. Setting a track as a system sound carries pendingRequestCode and
 * pendingItemIndex through confirmation dialogs, the write-settings screen and the storage
 * permission request.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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

/**
 * Handles clicks on the control bar buttons and receives row clicks and context-menu creation from
 * AudioListAdapter, so all list and control input ends up in this activity.
 */
public class Audio604851 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.PlaylistItemListener,
        AudioListAdapter.PlaylistContextMenuListener {
    /**
     * One helper is shared by every instance of the activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * in instance state, and the receiver compares it with the no_track string to decide whether
     * to blank or refresh the title.
     */
    private String statusText;
    /**
     * True once playerConnection reports a connection, and false again after onStop or a
     * disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before the connection arrives, so onStart does not
     * bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * Comes from the binder in onServiceConnected and is set to null in onDestroy. Most uses check
     * it for null first, and many also require isPlayingPlaylist to be true.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection. When cacheService is null, the cache actions in
     * onContextItemSelected start AudioCacheService with intents instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The three receivers are registered on broadcastManager in onStart only while null, and are
     * unregistered and set back to null in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and read afterwards by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;

    /**
     * Builds the share text for one item. The title comes first, then album, artist and year in
     * that order, comma-separated in parentheses, then a space and the url when the item has one.
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title only the url is used, with no parentheses. The result always passes through
     * the listening_to format, even when the description is empty or the item is null.
     */
    private String describeTrack(AudioItem item) {
        String descriptionText = "";
        if (item != null) {
            boolean hasAlbum,
                    hasArtist,
                    hasYear;

            String trackTitle = item.title;
            String albumTitle = item.album;
            String artistName = item.artist;
            String releaseYear = item.year;

            // Parentheses are added only when at least one of album, artist or year is non-empty;
            // otherwise the title stands alone.
            if (trackTitle != null && trackTitle.length() > 0) {
                hasAlbum = albumTitle != null && albumTitle.length() > 0;
                hasArtist = artistName != null && artistName.length() > 0;
                hasYear = releaseYear != null && releaseYear.length() > 0;
                String info;
                if (hasAlbum || hasArtist || hasYear) {
                    info = trackTitle + " (";
                    if (hasAlbum) {
                        info += albumTitle;
                        if (hasArtist) {
                            info += ", " + artistName;
                        }
                        if (hasYear) {
                            info += ", " + releaseYear;
                        }
                    }
                    else if (hasArtist) {
                        info += artistName;
                        if (hasYear) {
                            info += ", " + releaseYear;
                        }
                    }
                    else if (hasYear) {
                        info += releaseYear;
                    }
                    info += ")";
                }
                else {
                    info = trackTitle;
                }

                // info is never empty here because the title is non-empty, so the url is always
                // preceded by a space.
                if (item.hasUrl()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.url;
                }
                descriptionText = info;
            }
            else {
                String mediaUrl = item.url;
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    descriptionText = item.url;
                }
            }
        }

        return getString(R.string.listening_to,
                descriptionText);
    }

    /**
     * The six track info fields are filled by showTrackInfo, shown by onPrepareDialog for dialog
     * 2, and saved and restored with instance state so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it in from AppLabels.
     */
    int appLabelId = -1;

    /**
     * pendingRequestCode and pendingItemIndex hold a set-as-sound request (code 1 ringtone, 2
     * notification, 3 alarm, plus the track position) while a dialog, a permission request or the
     * write-settings screen is open. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * White with its alpha byte lowered to 0xdf (223 of 255). Both colors are replaced by
     * applyToolbarColor, which onCreate calls.
     */
    private int highlightColor = Color.WHITE & 0xdfffffff;
    private int normalColor = Color.WHITE & 0xdfffffff;

    /**
     * These flags decide which context-menu entries onCreatePlaylistContextMenu adds and whether
     * onContextItemSelected acts on them. All start true and nothing shown here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share entry is pinned to the action bar with an icon; when false it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;

    /**
     * Stores the request first so the asynchronous paths (rationale dialog,
     * onRequestPermissionsResult) know which track and sound type to use. If external storage
     * write is already granted, codes 1, 2 and 3 map to ringtone, notification and alarm, and the
     * pending pair is cleared. Any other code does nothing, but the pair is still cleared.
     */
    private void requestSetAsSound(int requestCode,
                                   int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives OK and Cancel the same listener, so only
                        // BUTTON_POSITIVE requests the permission and every other button clears
                        // the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is passed as the permission
                                // request code, so onRequestPermissionsResult receives 1, 2 or 3
                                // and can pick the sound type.
                                ActivityCompat.requestPermissions(Audio604851.this,
                                        new String[] {Manifest
                                                .permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }

                    }

                }, new DialogInterface.OnCancelListener() {
                    // Back or a touch outside the dialog also drops the request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {
                // No rationale is needed, so the system prompt is shown at once; the answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest
                                .permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already held, so the sound is set immediately without any callback.
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, handing it maxAgeMillis
     * unchanged. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the not-loaded case falls through to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.action.LOAD",
                null,
                Audio604851.this,
                Audio604851_PlaylistManager.class);
        loadIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME",
                "Audio604851_playlist.json");
        loadIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The item whose track info is being fetched. It is saved as a Parcelable under
     * "GettingTrackInfo"; when it is restored, onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Written from the loader's onError callback and read by isNewTrackUrl, so a live stream whose
     * lookup failed with asIllegalState is not queried again. It is kept across recreation under
     * the key "LastBad7Html".
     */
    volatile String lastUrl;

    /**
     * The running info loader; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoLoader pendingTask;

    /**
     * Receives the player service. On connection it reconciles this activity's playlist with
     * whatever the service already holds, then runs any pending auto-play and restores the shuffle
     * and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();

            // The UI is refreshed right after the service becomes known, so the seek bar, times
            // and buttons reflect a track that is already playing.
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                // If the service was left paused on this playlist, the blinker is restarted so the
                // current time flashes again, as it does when the Paused broadcast arrives.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // A service with no playlist gets ours without auto-start. A service already holding
            // the same playlist keeps its instance, which this activity and the adapter then
            // adopt, so the current index and playback state match what is playing. A service
            // holding a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist audioPlayList = audioService.getPlaylist();
                if (audioPlayList == null || audioPlayList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(audioPlayList)) {
                        playlist = audioPlayList;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter audioListAdapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(audioPlayList);
                        }
                    }
                }
                // A track index from the launch intent wins over autoPlayPending. Both are cleared
                // after use so the auto-play fires only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons are restored from the stored modes once the service is available.
            Playlist.ShuffleMode playlistMode = loadShuffleMode();
            updateShuffleIcon(playlistMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, sets "audio_cache.dat" as its current cache and passes this
     * activity's cache file name to loadAndMerge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio604851_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping the connection also clears infoTask.
            cacheBound = false;
            infoTask = null;
        }
    };

    private CacheController infoTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog (id 2) is showing; its OK and cancel handlers clear it. It
     * is saved with instance state, and when it is true at creation the playlist is loaded with a
     * max age of 0.
     */
    boolean showingTrackInfo;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The list shown on screen. It is replaced whenever the playlist manager broadcasts a loaded
     * or expanded playlist, and by the service's instance when the service already plays the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Chooses between the playlist manager path and a direct build from resources, and gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification. It is consumed the first
     * time both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set while the non-configuration instance is being retained and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only when the options menu kept the refresh entry, which happens only when
     * refreshNeeded is true.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    /**
     * Remembers that the refresh progress should be shown, for the case where showRefreshItem runs
     * before the menu, and so refreshItem, exists.
     */
    private boolean progressRunning;

    /**
     * Builds the options menu. The refresh entry is kept only for expandable playlists, and
     * progress requested before the menu existed (progressRunning) is shown now. The base class
     * gets the inflater and menu with false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        // Refresh saves the list position and re-expands the playlist. Repeat items are handled
        // only when a playlist exists. Shuffle items apply the mode but leave isHandled false, so
        // the base class also sees them. Share builds text from what the service is playing, or
        // else from the playlist's current item.
        boolean isHandled;

        isHandled = true;
        int menuId = option.getItemId();
        switch (menuId) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                else {
                    isHandled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                isHandled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio604851.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent nintent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nintent);
                }
                isHandled = true;
                break;
            case R.id.share:
                String songDescription = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is treated as no text.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        songDescription = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (songDescription.length() > 0) {
                            songDescription += " ";
                        }
                        songDescription += audioItem.url;
                    }
                }
                else {
                    // -1 means the playlist has no current item, so nothing is described.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        songDescription = describeTrack(playlist.getCurrentItem());
                    }
                }

                // When nothing could be described, the share falls back to the app label in the
                // listening_to format.
                if (songDescription.length() == 0) {
                    songDescription = getString(R.string.listening_to,
                            AppLabels.getLabel(this,
                                    appLabelId));
                }

                Intent sintent = new Intent(Intent.ACTION_SEND);
                sintent.setType("text/plain");
                sintent.putExtra(Intent.EXTRA_TEXT, songDescription);
                startActivity(sintent);
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }

        // Anything not handled here goes to the base class.
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(option);
        }

        return isHandled;
    }

    /**
     * Scroll offset of the track info dialog. It is captured on save, reset to 0 for each new
     * lookup and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info lookup, the dialog contents and scroll, the refresh state and the
     * status text; onCreate reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created when the activity is constructed, on the main thread, so loader callbacks can post
     * dialog changes back to the UI thread through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Wires the control bar and list, restores saved state and works out auto-play. It then either
     * builds the playlist from resources or asks the playlist manager for it, unless the manager
     * is already loading or expanding, in which case its broadcast will deliver the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604851_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls layout is inflated into the stub; when inflation returns no view the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }

        }

        // Each control button gets this activity as its click listener, and a button missing from
        // the layout is skipped.
        if (playButton == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used here without a null check and
        // later by many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label id has not been looked up yet.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Becomes 1 when a track info lookup was in progress at save time; the load below then
        // uses a max age of 0.
        int pendingLookupRestored = 0;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingLookupRestored = 1;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that onCreateOptionsMenu shows the refresh progress again once the menu
            // exists.
            progressRunning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);

        }
        // Example: after a rotation savedInstanceState is non-null, so no auto-play; a launch from
        // a notification also skips it.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Only when the manager is idle does the activity decide how to obtain the playlist.
        if (!Audio604851_PlaylistManager.isLoadingOrExpanding(this)) {
            // Figure out whether the playlist can be expanded or not.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604851_track_types,
                    R.array.Audio604851_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 is 24 hours in milliseconds. It drops to 0 when the track info dialog
                // is showing or a lookup was in progress.
                long maxAge = 86400000L;
                if (showingTrackInfo || pendingLookupRestored == 1) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the stored modes and this class as owner. refreshPlaylistView then creates or
                // updates the adapter.
                Playlist.PlaylistBuilder pBuilder = new Playlist.PlaylistBuilder(this);
                pBuilder.key = "Audio604851/playlist_1044462_911592_604851";
                Playlist.PlaylistBuilder trackBuilder = pBuilder.withTrackResources(this,
                        R.array.Audio604851_track_files,
                        R.array.Audio604851_track_titles,
                        R.array.Audio604851_track_descriptions,
                        R.array.Audio604851_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start, because after recreation it was
            // restored from the bundle. If the manager is expanding, the refresh progress is shown
            // until PLAYLIST_EXPANDED or an expanding error arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604851_track_types,
                        R.array.Audio604851_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio604851_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ads
        AdHelper.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing white makes applyToolbarColor take the toolbar color from the theme.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up content ads
        AdHelper.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's. The service's
     * list is shuffled only when its order differs from ours. Example: when the service holds the
     * same instance, hasSameOrder is true after our shuffle and it is not shuffled a second time.
     * The mode is written to PLAYLIST_MODE with a synchronous commit.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        boolean shuffle = true;
        if (playlist != null && audioPlaylist != null && audioPlaylist.hasSameOrder(playlist)) {
            shuffle = false;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && shuffle) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor =
                    prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The preference wins whenever preferences exist, defaulting to OFF. The playlist or service
     * mode is used only if no preferences object is returned. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist == null) {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
            else {
                mode = playlist.repeatMode;
            }
        }

        return mode;
    }

    /**
     * Same lookup as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist == null) {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            else {
                mode = playlist.shuffleMode;
            }
        }

        return mode;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * the permission is now held, a pending request resumes through requestSetAsSound, which may
     * still ask for storage permission; otherwise the request is dropped. The base class always
     * sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604851_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play hands our playlist to the service and starts the play action at the playlist's current
     * index (0 without a playlist), with player type 0. Pause and stop send the matching service
     * actions.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                Audio604851.this,
                                audioService.getClass());

                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX",
                                index);
                        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE",
                                0);
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pintent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio604851.this,
                                audioService.getClass());
                        startService(pintent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent dintent = new Intent(audioService.getStopAction(),
                                null,
                                Audio604851.this,
                                audioService.getClass());
                        startService(dintent);
                    }
                    break;
                case R.id.prev:
                    // If the service is not playing this playlist, prev only moves the local
                    // selection and redraws the rows. Otherwise the service gets the previous
                    // action; isPlayingPlaylist being true guarantees audioService is non-null.
                    if (!isPlayingPlaylist()) {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Audio604851.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null,
                                Audio604851.this,
                                audioService.getClass());
                        startService(prevIntent);
                    }
                    break;
                case R.id.next:
                    // Same split as prev: local selection moves by one when idle, and the service
                    // advances when it plays this playlist.
                    if (!isPlayingPlaylist()) {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Audio604851.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null,
                                Audio604851.this,
                                audioService.getClass());
                        startService(nextIntent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles against the stored mode, not the icon, so the two cannot get out of
                    // step.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }

        }
    }

    /**
     * Called when an item in the context menu is selected.
     *
     * @param item The selected item.
     * @return boolean Return false to allow normal context menu processing, or true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Each context-menu entry uses the track position as its item id and the action as its
        // group id. onCreatePlaylistContextMenu adds groups 1, 2, 3, 4 and 6. An id of -1 carries no
        // position and goes to the default handling. Every handled group returns true even when
        // its feature flag is off, so the selection is consumed either way.
        switch (item.getGroupId()) {
            // Without WRITE_SETTINGS the user is first sent to the system settings screen, and the
            // request resumes in onActivityResult with code 50.
            case 1: {
                // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, id);
                    }
                    else {
                        requestWriteSettings(1, id);
                    }
                }
                return true;
            }
            case 2: {
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, id);
                    }
                    else {
                        requestWriteSettings(2, id);
                    }
                }
                return true;
            }
            case 3: {
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, id);
                    }
                    else {
                        requestWriteSettings(3, id);
                    }
                }
                return true;
            }
            case 4: {
                // Share
                if (shareEnabled) {
                    // Builds the share text for the long-pressed track rather than for the one
                    // playing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String songDescription = describeTrack(audioItem);
                            if (songDescription.length() == 0) {
                                songDescription = getString(R.string.listening_to,
                                        AppLabels.getLabel(this,
                                                appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, songDescription);
                        }
                        else {
                            Toast.makeText(Audio604851.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio604851.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Each pending intent gets a fresh request code from IdGenerator. With
                        // flags 0, getService returns an existing PendingIntent whose request code
                        // and intent match apart from extras, so a repeated code would share one
                        // intent and its extras between downloads.
                        int requestCode = IdGenerator.next();
                        Playlist pListPtr = playlist;
                        String titleToPlay = audioItem.title;
                        Intent intentToSend = new
                                Intent("com.telderen.kumpulansuarahantulengkap.audio.action.PLAY",
                                null,
                                Audio604851.this,
                                AudioService.class);
                        intentToSend.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX",
                                id);
                        intentToSend.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);
                        if (pListPtr != null) {
                            intentToSend.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_ID",
                                    pListPtr.id);
                        }
                        intentToSend.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604851_PlaylistManager.getActionPrefix());

                        if (titleToPlay != null && !titleToPlay.isEmpty()) {
                            intentToSend.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TITLE",
                                    titleToPlay);
                        }
                        Intent loadIntent = Audio604851_PlaylistManager.
                                createLoadIntent(Audio604851.this,
                                        "Audio604851_playlist.json");
                        intentToSend.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio604851.this,
                                        IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio604851.this,
                                requestCode,
                                intentToSend,
                                0);
                        // Without a pending intent there is nothing to fire after the download, so
                        // the action stops with an error toast.
                        if (pendingIntent == null) {
                            Toast.makeText(Audio604851.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service starts the download directly; otherwise
                        // AudioCacheService is started with the DOWNLOAD action and AUTOPLAY set
                        // to true.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url,
                                    false,
                                    true,
                                    pendingIntent);
                        }
                        else {
                            Intent dintent = new Intent("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            dintent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", audioItem.url);
                            dintent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", true);
                            dintent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(dintent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service, because no intent fallback exists for
                // it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }
            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrackAt(id);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause
                boolean canContinue = (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id));
                if (canContinue) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pintent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio604851.this,
                            audioService.getClass());
                    startService(pintent);
                }
                return true;
            }
            case 17: {
                // Stop
                boolean canContinue = (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id));
                if (canContinue) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent dintent = new Intent(audioService.getStopAction(),
                            null,
                            Audio604851.this,
                            audioService.getClass());
                    startService(dintent);
                }
                return true;
            }
            case 18: {
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean listUpdateNeeded = false;
                    boolean canContinue = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (canContinue) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(id), 0);
                        }
                        listUpdateNeeded = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(id), 0);
                        listUpdateNeeded = true;
                    }
                    if (listUpdateNeeded) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete the cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for the track at the given position.
     *
     * @param menu
     * @param position
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu,
                                               int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * False for a null url or one equal to lastUrl, so a stream remembered as failing is not
     * queried again.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastUrl);
    }

    /**
     * Called from loader callbacks and error paths. It clears the pending lookup at once, then on
     * the main thread replaces the progress dialog with the info dialog. Artist, album and year
     * are always blanked here, so those sections stay hidden for every item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // For a Shoutcast stream, put the stream status into the info box.
                    String shoutcastText = "";
                    if (shoutcastInfo != null &&
                            shoutcastInfo != ShoutcastInfo.empty()) {
                        // For a stream, the song title goes under the item title after a blank
                        // line. Status, listeners, peak, maximum and bitrate fill the Shoutcast
                        // section, one per line. An online value of 0 reads as offline; any other
                        // value reads as online.
                        String separator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator + separator +
                                    shoutcastInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        shoutcastText = getString(shoutcastInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + separator;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + separator;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + separator;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new lookup always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.url);
                }
            });
        }

    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog, and OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running loader. Removing dialog 3 makes it rebuild, so its listener is attached
     * again each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts when a loader exists; the dialog is removed so a
                        // later lookup creates it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown one
     * and is synced into the service, a missing file starts an expansion, and an expanding error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list. The
                // service adopts the new list only if it had none or was playing the old one.
                // Example: a service playing another screen's playlist gives false and is left
                // alone.
                boolean serviceReady = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so the loaded playlist takes the stored user
                // modes rather than the ones in the file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the new playlist
                Playlist anotherPlaylist = Audio604851_PlaylistManager.
                        getCurrentPlaylist();

                if (anotherPlaylist != null) {
                    playlist = anotherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the playlist to the audio player
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    shuffleMode = loadShuffleMode();
                    updateShuffleIcon(shuffleMode);
                    repeatMode = loadRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // After a load the playlist is handed back to the manager to be saved again.
                    savePlaylistFile();
                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is expanded from resources, which also
                // saves it.
                expandPlaylist();
            }
            else if ("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED without a save, because expandPlaylist already
                // asked for saving after expansion. The refresh progress stops even if no playlist
                // came back.
                boolean serviceReady = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the new playlist
                Playlist anotherPlaylist = Audio604851_PlaylistManager.
                        getCurrentPlaylist();
                if (anotherPlaylist != null) {
                    playlist = anotherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the playlist to the audio player
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    shuffleMode = loadShuffleMode();
                    updateShuffleIcon(shuffleMode);
                    repeatMode = loadRepeatMode();
                    updateRepeatIcon(repeatMode);

                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf, so it must match a PlaylistStatus
                // constant. Only an expanding error changes the UI.
                String statusStr = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping what is playing. If the service holds a
     * different instance of the same playlist, its current index is kept when the item there still
     * matches the playing item. Otherwise the playing item is looked up in the new list, by item
     * and then by url. Example: playing track at old index 3 now at 5 gives index 5. A different
     * playlist in the service stops the method before anything is set.
     */
    private void syncPlaylistWithService(Playlist audioPlaylist) {
        if (audioService != null && audioPlaylist != null) {
            Playlist audServicePlaylist = audioService.getPlaylist();
            if (audServicePlaylist != null) {
                Playlist.ensureLoaded();
                // Callers pass the playlist field itself, so comparing with the field checks the
                // argument too.
                if (!audServicePlaylist.isSameInstance(playlist)) {
                    if (!audServicePlaylist.isSamePlaylist(audioPlaylist)) {
                        return;
                    }
                    int currentTrack = audServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSameTrack(audServicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        // The tracks differ, so look up the playing track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = audioPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = audioPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (audioPlaylist.isValidIndex(currentTrack)) {
                        audioPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state so rows show the right play or
                // pause status.
                audioPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(audioPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS check, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager still
     * yields true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Stores the pending request and asks the user first. OK opens the system write-settings
     * screen for this package with request code 50, so onActivityResult can resume the request;
     * Cancel or back clears it.
     */
    private void requestWriteSettings(int requestCode,
                                      int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telderen.kumpulansuarahantulengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }

            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });

    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is known and holds the same playlist as this activity; most
     * playback UI updates and the audio receiver depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The path comes from cacheService.getFilePath, so without a bound cache service this is
     * always false.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shuffle and repeat modes live in this named file, while the list position and last playback
     * state use the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.telderen.kumpulansuarahantulengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playback state
     * name and current index. refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        int index;

        index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor =
                        prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex",
                            index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Binds to AudioService once, with BIND_AUTO_CREATE creating it if needed and player type 0.
     * It then registers the three local receivers, unless already registered, and refreshes the
     * control bar. onStop reverses each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.audio.action.START",
                        null,
                        Audio604851.this,
                        AudioService.class);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE",
                        0);
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.telderen.kumpulansuarahantulengkap.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.telderen.kumpulansuarahantulengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.telderen.kumpulansuarahantulengkap.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.telderen.kumpulansuarahantulengkap.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.telderen.kumpulansuarahantulengkap.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread. It reads
     * the activity's playlist, cacheService and audioService fields directly, so activity must be
     * set before execute. It returns a Boolean that makes onPostExecute redraw the list.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio604851 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean doRefresh = false;
            boolean isPlayingPlaylist = false;
            AudioItem current = null;

            // Synchronize the cache with the playlist if needed
            if (activity.playlist != null && activity.cacheService != null) {
                // Connectivity is sampled once for the whole pass.
                boolean onWifi = ConnectivityChecker.isWifi();
                boolean online = ConnectivityChecker.isOnline();
                if (activity.audioService != null) {
                    isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, an empty item stands in for the
                    // current one so no row counts as playing.
                    current = (isPlayingPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    int i;
                    // Each pass stops early once the task is cancelled.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrent = item.isSameTrack(current);
                        boolean isCached = activity.cacheService.hasItem(url);
                        if (isCached) {
                            CacheItem cItem =
                                    activity.cacheService.getItem(url);
                            // An entry flagged as downloaded loses the flag when its file is gone,
                            // or when isWifi is false.
                            if (cItem.downloaded) {
                                if (!(onWifi && activity.isCachedFilePresent(cItem.filePath))) {
                                    activity.cacheService.setItemDownloaded(url,
                                            false);
                                    doRefresh = true;
                                }
                            }
                            else if (cItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.isCachedFilePresent(cItem.filePath)) {
                                    activity.cacheService.setItemDownloaded(url,
                                            true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                doRefresh = true;
                            }

                            CacheItem.CacheState cState = cItem.state;
                            // Queued entries are re-queued only when isOnline allows it,
                            // and only for downloadable, non-live items.
                            if (online &&
                                    cState ==
                                            CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() &&
                                        !item.source.isLive()) {
                                    activity.cacheService.download(item.url);
                                }
                            }
                            else if ((cState == CacheItem.CacheState.PLAYING ||
                                    cState ==
                                            CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingPlaylist || !isCurrent) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged in any other state.
                        if (isPlayingPlaylist && isCurrent) {
                            CacheItem.CacheState cacheState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            if (cacheState != null) {
                                activity.cacheService.setItemState(url, cacheState);
                                doRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Nothing is playing, so only the download states need checking
                    int count = activity.playlist.size();
                    int i;
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCached = activity.cacheService.hasItem(url);
                        if (isCached) {
                            CacheItem cItem =
                                    activity.cacheService.getItem(url);
                            if (cItem.downloaded) {
                                if (!(onWifi && activity.isCachedFilePresent(cItem.filePath))) {
                                    activity.cacheService.setItemDownloaded(url,
                                            false);
                                    doRefresh = true;
                                }
                            }
                            else if (cItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.isCachedFilePresent(cItem.filePath)) {
                                    activity.cacheService.setItemDownloaded(url,
                                            true);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                doRefresh = true;
                            }
                        }
                    }
                }
            }
            // Boxed so it can travel through the untyped AsyncTask result.
            return new Boolean(doRefresh);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean doRefresh = (Boolean) result;
            // A cancelled task never touches the views.
            if (!isCancelled()) {
                if (doRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.
                                getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper, with the "material" argument, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this,
                "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; back or a touch
     * outside goes to onCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Only expandable playlists refresh here. An EXPANDED status triggers a new expansion, and a
     * SAVED status reloads the file with a 24 hour (86400000 ms) max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio604851_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info loader is cancelled so its callbacks stop acting on this activity, and the service
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * A light swatch other than white tints the control bar, and the dark swatch drives
     * applyToolbarColor, where white means using the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchLight, int swatchDark) {
        if (swatchLight != Color.WHITE) {
            toolbarColor = swatchLight;
            LinearLayout musicControlsBar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the sync task, unbinds when either bound or still binding, and unregisters every receiver.
     * The cached title view and seek bar are dropped so they are found again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean canSavePlaylist = playlistExpandable &&
                !Audio604851_PlaylistManager.isSavingOrExpanding(this);
        if (canSavePlaylist) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was issued but has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are saved every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Checks the shuffle and repeat entries that match the stored modes each time the menu opens;
     * anything other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For dialog 2, fills the title and shows each section (heading, line and text) only when its
     * value is non-empty. For dialog 3, starts the loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }
                    View textHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View textSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist == null || trackArtist.length() == 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    textHeader = trackInfoView.findViewById(R.id.album_heading);
                    textSeparator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() == 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    textHeader = trackInfoView.findViewById(R.id.year_heading);
                    textSeparator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() == 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    textHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() == 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    textHeader = trackInfoView.findViewById(R.id.description_heading);
                    textSeparator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() == 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textSeparator != null) {
                            textSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                }
                break;
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is queried only when its url is new; a remembered url shows
                    // the info at once without Shoutcast details.
                    if (item.source.isLive()) {
                        if (isNewTrackUrl(item.url)) {
                            pendingItem = item;

                            TrackInfoLoader.InfoListener listener =
                                    new TrackInfoLoader.InfoListener() {
                                @Override
                                public void onGotTrackInfo(String itemUri, ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }

                                @Override
                                public void onError(boolean asIllegalState, String itemUri, String errorMessage) {
                                    // A server without a status page is remembered.
                                    if (asIllegalState) {
                                        lastUrl = item.url;
                                    }
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            RemoteInfoLoader infoLoader =
                                    new RemoteInfoLoader(listener);
                            // Kept in pendingTask so the progress dialog and onDestroy can cancel
                            // it.
                            pendingTask = infoLoader;
                            infoLoader.execute(new String[] {item.url});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // For non-live items both callbacks ignore the fetched Shoutcast data, so
                        // the dialog shows only the item's own title and description.
                        pendingItem = item;
                        TrackInfoLoader.InfoListener listener =
                                new TrackInfoLoader.InfoListener() {
                            @Override
                            public void onGotTrackInfo(String itemUri, ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            @Override
                            public void onError(boolean asIllegalState, String itemUri, String errorMessage) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // Load info for an mp3 file bundled in the assets
                        if (item.isAsset()) {
                            AssetInfoLoader assetInfoLoader =
                                    new AssetInfoLoader(listener);
                            pendingTask = assetInfoLoader;
                            try {
                                // Example: folder "audio" and url "a.mp3" give "audio/a.mp3".
                                // A null or empty folder leaves the url unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder != null && !"".equals(folder) ?
                                        folder + "/" + item.url : item.url;
                                AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(assetPath);
                                assetInfoLoader.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item,
                                                    ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        // Load info for mp3 file from device file system
                        else {
                            FileInfoLoader infoLoader =
                                    new FileInfoLoader(listener);
                            pendingTask = infoLoader;
                            infoLoader.execute(new String[] {item.url});
                        }
                    }
                }
                else {
                    // With no pending item the progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Codes 1, 2 and 3 come from requestSetAsSound. A grant sets the stored track as ringtone,
     * notification or alarm sound, and the pending pair is cleared afterwards in every case,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so is a ringtone on a device without telephony. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int selectedIndex,
                                int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    audioItem = playlist.getItem(selectedIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio604851.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio604851.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(Audio604851.this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(Audio604851.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio604851.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio604851.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String soundTypeName(int soundType) {
        int nameId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Receives the ringtone service's success and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Creates the adapter the first time, otherwise swaps in the playlist, then scrolls to the
     * saved listIndex. Auto-play then runs only if the service is stopped, or paused on another
     * playlist. Example: autoPlayTrack 4 with the service paused on this playlist does not play,
     * yet autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            AudioListAdapter audioListAdapter;

            if (recyclerView.getAdapter() == null) {
                audioListAdapter = new AudioListAdapter(this,
                        this,
                        Audio604851.this,
                        playlist,
                        R.layout.audio_list_row_audio604851);
                recyclerView.setAdapter(audioListAdapter);
            }
            else {
                audioListAdapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index =
                        prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                boolean canPlay = false;
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        canPlay = true;
                    }
                    else if (audioService.isPaused()) {
                        if (!isSamePlaylist) {
                            canPlay = true;
                        }
                    }
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        canPlay = true;
                    }
                    else if (audioService.isPaused()) {
                        if (!isSamePlaylist) {
                            canPlay = true;
                        }
                    }
                    if (canPlay) {
                        playTrackAt(0);
                    }
                }
                // autoPlayPending is cleared once both playlist and service exist, whether or not
                // anything played.
                autoPlayPending = false;
            }
        }

    }

    /**
     * Publishes an empty playlist with this key and the stored modes as the manager's current
     * playlist, then asks the manager to fill it from the four resource arrays and save it to the
     * JSON file. The refresh progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio604851_PlaylistManager.class);
        Playlist.PlaylistBuilder pBuilder = new Playlist.PlaylistBuilder(this);
        pBuilder.key = "Audio604851/playlist_1044462_911592_604851";
        pBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        pBuilder.shuffleMode = loadShuffleMode();
        pBuilder.repeatMode = loadRepeatMode();
        pBuilder.ownerClassName = getClass().getName();
        Audio604851_PlaylistManager.setCurrentPlaylist(pBuilder.build());
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604851_track_files);
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604851_track_titles);
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604851_track_descriptions);
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604851_track_types);
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME",
                "Audio604851_playlist.json");
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        showRefreshItem();
    }

    /**
     * The playlist is handed over through the manager's static slot before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.action.SAVE",
                null,
                Audio604851.this,
                Audio604851_PlaylistManager.class);
        serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME",
                "Audio604851_playlist.json");
        Audio604851_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the normal tint; SHUFFLE changes
     * only the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF uses the plain drawable with the normal
     * tint, and ALL_TRACKS uses it with the highlight tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getThemeColor(Audio604851.this,
                            R.attr.colorPrimary));
                    btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * If the menu item exists, its progress view is expanded now and the request is cleared.
     * Otherwise progressRunning stays set so onCreateOptionsMenu can show it once the item exists.
     */
    private void showRefreshItem() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * Sets the mode on the service and the playlist, updates the icon and writes REPEAT_MODE with
     * a synchronous commit, followed by an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode,
                               String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor =
                    prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Turns player broadcasts into control bar updates. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean canContinue = isPlayingPlaylist();
            if (!canContinue) {
                return;
            }

            int pos;
            if ("com.telderen.kumpulansuarahantulengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.STATE");
                // valueOf throws if the state extra is null or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button, and resets the time to
                    // 0:00 for each track, not just the first.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        // Reset the timer to 0 because we're starting a new
                        // track even if this isn't the first one.
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetBlinker();
                        // The title is blanked only while it shows something other than the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;
                    // Paused shows the play button and starts the blinker, so the current time
                    // flashes.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play state indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.telderen.kumpulansuarahantulengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.telderen.kumpulansuarahantulengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.telderen.kumpulansuarahantulengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A player error replaces the title with its message.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible, and pause is shown only while the service plays
     * this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Each run flips the current time view between visible and invisible; resetBlinker stops it
     * and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Looks up the seek bar again on every call and does nothing if the layout lacks it. While the
     * service plays this playlist it loads duration, position and times, updating the title only
     * when none is shown, and starts progressUpdater if playing. Otherwise it resets everything to
     * the idle no_track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            String audioText;
            String timeText;
            int pos;
            int total;
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    audioText = audioService.getNowPlayingText();
                    setTrackTitle(audioText);
                }
                pos = audioService.getPosition();
                timeText = "0:00";
                // A position or duration of -1 is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                total = audioService.getDuration();
                if (total != -1) {
                    timeText = TimeFormatter.format(total);
                }
                else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    // progressUpdater then reschedules itself every 1000 ms for as long as
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // time text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // Update the text that displays the current
                        // position
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is looked up once and cached until onStop clears the other cached views.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The blinker is stopped only once the time view is known, and the time is left visible.
     */
    void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later checks still see
     * the intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean textBlinkVisible = false;
    private int toolbarColor;

    /**
     * White means no palette color, so the theme's toolbar color becomes the highlight when the
     * toolbar_theme attribute resolves. The normal color becomes an inactive variant of the
     * highlight when the theme is available, otherwise it equals it. Playback buttons and times
     * use the highlight color, and the shuffle and repeat indicators use the normal color.
     */
    private void applyToolbarColor(int swatchDark) {
        if (swatchDark == Color.WHITE) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context colorRef =
                        ThemeUtils.getThemeContext(this,
                                toolbarTheme);
                swatchDark =
                        ThemeUtils.getToolbarColor(colorRef);
                highlightColor = swatchDark;
            }
        }
        else {
            highlightColor = swatchDark;
        }
        normalColor = highlightColor;
        int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context colorRef =
                    ThemeUtils.getThemeContext(this,
                            toolbarTheme);
            normalColor = ThemeUtils.getInactiveColor(colorRef,
                    highlightColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tView =
                (TextView) findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(highlightColor);
        }
        tView = (TextView) findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(highlightColor);
        }
        ImageView iView = (ImageView) findViewById(R.id.prev);
        if (iView != null) {
            iView.setColorFilter(highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iView = (ImageView) findViewById(R.id.next);
        if (iView != null) {
            iView.setColorFilter(highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }

        iView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iView != null) {
            iView.setColorFilter(normalColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iView != null) {
            iView.setColorFilter(normalColor,
                    PorterDuff.Mode.SRC_IN);
        }

        tView = (TextView) findViewById(R.id.time_total);
        if (tView != null) {
            tView.setTextColor(highlightColor);
        }
    }

    /**
     * Updates the seek bar and current time once a second and stops rescheduling itself as soon as
     * the service is gone or no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;
            String time;

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(pos);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Selects the index in the playlist and plays it through the service. The item is taken from
     * the adapter, so the adapter must hold the same playlist. The title view is dropped so the
     * next setTrackTitle finds it again. If the service is not yet bound, it binds with the same
     * intent, and the connection callback refreshes the UI.
     */
    private void playTrackAt(int selectedIndex) {
        int index = selectedIndex;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio604851.this,
                    audioService.getClass());
            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }

    }
}
