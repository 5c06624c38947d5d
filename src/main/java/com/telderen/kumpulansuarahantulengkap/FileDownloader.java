/*
 * Downloads a URL to a local path on the IntentService worker thread and reports each stage as a
 * local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED), each carrying the
 * extras of the intent that asked for it. onStartCommand handles CANCEL intents on the main thread
 * without queueing them. A cancel for the download in progress sets the cancelled flags, which the
 * progress listener hands back to HttpFileFetcher. A cancel for another URI is stored in
 * queuedCancels until onHandleIntent reaches that request. downloadFile resolves the destination,
 * holds a wifi lock and passes the transfer to HttpFileFetcher with the inner listener.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag from the main thread
     * while the worker reads it.
     */
    DownloadProgressListener progressListener;
    /**
     * These three are volatile because onStartCommand writes or reads them on the main thread
     * while onHandleIntent uses them on the worker thread; fromUri and timestamp describe the
     * request being handled.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /** Cancels for downloads still in the queue: their FROM_URI and the cancel's TIMESTAMP. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> nonAcceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        //Ensure required params have been provided
        if (fromUri == null || toPath == null)
            return null;

        //Determine the destpath
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a toPath of an existing
        // folder yields folder/guessedName.
        if (file.isDirectory()) {
            String determinedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (determinedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, determinedFileName);
        }

        //If the file exists and overwrite is set to false then don't download the file
        if (!overwrite && file.exists())
            return file;

        //Acquire a wifi lock
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block undoes the
                // acquire however often acquire was called.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            //Broadcast that we've started downloading the file
            broadcastDownloadStart(fromUri, file.getAbsolutePath(), originalIntent);

            //Download the file
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // Blocks until the transfer ends; a cancel reaches it only through the listener's
            // onProgress return value.
            HttpFileFetcher.downloadFile(fromUri, file, acceptHeader, nonAcceptableMimeTypes, progressListener);

            // The file is returned even when the transfer stopped on a cancel, which is why
            // onHandleIntent checks the cancelled flag before reporting success.
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is reported; the IllegalArgumentException above propagates out of
            // onHandleIntent without a broadcast.
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;

        } finally {
            // Runs on both the success and the IOException path, so the lock never outlives the
            // download call.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloadStart(String fromUri, String toPath, Intent originalIntent) {

        //Broadcast that the download is starting
        Intent intentDlStart = new Intent();
        intentDlStart.setAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.DOWNLOADING");
        intentDlStart.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intentDlStart.putExtras(originalIntent.getExtras());
        intentDlStart.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", fromUri);
        intentDlStart.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intentDlStart);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raises both flags so a running transfer sees the cancel on its next onProgress call.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        fromUri = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
        // A missing timestamp reads as 0, which cancelApplies treats as matching any cancel.
        timestamp = intent.getLongExtra("com.telderen.kumpulansuarahantulengkap.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.ACCEPT_HEADER");
        ArrayList<String> nonAcceptableMimeTypes = intent.getStringArrayListExtra("com.telderen.kumpulansuarahantulengkap.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.telderen.kumpulansuarahantulengkap.extra.OVERWRITE", true);

        // The queued cancel is removed whether or not it applies, so a stale cancel cannot linger
        // and hit a later request for the same URI.
        Long cancelledAt = fromUri != null ? queuedCancels.remove(fromUri) : null;
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else if (cancelledAt != null && cancelApplies(cancelledAt, timestamp)) {
            // Cancelled while it waited in the queue, by a cancel not older than the request.
            broadcastCancelled(fromUri, intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, nonAcceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancel takes priority even when downloadFile
            // returned a file.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if (downloadedFile != null) {
                //Broadcast the finished download
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * A cancel that predates the request is ignored. For example, with a request timestamp of
     * 1000, a cancel at 900 is dropped, while 1000 or a cancel without a timestamp is accepted.
     */
    private static boolean cancelApplies(long cancelTimestamp, long requestTimestamp) {
        return cancelTimestamp == 0 || requestTimestamp == 0 || cancelTimestamp >= requestTimestamp;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.telderen.kumpulansuarahantulengkap.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.telderen.kumpulansuarahantulengkap.extra.TIMESTAMP", 0);
                // Compared with the timestamp of the request onHandleIntent is currently handling,
                // or the last one it handled.
                boolean cancelValid = cancelApplies(cancelTimestamp, timestamp);
                // A cancel without FROM_URI stops whatever is current; one with a URI must match
                // the current request and not predate it.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelValid)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Reports the current request's URI, with the cancel intent's extras rather
                    // than the download's.
                    broadcastCancelled(this.fromUri, intent);
                    // Stops the service; onDestroy then sets the flags again.
                    stopSelf();
                } else if (fromUri.length() > 0) {
                    // A cancel for another download waits until onHandleIntent reaches that one.
                    queuedCancels.put(fromUri, cancelTimestamp);
                }
                // Not queued: onHandleIntent would take a cancel for a download without TO_PATH.
                return START_NOT_STICKY;
            }
        }
        // Only non-cancel intents reach the superclass, which queues them for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives callbacks from HttpFileFetcher during one download; its own flag is set by
     * onStartCommand and onDestroy.
     */
    private final class DownloadProgressListener implements HttpFileFetcher.ProgressCallback {

        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but at least 2 MiB: a 100 MiB file gives 5 MiB, and
            // a 10 MiB file gives 512 KiB, so 2 MiB is used.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled)
                broadcastProgress(fromUri, progress, totalBytes, originalIntent);
            // Progress broadcasts stop once cancelled, and the flag is handed back to the fetcher.
            // The service's own flag also covers a cancel taken before this listener existed.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, so the buffer size is 2 MiB and progress
            // broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }

        /**
         * Takes its values as arguments but broadcasts through the outer service's manager.
         */
        private void broadcastProgress(String fromUri, long progress, long totalBytes, Intent originalIntent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.telderen.kumpulansuarahantulengkap.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.PROGRESS_BYTES", progress);
            broadcastIntent.putExtra("com.telderen.kumpulansuarahantulengkap.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
