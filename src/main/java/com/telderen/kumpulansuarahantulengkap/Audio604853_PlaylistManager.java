/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an action string built from getActionPrefix(). Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * the static getStatus helpers, and reports the outcome as a local broadcast. A successful load or
 * expand stores its result in the static loadedPlaylist, which later EXPAND and SAVE requests take
 * as their input. CANCEL is handled in onStartCommand on the main thread, so it can flag the
 * running loader or expander while the worker is busy.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * [로딩, 확장, 저장] 작업을 비동기적으로 수행하는 IntentService
 *
 * 인텐트 서비스를 실행하면 Intent 매개변수에 지정된 파일 위치에서 재생목록를로드하는 백그라운드 스레드가 시작된다.
 */
public class Audio604853_PlaylistManager extends IntentService
{

	/**
	 * Holds the loader of the current load or save; it is written on the worker thread and read
	 * from onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Builder of the latest EXPAND; it stays set after that request ends, so a later LOAD in the
	 * same instance also sees its cancelled state.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by CANCEL and never cleared, so LOAD and EXPAND requests handled afterwards by this
	 * instance report cancellation; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance; other code reads it through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio604853_PlaylistManager()
	{
		super("Audio604853_PlaylistManager");
	}
	
	/**
	 * Reads the status last committed by setStatus, from any component's context, and returns
	 * UNKNOWN when none is stored yet; the stored string is always an enum name, as valueOf
	 * requires.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences
				("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may finish with a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading, because the expanded playlist replaces loadedPlaylist when
	 * it finishes.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	public static String getActionPrefix()
	{
		return "com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager.";
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist skip the freshness check and accept a file of any age;
	 * an intent without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", null, ctx, Audio604853_PlaylistManager.class);
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	// Activity에서 해당 서비스가 Service.onStartCommand() 를 통하여
	// startService() 가 호출될때 해당 서비스가 동작한다.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is committed before validation, so pollers see the request even if it
				// fails at once.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, used only when the extra is
				// absent.
				long maxAgeMillis = intent.getLongExtra(
						"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The expander test catches a cancelled builder left over from an earlier EXPAND
				// in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						String broadcastPrefix = getActionPrefix() + "broadcast.";
						broadcastIntent.setAction(broadcastPrefix + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast goes out, so receivers calling
						// getLoadedPlaylist get the new playlist; the status stays FRESH as set by
						// loadPlaylist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached for a stale, missing or unreadable file, or when the loader failed
					// without an exception, in which case STATUS still reads LOADING.
					Intent broadcastIntent = new Intent();
					String broadcastPrefix = getActionPrefix() + "broadcast.";
					broadcastIntent.setAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			// 재생목록 데이터 확장
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null)
				{
					// error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;

				// Each id defaults to 0; all four must name string-array resources, because
				// getStringArray throws Resources.NotFoundException otherwise.
				int filesResId = intent.getIntExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME");
				// A missing filename is null and still passes this test; savePlaylist then rejects
				// it and reports ERROR_SAVING.
				boolean saveAfter = (!"".equals(filename)) && 
						intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist fullPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder takes the source playlist's id, name and metadata, then the
						// tracks from the four resource arrays.
						this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.category = sourcePlaylist.category;
							this.expander.description = sourcePlaylist.description;
							this.expander.author = sourcePlaylist.author;
							this.expander.version = sourcePlaylist.version;
							fullPlaylist = this.expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Catches a CANCEL that arrived while addTracks or build ran, and returns before
				// anything is published.
				if (this.expander != null && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (fullPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(fullPlaylist);

					if (fullPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						String broadcastPrefix = getActionPrefix() + "broadcast.";
						broadcastIntent.setAction(broadcastPrefix + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded form.
						loadedPlaylist = fullPlaylist;
						broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs on the same worker thread, moving the status from EXPANDED to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfter)
						savePlaylist(fullPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// If no load or expand has succeeded, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = loadedPlaylist;
				String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
			}
		}
	}

	/**
	 * Returns null unless the file loads and its stored timestamp is no older than maxAgeMillis,
	 * or maxAgeMillis is 0 or less. Example: with the one-day default and a timestamp 90,000,000
	 * ms before now, the age exceeds 86,400,000, so status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Read before load, so time spent reading does not count toward the file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{ 

					long timestamp = loader.timestamp;
					long age = currentTime - timestamp;
					// A timestamp later than now gives a negative age, rejected as STALE unless
					// the age check is off.
					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);

				// Replaces the loader field; onDestroy leaves it running while the status is
				// SAVING.
				loader = new Playlist.PlaylistLoader(playlistToSave);
				if (loader != null)
				{
					try
					{
						loader.save(this, filename);
	
						setStatus(PlaylistStatus.SAVED);
	
						Intent broadcastIntent = new Intent();
	
						String broadcastPrefix = getActionPrefix() + "broadcast.";
						broadcastIntent.setAction(broadcastPrefix + "PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME", filename);
	
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		// error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.telderen.kumpulansuarahantulengkap.Audio604853.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always present; filename and playlist id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		String broadcastPrefix = getActionPrefix() + "broadcast.";
		broadcastIntent.setAction(broadcastPrefix + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader or
	 * expander while the worker is still busy; the intent is still queued, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, reaching only receivers registered in this
		// app process.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so the write is not interrupted; only a pending or
		// running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING)
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
}
