/*
 * Runs playlist requests in the background, one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load or an expand replaces the
 * playlist kept in a static field shared with the rest of the package, and a save writes whatever
 * that field holds, so an expand or save needs an earlier load or setCurrentPlaylist. Each step
 * also commits a status to private shared preferences, so other components can poll readStatus,
 * isLoading, isSaving and isExpanding without binding. A cancel arrives in onStartCommand on the
 * main thread and flags the volatile loader and expander that the worker thread is using.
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

public class Audio604854_PlaylistManager  extends IntentService {

  /**
   * Request actions and response broadcasts share this prefix, while extras use the separate
   * EXTRA_PREFIX.
   */
  private static final String ACTION_PREFIX = 
      "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager.";

  private static final String EXTRA_PREFIX =
      "com.telderen.kumpulansuarahantulengkap.PlaylistManager.extra.";
  
  public static final String ACTION_SAVE = 
      ACTION_PREFIX + "action.SAVE";
  
  public static final String ACTION_LOAD = 
      ACTION_PREFIX + "action.LOAD";
  
  public static final String ACTION_EXPAND = 
      ACTION_PREFIX + "action.EXPAND";
  
  public static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";

  public static final String EXTRA_FILENAME = 
      EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING =
          EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
   * onHandleIntent uses one day.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";

  public static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";

  /**
   * Responses go through LocalBroadcastManager, so only receivers registered in this process get
   * them.
   */
  public static final String RESPONSE_ACTION_PREFIX = 
      ACTION_PREFIX + "broadcast.";

  public static final String BROADCAST_PLAYLIST_LOADED =
      RESPONSE_ACTION_PREFIX + "PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      RESPONSE_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_SAVED =
      RESPONSE_ACTION_PREFIX + "PLAYLIST_SAVED";

  public static final String BROADCAST_PLAYLIST_EXPANDED =
      RESPONSE_ACTION_PREFIX + "PLAYLIST_EXPANDED";

  public static final String BROADCAST_ERROR =
      RESPONSE_ACTION_PREFIX + "ERROR";

  private static final String PREFERENCE_GROUP_NAME =
      "com.telderen.kumpulansuarahantulengkap.Audio604854.PlaylistManager";

  private static final String PREFERENCES_STATUS = "STATUS";

  /**
   * Static, so it outlives any one service instance; the LOAD and EXPAND branches replace it on
   * success, and EXPAND and SAVE read it.
   */
  private static Playlist sharedPlaylist;

  private LocalBroadcastManager broadcastManager;
  
  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  
  /**
   * Holds the loader for a load or for a save, whichever ran last; onDestroy leaves it alone while
   * the status is SAVING.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * In-memory copy of the last value passed to setStatus; broadcasts put it in EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * Reads the status last committed by any instance, so it works from other components; it returns
   * UNKNOWN if nothing was ever stored, and valueOf throws if the stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences = context.getSharedPreferences(
        PREFERENCE_GROUP_NAME,  Context.MODE_PRIVATE);

    if (null != sharedPreferences
        && sharedPreferences.contains(PREFERENCES_STATUS)) {
      status = PlaylistStatus.valueOf(
        sharedPreferences.getString(PREFERENCES_STATUS,
              PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Creates an intent that loads the playlist from the given file without
   * checking its age.
   */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio604854_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    // Zero skips the staleness check, because loadPlaylist tests for age only when the limit is
    // above zero.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
          0l);

    return intent;
  }


  /**
   * Returns a playlist only when the load succeeds and the file is fresh enough. Otherwise it
   * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING if
   * the loader was cancelled or failed.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    
    if (null != loader) {
      try {
        // The clock is read before the load, so the time the load takes doesn't add to the file's
        // age.
        long before = System.currentTimeMillis();
        
        loader.load(this, fileName);
        
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }
        // When was the playlist last saved?
        long age = before - loader.timestamp;
        
        // With the one-day default of 86,400,000 ms, a file saved 90,000,000 ms earlier is STALE;
        // a negative age, meaning a timestamp later than now, is stale too.
        if (maxAgeMillisecs > 0l
            && (age < 0l || age > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent stores it in
          // sharedPlaylist and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  

  /**
   * Needs a non-null playlist and a non-empty file name. A bad argument and an IOException both
   * end in ERROR_SAVING and a BROADCAST_ERROR carrying the file name; success sends
   * BROADCAST_PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String playlistFileName) {
    boolean saved = false;

    if (null != playlist
        && null != playlistFileName
        && !"".equals(playlistFileName)) {

      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      
      if (null == loader) {
        return;
      }
      
      try {
        loader.save(this, playlistFileName);
        saved = true;
        setStatus(PlaylistStatus.SAVED);
        Intent responseIntent = new Intent();
        
        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME,
            playlistFileName);

        broadcastManager.sendBroadcast(responseIntent);
        
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
    }
  }
  

  /**
   * Uses commit rather than apply, so the new status is on disk before the next step; this blocks
   * the calling thread, which here is the worker thread.
   */
  private void setStatus(PlaylistStatus updateStatus) {
    status = updateStatus;

    SharedPreferences sharedPreferences = getSharedPreferences(
        PREFERENCE_GROUP_NAME,  Context.MODE_PRIVATE);
    
    if (null != sharedPreferences) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      
      if (null != editor) {
        editor.putString(PREFERENCES_STATUS,
            updateStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers can tell which step failed from EXTRA_STATUS, for example ERROR_SAVING or
   * CANCELLED_LOADING; the file name and playlist ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent responseIntent = new Intent();

    responseIntent.setAction(BROADCAST_ERROR);
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra(EXTRA_STATUS, status.name());

    if (null != filename) {
      responseIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistID) {
      responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast(responseIntent);
  }

  static Playlist getCurrentPlaylist() {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {

    return PlaylistStatus.EXPANDING == readStatus(context);
  }
  
  /**
   * EXPANDING counts as loading, and isSaving below counts it as saving as well.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    
    return (PlaylistStatus.LOADING == status
        || PlaylistStatus.EXPANDING == status);
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    
    return (PlaylistStatus.SAVING == status
        || PlaylistStatus.EXPANDING == status);
  }
  
  public Audio604854_PlaylistManager() {
    // The name given to super names the worker thread.
    super("Audio604854_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    // Created before any intent is handled; every branch of onHandleIntent broadcasts through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Stops in-flight work when the service is destroyed: it marks a pending or running loader
   * cancelled unless a save is under way, and cancels a pending or running expander.
   */
  @Override public void onDestroy() {
    if (PlaylistStatus.SAVING != status) {
      // Cancel does not cancel saving
      if (null != loader) {
        if (loader.isPending() || loader.isRunning()) {

          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (null != expander) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  /**
   * Each branch returns after handling its action; an unrecognised action or a null intent does
   * nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (null != intent) {
      final String action = intent.getAction();
      
      //
      // Load (and deserialize) the Playlist object for a given file.
      //
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        String playlistFileName = intent.getStringExtra(
            EXTRA_FILENAME);
        
        // Defaults to one day
        long maxAgeMillisecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 
            86400000L);
        
        if (null != playlistFileName && !"".equals(playlistFileName)) {
          
          Playlist loadedPlaylist = loadPlaylist(playlistFileName,
              maxAgeMillisecs);
          
          // Cancellation is checked before the result, so a playlist loaded before a cancel is
          // discarded with CANCELLED_LOADING and sharedPlaylist keeps its old value.
          if (cancelled || (null != loader && loader.isCancelled())
              || (null != expander && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          } else if (null != loadedPlaylist) {
            if (null != loadedPlaylist) {
              Intent loadedIntent = new Intent();
              
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              sharedPlaylist = loadedPlaylist;
              
              loadedIntent.putExtra(EXTRA_FILENAME,
                  playlistFileName);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                  loadedPlaylist.id); 
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // Reached when nothing was loaded and nothing was cancelled; EXTRA_STATUS then holds
            // the reason loadPlaylist set, or LOADING if the loader failed.
            Intent rejectedIntent = new Intent();

            rejectedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            rejectedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            rejectedIntent.putExtra(EXTRA_STATUS,
                status.name());
            rejectedIntent.putExtra(EXTRA_FILENAME,
                playlistFileName);
            broadcastManager.sendBroadcast(rejectedIntent);
          }
        } else {
          // A missing or empty file name is reported as a load error without touching the file
          // system.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
        return;
      }
      //
      // Expand the Playlist object, saving it to a file if requested.
      //
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlistModel = sharedPlaylist;

        String playlistID = null;
        
        int filesResourceID = 0;
        int titlesResourceID = 0;
        int descriptionsResourceID = 0;
        int trackTypesResourceID = 0;
        String playlistFileName = null;
        boolean savePlaylistAfterExpanding = false;
        Playlist expanded = null;
        
        if (null != playlistModel) {
          playlistID = playlistModel.id;
          
          filesResourceID = intent.getIntExtra(
              EXTRA_FILES_RES_ID, 0);
  
          titlesResourceID = intent.getIntExtra(
              EXTRA_TITLES_RES_ID, 0);
  
          descriptionsResourceID = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          
          trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
              0);
          
          playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
          
          // A null file name passes this test, so the save flag is still read; savePlaylist then
          // rejects the null name with ERROR_SAVING.
          if (!"".equals(playlistFileName)) {
            savePlaylistAfterExpanding = intent.getBooleanExtra(
                EXTRA_SAVE_AFTER_EXPANDING, false);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The cancel flag is checked once, before building; a cancel that arrives later reaches
        // the build only through expander.cancel().
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistModel.id);
        } else if (null != playlistModel) {

          Resources resources = getResources();

          if (null != resources) {

            expander = new Playlist.PlaylistBuilder(
                playlistModel.id, 
                playlistModel.name);

            if (null != expander) {
              // An absent resource-ID extra leaves 0, and getStringArray throws
              // Resources.NotFoundException for it; no handler here catches that.
              String[] files = resources.getStringArray(
                  filesResourceID);
              
              String[] titles = resources.getStringArray(
                  titlesResourceID);
  
              String[] descriptions = resources.getStringArray(
                  descriptionsResourceID);
              
              String[] trackTypes = resources.getStringArray(
                  trackTypesResourceID);          
              
              // Preserve loaded properties in the expanded version
              expander.description = playlistModel.description;
              expander.category = playlistModel.category;
              expander.author = playlistModel.author;
              expander.version = playlistModel.version;
              
              // The four arrays are passed in the order files, titles, descriptions, track types.
              expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        // A cancelled expander takes priority, so even a built playlist is dropped and
        // sharedPlaylist is left unchanged.
        if (null != expander && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
          return;
        }
        if (null != expanded) {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService is told before sharedPlaylist is replaced and before the broadcast goes
          // out.
          AudioService.onPlaylistExpanded(expanded);
          
          if (null != expanded) {
            Intent responseIntent = new Intent();

            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sharedPlaylist = expanded;
            responseIntent.putExtra(EXTRA_PLAYLIST_ID,
                expanded.id);
            
            broadcastManager.sendBroadcast(responseIntent);
          }
          // The save runs only after the EXPANDED broadcast, so receivers see EXPANDED first and
          // then SAVED or an error.
          if (savePlaylistAfterExpanding) {
            savePlaylist(expanded, playlistFileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
        return;
      }
      //
      // Save the Playlist object
      //
      if (ACTION_SAVE.equals(action)) {
        // If nothing has been loaded or set, sharedPlaylist is null and savePlaylist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(sharedPlaylist, 
            intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      //
      // Cancelling is handled in onStartCommand
      //
      if (ACTION_CANCEL.equals(action)) {
        return;
      }
    }
  }

  /**
   * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches work
   * already running instead of waiting its turn; stopSelf then asks for the service to stop, which
   * leads to onDestroy.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      String action = intent.getAction();
    
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
      
        if (null != loader) {
          // The loader's state is set directly, and the load and save code reads it through
          // isCancelled.
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != expander) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
