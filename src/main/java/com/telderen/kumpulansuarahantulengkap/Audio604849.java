/*
 * An Android screen that shows one audio playlist in a RecyclerView with play, pause, previous,
 * next, shuffle and repeat controls. Playback runs in AudioService, which the activity binds in
 * onStart and unbinds in onStop. Intents and local broadcasts carry commands and state between the
 * screen and the services. The playlist is built from resource arrays, or, when it is expandable,
 * loaded and expanded by the Audio604849_PlaylistManager service, which reports back through
 * PlaylistManagerReceiver. The context menu can set a track as ringtone, notification or alarm
 * sound once the needed permissions are granted, share it, show its track info through dialogs 3
 * (progress) and 2 (result), or drive caching. Shuffle and repeat modes are stored in shared
 * preferences and copied into both the local and the service playlist.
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's callback for row
 * taps and context menus, so all list and control input lands in this class.
 */
public class Audio604849 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.PlaylistItemListener,
		AudioListAdapter.PlaylistContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Starts at -1 and is resolved once in onCreate through AppLabels.getLabelId; the share
	 * actions use it to build fallback text when there is no track text.
	 */
	int appLabelId = -1;

	/**
	 * The activity's working playlist; onServiceConnected can replace it with the service's own
	 * instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Pending sound request: 1 means ringtone, 2 notification, 3 alarm, and -1 none. Together with
	 * pendingTrackIndex it survives the permission and system-settings round trips, and it doubles
	 * as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text written to the track title view. It is kept in the saved instance state and
	 * compared with the no_track string to decide whether to overwrite or clear the title.
	 */
	private String statusText;

	/**
	 * Created lazily by showToast and then reused, so a new message replaces the one on screen
	 * instead of stacking another toast.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Placeholder tint until applyToolbarColor resolves the theme or swatch colour; mutedColor
	 * below is recomputed at the same time.
	 */
	private int accentColor = -536870913;
	private int mutedColor = -536870913;

	/**
	 * serviceBound becomes true only once the connection callback fires, while
	 * serviceStartRequested is set as soon as bindService is called. onStart checks both to avoid
	 * binding twice, and onStop uses either one to decide whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * Feature switches that decide which context menu entries are added and whether their
	 * selections are acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop so a running background pass does not outlive the visible
	 * screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
    /**
     * Visibility flag that the blink runnable flips on each tick.
     */
    private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; loader callbacks use
	 * it to touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();

	/**
	 * Content view of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
	 * position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * URL of a live stream whose info lookup failed with an illegal-state error, so later requests
	 * for that stream skip the remote lookup. It is written from a loader callback, hence
	 * volatile.
	 */
	volatile String lastErrorHtml;

	private boolean playlistIsExpandable;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
	 * refreshList or onServiceConnected once both a playlist and the service are present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from a notification; asks for track 0 to start
	 * once the service and playlist are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being recreated for a configuration change and reset in onPause.
	 */
	private boolean configurationChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, kept only while the menu is created with needRefreshAction set, so
	 * progress can be shown on it later.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
	 * then starts it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should show track info. It is cleared by the dialog's OK and cancel
	 * handlers and saved across recreation so the dialog can be rebuilt.
	 */
	boolean showingTrackInfo = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Connection for AudioService. On connect it matches the service's playlist with the local one
	 * and fires any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The reference can come back null, so code below checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the null check; updatePlayerUi falls back to its idle state when the
			// service is missing or on another playlist.
			updatePlayerUi();

			if (audioService != null) {
				// If the service is already paused on this playlist, the elapsed-time label
				// resumes blinking as it would after a live Paused broadcast.
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			// An empty service gets the local playlist without auto-starting. If the service
			// already holds the same playlist, the local copy is replaced by the service's
			// instance so both share one current index, and the adapter is pointed at it. A
			// different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// Autoplay is handled here when the service connects after the playlist was built.
				// A specific track has priority over the generic "start at 0" request, and both
				// flags are cleared so refreshList does not fire them again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the saved preference, not the service's modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it selects the shared cache file and merges
	 * this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio604849_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the cache controller along with the binding.
			cacheController = null;
		}
	};

	/**
	 * Toggles the elapsed-time label on each tick to signal a paused track; stopBlink stops it and
	 * forces the label back to visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private CacheController cacheController;

	/**
	 * Polls the service position once per second and reposts itself only while the service reports
	 * playing. It stops as soon as the service or seekBar is null, and onStop nulls seekBar for
	 * that reason.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
                return;
            }
			if (seekBar == null) {
                return;
            }

			int position = audioService.getPosition();
			// A position of -1 means the service has none; the bar still receives -1 but the label
			// reads 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			// Rescheduling on the seek bar ties the callback to that view's message queue; pausing
			// or stopping ends the loop, and updatePlayerUi restarts it.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds the share text for a track. Artist, album and year join, in that order, inside
	 * brackets after the title, then the URL follows after a space. Example: title "Intro", no
	 * artist, album "Live", year "1999" gives "Intro (Live, 1999)" plus the URL. With no title
	 * only the URL is used. The result is always wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String trackInfo = "";
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				// The brackets appear only when at least one of artist, album or year is
				// non-empty, and the nested branches keep the commas between present parts only.
				if(hasArtist || hasAlbum || hasYear) {
					trackInfo += "(";

					if(hasArtist) {
						trackInfo += itemArtist;

						if(hasAlbum) {
							trackInfo += ", " + itemAlbum;
						}

						if(hasYear) {
							trackInfo += ", " + itemYear;
						}
					}
					else if(hasAlbum) {
						trackInfo += itemAlbum;

						if(hasYear) {
							trackInfo += ", " + itemYear;
						}
					}
					else if(hasYear) {
						trackInfo += itemYear;
					}

					trackInfo += ")";
					title += " " + trackInfo;
				}

				text = title;

				if(item.hasUrl()) {
					if(text.length() > 0) {
						text += " ";
					}

					text += item.url;
				}
			} else {
				// Without a title, the URL alone is used when it is non-empty; otherwise the text
				// stays empty.
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}

		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Sets a track as a system sound once WRITE_EXTERNAL_STORAGE is held. Without it, the method
	 * either explains why in a dialog or asks directly, and uses the type as the request code so
	 * onRequestPermissionsResult knows which sound to set. With it, it calls setAsSound with the
	 * matching RingtoneManager type and clears the pending request.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		int permissionStatus = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);


		if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				// The rationale dialog asks only after the user taps OK. Cancel, any other button
				// or dismissal discards the pending request.
				showPermissionDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingType rather than the parameter, since the
								// callback runs later.
								ActivityCompat.requestPermissions(Audio604849.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
			// nothing but still clears the pending fields.
			switch(type) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.action.LOAD",
				null, this, Audio604849_PlaylistManager.class);
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME",
				"Audio604849_playlist.json");
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	/**
	 * Called from a track-info loader's result callback, so all UI work is posted to the
	 * main-thread handler. The runnable removes progress dialog 3, fills the trackInfo fields and
	 * shows dialog 2, which onPrepareDialog populates.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the in-flight lookup first so a later onSaveInstanceState does not save this item
		// as still being fetched.
		trackInfoItem = null;
		trackInfoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					final String lineSep = System.getProperty("line.separator");
					String shoutcastInfo;
					// Without stream metadata only the item title is shown. With it, the current
					// song title is appended after a blank line when non-empty.
					if(info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					else {
						String songTitle = info.getSongTitle();
						if(songTitle.length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// The stream block lists status (online when online is non-zero), current
						// and unique listeners, peak, maximum and bitrate, one per line.
						shoutcastInfo = getString(info.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are reset to empty here, so onPrepareDialog hides
					// those rows for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoShoutcast = shoutcastInfo;

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewErrorHtml(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE only tints the icon with the accent colour and keeps its drawable. SEQUENTIAL and
	 * any other mode reset the plain shuffle drawable and tint it muted.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		int iconFilter = 0;
		if (shuffleIcon != null) {
			switch (mode) {
				case SHUFFLE:
					iconFilter = accentColor;
					break;

				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconFilter = mutedColor;
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIcon.setColorFilter(iconFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
	 * stores it under PLAYLIST_MODE and shows the optional toast. commit writes synchronously, so
	 * a getSavedShuffleMode call right after sees the new value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is reshuffled only when its order differs from the local
				// one. If it is the same instance, the local shuffle already reordered it and it
				// is not shuffled a second time.
				boolean sameOrder = playlist != null ? svcPlaylist.hasSameOrder(playlist) : false;
				if (!sameOrder) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
	 * drawable, accent-tinted for ALL_TRACKS and muted for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		int iconFilter = 0;
		if (repeatIcon != null) {
			switch (mode) {
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					iconFilter = accentColor;
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconFilter = accentColor;
					break;

				case OFF:
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					iconFilter = mutedColor;
					break;

				default:
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIcon.setColorFilter(iconFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, refreshes the icon, stores it
	 * under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Uses one click listener for both OK and Cancel, so the listener has to branch on the button
	 * it receives.
	 */
	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(msg).
			setPositiveButton(android.R.string.ok, onClickListener).
			setNegativeButton(android.R.string.cancel, onClickListener).
			setOnCancelListener(onCancelListener).
			create().show();
	}

	/**
	 * Negative positions, such as a row whose adapter position is no longer known, are ignored.
	 */
	@Override
	public final void onPlaylistItemClick(int position) {
		if (position < 0) {
            return;
        }

		playTrack(position);
		String analyticsEvent = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * The menu group ID selects the action and the item ID carries the track position, which
	 * onContextItemSelected reads back. The ringtone entry is offered only on devices with
	 * telephony.
	 */
	@Override
	public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * requestWriteSettings. If writing is now allowed, the pending sound request resumes, which
	 * may still ask for storage permission; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingType, pendingTrackIndex);
					}
				}
				else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play hands the playlist to the service and sends the
	 * play action with the current index, or 0 without a playlist. Pause and stop forward the
	 * service's own action strings. All service actions do nothing until the service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
            return;
        }

		String analyticsEvent;
		String activityTitle;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) {
                return;
            }
			// The playlist is reassigned on each press so playback always uses this screen's list,
			// even when the service was playing another one.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent audioAction = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			audioAction.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX",
				playlist != null ? playlist.getCurrentIndex() : 0);
			audioAction.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);
			startService(audioAction);

			analyticsEvent = getEventName();
			activityTitle = getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause) {
			if (audioService == null) {
                return;
            }
			Intent pauseAction = new Intent(audioService.getPauseAction(), null,
				this, audioService.getClass());
			startService(pauseAction);
		}
		else if (id == R.id.stop) {
			if (audioService == null) {
                return;
            }
			Intent stopAction = new Intent(audioService.getStopAction(), null,
				this, audioService.getClass());
			startService(stopAction);
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service. Otherwise
			// only the local selection moves and the list is redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent prevAction = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(prevAction);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextAction = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(nextAction);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Toggles from the stored preference, so the button stays in step with the
			// options-menu radio items.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch(repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}

	}

	/**
	 * Dispatches on the group ID set when the menu was built; the item ID is the track position.
	 * Groups: 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and 19 drive the cache, 14 and
	 * 15 play, 16 pauses, 17 stops and 18 rewinds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// An item ID of -1 does not name a track, so the base class handles it.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		boolean doAnalytics = false;
		Intent intent = null;

		switch (item.getGroupId()) {
			// On devices that need write-settings access, the user is first sent to grant it;
			// onActivityResult then resumes with the same type and track.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, id);
					} else {
						requestWriteSettings(1, id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, id);
					} else {
						requestWriteSettings(2, id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, id);
					} else {
						requestWriteSettings(3, id);
					}
				}
				break;
			// Stores the item and shows progress dialog 3; onPrepareDialog for dialog 3 starts the
			// actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						boolean isLive = audioItem.source.isLive();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Shares the track's listening text through ACTION_SEND, falling back to the app label
			// when the text is empty.
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							String text = getListeningText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download-and-play, limited to remote, non-live tracks. A play intent for
			// AudioService is wrapped in a PendingIntent that the cache service fires when the
			// download finishes. The play intent carries the playlist ID, the manager prefix, the
			// title and a pending load intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioItem.isRemote() && !audioItem.source.isLive()) {
							// Each PendingIntent gets a fresh request code so it is not matched
							// to, and does not overwrite, an earlier one for another track.
							final int requestCode = IdGenerator.next();
							Playlist thePlaylist = this.playlist;
							String itemTitle = audioItem.title;
							final Intent actionPlayIntent = new Intent("com.telderen.kumpulansuarahantulengkap.audio.action.PLAY",
									null, Audio604849.this, AudioService.class);
							actionPlayIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX", id);
							actionPlayIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);
							if (thePlaylist != null) {
								actionPlayIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_ID",
										thePlaylist.id);
							}
							actionPlayIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_MANAGER_PREFIX",
									Audio604849_PlaylistManager.getActionPrefix());

							if (itemTitle != null && !itemTitle.isEmpty()) {
								actionPlayIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TITLE", itemTitle);
							}

							// The embedded load intent lets the service reload this playlist from
							// its JSON file when it acts on the play intent.
							final Intent actionLoadIntent = Audio604849_PlaylistManager.
									createLoadIntent(Audio604849.this, "Audio604849_playlist.json");
							actionPlayIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), actionLoadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.
									getService(Audio604849.this, requestCode, actionPlayIntent, 0);
							if (pendingIntent != null) {
								// Uses the bound cache service directly when present. Otherwise a
								// DOWNLOAD intent with the same URL and autoplay intent starts it.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.url, false, true, pendingIntent);
								} else {
									final Intent serviceIntent = new Intent(
											"com.telderen.kumpulansuarahantulengkap.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI",
											audioItem.url);
									serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", true);
									serviceIntent.putExtra(
											"com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}
								doAnalytics = true;
							} else {
								Toast.makeText(Audio604849.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Plain download of a remote, non-live track with autoplay off, through the bound
			// service or a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioItem.isRemote() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url);
							} else {
								final Intent serviceIntent = new Intent(
										"com.telderen.kumpulansuarahantulengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI",
										audioItem.url);
								serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Deletes the cached copy through the bound service, or with a DELETE intent when
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
						} else {
							final Intent serviceIntent = new Intent(
									"com.telderen.kumpulansuarahantulengkap.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI",
									audioItem.url);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Both play groups start the chosen track.
			case 14:
			case 15:
				playTrack(id);
				doAnalytics = true;
				break;
			// Pause is sent only when the service holds this playlist and the chosen row is its
			// current track; for any other row the selection is ignored.
			case 16:
				boolean same = false;
				if (audioService != null) {
					if (playlist != null) {
						Playlist svcPlaylist = audioService.getPlaylist();
						same = playlist.isSamePlaylist(svcPlaylist);
						if (same) {
							same = playlist.isCurrentIndex(id);
							if (same) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
							}
						}

						if (same) {
							intent = new Intent(audioService.getPauseAction(), null, Audio604849.this,
									audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Stop follows the same rule as pause: only for the current track of this playlist in
			// the service.
			case 17:
				same = false;
				if (audioService != null) {
					if (playlist != null) {
						Playlist svcPlaylist = audioService.getPlaylist();
						same = playlist.isSamePlaylist(svcPlaylist);
						if (same) {
							same = playlist.isCurrentIndex(id);
							if (same) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
							}
						}

						if (same) {
							intent = new Intent(audioService.getStopAction(), null, Audio604849.this,
									audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Rewind. For the service's current track on this playlist, playback seeks to 0. In
			// every case the cached progress for that URL is reset to 0 when a cache service is
			// bound. Example: for a non-current track, seekTo is skipped, only the stored progress
			// resets, and the list is redrawn.
			case 18:
				boolean updateAdapter = false;
				if (audioService != null) {
					if (playlist != null) {
						Playlist svcPlaylist = audioService.getPlaylist();
						same = playlist.isSamePlaylist(svcPlaylist);
						if (same) {
							same = playlist.isCurrentIndex(id);
							if (same) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									String audioUrl = playlist.getUrl(id);
									cacheService.setItemProgress(audioUrl, 0);
								}
								updateAdapter = true;
							} else {
								if (cacheService != null) {
									String audioUrl = playlist.getUrl(id);
									cacheService.setItemProgress(audioUrl, 0);
									updateAdapter = true;
								}
							}
						} else {
							if (cacheService != null) {
								String audioUrl = playlist.getUrl(id);
								cacheService.setItemProgress(audioUrl, 0);
								updateAdapter = true;
							}
						}

						if (updateAdapter) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (doAnalytics) {
			String analyticsEvent = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	static private String getEventName() {
		String className = "Audio";
		String text = className.toLowerCase();
		return text + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604849_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Wires the controls, restores saved UI state, reads autoplay extras and picks the playlist
	 * source. If the manager is idle, an expandable playlist is loaded through it and a fixed one
	 * is built from resource arrays. If it is busy, its broadcasts will deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager is needed in onStart, which registers the receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio604849_activity_title);

		// The music controls are inflated from a stub; if inflation yields no view, the stub is
		// hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub!= null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the ID from its own layout, which
			// onToolbarSwatchReady later looks up.
			viewStub.setInflatedId(ViewStub.NO_ID);
			if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
		}

		// Buttons are looked up only if not cached, and every button is optional in the layout.
		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
            playButton.setOnClickListener(this);
        }

		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, since -1 marks the value as not yet looked up.
		if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

		Bundle state = savedInstanceState;
		boolean hasState = state != null;
		boolean hasTrackInfo = false;
		// Restores the track-info dialog contents, any lookup still in flight, the failed stream
		// URL, the title text and the refresh flags saved by onSaveInstanceState.
		if (hasState) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastErrorHtml = state.getString("LastBad7Html");
			trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			hasTrackInfo = trackInfoItem != null;

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");

			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistIsExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// Get parameters from launching intent.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of the first track applies only to a fresh launch, not to recreation or a
		// launch from the playback notification.
		autoPlayPending = hasState == false && fromNotification == false;

		// While the manager is already loading or expanding, the activity waits for its broadcast
		// instead of starting a second request.
		boolean loading = Audio604849_PlaylistManager.isLoadingOrExpanding(this);
		if (loading == false) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio604849_track_types, R.array.Audio604849_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				boolean noTrackInfoRestored = !showingTrackInfo && !hasTrackInfo;
				// 86400000 ms is 24 hours. A saved playlist older than that is not used when
				// nothing was restored; with restored track info the call passes 0 instead.
				long maxAge = noTrackInfoRestored ? 86400000L : 0;
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built synchronously from the resource arrays under a
				// constant key, with the saved modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio604849/playlist_1044462_911592_604849";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTrackResources(this,
						R.array.Audio604849_track_files,
						R.array.Audio604849_track_titles,
						R.array.Audio604849_track_descriptions,
						R.array.Audio604849_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On recreation the flags come from the bundle. Only a fresh start recomputes whether
			// the playlist is expandable.
			if (hasState == false) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio604849_track_types, R.array.Audio604849_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// If an expansion is running, the refresh spinner is shown or deferred until the menu
			// exists.
			if (Audio604849_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);

		// Stores the display rotation at creation time.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to resolve the accent from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the two managed dialogs: 3 is the indeterminate progress shown while track info
	 * loads, and 2 shows the info.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Cancelling the progress dialog cancels the running loader and forgets the item, so a
			// late callback has no pending lookup to finish.
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			// The inflated view is kept in trackInfoView because the dialog is created once and
			// refilled by onPrepareDialog each time it is shown.
			case 2: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, onClickListener)
					.setOnCancelListener(onCancelListener)
					.create();
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Forces the share item into the action bar with its icon, or removes it. The refresh item is
	 * kept only when needRefreshAction is set, and any deferred progress starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);
	}

	/**
	 * Cancels a running info loader and drops references before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items left unhandled, including the shuffle radio items after their mode is applied, fall
	 * through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();

		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// Saves the list position first, then rebuilds the playlist from its sources through
			// the manager.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				String analyticsEvent = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}

			// Share text priority: the service's now-playing text plus the current URL, then the
			// local playlist's current item, then the app label. Example: service text "Song" with
			// URL U gives the listening_to string for "Song" followed by a space and U.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to,
							nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
                            text += " ";
                        }
						text += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = getListeningText(currentItem);
				}

				// An empty result falls back to the app label so the share sheet always gets text.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			// handled is false so the base class also sees the radio item after the mode has been
			// applied.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			// Repeat modes change only when a playlist exists; otherwise the base class handles
			// the item.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio604849.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			default:
				handled = false;
				break;
		}

		if(handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Saves the list position and playback summary whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For dialog 2, each row of title, artist, album, year, stream info and description is
		// shown or hidden depending on whether its field is non-empty. The title falls back to
		// track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							String noTitle = getString(R.string.track_has_no_title);
							textView.setText(noTitle);
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
						if (line != null) {
                            line.setVisibility(View.GONE);
                        }
						if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
						if (line != null) {
                            line.setVisibility(View.GONE);
                        }
						if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
						if (line != null) {
                            line.setVisibility(View.GONE);
                        }
						if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
						if (line != null) {
                            line.setVisibility(View.GONE);
                        }
						if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scrolling is posted so it runs after the dialog has laid out its
							// content; earlier, scrollTo would have nothing to scroll.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
						if (line != null) {
                            line.setVisibility(View.GONE);
                        }
						if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
					}
				}
			}
		}
		else if (id == 3) {
			// For dialog 3, the loader is chosen by item kind: RemoteInfoLoader for live streams,
			// AssetInfoLoader for bundled assets and FileInfoLoader for anything else. With no
			// item, the progress dialog is removed with a no_track_info toast.
			AudioItem item = trackInfoItem;
			if (item != null) {
				boolean isLive = item.source.isLive();
				if (isLive) {
					// A live stream whose URL last failed with an illegal-state error skips the
					// network lookup and shows the dialog with empty stream info.
					boolean isNew = isNewErrorHtml(item.url);
					if (isNew) {
						trackInfoItem = item;
						TrackInfoLoader.InfoListener listener =
								new TrackInfoLoader.InfoListener() {
							@Override
							public final void onGotTrackInfo(String itemUri, ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public final void onError(boolean asIllegalState, String itemUri, String message) {
								trackInfoTask = null;
								trackInfoItem = null;
								// Only illegal-state failures record the URL, so other errors
								// still allow a retry next time.
								if (asIllegalState) {
									lastErrorHtml = item.url;
								}
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Audio604849.this, R.string.reason_might_be_bad_file,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

						RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(listener);
						trackInfoTask = remoteInfoLoader;
						remoteInfoLoader.execute(item.url);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoLoader.InfoListener listener =
							new TrackInfoLoader.InfoListener() {
						@Override
						public final void onGotTrackInfo(String itemUri, ShoutcastInfo info) {
							showTrackInfo(item, info);
						}

						@Override
						public final void onError(boolean asIllegalState, String itemUri, String message) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										Toast.makeText(Audio604849.this, R.string.reason_might_be_bad_file,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};

					// Asset paths are prefixed with the playlist folder when set. Example: folder
					// "audio" and URL "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
						trackInfoTask = assetInfoLoader;
						try {
							String filename = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor file = getAssets().openFd(filename);
							assetInfoLoader.execute(file);
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup is abandoned and the
							// progress dialog replaced by a track_info_error toast.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// Reason is in log.
										Toast.makeText(Audio604849.this, R.string.track_info_error,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileInfoLoader fileInfoLoader = new FileInfoLoader(listener);
						trackInfoTask = fileInfoLoader;
						fileInfoLoader.execute(item.url);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio604849.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the radio items matching the saved shuffle and repeat preferences each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed by setSoundWithPermission. Unrelated codes go to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared in every case, whether it was granted, denied or
		// unrelated.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, ads refresh. An EXPANDED status triggers a fresh
	 * expansion, and a SAVED status reloads the file if it is under 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdHelper.refreshAds();

			PlaylistStatus status = Audio604849_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * The framework calls this only for a recreation that keeps state, so the flag marks a
	 * configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The track-info scroll offset is taken live from the dialog
	 * only while it is showing; otherwise the last stored value is not re-saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle state = outState;

		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		state.putString("LastBad7Html", lastErrorHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with the START action, creating it if needed, unless a bind is already
	 * done or requested. Each local receiver is registered once, and onStop unregisters and nulls
	 * it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Read on each start so a preference change made elsewhere applies on return.
		playerType = PodcastPreferences.getPlayerType(this);

		boolean doStart = serviceBound == false && serviceStartRequested == false;
		if (doStart) {
			serviceStartRequested = true;
			Intent audioAction = new Intent("com.telderen.kumpulansuarahantulengkap.audio.action.START", null,
				this, AudioService.class);
			audioAction.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);
			bindService(audioAction, audioConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcast.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringToneFilter = new IntentFilter(
					"com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_SET");
			ringToneFilter.addAction("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.ERROR");
			ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, ringToneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter plsFilter = new IntentFilter(
					"com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plsFilter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plsFilter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plsFilter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plsFilter.addAction("com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.ERROR");
			plsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, plsFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless the manager is busy, cancels the
	 * cache sync, unbinds and unregisters. Nulling seekBar also ends the progress polling loop.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager is saving or expanding avoids a second write to the
		// same JSON file.
		if (playlistIsExpandable) {
			boolean isSavingOrExpanding = Audio604849_PlaylistManager.isSavingOrExpanding(this);
			if (isSavingOrExpanding == false) {
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection had not completed yet.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Applies the toolbar swatch colour to the controls background; -1 leaves the background
	 * unchanged. The accent is applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reacts to the playlist manager. Exactly one of the flags can be true, since each later flag
	 * requires the earlier ones to be false.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean notLoaded = !loaded
					&& "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action);
			boolean saved = !loaded && !notLoaded
					&& "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action);
			boolean expanded = !loaded && !notLoaded && !saved
					&& "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action);
			boolean error = !loaded && !notLoaded && !saved && !expanded
					&& "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.broadcast.ERROR"
					.equals(action);

			if (loaded) {
				// Computed before the playlist is replaced: true when the bound service has no
				// playlist or already holds this one. False when no service is bound, which also
				// guards the later audioService calls.
				boolean same = audioService != null ?
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist) : false;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager publishes its result through a static holder; saved shuffle and
				// repeat modes override whatever the loaded copy carried.
				Playlist manPlaylist = Audio604849_PlaylistManager.getCurrentPlaylist();
				if (manPlaylist != null) {
					playlist = manPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Writes the playlist back through the manager right after loading it.
					savePlaylistToFile();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			}
			else if (notLoaded) {
				// A missing or expired saved playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if (expanded) {
				// Same adoption steps as for a loaded playlist, but without saving here, since the
				// expand request asked the manager to save afterwards. The spinner stops even when
				// no playlist came back.
				boolean same = audioService != null ?
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist) : false;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist manPlaylist = Audio604849_PlaylistManager.getCurrentPlaylist();
				if (manPlaylist != null) {
					playlist = manPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshProgress();
			}
			else if (saved) {

			}
			else if (error) {
				// The status extra holds a PlaylistStatus name; only an expansion error changes
				// the UI, by stopping the refresh spinner.
				String status = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus enStatus = PlaylistStatus.valueOf(status);
					if (enStatus == PlaylistStatus.ERROR_SAVING ||
							enStatus == PlaylistStatus.ERROR_LOADING ||
							enStatus == PlaylistStatus.ERROR_EXPANDING) {

						if (enStatus == PlaylistStatus.ERROR_EXPANDING) {
							stopRefreshProgress();
						}
					}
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
	 * Updates the player controls from service broadcasts. Broadcasts are ignored unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only react to broadcasts about this activity's playlist.
			if (isPlayingCurrentPlaylist() == false) {
				return;
			}

			// STATE_CHANGED carries a PlaybackState name. Preparing and Playing show pause,
			// Stopped and Paused show play, and only Paused starts the blinking time label.
			if ("com.telderen.kumpulansuarahantulengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.STATE");
				int playerType = intent.getIntExtra(
					"com.telderen.kumpulansuarahantulengkap.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
					setCurrentTime("0:00");
					break;
				case Stopped:
					// The seek bar is looked up again because onStop may have cleared the cached
					// reference.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// On stop the title is blanked, unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing: {
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				}
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				}

				// Rows show per-track state, so any state change redraws the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.telderen.kumpulansuarahantulengkap.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while a seek bar is attached.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.telderen.kumpulansuarahantulengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.telderen.kumpulansuarahantulengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped, a new title is
				// blanked instead, so a stale title does not come back.
				String text = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.telderen.kumpulansuarahantulengkap.broadcast.TRACK_CHANGED".equals(action)) {
				;
			}
			else if ("com.telderen.kumpulansuarahantulengkap.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the title as is.
				String text = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isResult = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean isError = !isResult
					&& "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.ERROR".equals(action);
		}
	}

	// Keeps the service's playlist and current track in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers set playlist to newPlaylist before calling, so the isSameInstance check below
		// compares the service's playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			// With no service playlist, the new one is handed over as is. If the service's
			// playlist is the same instance, it only gets its playback state copied.
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureLoaded();
				// A different instance that is not the same playlist is left untouched, and the
				// method returns without handing anything over.
				if (!svcPlaylist.isSameInstance(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int trackIndex = svcPlaylist.getCurrentIndex();
					// The service's current index is trusted only if its item is the track
					// actually playing. Otherwise the playing item is searched in the new
					// playlist, first as an item and then by URL. Example: index 3 points to
					// another track, but the playing URL sits at index 5 in the new list, so index
					// 5 is selected.
					if (trackIndex == -1 ||
							!AudioItem.areSameTrack(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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

					// An index of -1 or out of range leaves the new playlist's selection as it
					// was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Hands the playlist to the service and resets startIndex to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False for a null URL or one that last failed with an illegal-state error; true otherwise.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastErrorHtml);
	}

	/**
	 * Treats a missing telephony service as a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Remembers the request, then offers to open the system screen where this package can be
	 * allowed to modify settings. The result comes back to onActivityResult as request 50;
	 * declining clears the request.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.telderen.kumpulansuarahantulengkap"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Before Android M, apps with the manifest permission could write settings without this
	 * runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else
			return true;
	}

	/**
	 * Empty or null messages are ignored; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String message) {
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

	private void applyToolbarColor(int accentColor) {
		// -1 means the accent is resolved from the toolbar theme attribute. If that attribute is
		// absent, the previous accent stays.
		if (accentColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, theme));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		// The muted tint defaults to the accent and is replaced by the theme's inactive variant
		// when the toolbar theme resolves.
		mutedColor = this.accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, theme), this.accentColor);
		}

		// Transport buttons and time labels take the accent colour, while the shuffle and repeat
		// indicators start muted until their update methods run.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.accentColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.accentColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Needs mounted external storage and a valid track. Live streams are refused, and a ringtone
	 * is refused on devices without telephony. The chosen item, playlist folder and
	 * RingtoneManager type go to SetRingtoneService, whose outcome is broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted)
		{
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Audio604849.this, SetRingtoneService.class);
					intent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
					intent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this activity are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Selects the track locally, then, if the adapter has that row and the service exists, hands
	 * over the playlist and sends the play action with the index. Without a service nothing plays.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent audioAction = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				audioAction.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TRACK_INDEX", trackIndex);
				startService(audioAction);
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If the binding has not completed, the same intent is used to bind;
				// onServiceConnected will refresh the UI.
				if (serviceBound == false) {
					serviceStartRequested = true;
					bindService(audioAction, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static holder before sending SAVE, because the
	 * service reads it from there and not from the intent.
	 */
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.action.SAVE",
			null, this, Audio604849_PlaylistManager.class);
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME",
			"Audio604849_playlist.json");
		Audio604849_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Caches the view on first lookup; missing views are ignored.
	 */
	private void setTotalTime(String value) {
		if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
		if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
	}

	/**
	 * Records the text even when the view is missing, so it is saved and can be shown later.
	 */
	private void setTrackTitle(String value) {
		statusText = value;

		if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Caches the label on first lookup; missing views are ignored.
	 */
	private void setCurrentTime(String timeCurrent) {
		if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
		if (currentTimeView != null) {
            currentTimeView.setText(timeCurrent);
        }
	}

	/**
	 * Needs the label to exist; otherwise the blink keeps running.
	 */
	void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. Before the menu exists, the
	 * request is remembered and applied in onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the indicator and drops any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when the service is present and holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Re-reads the seek bar every call, since onStop clears it. When the service plays this
	 * playlist, the bar, times and title follow its track and polling starts. Otherwise everything
	 * resets to the idle no_track state.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
            return;
        }

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			// The seek bar's maximum is the track duration, in the same units as getPosition, so
			// progress maps straight to position.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is overwritten only when none is cached or it shows no_track, so a
				// received error message is kept.
				if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Replaced on every call. It seeks only for user drags while this playlist is loaded,
			// and updates the time label for any user drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only changes made by the user seek the player.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
					;
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
					;
				}
			});

			// Play/pause/stop UI
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			// The idle state also redraws the list so rows drop any playing marker.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds the playlist from its resource arrays through the manager. A fresh empty playlist
	 * with the fixed key and saved modes is published first, then the resource IDs and target file
	 * are sent with save-after-expanding on. The PLAYLIST_EXPANDED broadcast delivers the result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio604849_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio604849/playlist_1044462_911592_604849";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio604849_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604849_track_files);
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604849_track_titles);
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604849_track_descriptions);
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604849_track_types);
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME",
				"Audio604849_playlist.json");
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until the expanded or error broadcast stops it.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards just swaps in the current playlist. It
	 * then restores the first visible row saved by savePlaybackState and handles any pending
	 * autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
            return;
        }

		// Specify adapter
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio604849);
			recyclerView.setAdapter(adapter);
		} else {
			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll the list back to the item that was first visible
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// listIndex defaults to 0, the top of the list.
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay waits until both the playlist and the service exist; otherwise the flags stay
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay does not interrupt playback: it plays only when the service is stopped,
				// or paused on a different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			}
			else {
				// With no autoplay request, there is nothing to clear.
				return;
			}

			// The generic request is cleared after one attempt, even if playback was not started.
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row and, with a playlist, its playback state and current
	 * index. -1 from the layout manager, such as with no fully visible row, is saved as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		;
	}

	/**
	 * Preference file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"com.telderen.kumpulansuarahantulengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. valueOf throws on a name that is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if (preferences != null) {
			String text = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(text);
		}

		// Reached only if no preferences object was returned; then the playlist, the service or
		// OFF supplies the mode.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default, with the same fallback order as the repeat
	 * mode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;

		if (preferences != null) {
			String text = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(text);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Background pass that reconciles each playlist track's cache entry with the files on disk and
	 * the service's playback state, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * doInBackground reads the activity's fields through this reference, so it must be set
		 * before execute.
		 */
		Audio604849 activity;

		@Override
		protected final void onCancelled() {
			;
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean progressed = false;

			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					// Files are checked only on Wi-Fi. Otherwise exists stays false, so a pinned
					// entry is marked not downloaded and a DOWNLOADED entry is reset to NONE.
					boolean isWifi = ConnectivityChecker.isWifi();
					boolean isOnline = ConnectivityChecker.isOnline();
					if (activity.audioService != null) {
						boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						// For another playlist an empty item is used, so no track here counts as
						// playing.
						AudioItem currentItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();

						boolean pinned;
						CacheItem item;
						int size = activity.playlist.size();
						for (int i = 0; i < size; i++) {
							if (!isCancelled()) {
								AudioItem audio = activity.playlist.getItem(i);
								if (audio != null) {
									String url = audio.url;
									boolean isPlaying = audio.isSameTrack(currentItem);
									// Tracks with no cache entry skip reconciliation but can still
									// get a playback state below.
									if (activity.cacheService.hasItem(url)) {
										CacheItem.CacheState state;

										item = activity.cacheService.getItem(url);
										// A pinned entry whose file is missing is unpinned. An
										// unpinned DOWNLOADED entry is pinned if its file exists,
										// else reset to NONE.
										pinned = item.downloaded;
										if (pinned) {
											boolean exists = false;
											if (isWifi && activity.cacheService != null && item.filePath != null && item.filePath.length() > 0) {
												String audioPath = activity.cacheService.getFilePath(item.filePath);
												File file = new File(audioPath);
												exists = file.exists();
											}

											if (!exists) {
												activity.cacheService.setItemDownloaded(url, false);
												progressed = true;
											}
										} else {
											if (item.state == CacheItem.CacheState.DOWNLOADED) {
												boolean exists = false;
												if (isWifi && activity.cacheService != null && item.filePath != null && item.filePath.length() > 0) {
													String audioPath = activity.cacheService.getFilePath(item.filePath);
													File file = new File(audioPath);
													exists = file.exists();
												}

												if (exists) {
													activity.cacheService.setItemDownloaded(url, true);
												} else {
													activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
												}
												progressed = true;
											}
										}

										state = item.state;
										// Queued remote, non-live tracks start downloading only
										// while online.
										if (isOnline && state == CacheItem.CacheState.QUEUED) {
											if (audio.isRemote() && !audio.source.isLive()) {
												activity.cacheService.download(audio.url);
											}
										} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
											// A PLAYING or STREAMING entry that is not the
											// service's current track is set to STOPPED.
											if (!same || !isPlaying) {
												activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
												progressed = true;
											}
										}
									}

									// The current track's entry mirrors the service: STREAMING or
									// PLAYING while playing, PAUSED when paused. In any other
									// state the loop moves to the next track.
									if (same && isPlaying) {
										CacheItem.CacheState newState;
										if (activity.audioService.isPlaying()) {
											if (activity.audioService.isStreaming()) {
												newState = CacheItem.CacheState.STREAMING;
											} else {
												newState = CacheItem.CacheState.PLAYING;
											}
										} else if (activity.audioService.isPaused()) {
											newState = CacheItem.CacheState.PAUSED;
										} else {
											continue;
										}

										activity.cacheService.setItemState(url, newState);
										progressed = true;
									}
								}
							}
						}
					}
					else {
						// Without an audio service only the file reconciliation runs; no playback
						// states are changed.
						boolean pinned;
						CacheItem item;
						int size = activity.playlist.size();
						for (int i = 0; i < size; i++) {
							if (!isCancelled()) {
								AudioItem audio = activity.playlist.getItem(i);
								if (audio != null) {
									String url = audio.url;
									if (activity.cacheService.hasItem(url)) {
										item = activity.cacheService.getItem(url);
										pinned = item.downloaded;
										if (pinned) {
											boolean exists = false;
											if (isWifi && activity.cacheService != null && item.filePath != null && item.filePath.length() > 0) {
												String audioPath = activity.cacheService.getFilePath(item.filePath);
												File file = new File(audioPath);
												exists = file.exists();
											}

											if (!exists) {
												activity.cacheService.setItemDownloaded(url, false);
												progressed = true;
											}
										} else {
											if (item.state == CacheItem.CacheState.DOWNLOADED) {
												boolean exists = false;
												if (isWifi && activity.cacheService != null && item.filePath != null && item.filePath.length() > 0) {
													String audioPath = activity.cacheService.getFilePath(item.filePath);
													File file = new File(audioPath);
													exists = file.exists();
												}

												if (exists) {
													activity.cacheService.setItemDownloaded(url, true);
												} else {
													activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
												}

												progressed = true;
											}
										}
									}
								}
							}
						}
					}
				} else {
					if (activity.playlist != null) {
						;
					}
				}
			}

			// Boxed so onPostExecute can tell whether any entry changed.
			return new Boolean(progressed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean progressed = (Boolean)result;

			// The list is redrawn only when the pass was not cancelled, changed something, and the
			// activity still has its list.
			if (!isCancelled() && progressed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
