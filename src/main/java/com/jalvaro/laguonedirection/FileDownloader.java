/*
 * IntentService that downloads one URI per queued intent to a file path on its worker thread and
 * reports each stage through local broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED. Cancel intents are caught in onStartCommand on the main thread. There the
 * shared volatile cancelled flag is set on the service and on the live ProgressListener, and the
 * download learns of it through onProgress's return value. The fromUri and timestamp fields record
 * the download in progress so a cancel can be matched against it. Broadcasts copy the extras of
 * the request intent.
 */
package com.jalvaro.laguonedirection;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class for downloading files in the background.  Includes support for progress
 * and cancellation, reported through local broadcasts.
 *
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, hence volatile; together they identify which download a cancel may stop.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // strict is false only when both timestamps are set and the cancel is older than
                // the running download: a cancel stamped 100 against a download stamped 200 is
                // ignored, while a cancel with timestamp 0 always passes.
                boolean strict = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // A null URI cancels whatever is running; an empty URI never matches; otherwise
                // the URI must equal the running one and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && strict)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports this.fromUri, the running download, because the cancel's own URI may
                    // be null.
                    notifyCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, still goes on to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Destroying the service also halts a running download through the listener's flag.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File tempFile;
        // Cancels were handled in onStartCommand; they are not downloads.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            tempFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        } else {
            notifyError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Checked before the file result, so a cancelled download reports CANCELLED and never
        // DOWNLOADED.
        if (cancelled) {
            notifyCancelled(fromUri, intent);
            return;
        }

        // tempFile is null after an IOException, for which an ERROR broadcast was already sent.
        if (tempFile != null) {
            String completedPath = tempFile.getAbsolutePath();

            Intent completeIntent = new Intent();
            completeIntent.setAction(BROADCAST_DOWNLOADED);
            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            completeIntent.putExtras(intent.getExtras());
            completeIntent.putExtra(EXTRA_FROM_URI, fromUri);
            completeIntent.putExtra(EXTRA_TO_PATH, completedPath);
            broadcastManager.sendBroadcast(completeIntent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File tempFile = new File(toPath);
        // A directory target gets a file name guessed from the URI, placed inside that directory.
        if (tempFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            tempFile = new File(tempFile, filename);
        }

        // An existing file with overwrite off is returned untouched, so the caller broadcasts
        // DOWNLOADED with no DOWNLOADING or PROGRESS before it.
        if (!overwrite && tempFile.exists()) {
            return tempFile;
        }

        // Hold a WifiLock for the duration of the download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null) {
            // Not reference-counted, so the single release in finally frees the lock however many
            // times it was acquired.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        try {
            // The download
            String downloadPath = tempFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, downloadPath);
            broadcastManager.sendBroadcast(intent);

            // A fresh listener per download, so its cancelled flag starts false; it is stored in
            // the field so onStartCommand and onDestroy can flag it.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, tempFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            notifyError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success, on IOException and on any other throw, releasing the lock only if
            // acquire took effect.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return tempFile;
    }

    private void notifyCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies nothing from an intent without extras, such as a cancel-all.
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns the downloader's byte counts into PROGRESS broadcasts and carries the cancel flag back
     * into the download loop.
     */
    private final class ProgressListener implements HttpDownloader.ProgressCallback {
        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS is sent, and the true return reports the cancel
            // to the downloader.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        /**
         * For 100 MiB (104857600 bytes), 5% is 5242880, above 2 MiB; for 10 MiB it is 524288, so
         * 2097152 is used, as it also is while totalBytes stays 0.
         */
        @Override
        public final int getMinProgressStep() {
            // Progress step is 5% of the total or 2MB, whichever is larger
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }
    }

    /**
     * Actions of the local broadcasts, each sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PROGRESS = "com.jalvaro.laguonedirection.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.jalvaro.laguonedirection.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.jalvaro.laguonedirection.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADING = "com.jalvaro.laguonedirection.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.jalvaro.laguonedirection.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Keys for request and result extras; broadcasts copy the request's extras, then overwrite
     * FROM_URI, and TO_PATH where it is set.
     */
    public static final String EXTRA_FROM_URI = "com.jalvaro.laguonedirection.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.jalvaro.laguonedirection.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.jalvaro.laguonedirection.extra.ACCEPT_HEADER";
    public static final String EXTRA_PROGRESS_BYTES = "com.jalvaro.laguonedirection.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.jalvaro.laguonedirection.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.jalvaro.laguonedirection.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.jalvaro.laguonedirection.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.jalvaro.laguonedirection.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jalvaro.laguonedirection.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Send with FROM_URI to stop that download, or without it to stop any running one; an optional
     * TIMESTAMP keeps an older cancel from stopping a newer download.
     */
    public static final String ACTION_CANCEL = "com.jalvaro.laguonedirection.FileDownloader.action.CANCEL";
}
