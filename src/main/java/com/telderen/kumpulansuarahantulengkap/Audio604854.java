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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Registered as the click listener for every control button in onCreate, and passed to
 * AudioListAdapter twice in refreshAdapter, so row taps arrive in onPlaylistItemClick and
 * long-press menus in onCreatePlaylistContextMenu.
 */
public class Audio604854 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.PlaylistItemListener, AudioListAdapter.PlaylistContextMenuListener {

    /**
     * Fixed category string handed to the superclass for analytics; getActivityTitleForAnalytics
     * supplies the matching title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean enabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether a
     * parent screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string-array resource, not
        // from code, so changing them needs no code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 marks the label id as not yet looked up; onCreate resolves it once with
     * AppLabels.getLabelId, and both share paths pass it to AppLabels.getLabel for their fallback
     * text.
     */
    int appLabelId = -1;
    /**
     * Extra key for the playlist position in every play intent sent to AudioService, whether from
     * the play button, playTrack or the download-and-play PendingIntent.
     */
    private final static String TRACK_INDEX = "com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX";

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * no_track string in several places to tell whether a real title is currently shown.
     */
    private String statusText;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted as the music-controls background; it
     * stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Set from the binder in audioConnection and null until that connection completes; almost
     * every control checks it first and does nothing when it is null. onDestroy drops the
     * reference.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; while it is null, the download and delete actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers it only when null, and onStop unregisters
     * and nulls it, so a second onStart cannot register the same kind twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a sync does not keep walking the playlist after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;

    /**
     * Root of the inflated track-info layout, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState, restored in
     * onCreate, reset to 0 whenever showTrackInfo opens fresh info, and applied in onPrepareDialog
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog. setTrackInfo writes all six strings,
     * onSaveInstanceState stores them and onCreate reads them back, so a recreated dialog shows
     * the same content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is wanted or running. It is saved
     * as a Parcelable, so onCreate can tell a fetch was interrupted, and the progress dialog's
     * prepare step starts it again.
     */
    AudioItem pendingItem;
    /**
     * Loader started for pendingItem, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoLoader pendingTask;
    /**
     * URL of a stream whose remote info request ended in an error flagged asIllegalState; isNewUrl
     * returns false for it, so that stream's info is shown empty without another request. Volatile
     * so a write from a loader callback on another thread is seen by later reads.
     */
    volatile String lastFailedUrl;

    // If true, get playlist from resource arrays and save to internal storage.
    private boolean playlistExpandable;
    // If true, automatically start playing after play list is loaded.
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved by savePlaybackState and scrolled back to by
     * refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null while the menu has not been created or the item was removed
     * because needRefresh is false; the refresh animation methods only touch it when non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested while refreshItem was null;
     * onCreateOptionsMenu starts the animation once the item exists, and stopRefreshAnimation
     * clears the request.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;

    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it; when it is true at creation, onCreate loads the playlist with a max age of 0
     * instead of the usual one.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so other code
     * should read the field each time rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Lower-casing "Audio" and appending "_event" always yields "audio_event".
     */
    private static String getEventName() {
            return "Audio".toLowerCase() + "_event";
    }
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the visible message
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls and text. These starting values only hold until onCreate calls
     * applyToolbarColor, which recomputes them from the toolbar theme or the swatch tint.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyToolbarColor derives it
     * from activeTint.
     */
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound is true after onServiceConnected; serviceStarting is true from bindService
     * until onStop. Together they stop onStart from binding twice and tell onStop whether
     * unbindService is due, since unbindService throws for a connection that is not bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingLoad;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it uses the main looper and runnables posted from loader callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go through the service and
     * do nothing without it. Previous and next go to the service only when it is playing this
     * playlist; otherwise they move the local playlist's cursor and redraw the list, or toast when
     * there is no playlist. Shuffle toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this activity's playlist object before the play intent, so the
                // TRACK_INDEX extra refers to positions in it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback starts from the playlist's current index, or 0 when there is no
                // playlist.
                intent.putExtra(TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                // Analytics values are computed but not reported.
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Only the cursor moves here; the play button later starts from this index, since
                // it sends playlist.getCurrentIndex().
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            // setShuffleMode stores the choice and shows the given toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step is applied to the
            // service and playlist, persisted, and announced with a toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Row tap from AudioListAdapter; a negative index, such as -1 for no position, is ignored, and
     * any other index is played through playTrack.
     */
    @Override
    public void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604854_activity_title);
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the track index as its item id and
     * a CM_GROUP constant as its group id, which is how onContextItemSelected later recovers both
     * the action and the track. Nothing is added for an invalid index or when there is no
     * playlist; the track-info entry needs a non-null item, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CM_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasPhoneRadio is false on devices whose telephony type is PHONE_TYPE_NONE, so the
        // ringtone entry is hidden there.
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(CM_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CM_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CM_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is pending, the saved type and track go on to the
     * storage-permission step in requestSetSound; otherwise the pending pair is cleared. The
     * result is forwarded to the superclass in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The user may have granted the permission in the system settings screen.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestSetSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order: controls, list, restored state, launch intent, then the
     * playlist source. The order matters because the playlist choice reads showingTrackInfo and
     * gettingMetadata from restored state, and refreshAdapter needs recyclerView and layoutManager
     * to attach and scroll the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio604854_activity_title);

        // The music controls are inflated into the ViewStub; NO_ID keeps the inflated root's own
        // id rather than giving it a new one. If inflation yields nothing the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            final View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need this activity as click listener. Buttons missing from the layout
        // are skipped.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it can skip re-measuring itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Becomes true when the saved state held a pendingItem, meaning a track-info fetch was
        // interrupted by recreation.
        boolean gettingMetadata = false;

        // Restores what onSaveInstanceState wrote; a saved statusText is written back to the title
        // view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SI_SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(SI_LAST_BAD_7HTML);
            pendingItem = savedInstanceState.getParcelable(SI_GETTING_TRACK_INFO);
            gettingMetadata = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(SI_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SI_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SI_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SI_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SI_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SI_TRACK_INFO_DESCR);
            trackInfoScrollY = savedInstanceState.getInt(SI_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SI_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(SI_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(SI_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SI_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        // AUTO_PLAY_TRACK defaults to -1, meaning no track was requested; FROM_NOTIFICATION is
        // true only for launches that set the fromNotification extra.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Only a fresh launch not flagged as from a notification asks to start track 0 once the
        // playlist and service are both ready. Example: rotating the screen gives a non-null
        // savedInstanceState, so autoPlayPending is false and playback is not restarted.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading, the resource arrays decide the source.
        // Expandable playlists are loaded from the saved file with PLAYLIST_MAX_AGE_MILLISECS
        // normally, and with 0 when a track-info dialog is open or its fetch was interrupted; the
        // result arrives later as a broadcast. Other playlists are built right here.
        if (!Audio604854_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Audio604854_track_types,
                                          R.array.Audio604854_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                if (!showingTrackInfo && !gettingMetadata) {
                    loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // Use statically compiled playlist.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key as expandPlaylist, and the modes come from preferences so the user's
                // shuffle and repeat choice survives a rebuild.
                builder.key = PLAYLIST_KEY;
                final Playlist.PlaylistBuilder resourceBuilder =
                    builder.withTrackResources(this, R.array.Audio604854_track_files,
                                                R.array.Audio604854_track_titles,
                                                R.array.Audio604854_track_descriptions,
                                                R.array.Audio604854_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // refreshAdapter attaches the list and, when the service is already bound, settles
                // any pending auto-play.
                refreshAdapter();
            }
        } else {
            // The manager is mid-load, so the playlist will come later through
            // PlaylistManagerReceiver. A fresh start still works out whether it is expandable; a
            // recreated activity keeps the restored flags. If the manager is expanding, the
            // refresh animation starts, or is deferred through progressPending because the menu
            // does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                              R.array.Audio604854_track_types,
                                              R.array.Audio604854_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio604854_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs. The track-info view is inflated once and kept, because
     * onPrepareDialog refills it before every showing. Its OK and cancel handlers clear
     * showingTrackInfo so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
                    }).create();

            // Indeterminate progress dialog for an info fetch; the fetch itself starts in
            // onPrepareDialog. Cancelling it stops the loader, forgets the item and removes the
            // dialog so the next showing builds a fresh one; when no loader is pending, cancelling
            // only dismisses it.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the retrieval task is active, cancel it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar with its icon when
     * shareMenuVisible, or removed otherwise. The refresh item is kept only when needRefresh, and
     * a deferred refresh animation starts now that refreshItem exists. The superclass's
     * three-argument overload runs last.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hide or show refresh menu item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info loader is cancelled so its callback does not post showTrackInfo for an
     * activity that is going away.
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
     * Menu actions; handled=true consumes the item, otherwise the superclass gets it. Refresh
     * first saves scroll and playback state, then asks the manager to rebuild the playlist. Repeat
     * items need a playlist. The two shuffle items apply the mode but leave handled false, so they
     * are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's track: its now-playing text, unless empty or equal
            // to no_track, wrapped in listening_to, then a space and the item's URL. Example:
            // now-playing text "Song A" with a URL gives the listening_to sentence for "Song A", a
            // space, then the URL. Without a service track, the playlist's current item is
            // labelled by buildTrackLabel.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String statusText = audioService.getNowPlayingText();

                    if (statusText != null && statusText.length() > 0 &&
                        !statusText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusText);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                // Reached with an empty string when the service has a track but neither usable
                // text nor a URL, or when neither branch above ran; the app label then fills the
                // listening_to sentence.
                if (shareText.length() == 0) {
                    String appName = AppLabels.getLabel(this, appLabelId);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause, so they are current
        // whenever the activity leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Refills a managed dialog before each showing. For track info it sets the title, falling back
     * to track_has_no_title, then shows each optional section, heading, divider line and value
     * together, only when its string is non-empty. For the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String title =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(
                                R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // setTrackInfo always sets artist, album and year to empty strings, so after
                    // it runs these three sections are hidden and only title, stream and
                    // description can appear.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The stream section holds the multi-line status text built by setTrackInfo,
                    // and is hidden when there was no stream data.
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    return;
                }

                return;

            // Starts the fetch for pendingItem as the progress dialog is about to show. Every
            // branch ends in showTrackInfo, directly, through a loader callback or through a
            // posted runnable, and showTrackInfo clears pendingTask and pendingItem and swaps the
            // progress dialog for the info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams use RemoteInfoLoader, unless the URL is the last one that
                    // failed, in which case empty info is shown at once without a request.
                    if (item.source.isLive()) {
                        if (isNewUrl(item.url)) {
                            pendingItem = item;
                            final RemoteInfoLoader task = new RemoteInfoLoader(new TrackInfoLoader.InfoListener() {
                                @Override
                                public void onGotTrackInfo(String itemUri, ShoutcastInfo data) {
                                    showTrackInfo(item, data);
                                }

                                @Override
                                public void onError(boolean asIllegalState, String itemUri, String errorMessage) {
                                    // A server without a status page is remembered.
                                    if (asIllegalState) {
                                        lastFailedUrl = item.url;
                                    }
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        return;
                    }

                    pendingItem = item;
                    // Shared by the asset and file loaders; any error simply shows the track with
                    // empty stream data.
                    final TrackInfoLoader.InfoListener callback = new TrackInfoLoader.InfoListener() {
                        @Override
                        public void onGotTrackInfo(String itemUri, ShoutcastInfo data) {
                            showTrackInfo(item, data);
                        }

                        @Override
                        public void onError(boolean asIllegalState, String itemUri, String errorMessage) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    // Bundled assets are opened relative to the playlist folder. Example: folder
                    // "album1" and url "song.mp3" open "album1/song.mp3"; a null or empty folder
                    // leaves the url as it is.
                    if (item.isAsset()) {
                        final AssetInfoLoader task = new AssetInfoLoader(callback);
                        pendingTask = task;

                        try {
                            String src = item.url;
                            final String albumFolder = playlist != null ? playlist.folder : null;

                            if (albumFolder != null && !"".equals(albumFolder)) {
                                src = albumFolder + "/" + src;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(src);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }

                        return;
                    }

                    // Everything that is neither live nor an asset goes to FileInfoLoader with its
                    // url.
                    final FileInfoLoader task = new FileInfoLoader(callback);
                    pendingTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }

                // No item means nothing to fetch; the removal is posted so it runs after this
                // prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                return;
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat mode each time the menu is
     * shown, since the control buttons can change the modes in between.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id = -1;

        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);

        if (groupItem != null) {
            final SubMenu submenu = groupItem.getSubMenu();

            if (submenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                                                        : R.id.shuffle_mode_on;
                final MenuItem menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);

        if (groupItem != null) {
            final SubMenu submenu = groupItem.getSubMenu();

            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage-permission request made in requestSetSound, whose request code is the
     * context-menu group. A grant maps the group to a sound type, ringtone 1 to 1, notification 2
     * to 2 and alarm 3 to 4, and sets the saved track. A denial does nothing, other codes go to
     * the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CM_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;

            case CM_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case CM_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Back from the background, an expandable playlist refreshes its ads and then follows the
     * manager's stored status: EXPANDED asks for a new expansion, SAVED reloads the file with the
     * usual max age, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio604854_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. pendingItem is stored only while a fetch is running,
     * so onCreate's null check tells whether to resume it. The scroll offset is read from the live
     * dialog only while it is showing; otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SI_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(SI_LAST_BAD_7HTML, this.lastFailedUrl);
        outState.putBoolean(SI_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SI_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SI_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(SI_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(SI_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(SI_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(SI_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(SI_TRACK_INFO_DESCR, this.trackInfoDescription);

        outState.putBoolean(SI_START_PROGRESS_WHEN_READY, progressPending);
        outState.putBoolean(SI_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SI_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SI_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds the audio service unless it is bound or already binding,
        // registers whichever of the three local receivers are not yet registered, then refreshes
        // the controls, which show the idle state until the service connects.
        super.onStart();

            streamType = PodcastPreferences.getPlayerType(this);

            if (!serviceBound && !serviceStarting) {
                serviceStarting = true;
                // Binding uses the START action intent with BIND_AUTO_CREATE, which creates the
                // service if it is not running; serviceStarting is set first so a second onStart
                // before the connection arrives does not bind again.
                Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }

        if (audioReceiver == null) {
            // AudioServiceReceiver hears the state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results broadcast for the set-sound request started in setAsSound.
            IntentFilter filter = new IntentFilter(RINGTONE_ACTION_RINGTONE_SET);
            filter.addAction(RINGTONE_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(PM_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PM_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PM_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PM_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving,
        // cancels the cache sync, unbinds, unregisters the receivers and drops the cached title
        // and seek-bar views so the next onStart looks them up again.
        super.onStop();

        if (playlistExpandable && !Audio604854_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            // unbindService does not call onServiceDisconnected, so both flags are reset by hand;
            // the audioService reference itself is kept.
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch of -1 means none was found and the background is left unchanged; the tint is
        // passed on, where -1 means take it from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This activity's own cache file; cacheConnection merges it into the shared
     * DEFAULT_CACHE_FILENAME cache.
     */
    static final String CACHE_FILENAME = "Audio604854_cache.dat";
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Public intent extra holding a playlist index to start; onCreate reads it into autoPlayTrack.
     */
    public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms is 24 hours; passed to the manager as the maximum playlist age for normal
     * loads.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Sound types handed to SetRingtoneService.
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * The request waiting for a permission: a CM_GROUP sound constant and a track index, -1 for
     * none. requestSetSound and requestWriteSettings set them, and the handlers reset both once
     * the request is answered or dropped.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // Context menu groups; the ringtone, notification and alarm groups double as permission request codes.
    private static final int CM_GROUP_TRACK_INFO = 6;
    private static final int CM_GROUP_RINGTONE = 1;
    private static final int CM_GROUP_NOTIFICATION = 2;
    private static final int CM_GROUP_ALARM = 3;
    private static final int CM_GROUP_SHARE = 4;
    private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CM_GROUP_PLAY = 14;
    private static final int CM_GROUP_RESUME = 15;
    private static final int CM_GROUP_PAUSE = 16;
    private static final int CM_GROUP_STOP = 17;
    private static final int CM_GROUP_RESET = 18;
    private static final int CM_GROUP_DELETE = 19;

    /**
     * Extra keys: the upper group goes on intents sent to AudioService and AudioCacheService,
     * while STATE, SEEK_POSITION, NOW_PLAYING_TEXT and ERROR_MESSAGE are read from the broadcasts
     * AudioServiceReceiver handles.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.telderen.kumpulansuarahantulengkap.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.telderen.kumpulansuarahantulengkap.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.telderen.kumpulansuarahantulengkap.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.telderen.kumpulansuarahantulengkap.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.telderen.kumpulansuarahantulengkap.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.telderen.kumpulansuarahantulengkap.extra.ERROR_MESSAGE";

    /**
     * Actions for intents addressed to AudioService and AudioCacheService by class.
     */
    private static final String ACTION_AUDIO_START = "com.telderen.kumpulansuarahantulengkap.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.telderen.kumpulansuarahantulengkap.audio.action.PLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.telderen.kumpulansuarahantulengkap.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.telderen.kumpulansuarahantulengkap.AudioCache.action.DELETE";

    /**
     * Local broadcast actions AudioServiceReceiver is registered for in onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.telderen.kumpulansuarahantulengkap.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.telderen.kumpulansuarahantulengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.telderen.kumpulansuarahantulengkap.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.telderen.kumpulansuarahantulengkap.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.telderen.kumpulansuarahantulengkap.broadcast.ERROR";

    /**
     * Ringtone actions and extras; the extras go on the SetRingtoneService intent built in
     * setAsSound.
     */
    private static final String RINGTONE_ACTION_RINGTONE_SET = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ACTION_ERROR = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Playlist manager actions, extras and result broadcasts; loadPlaylist, savePlaylistState and
     * expandPlaylist send the actions, and PlaylistManagerReceiver handles the broadcasts.
     */
    private static final String PM_ACTION_LOAD = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.action.LOAD";
    private static final String PM_ACTION_EXPAND = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.action.EXPAND";
    private static final String PM_ACTION_SAVE = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.action.SAVE";
    private static final String PM_EXTRA_FILENAME = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME";
    private static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_FILES_RES_ID = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String PM_EXTRA_TITLES_RES_ID = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PM_EXTRA_STATUS = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS";
    private static final String PM_BROADCAST_PLAYLIST_LOADED = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_SAVED = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PM_BROADCAST_PLAYLIST_EXPANDED = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PM_BROADCAST_ERROR = "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.broadcast.ERROR";

    /**
     * Syncs the playback controls with the service, looking the seek bar up again because onStop
     * clears the field. When the service plays this playlist the bar is enabled, its maximum set
     * to the duration, position and times filled, a missing title rebuilt, the once-a-second
     * updater scheduled while playing, and a seek listener installed. Otherwise everything is
     * reset to the idle look and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        final boolean isPlaying = audioService != null && isPlayingThisPlaylist();

        if (isPlaying) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Rebuild the title if it is missing.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String currentText;

                // A position of -1 means none is known, which is shown as progress 0 and "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentText = "0:00";
                }

                setCurrentTimeText(currentText);

                int duration = audioService.getDuration();
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the progressUpdater loop; it reposts itself every second only while
                    // the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags act: they seek when this playlist still plays and update the
            // current-time label right away so it follows the thumb. Progress set by code arrives
            // with fromUser false and is ignored, so the updater never triggers a seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Blinking is stopped and the time label made visible before the rows are redrawn for
            // the idle state.
            resetBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Visibility the blink runnable applies next; it flips on every run.
     */
    boolean blinkVisible = false;
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Handles the audio service's broadcasts, but only while that service is playing this
     * activity's playlist; anything else is ignored so another playlist's events do not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                final String stateText = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // EXTRA_STATE must hold the exact name of a PlaybackState constant, since
                // Enum.valueOf throws for any other string, including null. After any state the
                // list is redrawn.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the pause button, stops any blinking and zeroes the progress
                    // while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the progress and clears the title to an empty string unless
                    // it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        resetBlink();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which schedules the progress loop and
                    // installs the seek listener again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            // Empty text becomes no_track. Non-empty text while the service is stopped and the
            // title does not already read no_track becomes empty, so a stopped player shows no
            // stale title.
            if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Error broadcasts show their message in the title line; track-changed broadcasts
            // change nothing here.
            if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The runnable toggles the current-time label between visible and invisible each time
     * BlinkController runs it, skipping runs before the label has been found; resetBlink stops it
     * and leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    // Brings the cache state of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio604854 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist on the background thread and reports whether any cache entry changed.
         * With a service it reconciles download flags, starts queued downloads, stops stale
         * playing states and writes the current item's live state; without one it only reconciles
         * download flags.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean onWifi = ConnectivityChecker.isWifi();
                boolean online = ConnectivityChecker.isOnline();

                if (activity.audioService != null) {
                    final boolean playingThisPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item for the isSameTrack comparisons.
                    AudioItem currentItem =
                        playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    result = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String url = item.url;
                        final boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            final CacheItem cachedItem = activity.audioCacheService.getItem(url);

                            // A downloaded flag is kept only when on Wi-Fi and the file still
                            // exists; otherwise it is cleared. Example: a cached file that is
                            // present while on mobile data still loses its flag. An entry in state
                            // DOWNLOADED without the flag is either flagged, on Wi-Fi with the
                            // file present, or reset to NONE.
                            if (cachedItem.downloaded) {
                                if (!(onWifi && activity.hasCachedFile(cachedItem.filePath))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    result = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.hasCachedFile(cachedItem.filePath)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }

                            CacheItem.CacheState state = cachedItem.state;

                            // Queued entries are downloaded while online, but only for remote,
                            // non-live items. Entries still marked PLAYING or STREAMING that are
                            // not the current item of this playlist are set to STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                       (!playingThisPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current item's entry copies the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other service state it is left
                        // unchanged.
                        if (playingThisPlaylist && isCurrentItem) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                            : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemState(url, state);
                            result = true;
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled, by the same
                    // Wi-Fi-and-file rule.
                    int size = activity.playlist.size();
                    result = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String url = item.url;

                        if (activity.audioCacheService.hasItem(url)) {
                            final CacheItem cachedItem = activity.audioCacheService.getItem(url);

                            if (cachedItem.downloaded) {
                                if (onWifi && activity.hasCachedFile(cachedItem.filePath)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (onWifi && activity.hasCachedFile(cachedItem.filePath)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            result = true;
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The list is redrawn only when something changed, the task was not cancelled and the
            // view still exists.
            Boolean updated = (Boolean) object;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Instance-state keys shared by onSaveInstanceState and onCreate; both sides must use the same
     * constant for a value to come back.
     */
    private static final String SI_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SI_LAST_BAD_7HTML = "LastBad7Html";
    private static final String SI_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SI_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SI_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SI_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SI_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SI_TRACK_INFO_DESCR = "TrackInfoDescription";
    private static final String SI_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SI_STATUS_TEXT = "StatusText";
    private static final String SI_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SI_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SI_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SI_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * From API 23 on, changing system sounds needs the write-settings grant that
     * Settings.System.canWrite reports; earlier versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private int displayRotation = -1;
    /**
     * A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE, as on
     * devices without telephony, returns false.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the cache service is connected, the path is non-empty and the file that
     * getFilePath resolves it to exists.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Asks the manager to load the playlist JSON file, passing the max age through unchanged. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(PM_ACTION_LOAD, null, this, Audio604854_PlaylistManager.class);
        intent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        this.startService(intent);
    }

    private void savePlaylistState() {
        Intent intent = new Intent(PM_ACTION_SAVE, null, this, Audio604854_PlaylistManager.class);
        intent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILE);
        // The playlist travels through the manager's static setter, not the intent, so it must be
        // set before startService.
        Audio604854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; a
        // back-press cancel goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Storage-permission step for setting a sound. It stores the pending type and track, then
     * checks the permission: when missing it shows a rationale dialog or requests at once, using
     * type as the request code so onRequestPermissionsResult knows the action. When already
     * granted it sets the sound now and clears the pending pair.
     */
    private void requestSetSound(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The request code is read from the field when OK is
                                                  // pressed, which still holds type unless another
                                                  // request replaced it meanwhile.
                                                  ActivityCompat.requestPermissions(Audio604854.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    permissionRequestCode);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  permissionRequestCode = -1;
                                                  permissionTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          permissionRequestCode = -1;
                                          permissionTrackIndex = -1;
                                      }
                                  }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              type);
            return;
        }

        switch (type) {
            case CM_GROUP_RINGTONE:
                setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            case CM_GROUP_NOTIFICATION:
                setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case CM_GROUP_ALARM:
                setAsSound(trackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the field but keeps
     * the modes from preferences, is lined up with the service's current track, shown, and handed
     * to the service when the service was on the old one. Not loaded triggers an expansion; of the
     * error statuses, only an expansion failure stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (PM_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before the field is replaced, so it compares against the old
                // playlist: true when the service has no playlist or one that matches.
                final boolean samePlaylist = audioService != null &&
                                             (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604854_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectCurrentTrack(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // A freshly loaded playlist is saved back; the expanded branch does not save,
                    // since expandPlaylist already asks the manager to save after expanding.
                    savePlaylistState();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Resumes blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }

                return;
            }

            if (PM_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }

            if (PM_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                final boolean samePlaylist = audioService != null &&
                                             (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604854_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectCurrentTrack(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!PM_BROADCAST_PLAYLIST_SAVED.equals(action) && PM_BROADCAST_ERROR.equals(action)) {
                final String statusName = intent.getStringExtra(PM_EXTRA_STATUS);

                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Write-settings step on API 23 and later: explains the need, and OK opens this app's page of
     * the system write-settings screen for a result, which lands in onActivityResult. Any other
     * button or a cancel clears the pending pair.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent =
                                              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse(
                                              "package:com.telderen.kumpulansuarahantulengkap"));
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          permissionRequestCode = -1;
                                          permissionTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  permissionRequestCode = -1;
                                  permissionTrackIndex = -1;
                              }
                          }
        );
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and a ringtone has a phone radio, toasting for the
     * first that fails. Then SetRingtoneService gets the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG)
                 .show();
        } else if (playlist == null) {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG)
                 .show();
        } else {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG)
                     .show();
            } else if (item.source.isLive()) {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                               Toast.LENGTH_LONG)
                     .show();
            } else if (!hasPhoneRadio() && type == SOUND_TYPE_RINGTONE) {
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG)
                     .show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                startService(intent);
            }
        }
    }

    // Passing -1 derives the tint from the toolbar theme.
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeTint = ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            activeTint = color;
        }

        // The inactive tint starts as the active one and is derived from it only when the toolbar
        // theme resolves.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, themeId), activeTint);
        }

        // Play, pause, previous, next and the time and title text take the active tint; shuffle
        // and repeat take the inactive one until updateShuffleIcon or updateRepeatIcon recolours
        // them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Track requested through AUTO_PLAY_TRACK, or -1. It is consumed once, by refreshAdapter or
     * onServiceConnected, whichever first sees both a playlist and the service.
     */
    int autoPlayTrack = -1;

    /**
     * Attaches the playlist to the list, creating the adapter on first use, then scrolls back to
     * the position saved in the activity's private preferences. When both a playlist and the
     * service exist it settles auto-play: a requested track, or track 0 for a fresh launch, starts
     * only when the service is stopped, or paused on a different playlist. Example: autoPlayTrack
     * 3 with a stopped service plays index 3 and resets autoPlayTrack to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity is passed as both the row-click and the context-menu listener.
            recyclerView.setAdapter(new AudioListAdapter(
                this,
                this, this,
                playlist,
                R.layout.audio_list_row_audio604854
            ));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: the service is idle, or it is paused
                // on a different playlist. A service that is already playing or paused on this
                // playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Cleared whether or not a track started, so auto-play is tried at most once on this
            // path.
            autoPlayPending = false;
        }
    }

    private boolean shareMenuVisible = true;

    private SharedPreferences getPrefs() {
        // App-wide named preferences holding the shuffle and repeat modes; the scroll position
        // instead uses getPreferences, which is private to this activity.
        return getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds the share sentence for an item: the title, with album, artist and year in brackets
     * when any exist, then a space and the URL if it has one; without a title, just the URL.
     * Example: title "Song" and artist "Band" with no album, year or URL give "Song (Band)". The
     * result is always wrapped in listening_to, even when the text is empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    // Album leads, then artist and year, comma-separated: album "Alb" and artist
                    // "Band" give "Song (Alb, Band)".
                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.url;
                }
            } else {
                String url = audioItem.url;

                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Reads the stored name under PLAYLIST_MODE, defaulting to SEQUENTIAL. The fallback to the
     * playlist, then the service, runs only when getPrefs returns null. A stored name that is not
     * a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String shuffleModeName =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            shuffleMode =
                (playlist != null) ? playlist.shuffleMode : (audioService != null)
                                                                  ? audioService.getShuffleMode()
                                                                  : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            repeatMode =
                (playlist != null) ? playlist.repeatMode : (audioService != null)
                                                                   ? audioService.getRepeatMode()
                                                                   : Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * File name used by load, save, expand and the reload intent handed to the audio service.
     */
    private static final String PLAYLIST_FILE = "Audio604854_playlist.json";

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, or an empty list) saved
     * as 0, plus the playlist's playback state name and current index, in the activity's private
     * preferences; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Save scroll position.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1) {
            index = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Views found lazily by their setters; onStop nulls the title and seek-bar fields so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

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
     * Zeroes the seek bar and the current-time label for the Stopped state, finding the bar first
     * if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Maps a SOUND_TYPE constant to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;

        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * Copies the service position into the bar and label, then reposts itself one second later
     * while the service still plays. The loop ends when the service stops playing, the service
     * reference is null, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                // SeekBar clamps progress below 0 up to 0, so an unknown position of -1 leaves the
                // bar at the start.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Runs when the bind from onStart or playTrack completes. It takes the service from the
     * binder, refreshes the controls and resumes blinking if paused on this playlist. The two
     * playlists are then reconciled: a non-empty service playlist that matches replaces the
     * activity's own, and an empty or missing one receives the activity's playlist. Finally any
     * auto-play request is carried out and the mode icons are updated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Reuse the service's playlist instance.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Unlike refreshAdapter, this path plays without checking whether the service is idle
                // or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        // Only marks the binding as lost; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and
     * saved state still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!RINGTONE_ACTION_RINGTONE_SET.equals(action)) {
                RINGTONE_ACTION_ERROR.equals(action);
            }
        }
    }

    /**
     * Preferences file name used by getPrefs.
     */
    private static final String SHARED_PREFS = "com.telderen.kumpulansuarahantulengkap.AudioActivity";

    /**
     * Completes an info fetch from any loader callback or fallback path. pendingTask and
     * pendingItem are cleared at once so cancel and onDestroy have nothing left to stop; the
     * dialog work is posted to the main thread, where the progress dialog is removed, the fields
     * filled, the scroll reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo data) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Fills the track-info fields. With stream data, a non-empty song title goes below the item
     * title after a blank line, and a five-line stream section lists online or offline status,
     * current and unique listeners, peak listeners, max listeners and bitrate. Example: item
     * "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo data) {
        String shoutcast;

        // Metadata is compared by reference with ShoutcastInfo.empty(). Anything else counts as a
        // result and fills the stream section.
        if (data != null && data != ShoutcastInfo.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = data.getSongTitle().length() > 0
                ? item.title + line + line + data.getSongTitle() : item.title;
            // Any online value other than 0 counts as online.
            shoutcast = getString(data.online != 0 ? R.string.metadata_status_online
                                                   : R.string.metadata_status_offline)
                + line
                + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
                + line
                + getString(R.string.metadata_peak_listeners, data.peakListeners)
                + line
                + getString(R.string.metadata_max_listeners, data.maxListeners)
                + line
                + getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets progressPending
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean setProgressPending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            setProgressPending = false;
        } else {
            setProgressPending = true;
        }

        progressPending = setProgressPending;
    }

    /**
     * Collapses the action view when present and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Feature switches; each gates both its context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Key given to both the resource-built and the expanded playlist.
     */
    private static final String PLAYLIST_KEY = "Audio604854/playlist_1044462_911592_604854";

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * PLAYLIST_FILE. A playlist with key, source, modes and owner, built without
     * withTrackResources, is placed in the manager's static slot first, then the intent carries
     * the array ids. The answer arrives as PLAYLIST_EXPANDED or an error, and the refresh
     * animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PM_ACTION_EXPAND, null, getApplicationContext(), Audio604854_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio604854_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PM_EXTRA_FILES_RES_ID, R.array.Audio604854_track_files);
        intent.putExtra(PM_EXTRA_TITLES_RES_ID, R.array.Audio604854_track_titles);
        intent.putExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio604854_track_descriptions);
        intent.putExtra(PM_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio604854_track_types);
        intent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * True only when the service and a playlist exist and isSamePlaylist matches them; it gates
     * service-directed previous and next, seeking, broadcast handling and the play/pause state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when playing is requested and the
        // service is on this playlist.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    void resetBlink() {
        // Restore track time indicator if it was off for blinking.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // The icons follow the stored preferences, not the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies a shuffle mode to both playlists. The activity's playlist is shuffled when turning
     * on; the service's is shuffled only when the activity has none or hasSameOrder reports a
     * different order, so a playlist already in the new order is not shuffled again. The mode is
     * then persisted, and the toast shown only for non-empty text, which the menu path skips by
     * passing null.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = value;

            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;

            if (value == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(value);
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; the Toast is created on first use with empty text.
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleModeValue) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color;

            // SEQUENTIAL restores the plain shuffle drawable with the inactive tint; SHUFFLE keeps
            // the current drawable and applies the active tint.
            switch (shuffleModeValue) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatModeValue) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int colorValue;

            // OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the single-track one;
            // only OFF gets the inactive tint. For ALL_TRACKS the primary-colour filter is
            // replaced by the activeTint filter applied after the switch, so the active tint is
            // what shows.
            switch (repeatModeValue) {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    colorValue = inactiveTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    colorValue = activeTint;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorValue = activeTint;
                    break;

                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    return;
            }
            imageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist, the icon and the stored
     * preference; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIcon(value);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Keeps the track the service is playing selected in a newly loaded playlist and hands it to the service.
    private void selectCurrentTrack(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new one only takes the hand-over at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // When the service holds the activity's current instance, the new playlist only
                // takes over the playback state. Otherwise it must be the same playlist, or the
                // method returns and the service keeps its own.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted when its item is the service's current item;
                    // otherwise the current item is searched in the new playlist by item, then by
                    // URL. Example: a service index of -1 with the playing track at position 7 of
                    // the new playlist ends with index 7.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Plays the track at index: moves the playlist cursor, takes the item from the adapter and,
     * with a service, hands over the playlist and sends the play intent with TRACK_INDEX. Without
     * a service or an item at that index only the cursor moves. If the binding was lost, the same
     * intent binds again and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, index);

            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * On connection the cache service is first switched to the shared DEFAULT_CACHE_FILENAME cache
     * and then merges this activity's CACHE_FILENAME into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache(DEFAULT_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and any pending load.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each action added in onCreatePlaylistContextMenu uses the track index as its item id, so the
        // id read here is a playlist position, not a menu resource id. An id of -1 is passed
        // straight to the superclass.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info stores the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog.
        if (groupId == CM_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        // Sound entries run a permission chain: on API 23 and later the write-settings grant first
        // when missing, then the storage permission, then setAsSound; each step keeps the pending
        // pair so the next one can continue.
        switch (groupId) {
            case CM_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(CM_GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(CM_GROUP_RINGTONE, trackIndex);
                    }

                    return true;
                }
                break;

            case CM_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(CM_GROUP_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(CM_GROUP_NOTIFICATION, trackIndex);
                    }

                    return true;
                }
                break;

            case CM_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(CM_GROUP_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(CM_GROUP_ALARM, trackIndex);
                    }

                    return true;
                }
                break;

            // Share builds the label for the chosen row, falling back to the app label when it is
            // empty; a missing item or playlist only toasts.
            case CM_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download-and-play, for remote non-live items: the AudioService play intent is
            // wrapped in a PendingIntent with a fresh request code from IdGenerator, so
            // PendingIntents for different tracks stay distinct instead of replacing each other.
            // The cache service receives it directly when bound, or through an
            // ACTION_CACHE_DOWNLOAD intent otherwise.
            case CM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String audioItemTitle = audioItem.title;
                        final Intent serviceIntent =
                            new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        serviceIntent.putExtra(TRACK_INDEX, trackIndex);
                        serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (playlist != null) {
                            serviceIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }

                        serviceIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                               Audio604854_PlaylistManager.getActionPrefix());

                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            serviceIntent.putExtra(EXTRA_TITLE, audioItemTitle);
                        }

                        // Lets the audio service reload the playlist when the download completes.
                        Intent reloadIntent =
                            Audio604854_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        serviceIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                               PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                        PendingIntent completedDownloadIntent =
                            PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (completedDownloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url,
                                                                false,
                                                                true,
                                                                completedDownloadIntent);
                            } else {
                                final Intent downloadIntent =
                                    new Intent(ACTION_CACHE_DOWNLOAD,
                                               null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, completedDownloadIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG)
                             .show();
                        return true;
                    }
                }
                break;

            // Download only, for remote non-live items: a direct call when bound, otherwise an
            // intent with autoplay false.
            case CM_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                            return true;
                        }

                        final Intent downloadIntent =
                            new Intent(ACTION_CACHE_DOWNLOAD,
                                       null,
                                       this.getApplicationContext(),
                                       AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case CM_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Play and resume both go through playTrack.
            case CM_GROUP_PLAY:
            case CM_GROUP_RESUME:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing.
            case CM_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case CM_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Reset rewinds the service to 0 when this row is the current track of the playing
            // playlist, and clears the row's stored progress whenever the cache service is bound;
            // true is returned from inside only when the list is redrawn.
            case CM_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service, or as an ACTION_CACHE_DELETE intent when it
            // is not bound.
            case CM_GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                            return true;
                        }

                        final Intent deleteIntent =
                            new Intent(ACTION_CACHE_DELETE,
                                       null,
                                       this.getApplicationContext(),
                                       AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups matched by the switch end here as handled even when their conditions failed; only
        // unknown groups and -1 ids reach the superclass.
        return true;
    }

    /**
     * False for null; otherwise true unless the URL equals lastFailedUrl. Example: after a flagged
     * failure for URL U, isNewUrl(U) is false and the track-info path shows empty stream data
     * without asking again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }
}
