/*
 * Runs file downloads as queued service requests and reports each stage through local broadcasts
 * that carry the caller's extras. onStartCommand sees every request before it is queued and
 * handles CANCEL at once. onHandleIntent takes one request at a time on the worker thread,
 * resolves the target file in downloadFile, and hands the transfer to DownloadManager with a
 * DownloadCallback that broadcasts progress. The volatile cancelled, fromUri and timestamp fields
 * are shared between those two threads, with cancel requests matched against the request recorded
 * by onHandleIntent.
 */
package com.mivorio.dev230101.app214346;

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

public class FileDownloader extends IntentService
{
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it once downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * URI of the request being handled, written on the worker thread and read by onStartCommand to
     * match cancel requests.
     */
    private volatile String fromUri;

    /**
     * Zero when the request carried no TIMESTAMP extra, which turns off the timestamp comparison
     * for cancels.
     */
    private volatile long timestamp;

    /**
     * Obtained in onCreate; every broadcast goes through it and stays within this app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Callback of the latest download, kept so a cancel or onDestroy can flag it.
     */
    DownloadCallback listener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null after an IOException, which is reported as an ERROR
     * broadcast. When downloadAgain is false and the file already exists, it is returned untouched
     * and nothing is broadcast. A directory path gets a name guessed from the URI, typically its
     * last segment, e.g. report.pdf.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean downloadAgain, Intent intent)
    {
        if ((fromUri != null) && (toPath != null))
        {
            File targetFile = new File(toPath);
            if (targetFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                {
                    // Thrown before the try, so it becomes no ERROR broadcast and propagates out
                    // of onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, filename);
            }
            if (!downloadAgain && targetFile.exists())
            {
                return targetFile;
            }
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try
            {
                if (wifiLock != null)
                {
                    // Not reference counted, so the single release in finally frees the lock no
                    // matter how often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e)
                    {
                        // A failed acquire is only logged; the download continues without the
                        // lock.
                        e.printStackTrace();
                    }
                }
                Intent download_progress_intent = new Intent();
                download_progress_intent.setAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.DOWNLOADING");
                download_progress_intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                {
                    // Caller extras are copied first, so the FROM_URI and TO_PATH put afterwards
                    // override same-named extras; TO_PATH is the resolved absolute file, not a
                    // requested directory.
                    download_progress_intent.putExtras(intent.getExtras());
                }
                download_progress_intent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", fromUri);
                download_progress_intent.putExtra("com.mivorio.dev230101.app214346.extra.TO_PATH", targetFile.getAbsolutePath());
                this.broadcastManager.sendBroadcast(download_progress_intent);

                listener = new DownloadCallback(fromUri, new Intent(intent));
                DownloadManager.enqueue(fromUri, targetFile, acceptHeader, unacceptableContentTypes, listener);
                return targetFile;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            }
            finally
            {
                if (wifiLock != null && wifiLock.isHeld())
                {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.CANCELLED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
        {
            broadcast_intent.putExtras(intent.getExtras());
        }
        broadcast_intent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Used for invalid parameters and for IOExceptions; the message is null when the exception has
     * none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent)
    {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
        {
            broadcast_intent.putExtras(intent.getExtras());
        }
        broadcast_intent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", fromUri);
        broadcast_intent.putExtra("com.mivorio.dev230101.app214346.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcast_intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags both the service and the running callback, so progress broadcasts stop and
        // onProgress returns true.
        this.cancelled = true;
        if (this.listener != null)
        {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL request was dealt with in onStartCommand; its queued copy is no download.
        if ("com.mivorio.dev230101.app214346.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }
        this.fromUri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev230101.app214346.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptibleMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app214346.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so without this extra an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.OVERWRITE", true);
        // A missing source or target ends here with an ERROR broadcast whose FROM_URI may itself
        // be null.
        if ((this.fromUri == null) || (toPath == null))
        {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else
        {
            File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptibleMimeTypes, overwrite, intent);
            // Cancellation wins over success: a file returned after a cancel still yields
            // CANCELLED. A null file without a cancel sends nothing here because downloadFile has
            // already broadcast the error.
            if (this.cancelled)
            {
                broadcastCancelled(this.fromUri, intent);
            }
            else if (file != null)
            {
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.DOWNLOADED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                {
                    broadcast_intent.putExtras(intent.getExtras());
                }
                broadcast_intent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", this.fromUri);
                broadcast_intent.putExtra("com.mivorio.dev230101.app214346.extra.TO_PATH", file.getAbsolutePath());
                this.broadcastManager.sendBroadcast(broadcast_intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev230101.app214346.FileDownloader.action.CANCEL"))
            {
                String cancelToUri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");
                boolean checkTimestamp = false;
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev230101.app214346.extra.TIMESTAMP", 0);
                // The timestamp test applies only when both the cancel and the running request
                // carry one. With a running request at 1000, a cancel at 900 does not match while
                // 1000 or 1500 does; a zero on either side matches.
                if (cancelTimestamp != 0 && this.timestamp != 0)
                {
                    if (cancelTimestamp >= this.timestamp)
                    {
                        checkTimestamp = true;
                    }
                }
                else
                {
                    checkTimestamp = true;
                }
                // A cancel without FROM_URI stops whatever is running, and an empty FROM_URI
                // matches nothing; otherwise the URI must equal the running one and pass the
                // timestamp test.
                if (cancelToUri == null || (cancelToUri.length() > 0 && cancelToUri.equals(this.fromUri) && checkTimestamp))
                {
                    this.cancelled = true;
                    // The worker reports CANCELLED once the download in progress returns.
                    if (this.listener != null)
                    {
                        this.listener.cancelled = true;
                    }
                    stopSelf();
                }
            }
        }
        // Every intent, including a handled or unmatched CANCEL, is still passed on to be queued.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadCallback implements DownloadManager.ProgressCallback
    {
        boolean cancelled;

        private String fromUri;

        private Intent originalIntent;

        private long totalBytes;

        DownloadCallback(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize()
        {
            // Five percent of the total size, but never below 2097152; e.g. 100,000,000 total
            // bytes gives 5,000,000, while a total of 0 gives 2097152.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded)
        {
            // Once cancelled, progress broadcasts stop and the true return passes the cancel back
            // to DownloadManager.
            if (!this.cancelled)
            {
                Intent progress_intent = new Intent();
                progress_intent.setAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.PROGRESS");
                progress_intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originalIntent != null)
                {
                    progress_intent.putExtras(this.originalIntent.getExtras());
                }
                progress_intent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", this.fromUri);
                progress_intent.putExtra("com.mivorio.dev230101.app214346.extra.PROGRESS_BYTES", bytesDownloaded);
                // Stays 0 until setTotalBytes has been called.
                progress_intent.putExtra("com.mivorio.dev230101.app214346.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progress_intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
