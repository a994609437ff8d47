/*
 * An IntentService that downloads one URI per queued intent to a file or a directory, and reports
 * each stage through local broadcasts. onStartCommand runs on the main thread and catches cancel
 * requests there, setting volatile flags on the service and on the current ProgressReporter.
 * onHandleIntent runs queued downloads on the worker thread, skips cancel intents and calls
 * downloadFile. downloadFile resolves the target name, holds a wifi lock, and streams the response
 * through HttpHelper, which sizes its buffer and reports progress through the reporter. Each
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the original intent's
 * extras plus the source URI.
 */
package com.mivorio.dev137436.app214722;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Obtained in onCreate and used by every broadcast, including those sent from
     * ProgressReporter.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that onStartCommand and onDestroy, on other threads, can flag
     * the reporter that is currently in use.
     */
    ProgressReporter progressListener;
    /**
     * Set by a matching cancel request or by onDestroy, and read after downloadFile returns to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download being handled; cancel requests must name this exact URI unless they give
     * none.
     */
    private volatile String uri;
    /**
     * TIMESTAMP extra of the current download, where 0 means none was given; a cancel request
     * older than it is ignored.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }


    /**
     * Returns the destination file, or null when uri or toPath is null or an IOException occurred,
     * in which case ERROR has already been broadcast.
     */
    private File downloadFile(
            String uri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableContentTypes,
            boolean overwrite,
            Intent originalIntent) {

        File downloadedFile = null;

        if (uri != null && toPath != null) {

            File toFile = new File(toPath);

            // If the destination file is specified as a directory,
            // then we need to generate an appropriate filename.
            if (toFile.isDirectory()) {
                // The name comes from the URL alone, since no content disposition or mime type is
                // passed; for example, a URL ending in /a/report.pdf gives report.pdf. The
                // exception thrown below is not an IOException, so it escapes onHandleIntent
                // uncaught.
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // If we are supposed to not overwrite existing files,
            // we exit early.
            if (!overwrite && toFile.exists()) {
                // The existing file is returned with no DOWNLOADING broadcast and no network
                // access, so onHandleIntent still reports it as DOWNLOADED.
                return toFile;
            }

            // Hold a wifi lock for the duration of the download.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            @SuppressWarnings("deprecation") WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {

                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false); // Setting to false, because we forcefully release it in finally block.
                    try {
                        // A failed acquire is only logged, so the download proceeds without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toPathString = toFile.getAbsolutePath();

                // Send an initial broadcast to indicate that the download has started.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    Bundle extras = originalIntent.getExtras();
                    // Copying the caller's extras lets receivers match broadcasts to their own
                    // request; FROM_URI and TO_PATH are then overwritten, with TO_PATH set to the
                    // resolved absolute file path rather than the requested directory.
                    broadcast.putExtras(extras);
                }
                broadcast.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", uri);
                broadcast.putExtra("com.mivorio.dev137436.app214722.extra.TO_PATH", toPathString);
                broadcastManager.sendBroadcast(broadcast);

                // Stored in the field so that a cancel arriving on the main thread reaches this
                // reporter. The local copy keeps this download bound to it.
                progressListener = new ProgressReporter(uri, new Intent(originalIntent));
                ProgressReporter reporter = progressListener;

                HttpURLConnection conn = HttpHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
                if (conn != null) {

                    // Cancel because of unacceptable mime type.
                    if (unacceptableContentTypes != null && HttpHelper.hasUnacceptableContentType(conn, unacceptableContentTypes)) {
                        // FileNotFoundException is an IOException, so the catch below broadcasts
                        // ERROR with this message and the method returns null.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }

                    HttpHelper.downloadToFile(conn, toFile, reporter);
                }
                downloadedFile = toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message may be null, and it is passed on as it stands.
                broadcastError(uri, e.getMessage(), originalIntent);
            } finally {
                // Because the lock is not reference-counted, this single release frees it whatever
                // acquire did.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return downloadedFile;
    }


    /**
     * CANCELLED carries only the caller's extras and FROM_URI; no path is added.
     */
    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            broadcast.putExtras(extras);
        }
        broadcast.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * ERROR adds the message to the caller's extras and FROM_URI.
     */
    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            broadcast.putExtras(extras);
        }
        broadcast.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", uri);
        broadcast.putExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the manager exists before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // Flagging the reporter as well makes the next progress report of a running download
        // return true.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was handled in onStartCommand; it is no download.
        if ("com.mivorio.dev137436.app214722.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        // Kept in the field so that onStartCommand can compare incoming cancel requests against
        // it.
        uri = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI");

        timestamp = intent.getLongExtra("com.mivorio.dev137436.app214722.extra.TIMESTAMP", 0L);

        String toPath = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.TO_PATH");

        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.ACCEPT_HEADER");

        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app214722.extra.UNACCEPTABLE_MIME_TYPES");

        // Existing files are replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.OVERWRITE", true);

        if (uri == null || toPath == null) {
            // ERROR is broadcast even when uri is null, and its FROM_URI extra is then null.
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(uri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);

        // Checked after the download returns, so a cancelled request never produces DOWNLOADED,
        // even when a file was returned.
        if (cancelled) {
            broadcastCancelled(uri, intent);
            return;
        }

        if (downloadedFile != null) {
            // Reads the volatile field once, so the broadcast uses a single value.
            String fromUri = uri;
            String toPathString = downloadedFile.getAbsolutePath();

            // Send a final broadcast to indicate that the download is complete.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                broadcast.putExtras(extras);
            }
            broadcast.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev137436.app214722.extra.TO_PATH", toPathString);
            broadcastManager.sendBroadcast(broadcast);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Look for cancellation request...
        if (intent != null) {

            String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev137436.app214722.FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI");

                long requestTimestamp = intent.getLongExtra("com.mivorio.dev137436.app214722.extra.TIMESTAMP", 0L);

                // Handle the request only if no timestamp has been specified, if the timestamp has not been set,
                // or if the request timestamp is not older than our timestamp.
                boolean handle = requestTimestamp == 0L || timestamp == 0L || requestTimestamp >= timestamp;

                // && binds tighter than ||, so a request without FROM_URI always cancels.
                // Otherwise the URI must be non-empty, equal the current one, and pass the
                // timestamp test. For example, with our timestamp at 2000, a request stamped 1000
                // is ignored, while one stamped 2000 or 0 cancels.
                if (fromUri == null ||
                        fromUri.length() > 0 && fromUri.equals(uri) && handle) {

                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    broadcastCancelled(uri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }

            }

        }

        // Every intent, including a cancel request, is passed on, and IntentService queues it for
        // onHandleIntent, which skips cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Bridges HttpHelper's transfer loop to PROGRESS broadcasts and carries the cancel flag back
     * to that loop.
     */
    final class ProgressReporter implements HttpHelper.ProgressCallback {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String uri, Intent originalIntent) {
            fromUri = uri;
            this.originalIntent = originalIntent;
        }


        @Override
        public final void setTotalBytes(long totalBytes) {
            // Total size as reported by the transfer; it stays 0 until set and is sent with every
            // PROGRESS broadcast.
            this.totalBytes = totalBytes;
        }


        /**
         * For example, 100,000,000 total bytes give 5,000,000; a 10,485,760-byte file gives
         * 524,288, which is below the floor, so 2,097,152 is returned.
         */
        @Override
        public final int getBufferSize() {
            // 5% of total bytes, but no less than 2 MB.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }


        /**
         * Broadcasts progress only while not cancelled, and returns the cancel flag so the
         * transfer loop can see that a cancel has arrived.
         */
        @Override
        public final boolean reportProgress(long progressBytes) {

            if (!cancelled) {

                // Send a broadcast to indicate progress.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    Bundle extras = originalIntent.getExtras();
                    broadcast.putExtras(extras);
                }
                broadcast.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev137436.app214722.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev137436.app214722.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }

            // True once a cancel request or onDestroy has flagged this reporter.
            return cancelled;
        }

    }

}
