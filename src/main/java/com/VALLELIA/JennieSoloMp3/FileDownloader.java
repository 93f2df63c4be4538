package com.VALLELIA.JennieSoloMp3;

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

/**
 * <p>An {@link IntentService} subclass for handling asynchronous file downloads.</p>
 * <p/>
 * <p>Callers are supposed to:</p>
 * <ul>
 * <li>
 * <p>Use intent with action {@link #ACTION_CANCEL} to request a file download cancellation.
 * Set extra {@link #EXTRA_FROM_URI} to null or to match current {@link #EXTRA_FROM_URI}
 * and set {@link #EXTRA_TIMESTAMP} to 0 or to a timestamp not older than the current one in order to guarantee
 * that the download will be cancelled.</p>
 * </li>
 * <li>
 * <p>Use a {@link android.content.BroadcastReceiver} to listen to {@link #BROADCAST_DOWNLOADED} messages.</p>
 * </li>
 * <li>
 * <p>Use a {@link android.content.BroadcastReceiver} to listen to {@link #BROADCAST_CANCELLED} messages.</p>
 * </li>
 * <li>
 * <p>Use a {@link android.content.BroadcastReceiver} to listen to {@link #BROADCAST_ERROR} messages.</p>
 * </li>
 * <li>
 * <p>Use a {@link android.content.BroadcastReceiver} to listen to {@link #BROADCAST_PROGRESS} messages.</p>
 * </li>
 * </ul>
 * <p/>
 * <p>
 * The response intents will also carry the other extras that were on the request intent.
 * </p>
 */
public class FileDownloader extends IntentService {

    /* Constants used by intents received by the file downloader. */
    // Service action
    public static final String ACTION_CANCEL = "com.VALLELIA.JennieSoloMp3.FileDownloader.action.CANCEL";
    // Request extra: String, local file system path for the value of EXTRA_FROM_URI.
    // Can be a directory path or a file path.
    // In case of directories, the name of the resulting file will be taken from the URL EXTRA_FROM_URI, if possible.
    // If it is not possible to guess a filename for the directory case, an IllegalArgumentException is thrown.
    public static final String EXTRA_TO_PATH = "com.VALLELIA.JennieSoloMp3.extra.TO_PATH";
    // Request extra: Remote resource's URL
    public static final String EXTRA_FROM_URI = "com.VALLELIA.JennieSoloMp3.extra.FROM_URI";
    // Request extra: value of the Accept header to use with the request
    public static final String EXTRA_ACCEPT_HEADER = "com.VALLELIA.JennieSoloMp3.extra.ACCEPT_HEADER";
    // Request extra: arrayList<String>
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.VALLELIA.JennieSoloMp3.extra.UNACCEPTABLE_MIME_TYPES";
    // Request extra: boolean (defaults to true). When false, an existing target file is kept.
    public static final String EXTRA_OVERWRITE = "com.VALLELIA.JennieSoloMp3.extra.OVERWRITE";
    // Request extra: arbitrary number specifying when the action was executed (helps to cancel in order)
    public static final String EXTRA_TIMESTAMP = "com.VALLELIA.JennieSoloMp3.extra.TIMESTAMP";
    /* Constants used by intents sent by the file downloader. */
    // Broadcast actions
    public static final String BROADCAST_DOWNLOADING = "com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.PROGRESS";
    // Extra sent along with BROADCAST_PROGRESS intent
    public static final String EXTRA_PROGRESS_BYTES = "com.VALLELIA.JennieSoloMp3.extra.PROGRESS_BYTES";
    // Extra sent along with BROADCAST_PROGRESS intent
    public static final String EXTRA_TOTAL_BYTES = "com.VALLELIA.JennieSoloMp3.extra.TOTAL_BYTES";
    // Extra sent along with BROADCAST_ERROR intent
    public static final String EXTRA_ERROR_MESSAGE = "com.VALLELIA.JennieSoloMp3.extra.ERROR_MESSAGE";
    // The LocalBroadcastManager instance used to deliver broadcast messages about the download status
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {

        super("FileDownloader");
    }

    /**
     * Download a file and return a representation to it, or return null in case of error.
     *
     * @param fromUri       the resource to download
     * @param toPath        the resulting resource path (fully qualified filename or a directory)
     * @param acceptHeader  the accept header to use with the request
     * @param notAcceptable list of MIME types not acceptable for download
     * @param overwrite     whether to overwrite the target if it exists
     * @param requestIntent the received intent requesting the file download, if any (used to retrieve callback extras)
     * @return the representation of the downloaded file
     * @throws IllegalArgumentException if no filename can be determined for a directory path
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> notAcceptable, boolean overwrite, Intent requestIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        if (toFile.isDirectory()) {
            // guessFileName uses only the URL here, since no content disposition or MIME type is
            // passed.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            else {
                toFile = new File(toFile, fileName);
            }
        }

        // With overwrite false and the target already present, the existing file is returned and
        // no request or broadcast is made.
        if (!(overwrite || !toFile.exists())) {
            return toFile;
        }

        // Mode 1 is a full WiFi lock, held only for the duration of the transfer.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(1, "Andromo-FileDownloader");

        try {
            try {
                if (wifiLock != null) {
                    // Turning off reference counting lets one release in the finally block free
                    // the lock whatever happened before it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String absolutePath = toFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);

                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) {
                    // Callers' extras are copied first, so the FROM_URI and TO_PATH written after
                    // them override any values of the same name.
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, absolutePath);

                broadcastManager.sendBroadcast(intent);
                // The listener is stored on the service so that a cancel request or onDestroy can
                // flag it while the download is running.
                HttpDownloader.download(fromUri, toFile, acceptHeader, notAcceptable, progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent)));
            }
            catch (IOException e) {
                e.printStackTrace();
                // Only IOException is reported as an error; other exceptions, including
                // IllegalArgumentException from a directory with no filename, escape the service.
                broadcastError(fromUri, e.getMessage(), requestIntent);
                return null;
            }

        }
        finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    /**
     * Send a message intent informing that the download was cancelled
     *
     * @param fromUri       the requested resource that was cancelled
     * @param requestIntent the received intent requesting the file download, if any (used to retrieve callback extras)
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_CANCELLED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send an error intent informing what went wrong
     *
     * @param fromUri      the requested resource that failed to download
     * @param errorMessage the actual error, if any
     * @param requestIntent the received intent requesting the file download, if any (used to retrieve callback extras)
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The listener is flagged too, so the next progress callback reports the cancellation to
        // the downloader.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it was meant for.
        cancelled = false;
        // These fields are volatile because onStartCommand reads them on the main thread while
        // this method runs on the worker thread.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // When a cancel arrives, a cancelled broadcast is sent here even if a file was returned,
        // and no downloaded broadcast follows.
        if (cancelled) {
            // Here we either cancelled the download or it was cancelled by the received broadcast.
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (toFile != null) {
            // The field is read again, not the earlier local, so the broadcast carries the URI of
            // the request being handled.
            String fromUri = this.fromUri;
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }

            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side always allows the cancel; otherwise the request
                // must not be older than the active download, so 5 cancels 5 but 4 does not.
                boolean cancel = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A null URI cancels whatever is running, and a URI that matches the current one
                // needs a passing timestamp. An empty string never cancels.
                if ((uri == null || (uri.length() > 0 && uri.equals(fromUri) && cancel))) {
                    // Here we guarantee that we are cancelling the download in this instance and not some other.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                }
            }
        }

        // Cancel intents are queued to onHandleIntent as well, which passes them by; the service
        // goes on with the downloads queued behind the cancelled one.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {

        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent requestIntent) {

            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getMinimumProgressStep() {

            // A progress step is 5% of the total or 2 MiB, whichever is larger. For a 100 MB file
            // this gives 5 MB; for 10 MB it gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean reportProgress(long bytesDownloaded) {

            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);

                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // Returning true tells the downloader to stop, and once cancelled no more progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {

            this.totalBytes = bytes;
        }
    }
}
