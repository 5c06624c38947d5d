/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file, an
 * EXPAND intent rebuilds the current playlist from string-array resources, and a SAVE intent
 * writes the current playlist to a file. Results go out as local broadcasts whose extras carry the
 * file name, playlist id or status, and AudioService is told of each loaded or expanded playlist.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * queries can read it from any context. The loaded or expanded playlist sits in a static field
 * shared with other components, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist
 * call. Cancel intents are acted on in onStartCommand, before they reach the worker queue.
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
 * Um {@link IntentService} responsável por carregar um playlist existente, para expandir
 * os nomes de arquivos da definição de um playlist, ou para salvar um playlist em disco.
 *
 * Outros componentes devem chamar o método estático {@link #createLoadIntent}
 * (seguido por uma chamada para
 * {@link android.content.Context#startService(android.content.Intent)}). Outros eventos relacionados a playlists
 * desencadeados por este serviço serão comunicados por meio de Intents de broadcast, que podem ser selecionados
 * com receptores registrados através do gerenciador de broadcast local.
 */
public class Audio604849_PlaylistManager extends IntentService {

    /**
     * onHandleIntent and onStartCommand compare the incoming intent action against these full
     * strings, so an intent built with any other string is ignored.
     */
    private final static String ACTION_PREFIX = "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

    /**
     * Operações em andamento, mantidas para que possam ser canceladas.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader is replaced on each load or save and the builder on each expansion; cancellation
     * reaches only the most recent one.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static so the playlist outlives the service instance, which the IntentService stops once its
     * queue is empty, and so other components can read or set it without binding.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private final static String EXTRA_PREFIX = "com.telderen.kumpulansuarahantulengkap.PlaylistManager.";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Every broadcast action begins with the action prefix followed by "broadcast.", which
	 * getActionPrefix lets receivers match.
	 */
	private final static String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Preferences file and key where setStatus persists the last status name, read back by
     * getStatus.
     */
    private final static String PREFS_NAME = "com.telderen.kumpulansuarahantulengkap.Audio604849.PlaylistManager";
    private final static String PREFS_STATUS = "STATUS";

    /**
     * Fallback maximum age used when a LOAD intent carries no max-age extra at all.
     */
    private final static long ONE_DAY_MILLISECS = 24L * 60 * 60 * 1000;

    /**
     * The max-age extra is set to 0, which turns the staleness check in loadPlaylist off, so a
     * file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null /*Uri*/, context, Audio604849_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Lets another component provide the playlist that later EXPAND or SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio604849_PlaylistManager() {
        super("Audio604849_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is fetched here, before any intent is handled, because every
		// branch of onHandleIntent may send through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running save is left alone; otherwise a pending or running load is marked cancelled
        // through its state field, and a pending or running builder is cancelled, before the
        // service ends.
        if (status == PlaylistStatus.SAVING || loader == null) { // saving playlist files is not interruptable
        }
        else if (loader.isPending() || loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

		super.onDestroy();
	}

    /**
     * Runs on the worker thread, one intent at a time, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (Audio604849_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An explicit 0 from createLoadIntent disables the age check; a missing extra
                // gives one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null or empty file name ends the request with ERROR_LOADING and an error
                // broadcast, without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                
                // A cancel that arrives during the load wins over any result, so receivers get an
                // error broadcast with CANCELLED_LOADING rather than a LOADED broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // No playlist and no cancel means the file was stale, missing, unreadable or
                    // the loader failed; the status set by loadPlaylist goes out in the extra so
                    // receivers can tell which.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (Audio604849_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist from an earlier load or setCurrentPlaylist; with
                // none, it ends at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                
                Playlist expandedPlaylist = null;

                // The caller must supply all four array ids; each defaults to 0 when the extra is
                // absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveAs = intent.getStringExtra(EXTRA_FILENAME);

                // A null file name still passes the empty-string test, in which case savePlaylist
                // later reports ERROR_SAVING.
                final boolean saveAfterwards = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    
                    if (resources != null) {
                        // The builder keeps the id and name of the loaded playlist and copies its
                        // description, category, author and version, so only the track list comes
                        // from the four resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] fileTitles = resources.getStringArray(titlesResId);
                            String[] fileDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.addTracks(fileNames, fileTitles, fileDescriptions, trackTypes).build();
                        }
                    }
                }
                
                // A builder cancelled by onStartCommand or onDestroy while adding tracks is
                // reported as CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } 
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and the expanded playlist
                    // replaces the current one so a later SAVE writes the expanded tracks.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers see the expansion
                    // first and the SAVED or error broadcast afterwards.
                    if (saveAfterwards) {
                        savePlaylist(expandedPlaylist, saveAs);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Audio604849_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist rejects a null playlist or file
                // name.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (Audio604849_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (Audio604849_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy; the cancel intent is still
                // passed to super and so reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
     * age check; every other path returns null and leaves its reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is taken before the load, so the file age does not include how long the
                // load itself took.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                }
                else {
                    long fileAge = now - loader.timestamp;
                    // For example, with a one-day limit of 86400000 ms and a file stamped 25 hours
                    // ago, the age is 90000000 ms, so the status becomes STALE and no playlist is
                    // read; a timestamp in the future also counts as stale.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Writes the playlist through a loader built from it, then sends PLAYLIST_SAVED with the file
     * name, or an error broadcast carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Storing the new loader in the shared field lets onDestroy see it, where the SAVING
        // status keeps it from being cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a status query made after a broadcast
     * arrives already sees the matching status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The current status goes into every error broadcast, so one ERROR action covers loading,
     * expanding and saving failures as well as cancellations.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast); 
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * context without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
