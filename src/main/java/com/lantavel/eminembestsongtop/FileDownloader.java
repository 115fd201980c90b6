/*
 * Runs downloads one request at a time on the IntentService worker thread and reports each stage
 * through local broadcasts that copy the request's extras. onHandleIntent reads the request,
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * UrlDownloader.download, which reports back through a ProgressReporter; the run ends with a
 * downloaded, cancelled or error broadcast. Cancel requests arrive on the main thread through
 * onStartCommand and set the volatile cancelled flags that the worker checks and that onProgress
 * returns to the downloader; onDestroy sets the same flags.
 */
package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action names: one for the cancel command sent to the service, the rest for the broadcasts it
     * sends.
     */
    private static final String ACTION_CANCEL_DOWNLOAD = "com.lantavel.eminembestsongtop.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.lantavel.eminembestsongtop.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.lantavel.eminembestsongtop.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "com.lantavel.eminembestsongtop.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.lantavel.eminembestsongtop.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.lantavel.eminembestsongtop.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys used both on request intents and on the broadcasts built from them.
     */
    private static final String EXTRA_FROM_URI = "com.lantavel.eminembestsongtop.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.lantavel.eminembestsongtop.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.lantavel.eminembestsongtop.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.lantavel.eminembestsongtop.extra.TOTAL_BYTES";
    private static final String EXTRA_TO_PATH = "com.lantavel.eminembestsongtop.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.lantavel.eminembestsongtop.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lantavel.eminembestsongtop.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.lantavel.eminembestsongtop.extra.OVERWRITE";

    /**
     * Written by the worker for each request and read on the main thread in onStartCommand to
     * decide whether a cancel request targets the current download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

    /**
     * Set on cancel or destroy and checked after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can flag the running transfer as cancelled.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source URI or target path nothing is downloaded; the error broadcast may carry
        // a null URI.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins over success: even when a file came back, only the cancelled broadcast
        // is sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means an error broadcast was already sent by downloadFile, so nothing more
        // is reported.
        if (downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

                // A cancel request older than the current download is ignored.
                boolean timestampsMatch = true;
                // A zero timestamp on either side means no age check. Example: the current
                // download has timestamp 200 and the cancel has 150, so the cancel is treated as
                // stale.
                if (cancelTimestamp != 0L && timestamp != 0L && cancelTimestamp < timestamp) {
                    timestampsMatch = false;
                }

                // Grouping is null URI OR (matching non-empty URI AND timestamps match), so a
                // cancel without a URI stops any download regardless of age, while an empty URI
                // never matches.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri)) && timestampsMatch) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel command, is passed on to the superclass, which queues
        // it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String downloadUri, String destination, @Nullable String acceptHeader, @Nullable Collection<String> unacceptableMimeTypes, boolean overwrite, @Nullable Intent intent) {
        if (downloadUri == null || destination == null) {
            return null;
        }

        File file = new File(destination);
        // A directory destination gets a filename guessed from the download URI.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(downloadUri, null, null);
            if (filename == null) {
                // This exception is not caught by the IOException handler below, so it leaves
                // onHandleIntent without a broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned untouched with no network access, and the caller then
        // reports it as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String path = file.getAbsolutePath();
            broadcastDownloading(downloadUri, path, intent);

            // The reporter receives its own copy of the request intent, so progress broadcasts
            // carry the original extras.
            progressReporter = new ProgressReporter(downloadUri, new Intent(intent));
            UrlDownloader.download(downloadUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(downloadUri, e.getMessage(), intent);
        } finally {
            // Runs on every exit path, including exceptions, and releases only a lock that is
            // actually held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * The request extras are copied first, so the URI and the resolved path put afterwards replace
     * any values the request carried; the path includes the guessed filename when the destination
     * was a directory.
     */
    private void broadcastDownloading(@NonNull String downloadUri, @NonNull String downloadPath, @Nullable Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, downloadPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current byte count together with the total last given to the reporter.
     */
    private void broadcastProgress(@NonNull String downloadUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Listener for one download. It broadcasts progress, tells the downloader whether to stop, and
     * sizes the chunks from the total byte count it was given.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(@NonNull String fromUri, @Nullable Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and every later call returns true.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB. 100 MiB gives 5,242,880 bytes, 10 MiB
            // gives 524,288, which is raised to 2,097,152, and an unset total of 0 also gives 2
            // MiB.
            return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
        }
    }

    /**
     * TO_PATH holds the absolute path of the final file, whether it was just downloaded or already
     * existed.
     */
    private void broadcastDownloaded(@NonNull String downloadUri, @NonNull String downloadPath, @Nullable Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, downloadPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the downloading and progress broadcasts, this copies the extras through the Intent
     * overload of putExtras.
     */
    private void broadcastCancelled(String downloadUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message comes straight from the caller and is null when the exception carried none.
     */
    private void broadcastError(String downloadUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
