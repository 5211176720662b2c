/*
 * An IntentService that downloads one URI per queued intent to a file or a directory, and reports
 * each stage through local broadcasts: DOWNLOADING before the transfer, PROGRESS per chunk, then
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the extras of the request that caused it.
 * Downloader.download does the transfer and calls back into DownloadProgressListener.
 * onStartCommand checks cancel intents on the main thread as they arrive, so they act on the
 * download already running instead of waiting in the queue. It sets the cancelled flags that the
 * worker thread reads through the listener.
 */
package com.mivorio.dev378700.app444886;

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
     * These describe the job onHandleIntent is running. They are volatile because onStartCommand
     * reads them on the main thread while the worker thread writes them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download. onStartCommand and onDestroy set its cancelled flag directly.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents were already acted on in onStartCommand, so when they come out of the
        // queue nothing is left to do.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Reset for each job so that a cancel of an earlier download does not carry over to this
        // one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel. A
        // missing overwrite flag means overwrite.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null)
        {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel is checked before the result, so a stopped job reports CANCELLED even if
            // downloadFile handed back a file. A null result without a cancel means downloadFile
            // already sent ERROR.
            if (cancelled)
                sendCancelledBroadcast(fromUri, intent);
            else if (result != null)
            {
                String fromUri = this.fromUri;
                String toPath2 = result.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toPath2);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, because every broadcast sender uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stopping the service also stops a running download through the listener's flag.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel matches when either side has no timestamp (0) or the cancel is not
                // older than the job. A cancel stamped 100 stops a job stamped 90 or 100, but not
                // one stamped 120 that was queued after it.
                boolean matchOnTime = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without FROM_URI stops whatever is running, and it still sends
                // CANCELLED when idle, carrying the last job's URI. A cancel with FROM_URI must
                // equal the current URI, and an empty string never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchOnTime))
				{
					cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
					sendCancelledBroadcast(this.fromUri, intent);
					// The service keeps running so that intents still queued are handled.
				}
			}
		}

		// The cancel intent is still queued, and onHandleIntent drops it when it comes out.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Resolves the target file, sends DOWNLOADING, then runs the transfer under a Wi-Fi lock. It
     * returns the target file, even when an existing file is kept, and returns null only after an
     * IOException, which it reports as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent)
    {
        File result = null;

        if (fromUri != null && toPath != null)
        {
            File toFile = new File(toPath);
            if (toFile.isDirectory())
            {
                // With no content disposition or MIME type, the name is guessed from the URI
                // alone. The exception thrown below is not caught in this class.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                toFile = new File(toFile, fileName);
            }

            result = toFile;

            // With overwrite off, an existing file is returned untouched and no DOWNLOADING or
            // PROGRESS broadcast is sent, yet onHandleIntent still reports DOWNLOADED.
            if (overwrite || !toFile.exists())
            {
                WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
                try
                {
                    if (lock != null)
                    {
                        // A non-counted lock is freed by one release, however often it was
                        // acquired.
                        lock.setReferenceCounted(false);

                        try
                        {
	                        lock.acquire();
                        }
                        catch (UnsupportedOperationException e)
                        {
	                        // Log and ignore this exception.
	                        e.printStackTrace();
                        }
                    }
                    String toPath2 = toFile.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sourceIntent != null) broadcastIntent.putExtras(sourceIntent.getExtras());
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath2);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The listener gets a copy of the request so its PROGRESS broadcasts carry the
                    // same extras. It is kept in the field so a cancel from the main thread can
                    // reach it.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                }
                catch (IOException e)
                {
                    result = null;
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), sourceIntent);
                }
                finally
                {
                    // isHeld guards the release, since acquire may have failed above.
                    if (lock != null && lock.isHeld())
                        lock.release();
                }
            }
        }

        return result;
    }

    /**
     * Callback for Downloader.download. It sizes the chunks between progress calls, turns each
     * call into a PROGRESS broadcast, and tells the downloader through its return value whether to
     * stop.
     */
    final class DownloadProgressListener implements Downloader.ProgressCallback
    {
        boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent)
        {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize()
        {
            // Five percent of the total, but never under 2 MiB. A 10 MiB file gives 524288, so
            // 2097152 is used, and a 100 MiB file gives 5242880. Until setTotalBytes is called,
            // totalBytes is 0, so the size is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // No progress broadcast is sent once cancelled; the flag is returned to the caller
            // either way. A cancel that came before this listener existed counts too.
            cancelled |= FileDownloader.this.cancelled;
            if (!cancelled)
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, sourceIntent);

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            // Used for chunk sizing and reported in every PROGRESS broadcast.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Like the other senders below, this copies the request's extras first so receivers can match
     * the broadcast to their request, then writes its own keys over them.
     */
    private void sendCancelledBroadcast(String fromUri, Intent sourceIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent sourceIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Broadcast actions share this prefix. ACTION_CANCEL is sent to the service, while the others
	 * are sent by it.
	 */
	protected static final String ACTION_BASE_NAME = "com.mivorio.dev378700.app444886.FileDownloader";
    public static final String ACTION_DOWNLOADED = ACTION_BASE_NAME + ".broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = ACTION_BASE_NAME + ".broadcast.DOWNLOADING";
    public static final String ACTION_CANCELLED = ACTION_BASE_NAME + ".broadcast.CANCELLED";
    public static final String ACTION_ERROR = ACTION_BASE_NAME + ".broadcast.ERROR";
	public static final String ACTION_PROGRESS = ACTION_BASE_NAME + ".broadcast.PROGRESS";
	public static final String ACTION_CANCEL = ACTION_BASE_NAME + ".action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev378700.app444886.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev378700.app444886.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev378700.app444886.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev378700.app444886.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev378700.app444886.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev378700.app444886.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev378700.app444886.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev378700.app444886.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE";
}
