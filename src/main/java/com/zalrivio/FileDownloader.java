/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the request's own extras plus the source URL. onHandleIntent reads the request extras
 * and calls downloadFile, which hands a ProgressReporter to DownloadUtils.download. Cancel intents
 * are acted on at once in onStartCommand on the main thread. That is why url, timestamp and the
 * cancel flags are volatile: they are written on one thread and read on the other.
 */
package com.zalrivio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URL of the request being handled, set in onHandleIntent and compared by onStartCommand
     * against a cancel intent's FROM_URI.
     */
    private volatile String url;
    private volatile long timestamp;
    /**
     * Reporter for the current download; onStartCommand and onDestroy set its cancelled flag so
     * the running transfer sees the cancel through onProgress.
     */
    ProgressReporter listener;
    private volatile boolean cancelled;
    /**
     * Set when onStartCommand has already broadcast CANCELLED, so onHandleIntent does not
     * broadcast it a second time.
     */
    private volatile boolean cancelReported;
    /**
     * Created in onCreate; every broadcast goes through it, so none may be sent before onCreate
     * runs.
     */
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file, saving it to the given local file path.
     *
     * @param url  The URL to download from.
     * @param path The local file path to save to.
     * @param accept A value for the HTTP 'Accept:' request header.
     * @param unacceptableMimeTypes A list of MIME types (Content-Type)
     *                              that are not accepted.
     * @return A File reference to the downloaded file, or null if
     * the download failed.
     */
    private File downloadFile(final String url, final String path, final String accept, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        File file = null;
        if ((url != null) && (path != null)) {
            file = new File(path);
            // When the path is a directory, the file name is guessed from the URL: a URL ending in
            // /files/report.pdf gives report.pdf inside that directory.
            if (file.isDirectory()) {
                final String fileName = URLUtil.guessFileName(url, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, fileName);
            }
            // With overwrite off, an existing file is returned as is, with no lock, no DOWNLOADING
            // broadcast and no transfer, yet onHandleIntent still sends DOWNLOADED for it.
            if ((!overwrite) && file.exists())
                return file;
            // A full Wi-Fi lock keeps the radio up during the transfer; it is made non reference
            // counted below, so the single release in finally frees it.
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A device that cannot take the lock still downloads, just without it.
                        e.printStackTrace();
                    }
                }

                final String destFilename = file.getAbsolutePath();

                // Broadcast a DOWNLOADING message to indicate we're starting the download.
                {
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zalrivio.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null)
                        downloadingIntent.putExtras(originalIntent.getExtras());
                    downloadingIntent.putExtra("com.zalrivio.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.zalrivio.extra.TO_PATH", destFilename);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }

                // The reporter gets a copy of the request intent, so its PROGRESS broadcasts carry
                // the same extras as the other broadcasts; it is stored in the field so a cancel
                // can reach it.
                listener = new ProgressReporter(url, new Intent(originalIntent));

                DownloadUtils.download(url, file, accept, unacceptableMimeTypes, listener);

            } catch (IOException e) {
                // Only IOException becomes an ERROR broadcast and a null result; other exceptions,
                // such as the IllegalArgumentException above, leave this method.
                e.printStackTrace();
                broadcastError(url, e.getMessage(), originalIntent);
                file = null;
            } finally {
                // isHeld guards the release, since acquiring may have failed above.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(final String url, final Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction("com.zalrivio.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            i.putExtras(originalIntent.getExtras());
        i.putExtra("com.zalrivio.extra.FROM_URI", url);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(final String url, final String msg, final Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction("com.zalrivio.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            i.putExtras(originalIntent.getExtras());
        i.putExtra("com.zalrivio.extra.FROM_URI", url);
        i.putExtra("com.zalrivio.extra.ERROR_MESSAGE", msg);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any running download cancelled when the service is torn down, for example after
        // stopSelf from a cancel, so the next onProgress call returns true.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Cancelling is handled in onStartCommand
        if ("com.zalrivio.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        url = intent.getStringExtra("com.zalrivio.extra.FROM_URI");
        // A missing TIMESTAMP is 0, which turns off the timestamp match in onStartCommand; a
        // missing OVERWRITE counts as true.
        timestamp = intent.getLongExtra("com.zalrivio.extra.TIMESTAMP", 0);
        final String path = intent.getStringExtra("com.zalrivio.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.zalrivio.extra.ACCEPT_HEADER");
        final Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.zalrivio.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.zalrivio.extra.OVERWRITE", true);

        // A missing URL or path yields an ERROR broadcast instead of a download; the URL in it may
        // be null.
        if ((url == null) || (path == null)) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File file = downloadFile(url, path, accept, unacceptableMimeTypes, overwrite, intent);
        // Cancel is checked before the file result, so a cancelled download reports CANCELLED even
        // if a file came back, once: onStartCommand may have reported it already.
        if (cancelled) {
            if (!cancelReported)
                broadcastCancelled(url, intent);
        } else if (file != null) {
            // Broadcast a DOWNLOADED message to indicate that the file is ready for use.
            {
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.zalrivio.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.zalrivio.extra.FROM_URI", url);
                downloadedIntent.putExtra("com.zalrivio.extra.TO_PATH", file.getAbsolutePath());
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action;
        // A cancel intent applies only if it has no FROM_URI, or a non-empty FROM_URI equal to the
        // running URL and a timestamp not older than the running request's.
        if ((intent != null) && ((action = intent.getAction()) != null) && action.equals("com.zalrivio.FileDownloader.action.CANCEL")) {
            final String fromUrl = intent.getStringExtra("com.zalrivio.extra.FROM_URI");
            final long cancelTimestamp = intent.getLongExtra("com.zalrivio.extra.TIMESTAMP", 0);
            // Example: the running request has timestamp 500; a cancel stamped 400 is treated as
            // from an earlier request and ignored, while 500, 600, or 0 on either side counts as
            // the same request.
            final boolean isCancelFromSameRequest = (cancelTimestamp == 0) || (timestamp == 0) || !(cancelTimestamp < timestamp);
            if ((fromUrl == null) || ((fromUrl.length() > 0) && fromUrl.equals(url) && isCancelFromSameRequest)) {
                // Set first, so onHandleIntent never sees the cancel without it
                cancelReported = true;
                cancelled = true;
                if (listener != null)
                    listener.cancelled = true;
                broadcastCancelled(url, intent);
                // Stopping the service also runs onDestroy, which sets the cancel flags again.
                stopSelf();
            }
        }
        // Cancel intents are passed on too, so they are also queued to onHandleIntent, which then
        // leaves them alone.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback that DownloadUtils drives during the transfer: it takes the total size, derives a
     * buffer size from it, and turns each progress call into a PROGRESS broadcast until cancelled.
     */
    final class ProgressReporter implements DownloadUtils.ProgressCallback {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // At least 2 MiB, or 5% of the total when that is larger: a total of 10,000,000 bytes
            // gives 500,000, so 2,097,152 is used, while 100,000,000 gives 5,000,000. Before
            // setTotalBytes the total is 0, giving 2 MiB.
            return Math.max((int) (.05d * totalBytes), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long bytesDownloaded) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the true return hands the
            // cancel back to the caller.
            if (!cancelled) {
                final Intent i = new Intent();
                i.setAction("com.zalrivio.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    i.putExtras(originalIntent.getExtras());
                i.putExtra("com.zalrivio.extra.FROM_URI", fromUri);
                i.putExtra("com.zalrivio.extra.PROGRESS_BYTES", bytesDownloaded);
                i.putExtra("com.zalrivio.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(i);
            }
            return cancelled;
        }
    }

}
