package com.mivorio.dev603083.app835057;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 <p>An <code>IntentService</code> that downloads a file from a URL.</p>

 <p>When specifying the <code>Intent</code> for this <code>IntentService</code>, use the following <code>Extras</code>:</p>
 <ul>
 <li><em>com.mivorio.dev603083.app835057.extra.FROM_URI</em> - Required String extra with the URL to download.</li>
 <li><em>com.mivorio.dev603083.app835057.extra.TO_PATH</em> - Required String extra with the directory/file path of the local file to save.
   If a directory is specified (without specifying a file), then a file name is guessed from the URL and the file is saved inside the directory.</li>
 <li><em>com.mivorio.dev603083.app835057.extra.ACCEPT_HEADER</em> - Optional String extra with the value of the <code>Accept</code> header to send in the web request.</li>
 <li><em>com.mivorio.dev603083.app835057.extra.UNACCEPTABLE_MIME_TYPES</em> - Optional String ArrayList extra with a list of MIME types that
 shouldn't be downloaded.</li>
 <li><em>com.mivorio.dev603083.app835057.extra.OVERWRITE</em> - Optional boolean extra that indicates if the file should be overwritten if it
 already exists.  Defaults to true.</li>
 <li><em>com.mivorio.dev603083.app835057.extra.TIMESTAMP</em> - Optional long extra with the time stamp of when the download started.
   This value is provided back to the caller when progress/success/error notifications are sent.</li>
 </ul>

 <p>To cancel a download, start this service with an <code>Intent</code> with an <code>action</code> of <em>com.mivorio.dev603083.app835057.FileDownloader.action.CANCEL</em>.
   This <code>Intent</code> should contain the same <em>com.mivorio.dev603083.app835057.extra.FROM_URI</em> value as the download
   <code>Intent</code> so that the <code>FileDownloader</code> knows which download to cancel.  Without a <em>com.mivorio.dev603083.app835057.extra.FROM_URI</em>,
   the current download is cancelled.  If both this <code>Intent</code> and the current download have a
   <em>com.mivorio.dev603083.app835057.extra.TIMESTAMP</em>, the download is only cancelled if its timestamp isn't later than the one in this <code>Intent</code>.</p>

 <p>The <code>FileDownloader</code> sends <code>LocalBroadcast</code>s with results/progress.  They carry the extras of the original
   <code>Intent</code> and a <em>com.mivorio.dev603083.app835057.extra.FROM_URI</em> extra with the <code>FROM_URI</code> of the download they're related to.</p>

 <p>Notifications include:</p>
 <ul>
 <li><code>com.mivorio.dev603083.app835057.FileDownloader.broadcast.DOWNLOADING</code> - Sent when the download is about to start.</li>
 <li><code>com.mivorio.dev603083.app835057.FileDownloader.broadcast.PROGRESS</code> - Sent when more bytes have been downloaded.</li>
 <li><code>com.mivorio.dev603083.app835057.FileDownloader.broadcast.DOWNLOADED</code> - Sent when the file has been downloaded.</li>
 <li><code>com.mivorio.dev603083.app835057.FileDownloader.broadcast.ERROR</code> - Sent when an error downloading the file has occurred.</li>
 <li><code>com.mivorio.dev603083.app835057.FileDownloader.broadcast.CANCELLED</code> - Sent when a matching cancel request is received,
   and again once the cancelled download has stopped.</li>
 </ul>
 *
 */
public class FileDownloader extends IntentService
{
	private static final String INTENT_PREFIX = "com.mivorio.dev603083.app835057.FileDownloader";
	private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app835057.extra";

	public static final String ACTION_CANCEL = INTENT_PREFIX + ".action.CANCEL";

	public static final String EVENT_DOWNLOADING = INTENT_PREFIX + ".broadcast.DOWNLOADING";
	public static final String EVENT_PROGRESS = INTENT_PREFIX + ".broadcast.PROGRESS";
	public static final String EVENT_DOWNLOADED = INTENT_PREFIX + ".broadcast.DOWNLOADED";
	public static final String EVENT_ERROR = INTENT_PREFIX + ".broadcast.ERROR";
	public static final String EVENT_CANCELLED = INTENT_PREFIX + ".broadcast.CANCELLED";

	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + ".FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + ".TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + ".ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + ".OVERWRITE";
	public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + ".TIMESTAMP";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + ".UNACCEPTABLE_MIME_TYPES";

	public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + ".TOTAL_BYTES";
	public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + ".PROGRESS_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + ".ERROR_MESSAGE";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread in onHandleIntent and read in onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flags the running download so it stops at its next progress callback once the service is
		// being destroyed.
		this.cancelled = true;
		if (listener != null) listener.cancelled = true;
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
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				// A zero timestamp on either side always matches; otherwise the cancel applies
				// only if it is not older, e.g. current 1000 and cancel 900 leaves the download
				// running.
				boolean timestampsMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

				// && binds tighter than ||, so a missing FROM_URI cancels whatever is running;
				// otherwise it must be non-empty, equal the current URI and pass the timestamp
				// check.
				if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampsMatch)
				{
					// Both flags are set: the service flag picks the final broadcast in
					// onHandleIntent, and the reporter flag is what onProgress returns to stop the
					// transfer.
					cancelled = true;
					if (listener != null) listener.cancelled = true;
					// This is the first CANCELLED broadcast; a second one follows from
					// onHandleIntent once the download has stopped.
					broadcastCancelled(fromUri, intent);
				}
			}
		}

		// Every intent, cancel requests included, is still passed on to be queued, so that the
		// service stops once the last one is handled; onHandleIntent skips cancel requests.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns download progress into PROGRESS broadcasts and passes a cancel back to the download
	 * loop.
	 */
	final class ProgressReporter implements HttpUtils.DownloadListener
	{
		private String fromUri;
		private Intent intent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		// Report progress every 5% of the total size, but at least every 2 MB.
		@Override
		public final int getProgressInterval()
		{
			// E.g. a 100 MB total gives a 5 MB interval; 10 MB gives 0.5 MB, so the 2 MB floor
			// applies; a zero or negative total also gives 2 MB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		// Returns true when the download should stop.
		@Override
		public final boolean onProgress(long progressBytes)
		{
			// A cancel that came before this reporter was assigned is read from the service.
			if (FileDownloader.this.cancelled) cancelled = true;
			// After a cancel, no further PROGRESS broadcasts are sent.
			if (!cancelled)
			{
				broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			}

			return cancelled;
		}
	}

	volatile ProgressReporter listener;

	@Override
	protected void onHandleIntent (Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		cancelled = false;
		// Stored in fields so that cancel requests in onStartCommand can be matched against this
		// download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// With no URL or no path, only an ERROR broadcast is sent, its FROM_URI possibly null, and
		// nothing is downloaded.
		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		else
		{
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked first, so a stopped download reports CANCELLED even if a
			// file came back. A null file means an ERROR was already sent.
			if (cancelled)
			{
				broadcastCancelled(fromUri, intent);
			}
			else if (downloadedFile != null)
			{
				broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
			}
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) return null;

		File file = new File(toPath);
		// For a directory, the name is guessed from the URL; a null guess throws
		// IllegalArgumentException, which this method does not catch.
		if (file.isDirectory())
		{
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName != null)
				file = new File(file, fileName);
			else
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}

		// With overwrite off and the file already present, no request is made and the existing
		// file is reported as DOWNLOADED.
		if (overwrite || !file.exists())
		{
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Keeps Wi-Fi up for the transfer; the lock is not reference counted, so the single
			// release in finally frees it.
			WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try
			{
				if (lock != null)
				{
					lock.setReferenceCounted(false);
					try
					{
						lock.acquire();
					}
					catch (UnsupportedOperationException e)
					{
						// The WifiLock isn't supported here, so just continue without it.
						e.printStackTrace();
					}
				}

				String toFileName = file.getAbsolutePath();
				broadcastDownloading(fromUri, toFileName, intent);

				// Assigned before connecting so a cancel or onDestroy on another thread can reach
				// it; the copied intent gives progress broadcasts the caller's extras.
				listener = new ProgressReporter(fromUri, new Intent(intent));
				ProgressReporter progressReporter = listener;

				HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null)
				{
					// Thrown as an IOException subtype so the catch below reports it as an ERROR
					// broadcast.
					if (unacceptableMimeTypes != null && HttpUtils.matchesContentType(connection, unacceptableMimeTypes))
						throw new FileNotFoundException("Unacceptable content-type.");

					HttpUtils.download(connection, file, progressReporter);
				}

				return file;
			}
			catch (IOException e)
			{
				// Only IOExceptions become ERROR broadcasts; other exceptions leave this method.
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), intent);
			}
			finally
			{
				// Runs on success and failure alike; isHeld skips the release when acquire failed.
				if (lock != null && lock.isHeld()) lock.release();
			}

			return null;
		}
		else
		{
			return file;
		}
	}

	private void broadcastCancelled(String fromUri, Intent intent)
	{
		Intent broadcast = newBroadcast(EVENT_CANCELLED, intent);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloading(String fromUri, String toFileName, Intent intent)
	{
		Intent broadcast = newBroadcast(EVENT_DOWNLOADING, intent);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toFileName);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, String toFileName, Intent intent)
	{
		Intent broadcast = newBroadcast(EVENT_DOWNLOADED, intent);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toFileName);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent)
	{
		Intent broadcast = newBroadcast(EVENT_PROGRESS, intent);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent)
	{
		Intent broadcast = newBroadcast(EVENT_ERROR, intent);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(broadcast);
	}

	private Intent newBroadcast(String action, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(action);
		// Because this category is set, a receiver's IntentFilter must include CATEGORY_DEFAULT to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null)
		{
			// Caller extras are copied first, so the putExtra calls made afterwards override keys
			// such as TO_PATH with the resolved path.
			intent.putExtras(originalIntent);
		}

		return intent;
	}
}
