package com.welnerex.family;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

// A background service that downloads files from web servers. It sends local broadcasts when a
// download starts, progresses, completes, is cancelled or fails.
public class FileDownloader extends IntentService {
    /**
     * Set from onDestroy or a cancel command on the main thread and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * Zero means no timestamp was supplied, which disables the age check in onStartCommand.
     */
    private volatile long timestamp;

    // The local broadcast manager to fire intents
    LocalBroadcastManager broadcastManager;
    // The download listener broadcasts the progress as it is made
    DownloadListener listener;

    // The download listener implements the callback interface supplied to FileFetcher.fetch().
    final class DownloadListener implements FileFetcher.ProgressCallback {
        /**
         * Written from the service's main thread; onProgress reports it back to FileFetcher as the
         * cancel request.
         */
        volatile boolean cancelled;
        private Intent intent;
        private String fromUri;
        private long totalBytes;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // The buffer size should be 5% of the total file size, bounded to a minimum of 2MiB.
        @Override
        final public int getBufferSize() {
            // For 100 MiB the 5% share is 5 MiB, so that is used; below 40 MiB the 2 MiB floor
            // applies, including when the total is still zero.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        // Broadcast the progress of the download. Returns whether the download should be cancelled.
        @Override
        final public boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts go out, but the flag is still
            // returned so the fetch stops.
            if (!this.cancelled) {
                Intent messageIntent = new Intent();
                messageIntent.setAction("com.welnerex.family.FileDownloader.broadcast.PROGRESS");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add the extras from the supplied intent
                if (intent != null)
                    messageIntent.putExtras(intent.getExtras());
                // Add the downloading from URI and downloading progress and total size
                messageIntent.putExtra("com.welnerex.family.extra.FROM_URI", fromUri);
                messageIntent.putExtra("com.welnerex.family.extra.PROGRESS_BYTES", progressBytes);
                messageIntent.putExtra("com.welnerex.family.extra.TOTAL_BYTES", totalBytes);
                // Tell the UI how far the download has come
                FileDownloader.this.broadcastManager.sendBroadcast(messageIntent);
            }
            // True tells the fetcher to stop.
            return this.cancelled;
        }

        @Override
        final public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        // Create the broadcast intent to let the UI know the download was cancelled
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.welnerex.family.FileDownloader.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the extras from the supplied intent
        if (intent != null)
            messageIntent.putExtras(intent.getExtras());
        // Add the cancelled from URI
        messageIntent.putExtra("com.welnerex.family.extra.FROM_URI", fromUri);
        // Tell the UI that the download was cancelled
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Returns the saved file, the existing file when overwriting is off, or null on missing input
     * or an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        // Sanity check
        if ((fromUri == null) || (toPath == null))
            return null;
        File file = new File(toPath);
        // Check if we have a folder as destination to guess the filename from
        if (file.isDirectory()) {
            // The name is guessed from the source URI.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // Is the file already present?
        if (!overwrite && file.exists())
            return file;
        // Declared outside the try so the finally block can release it on every exit path.
        WifiManager.WifiLock wifiLock = null;
        try {
            // Create a wifi lock to prevent the download to stop if the display goes to sleep
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            // If a wifi lock could be created, set it to non-refcounting mode and acquire it.
            // Acquiring may throw an UnsupportedOperationException, which is only logged.
            if (wifiLock != null) {
                // Without reference counting, a single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Get the destination path
            String destination = file.getAbsolutePath();
            // Send a "started" intent - this is to make sure the UI can listen to completion events
            Intent messageIntent = new Intent();
            messageIntent.setAction("com.welnerex.family.FileDownloader.broadcast.DOWNLOADING");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add the extras from the supplied intent
            if (intent != null)
                messageIntent.putExtras(intent.getExtras());
            // Add the downloading from URI and destination path
            messageIntent.putExtra("com.welnerex.family.extra.FROM_URI", fromUri);
            messageIntent.putExtra("com.welnerex.family.extra.TO_PATH", destination);
            // Tell the UI that the download has started
            broadcastManager.sendBroadcast(messageIntent);
            // Set up the download listener
            this.listener = new DownloadListener(fromUri, new Intent(intent));
            // Download the file
            FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, this.listener);
            // Tell the caller the full path
            return file;
        } catch (IOException e) {
            // If a file could not be saved, post a message
            e.printStackTrace();
            // Only IOException is reported here; other exceptions pass through after the wifi lock
            // is released.
            this.broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Release the wifi lock if held
            if ((wifiLock != null) && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        // Create the broadcast intent to let the UI to display the message
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.welnerex.family.FileDownloader.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the extras from the supplied intent
        if (intent != null)
            messageIntent.putExtras(intent.getExtras());
        // Add the from URI and error message
        messageIntent.putExtra("com.welnerex.family.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.welnerex.family.extra.ERROR_MESSAGE", errorMessage);
        // Tell the UI that something has gone wrong
        broadcastManager.sendBroadcast(messageIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Let the download method know we're shutting down
        this.cancelled = true;
        // The listener exists only once a download has begun; before that only the service flag is
        // set.
        if (this.listener != null)
            this.listener.cancelled = true;
        // Shut down the service
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel command was already handled in onStartCommand; its queued copy is ignored.
        if ("com.welnerex.family.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields so that a cancel command arriving through onStartCommand can match
        // against the running download.
        timestamp = intent.getLongExtra("com.welnerex.family.extra.TIMESTAMP", 0);
        // Did we get a task?
        fromUri = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.welnerex.family.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.welnerex.family.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.welnerex.family.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the caller turns it off.
        boolean overwrite = intent.getBooleanExtra("com.welnerex.family.extra.OVERWRITE", true);
        // Reported as an error broadcast rather than an exception, so the UI hears about it.
        if ((fromUri == null) || (toPath == null)) {
            this.broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Retrieve the file. Broadcasts will be used to update the UI.
        File file = this.downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Was the cancel flag set?
        if (this.cancelled) {
            // Broadcast a cancelled message
            this.broadcastCancelled(fromUri, intent);
            return;
        }
        // Did we get a file?
        if (file != null) {
            // Resolve the destination path
            String destination = file.getAbsolutePath();
            // Create the broadcast intent to let the UI know the download has finished
            Intent messageIntent = new Intent();
            messageIntent.setAction("com.welnerex.family.FileDownloader.broadcast.DOWNLOADED");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add the extras from the supplied intent
            if (intent != null)
                messageIntent.putExtras(intent.getExtras());
            // Add the downloading from URI and destination path
            messageIntent.putExtra("com.welnerex.family.extra.FROM_URI", fromUri);
            messageIntent.putExtra("com.welnerex.family.extra.TO_PATH", destination);
            // Tell the UI that the download has resulted in a file
            broadcastManager.sendBroadcast(messageIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Do we have an intent?
        if (intent != null) {
            // Check if it matches our cancel action
            String action = intent.getAction();
            // A cancel is handled here on the main thread, since the worker thread is busy with the
            // current download.
            if ((action != null) && action.equals("com.welnerex.family.FileDownloader.action.CANCEL")) {
                // Get the URI and timestamp
                String uri = intent.getStringExtra("com.welnerex.family.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.welnerex.family.extra.TIMESTAMP", 0);
                // If timestamps are enforced, only cancel if the supplied timestamp is not older than the ongoing
                boolean cancel = ((cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp));
                // If no URI is provided, cancel any download.
                // If URI is provided, also compare it with the one currently being downloaded.
                if ((uri == null) || ((uri.length() > 0) && uri.equals(this.fromUri) && cancel)) {
                    // Set the cancelled flag
                    this.cancelled = true;
                    if (this.listener != null)
                        this.listener.cancelled = true;
                    // Broadcast a cancelled message
                    this.broadcastCancelled(this.fromUri, intent);
                    // And kill this service
                    stopSelf();
                }
            }
        }
        // Cancel intents are also passed on and queued, and onHandleIntent later ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
