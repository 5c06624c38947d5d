/*
 * A started and bound Android service that keeps the active map of audio items, keyed by source
 * URI, with each item's state, local path and downloaded flag. It hands the slow work to other
 * services: downloads go to FileDownloader, saving and loading a cache file go to AudioCacheSaver
 * and AudioCacheLoader, and recording a download into another cache file goes to
 * AudioCacheUpdater. The results come back as local broadcasts to four inner receivers, which
 * update the map and re-broadcast them as AudioCache broadcasts. Those receivers share state with
 * the public methods: the current filename, the names of the save and load in flight, the set of
 * pending download keys and a counter of running downloads. The counter keeps the service in the
 * foreground from the first queued download until the last one ends, and at that point any unsaved
 * changes are saved.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * The map that every item method reads and writes. switchCache and the merge-load path replace
     * it, and onDestroy sets it to null, which is why the public methods check for null first.
     */
    AudioCacheMap audioCacheMap;

    /**
     * A registry of maps keyed by cache filename, shared by all service instances and created
     * lazily as a ConcurrentHashMap. saveCache puts the map here under its filename just before it
     * sends the saver an intent that carries only that filename. switchCache also looks here first
     * before it asks the loader to read a file.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * The cache file that the active map belongs to, or empty before setCurrentCache is first
     * called. SAVE_CACHE and LOAD_CACHE fall back to it when they get no filename. Downloader
     * intents carry it, so that their results can be matched back to this cache.
     */
    private String currentFilename = "";
    /**
     * A load waiting on a save. When it is non-empty as a save ends, whether the save succeeded,
     * was cancelled or failed, the saver receiver loads this file and then clears the field.
     */
    private String pendingFilename = "";

    /**
     * Counts the downloads that startDownload queued and that hold the service in the foreground.
     * Each counted result lowers it by one and clamps it at zero. When it reaches zero, unsaved
     * changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Stamped on every status change and every load. It is compared with lastSaveTime to decide
     * whether anything is unsaved.
     */
    private long lastUpdateTime;
    /**
     * Moved only by a confirmed save, and only to the time that save was requested. Example: an
     * update at 1000 and a save requested at 1200 leave nothing unsaved once the save is
     * confirmed. A further update at 1300, made while the save ran, still counts as unsaved
     * because 1300 > 1200.
     */
    private long lastSaveTime;
    /** When the running save was requested; a confirmed save moves lastSaveTime to it. */
    private long saveStartTime;

    /**
     * Keys of downloads in flight, or null when there are none. The receivers set it back to null
     * after removing the last key, so every reader checks for null first. startDownload uses it to
     * ignore a second request for the same key.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The filename of the save in flight, or empty when no save is running. saveCache refuses a
     * second save under this name, and the saver receiver acts only on results whose filename
     * matches it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The filename of the load in flight, or empty when no load is running. loadCache refuses a
     * repeat request for this name, and the loader receiver clears the field when that load ends.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When this is set, it receives each status change after the local STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener externalStatusListener;

    /**
     * Set in onCreate. Every broadcast sent or received here goes through it, so those broadcasts
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcaster;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to each map the service adopts. A successful delete is reported as a DELETED
     * broadcast, and a failed one as an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the active map as its status listener. Each state change marks the cache as
     * changed and is re-broadcast as STATUS_CHANGE, carrying the state's enum name and the item
     * key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // This stamp is what makes hasUnsavedChanges true, so any state change leads to a save
            // the next time saveIfChanged runs.
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.STATUS", state.name());
            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, state);
        }
    };

    /**
     * The constructor builds a map before onCreate runs, but without a status listener. onCreate
     * attaches that listener once the broadcaster exists.
     */
    public AudioCacheService() {
        super();
        audioCacheMap = new AudioCacheMap(deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The id "audio_cache" must match
        // the channel id that getNotificationBuilder passes to the builder.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId
                    , getString(R.string.audio_manager_notification_channel)
                    , NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared EMPTY instance with a fresh map, so the service works
        // on a map of its own.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(deleteListener);
        }
        // Status changes can only be broadcast from here on, because the broadcaster has just been
        // set.
        audioCacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and sets its field back to null.
        if (downloaderReceiver == null) {
            // Listens for all five downloader outcomes: queued to downloading, done, progress,
            // cancelled and error.
            IntentFilter downloaderFilter = new IntentFilter("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.telderen.kumpulansuarahantulengkap.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.telderen.kumpulansuarahantulengkap.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.telderen.kumpulansuarahantulengkap.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so saveCache is not blocked by a stale name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so loadCache is not blocked by a stale name.
                loadingFilename = "";
            }
        }
        // Listens for the outcomes of recording a download into a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result can arrive while the map is being
        // released below.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before audioCacheMap is cleared, because the save reads both
        // currentFilename and the map.
        saveIfChanged();
        if (audioCacheMap != null) {
            // The map may still be held in the static registry. Detaching the listeners stops it
            // from calling back into this destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START only starts the service; every other action
        // maps to one of the public methods below.
        String action = intent.getAction();
        if (action.equals("com.telderen.kumpulansuarahantulengkap.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        else if (action.equals("com.telderen.kumpulansuarahantulengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
            // A missing or empty filename falls back to the current cache. If both are empty,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // When ONLY_IF_CHANGED is true, the save happens only if something changed since the
            // last confirmed save. Otherwise it always happens.
            if (!intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges())
                saveCacheFile(filename);
        }
        else if (action.equals("com.telderen.kumpulansuarahantulengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
            // The same fallback to the current cache as SAVE_CACHE.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        }
        else if (action.equals("com.telderen.kumpulansuarahantulengkap.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DOWNLOAD")) {
            // The source URI is also the item key in the map.
            String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", false);
            PendingIntent nextIntent = intent.getParcelableExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY_INTENT");
            // The boolean result is not used here. Outcomes reach listeners through broadcasts
            // instead.
            startDownload(key, overwrite, autoplay, nextIntent);
        }
        else if (action.equals("com.telderen.kumpulansuarahantulengkap.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
            // The result is not used. Success or failure is reported through DELETED or ERROR
            // broadcasts.
            deleteItem(key);
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // it kills the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // rebind on next bind
    }

    /**
     * An empty or null filename is ignored. A null cache removes the entry, and any other cache
     * replaces whatever was stored under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null)
                audioCaches = new ConcurrentHashMap<>();
            if (audioCaches != null) {
                if (cache != null)
                    audioCaches.put(filename, cache);
                else
                    audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry that was never created, or for a name that
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && audioCaches != null)
            return audioCaches.get(filename);
        return null;
    }

    /**
     * Saves the active map under the current filename. saveCache itself drops the request if that
     * name is empty or a save of it is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, audioCacheMap);
        }
    }

    /**
     * Writes "notfound_" plus the filename as true into the service's private preferences.
     * loadAndMerge reads this flag to skip the file from then on. apply() writes in the background
     * and does not report failure.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips an empty name, a null map, or a name that is already being saved. savingFilename and
     * saveStartTime are recorded before the saver starts, because the saver receiver matches
     * results against them. ContextCompat starts the saver as a foreground service on Android O
     * and later, and uses plain startService on earlier versions.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the registry already has a map for the filename, that map is adopted, given this
     * service's listeners, and optionally absorbs the previous active map. Otherwise an empty map
     * is created and registered, and the loader is asked to fill it from disk. In both cases the
     * filename becomes current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            audioCacheMap = new AudioCacheMap(deleteListener);
            audioCacheMap.statusListener = statusListener;
            registerCache(filename, audioCacheMap);
            // The load is requested before currentFilename changes. Its LOADED result is accepted
            // only once currentFilename equals this name, and that is true by the time the
            // broadcast arrives.
            loadCache(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The previous map is merged into the new one, never the reverse. The identity check
            // stops a map from merging into itself.
            if (merge && audioCacheMap != null && newCache != audioCacheMap)
                newCache.merge(audioCacheMap);
            audioCacheMap = newCache;
        }
        currentFilename = filename;
    }

    private boolean hasUnsavedChanges() {
        // Compares timestamps, so a change made in the same millisecond as the save request is not
        // counted as unsaved.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once and reused for queued downloads and progress updates. setOnlyAlertOnce stops
     * repeated progress updates from alerting again, and setOngoing keeps the notification from
     * being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext()
                    , "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCacheFile(String filename) {
        saveCache(filename, audioCacheMap);
    }

    /**
     * The set is created on first use. Adding a key that is already present changes nothing.
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Reports an error with an empty FILE extra and no message. It is used when a result carries
     * no text or no item key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name and a repeat request for the load already in flight. loadingFilename
     * stays set until the loader receiver gets the end of that load, and a queued pendingFilename
     * for the same file is dropped because this request already covers it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Does nothing once onDestroy has cleared the map. The same holds for the other setters below.
     */
    public final void setItemProgress(String key, int progress) {
        if (audioCacheMap != null)
            audioCacheMap.setProgress(key, progress);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (audioCacheMap != null)
            audioCacheMap.setState(key, state);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", key);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (audioCacheMap != null)
            audioCacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when the key is already pending, when it is already downloaded and its file
     * still exists, or when a new download is queued. Returns false for a destroyed service, an
     * empty key, or no connection. Example: with overwrite false, isDownloaded true but the file
     * deleted from disk, the item is downloaded again.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        if (isPendingDownload(key))
            return true;
        if (audioCacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && audioCacheMap.isDownloaded(key)) {
                String path = audioCacheMap.getPath(key);
                if (new File(path).exists()) {
                    // The file is already in place, so the item is marked READY and
                    // ALREADY_IN_CACHE is broadcast instead of starting a download.
                    audioCacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent finishedIntent = new Intent();
                    finishedIntent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                    finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    finishedIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", key);
                    finishedIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(finishedIntent);
                    return true;
                }
            }
            if (ConnectivityChecker.isOnline()) {
                // The counter is raised and the foreground started only for a download that is
                // queued, since only a downloader result lowers them again.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                audioCacheMap.setState(key, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before a download path inside it is
                // created.
                new File(audioCacheMap.getDirectory()).mkdirs();
                // The path is stored on the item first, and the intent reads it back from the map,
                // so the item and the download agree on the target file.
                String path = audioCacheMap.createPath(key);
                audioCacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", key);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH", audioCacheMap.getPath(key));
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", autoplay);
                // The current cache name goes with the request, so FileDownloaderReceiver can tell
                // whether a result still belongs to the active map or must be recorded elsewhere.
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.OVERWRITE", false);
                ArrayList<String> badContentTypes = new ArrayList<>();
                badContentTypes.add("text/html");
                intent.putStringArrayListExtra("com.telderen.kumpulansuarahantulengkap.extra.UNACCEPTABLE_MIME_TYPES"
                        , badContentTypes);
                startService(intent);
                // The key is tracked only after the downloader has been started, so any further
                // request for the same key returns early.
                trackPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    final boolean isPendingDownload(String key) {
        // Also false for a null key or when nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", key);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    public final boolean download(String key) {
        // Uses the defaults: no overwrite, no autoplay and no autoplay intent.
        return startDownload(key, false, false, null);
    }

    /**
     * Used for cancelled saves and loads, so the extra carries a cache filename and not an item
     * key.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. It sends a CANCEL to FileDownloader,
     * stamped with the key and the current cache name. The item's state is changed later, by the
     * CANCELLED branch of FileDownloaderReceiver, not here.
     */
    public final void cancelDownload(String key) {
        if (audioCacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState cacheState = audioCacheMap.getState(key);
            if (cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent
                        = new Intent("com.telderen.kumpulansuarahantulengkap.FileDownloader.action.CANCEL", null
                        , getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", key);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without changing anything when offline, when the key is empty or when the item
     * is not downloaded. If the file is already gone, the item is reset at once. If it exists, it
     * is deleted in the background, and the callback resets the item on the map that is active at
     * that time, if the service still has one.
     */
    public final boolean deleteItem(final String key) {
        if (audioCacheMap != null && key != null && key.length() > 0
                && ConnectivityChecker.isOnline()) {
            if (audioCacheMap.isDownloaded(key)) {
                final String path = audioCacheMap.getPath(key);
                // A null or empty path skips both branches below, yet the method still returns
                // true.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // The map is read when the callback runs, not when the delete
                                    // starts, so it may be a different map by then, or null after
                                    // onDestroy.
                                    if (audioCacheMap != null) {
                                        audioCacheMap.setDownloaded(key, false);
                                        audioCacheMap.setState(key, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key
                                            , getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[] {path});
                        return true;
                    }
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    audioCacheMap.setDownloaded(key, false);
                    audioCacheMap.setState(key, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Once the map is cleared, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        if (audioCacheMap != null)
            return audioCacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return audioCacheMap != null && audioCacheMap.contains(key);
    }

    public final boolean isCached(String key) {
        return audioCacheMap != null && audioCacheMap.isDownloaded(key);
    }

    public final String getFilePath(String key) {
        // Once the map is cleared, this returns an empty path instead of null.
        return audioCacheMap != null ? audioCacheMap.getPath(key) : "";
    }

    /**
     * Asks the loader to read another cache file in MERGE_AND_DELETE mode, unless that file is
     * already marked not found or is the current file. The loader receiver then merges the current
     * map into the loaded one and removes that file.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean alreadyMarked = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    alreadyMarked = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!alreadyMarked && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME", filename);
                intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The key goes in the FILE extra, so listeners can tell which item the message belongs to.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge-load. Both cases carry the filename that was
     * read.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Switching to the current name does nothing. Otherwise the outgoing map is registered and
     * saved under its old name, and then the switch happens. The merge flag is true only when no
     * cache was current. Example: on the first call currentFilename is "", so items added before
     * any cache was chosen are merged into the new one.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (audioCacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, audioCacheMap);
                    saveCacheFile(currentFilename);
                }
            }
            switchCache(filename, currentFilename == null || currentFilename.length() <= 0);
        }
    }

    /**
     * Results are matched to savingFilename, so results of older or foreign saves are ignored.
     * Each of the three outcomes clears savingFilename and then runs any load that waited on the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telderen.kumpulansuarahantulengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, to the time the save was requested,
                    // so changes made while it ran still count as unsaved. Cancel and error leave
                    // the changes counted as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    // Cleared after the broadcast, so a later save of the same file is accepted
                    // again.
                    savingFilename = "";
                    // A load queued behind this save is started only now that the save is over.
                    // The same happens on cancel and on error.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. In merge-and-delete mode, a file's map is folded into the active
     * cache. In normal mode, the current cache file is adopted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.MERGE_AND_DELETE"
                            , false)) {
                        // Only a file other than the current one is merged, and only when the
                        // registry holds a map for it. The current map merges into that map, which
                        // then becomes active, registered under the current name. The merged file
                        // is deleted from disk, marked not found and dropped from the registry.
                        // Example: current "a", merged "b": the b map absorbs a's items, is stored
                        // as "a", and the b file is removed.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != audioCacheMap && audioCacheMap != null)
                                    cache.merge(audioCacheMap);
                                audioCacheMap = cache;
                                registerCache(currentFilename, audioCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // the outcome of removing the merged cache file is not used
                                        }
                                    }).execute(new String[]{filePath});
                                }
                                // Marking the file stops loadAndMerge from requesting it again,
                                // even if deleting it fails.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && audioCaches != null)
                                    audioCaches.remove(filename);
                                // The merged map now differs from what is saved under the current
                                // name, so it is marked unsaved.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Adopts the map the loader registered and merges into it the previous
                        // active map, which may hold items added while the load ran.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        // The loaded map now holds the merged items, so it counts as changed until
                        // the next confirmed save.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
                if (intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.MERGE_AND_DELETE"
                        ,false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FILENAME");
                // Errors in merge mode are not reported and change nothing.
                if (!intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.MERGE_AND_DELETE"
                        ,false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * sameAudioCache is true when the result was requested for the current cache file. A result is
     * applied to the active map when sameAudioCache is true or the map already has the key, and
     * ignored otherwise. The map is set here, because onDestroy unregisters this receiver before
     * it clears the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.AUDIO_CACHE_FILENAME");
            boolean sameAudioCache = cacheFilename != null
                    && cacheFilename.equals(currentFilename);
            if ("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (sameAudioCache || audioCacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH");
                    audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Tracks the key here as well, in case the download started without
                    // startDownload.
                    trackPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.telderen.kumpulansuarahantulengkap.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameAudioCache || audioCacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH");
                        audioCacheMap.setDownloaded(key, true);
                        audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent runs only when the result asked for autoplay.
                        // A cancelled PendingIntent is skipped without any report.
                        if (intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", false)) {
                            PendingIntent nextIntent
                                    = intent.getParcelableExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY_INTENT");
                            if (nextIntent != null) {
                                try {
                                    nextIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // busy is read before the key is removed from the pending set, because
                        // isPendingDownload depends on that set.
                        boolean busy = sameAudioCache || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Only downloads this service counted lower the counter. When it reaches
                        // zero, it is clamped, the map is saved if it changed, and the foreground
                        // notification is removed.
                        if (busy) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result stamped with another cache name is also passed to
                    // AudioCacheUpdater, carrying all of its original extras plus the cache name,
                    // key and path. The outcome comes back through AudioCacheUpdaterReceiver. This
                    // runs even when the active map also had the key and was updated above.
                    if (!sameAudioCache) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
                            Intent intentUpdater = new Intent("com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.action.SET_DOWNLOADED"
                                    , null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intentUpdater.putExtras(intent.getExtras());
                            intentUpdater.putExtra("com.telderen.kumpulansuarahantulengkap.extra.AUDIO_CACHE_FILENAME"
                                    , cacheFilename);
                            intentUpdater.putExtra("com.telderen.kumpulansuarahantulengkap.extra.KEY", key);
                            intentUpdater.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this
                                    , intentUpdater);
                        }
                    }
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (sameAudioCache || audioCacheMap.contains(key))) {
                    // Both values default to 0 when missing.
                    long progressBytes = intent.getLongExtra("com.telderen.kumpulansuarahantulengkap.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.telderen.kumpulansuarahantulengkap.extra.TOTAL_BYTES", 0L);
                    String message = "";
                    String path = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH");
                    if (path != null) {
                        message = path;
                        // Shows only the part after the last '/' or, failing that, the last '\'.
                        // Example: "/data/cache/abc.mp3" becomes "abc.mp3".
                        int lastSlash = message.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = message.lastIndexOf('\\');
                        if (lastSlash >= 0)
                            message = message.substring(lastSlash + 1);
                    }
                    // A determinate bar. Example: 1,048,576 of 4,194,304 bytes shows a
                    // quarter-full bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (sameAudioCache || audioCacheMap.contains(key))) {
                    // Unlike DOWNLOADED, the pending key is removed only when the download counts
                    // as busy.
                    audioCacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    boolean busy = sameAudioCache || isPendingDownload(key);
                    if (busy) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (sameAudioCache || audioCacheMap.contains(key))) {
                    // Broadcasts the downloader's own message when there is one, and the generic
                    // error otherwise.
                    audioCacheMap.setState(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(key, errorMessage);
                    else
                        broadcastError();
                    boolean busy = sameAudioCache || isPendingDownload(key);
                    if (busy) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of recording a download into another cache file. SAVED always
     * broadcasts DOWNLOADED. A result whose key is pending also releases that key and lowers the
     * download counter, which is all that CANCELLED and ERROR do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.PATH");
                    // The autoplay intent travels among the downloader extras that were copied
                    // onto the updater request.
                    if (intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY", false)) {
                        PendingIntent nextIntent
                                = intent.getParcelableExtra("com.telderen.kumpulansuarahantulengkap.extra.AUTOPLAY_INTENT");
                        if (nextIntent != null) {
                            try {
                                nextIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key this service still tracks releases the download counter.
                    // Otherwise DOWNLOADED is broadcast without touching the counter.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.telderen.kumpulansuarahantulengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
