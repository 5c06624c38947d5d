/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load intent reads
 * a saved playlist file and checks its age, an expand intent rebuilds the current playlist with
 * tracks from string-array resources, and a save intent writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static status helpers can read progress from any context. The static currentPlaylist links the
 * intents: a successful load or expand stores its result there, and expand and save read from it,
 * so a load or setCurrentPlaylist must come first. Results go out as local broadcasts, and a
 * cancel intent seen in onStartCommand flags the running loader and builder through volatile
 * fields.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * A service that loads playlists from disk, expands them and saves them
 * on its worker thread. Provides a simple start / stop bind-less model.
 * 
 * Actions arrive on intents that cause this service to do something, and
 * it reports results by sending local broadcasts.
 *
 */
public class Audio604851_PlaylistManager extends IntentService {	
	/**
	 * The action and broadcast names below all begin with this prefix, which getActionPrefix
	 * exposes for matching; the extra keys use a different prefix.
	 */
	private static final String ACTION_PREFIX =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.";
	/**
	 * Preferences file that holds only the STATUS key, written by setStatus and read by getStatus.
	 */
	private static final String PREFS_NAME =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.action.CANCEL";

	private static final String INTENT_BROADCAST_PLAYLIST_SAVED =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_ERROR =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.ERROR";
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED =
			"com.telderen.kumpulansuarahantulengkap.Audio604851.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, because that check only
	 * runs when the max age is above zero.
	 */
	private static final long NEVER_EXPIRE = 0L;
	/**
	 * One day (24 * 60 * 60 * 1000 ms), used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only ever set to true, so once a cancel arrives, later loads and expands in this service
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status;
	 
	/**
	 * Static so the playlist outlives the service instance and reaches later expand or save
	 * intents and callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio604851_PlaylistManager() {
		super("Audio604851_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored preference keeps its last value
		// until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds an explicit intent for this service; with NEVER_EXPIRE the saved file is accepted
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent playlistManagerIntent = new Intent(ACTION_LOAD, null,
				context, Audio604851_PlaylistManager.class);
		playlistManagerIntent.putExtra(EXTRA_FILENAME, fileName);		
		playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
										NEVER_EXPIRE);
		
		return playlistManagerIntent;
	}
	
	/**
	 * Loads the file header first and reads the tracks only if the saved timestamp is fresh
	 * enough. Returns null for stale, missing or unreadable files (STALE, NOT_FOUND,
	 * ERROR_LOADING), and also when the loader was cancelled or failed without an exception, which
	 * leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName,
			long maxAgeMilliSecs) {  
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {		
				// The current time is taken before loading, so time spent reading the file does
				// not count toward the age.
				final long millisSinceEpochNow = System.currentTimeMillis();
										
				loader.load(this, fileName);
				
				long millisSinceEpochSaved;
				 
				millisSinceEpochSaved = loader.timestamp;
			 
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {					
					long age = millisSinceEpochNow - 
							millisSinceEpochSaved;
  				 				
					// Example: with a max age of 86400000 ms, a file saved 1000 ms ago has an age
					// of 1000 and is accepted, and one saved 90000000 ms ago is stale. A saved
					// timestamp later than now gives a negative age, which also counts as stale.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || 
							(age > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// Tracks are read only after the age check has passed.
					Playlist playlist = loader.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified here, and onHandleIntent then stores the same
					// playlist in currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					return null;
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this clause must come
				// first to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch  (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}	
		} else {
			return null;
		}
	}
	
	/*
	 * Reads the last status saved in the shared preferences, so that it
	 * can be checked while the service is not running.
	 */
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever stored.
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PREFS_NAME,	Context.MODE_PRIVATE);
	
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS)) {
				String statusName = sharedPrefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name());
				// The stored names come from setStatus via name(), so they round-trip; any other
				// string would make valueOf throw IllegalArgumentException.
				myStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return myStatus;
	}
	
	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that later expand and save intents act on without going
	 * through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes to SAVING, which onDestroy checks so it won't cancel a
	 * save, and then to SAVED with a saved broadcast, or to ERROR_SAVING if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null ) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The shared loader field now points at the saving loader, so onDestroy and a cancel act
		// on it instead of an earlier load's loader.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		} else {
			try {
				loader.save(this,
						 fileName);
				 
				setStatus(PlaylistStatus.SAVED);
		
				//Broadcast to show
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		
	    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			 
	    		broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(fileName, null);
			}
		}		 
	}
				
	
	/**
	 * commit writes synchronously, so the new status is on disk before this returns and getStatus
	 * elsewhere sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
									PREFS_NAME,
									Context.MODE_PRIVATE);
		if (prefs != null) {
		
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name, which receivers use to tell failures apart, so
	 * callers set the status before calling this. The file name and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(INTENT_BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
				
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status, not the field, so they report the last recorded state
	 * even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}

    @Override
    public void onCreate() {
		super.onCreate();
	 
		// onCreate runs before any onHandleIntent call, so every broadcast path can use this.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
 		//A running save is not cancelled, so the file is not left half written.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if ((loader.isRunning()) || (loader.isPending())) {
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    		}
    	}
    	
    	// Unlike the loader, the builder is cancelled even while a save is running.
    	if (builder != null) {
    		if ((builder.isRunning()) || (builder.isPending())) {
    			builder.cancel();
    		} 
    	}
    	
    	super.onDestroy();
    }
    
	// This describes what will happen when service is triggered
	// Running on a worker thread
	// ACTION_CANCEL is handled in onStartCommand

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Queued intents are handled in order, so a load started before an expand finishes first
    	// and fills currentPlaylist.
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) {
    			
    			// LOADING is recorded before the file name is checked, so isLoadingOrExpanding is
    			// true as soon as the intent is taken up.
    			setStatus(PlaylistStatus.LOADING);

    			String fileName =
    					intent.getStringExtra(EXTRA_FILENAME);

				// Intents built by createLoadIntent always carry 0, so they never expire; other
				// intents without the extra fall back to one day.
				long maxAgeMillisecs = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
    			if ((fileName == null) || ("".equals(fileName))) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			} else {
					Playlist playlist = 
							loadPlaylist(fileName,
										 maxAgeMillisecs);   

					// A cancel wins over the load result, even a successful one, so no loaded
					// broadcast follows it.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || 
							((builder != null) && (builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
		 				return;
					}

					if (playlist != null) {
						//Keep the playlist so it can be fetched with getCurrentPlaylist()
						
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
			    		// gets this playlist.
			    		currentPlaylist = playlist;

			    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		
			    		broadcaster.sendBroadcast(broadcastIntent);
					} else {
		    			
  		                //Broadcast to show
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
			    		// when the loader failed without an exception.
			    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					     
			    		broadcaster.sendBroadcast(broadcastIntent);
					}
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
    			// one the error broadcast has neither a file name nor an id.
    			Playlist playlistToExpand = currentPlaylist;
    			
    			if (playlistToExpand == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			
    			String playlistId = playlistToExpand.id;
    			
    			// A missing id defaults to 0, which getStringArray rejects with
    			// Resources.NotFoundException.
    			int filesResourceId = intent.getIntExtra(
    								EXTRA_FILES_RES_ID, 0);
    			int titlesResourceId = intent.getIntExtra(
    								EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResourceId = intent.getIntExtra(
    								EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
    			
    			String fileName = 
    					intent.getStringExtra(EXTRA_FILENAME);
				
				boolean saveAfterExpand = false;
				
				// An empty file name turns the save off. A null name still lets the flag be read,
				// and savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpand = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				}

    			Playlist playlist = null;
    			
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else {
	    			Resources resources = getResources();
	    			
	    			if (resources != null) {
	    				builder = new Playlist.PlaylistBuilder(
	    						playlistToExpand.id, 
	    						playlistToExpand.name);
	    				if (builder != null) {
	    					String files[] = resources.getStringArray(filesResourceId);
	    	    			String titles[] = resources.getStringArray(titlesResourceId);
	    	    			String descriptions[] = resources.getStringArray(
	    	    										descriptionsResourceId);
	    	    			String trackTypes[] = resources.getStringArray(
    	    										trackTypesResourceId);

	    					Playlist.PlaylistBuilder playlistBuilder = builder;
	    					// Index, modes and track position are copied over, so the expanded
	    					// playlist resumes where the current one was.
	    					playlistBuilder.trackIndex = playlistToExpand.getCurrentIndex();
	    					playlistBuilder.repeatMode = playlistToExpand.repeatMode;
	    					playlistBuilder.shuffleMode = playlistToExpand.shuffleMode;
	    					playlistBuilder.trackPosition = playlistToExpand.trackPosition;

	    					// The four arrays are passed to the builder as parallel lists of track
	    					// data.
	    					playlist = playlistBuilder.addTracks(files, titles,
	    							descriptions, trackTypes).build();
	    				}
	    			}
    			}
    			
    			// A cancel during the build wins, even if build returned a playlist, so no
    			// expanded broadcast is sent.
    			if ((builder != null) && (builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	 				return;
    			} 
    			
    			if (playlist != null) {
					
     				//Notify transition.
    				setStatus(PlaylistStatus.EXPANDED);
        			
        			// AudioService hears of the new playlist before currentPlaylist is replaced
        			// and the broadcast goes out.
        			AudioService.onPlaylistExpanded(playlist);
    				//Keep the playlist so it can be fetched with getCurrentPlaylist()
    	
    				if (playlist != null) {
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		currentPlaylist = playlist;

			    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
 			    		
			    		broadcaster.sendBroadcast(broadcastIntent);
    				}
    				
    				// The save runs after the expanded broadcast and writes the new playlist,
    				// taking the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
    				if (saveAfterExpand) {
    					savePlaylist(playlist,
    								 fileName);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
 			} else if (ACTION_SAVE.equals(action)) {
    			// The save writes whatever the last load, expand or setCurrentPlaylist left in
    			// currentPlaylist; if that is null, savePlaylist reports ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			
				String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist,
						     fileName);
				
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread instead of waiting behind it; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				//Cancel currently executing actions
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, cancel included, is still passed on and queued for onHandleIntent, where
		// the cancel action matches no branch and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
