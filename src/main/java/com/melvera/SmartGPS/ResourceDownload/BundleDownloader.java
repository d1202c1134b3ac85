/*
 * Runs as an AsyncTask that fetches every file a BundleProvider lists into the provider's save
 * directory and then checks each file's MD5, reporting to a ProgressUpdateListener. doInBackground
 * first checks free storage, then downloads the files in list order, resuming partial files with
 * an HTTP Range header, then makes a second pass that hashes each file. The mode and counter
 * fields are shared state: doPublishUpdate packs them into publishProgress arrays, and
 * onProgressUpdate unpacks them. The background result is FINISH_UNINTERRUPTED_CODE or a
 * FailedType ordinal, which onPostExecute maps to onFinished or onFailed. Failed files are handed
 * to the provider's cleanupFailedDownloads before the task ends.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.StatFs;

import com.melvera.SmartGPS.ResourceDownload.BundleProvider.FailedType;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public final class BundleDownloader extends AsyncTask<URL, Integer, Integer>
{
	private static final String TAG = "BundleDownloader";

	/**
	 * Used for both the connect and read timeouts of each file request; a read that stalls this
	 * long surfaces as SocketTimeoutException and ends the run as FAILED_NETWORK_LOST.
	 */
	private static final int DOWNLOAD_TIMEOUT_MILLIS = 60000;
	/**
	 * Minimum gap between per-file progress publications inside downloadFile, so a fast stream of
	 * 1024-byte reads does not flood the UI thread; updates at file boundaries and during
	 * verification are not throttled.
	 */
	private static final long PUBLISH_UPDATE_TIME_MILLIS = 200; // 0.2 secs
	/**
	 * First element of every progress array; onProgressUpdate switches on it to know how many
	 * elements follow: five in downloading mode and three in verifying mode.
	 */
	private static final int PROGRESS_UPDATE_MODE_DOWNLOADING = 1;
	private static final int PROGRESS_UPDATE_MODE_VERIFYING = 2;
	/**
	 * Result for a run with no failures; -1 cannot collide with a FailedType ordinal, which starts
	 * at 0, so onPostExecute tests for it before indexing FailedType.values().
	 */
	private static final int FINISH_UNINTERRUPTED_CODE = -1;

	// extra fraction of the bundle size that must be free on storage
	private static final float AVAILABLE_STORAGE_SLACK = 0.10f;

	public interface ProgressUpdateListener
	{
		void onStarted();

		void onDownloadProgressUpdated(int current, int total);

		void onCurrentFileProgressUpdated(int current, int total);

		void onVerifyProgressUpdated(int current, int total);

		void onFinished(boolean cancelled);

		void onFailed(FailedType type);
	}

	/**
	 * Written on the background thread and read in doPublishUpdate; it switches to verifying only
	 * after the whole download loop has finished.
	 */
	private int mCurrentMode = PROGRESS_UPDATE_MODE_DOWNLOADING;

	/**
	 * Byte counts divided by 1024, so both fields are in kilobytes; for example, a 5,000,000-byte
	 * file gives mCurrentFileLength 4882.
	 */
	private int mCurrentFileProgress;
	private int mCurrentFileLength;
	/**
	 * Files completed in the current pass; reset to 0 when verification starts, so the same
	 * counter measures both passes against mTotalFilesCount.
	 */
	private int mTotalFilesProgress;
	private int mTotalFilesCount;

	private final ConnectivityManager mConnectivityManager;
	private final NetworkConnectivity.AllowedNetworks mAllowedNetworks;

	private final BundleProvider mBundleProvider;
	private final String mDownloadDirectory;

	private final ProgressUpdateListener mProgressUpdateListener;
	/**
	 * Filled by download FileNotFoundExceptions and by failed verifications; if the list is
	 * non-empty at the end, the provider cleans up those files and the result becomes
	 * FAILED_VERIFICATION unless the run was cancelled or threw.
	 */
	private final List<BundleProvider.BundleFile> mFailedDownloads = new ArrayList<BundleProvider.BundleFile>();

	@SuppressWarnings("WeakerAccess")
	public BundleDownloader(BundleProvider provider, ProgressUpdateListener listener, NetworkConnectivity.AllowedNetworks allowedNetworks, ConnectivityManager cm) throws FileNotFoundException
	{

		File downloadDirectory = provider.getSavePath();
		// mkdirs returns false when the directory already exists, so the isDirectory check is what
		// accepts an existing directory; only a path that can be neither created nor found as a
		// directory throws.
		if (!downloadDirectory.mkdirs() && !downloadDirectory.isDirectory())
			throw new FileNotFoundException(downloadDirectory + " is unusable");

		mDownloadDirectory = downloadDirectory.getAbsolutePath();
		mProgressUpdateListener = listener;
		mBundleProvider = provider;
		mAllowedNetworks = allowedNetworks;
		mConnectivityManager = cm;

		Assert.assertNotNull(mBundleProvider);
		Assert.assertNotNull(mProgressUpdateListener);
		Assert.assertNotNull(mAllowedNetworks);
		Assert.assertNotNull(mConnectivityManager);
	}

	/**
	 * Snapshots the mode and counters into a publishProgress call whose layout depends on the
	 * mode: downloading sends mode, files done, file count, current kb and current file kb;
	 * verifying sends only mode, files done and file count. It is synchronized, so concurrent
	 * callers on this instance publish one at a time.
	 */
	@SuppressWarnings("WeakerAccess")
	public synchronized void doPublishUpdate()
	{
		switch (mCurrentMode)
		{
			case PROGRESS_UPDATE_MODE_DOWNLOADING:
				publishProgress(
						mCurrentMode,
						mTotalFilesProgress,
						mTotalFilesCount,
						mCurrentFileProgress,
						mCurrentFileLength
				);
				break;

			case PROGRESS_UPDATE_MODE_VERIFYING:
				publishProgress(
						mCurrentMode,
						mTotalFilesProgress,
						mTotalFilesCount
				);
				break;
		}
	}

	public BundleProvider getProvider()
	{
		return mBundleProvider;
	}


	@Override
	protected void onPreExecute()
	{
		// executed on the UI thread
		mProgressUpdateListener.onStarted();
	}

	/**
	 * Runs on the worker thread and returns a result code for expected failures instead of
	 * throwing; a RuntimeException or Error still propagates after the finally block has restored
	 * the thread name and cleaned up failed files.
	 */
	@Override
	protected Integer doInBackground(URL... params)
	{
		String oldThreadName = Thread.currentThread().getName(); // save off thread name for restoration later
		boolean thrown = false;
		// The thread is renamed to TAG plus the provider type for the run, for example
		// BundleDownloader.MAPS.
		Thread.currentThread().setName(String.format("%s.%s", TAG, mBundleProvider.getType()));
		try
		{
			List<BundleProvider.BundleFile> urlList;
			try
			{
				urlList = mBundleProvider.getFileList();
			}
			catch (Exception e)
			{
				Logger.e(TAG, "Failed to get urls. ", e);
				// A listing failure is classed by current connectivity: with an allowed network up
				// it is UNKNOWN, otherwise the server could not be reached.
				if (NetworkConnectivity.determineConnectivity(mAllowedNetworks, mConnectivityManager))
					return FailedType.UNKNOWN.ordinal();
				else
					return FailedType.FAILED_NETWORK_CANNOT_CONNECT.ordinal();
			}

			// determine if there is sufficient storage to get everything
			long totalSizeRequired = (long) ((float) mBundleProvider.getTotalLength() * (1.0f + AVAILABLE_STORAGE_SLACK));
			Logger.i(TAG, "Total storage required for bundle: " + totalSizeRequired);
			long downloadedSize = directorySize(new File(mDownloadDirectory));
			Logger.i(TAG, "Already downloaded size: " + downloadedSize);
			StatFs stat = new StatFs(mDownloadDirectory);
			// Casting the block size to long makes the multiplication happen in long, so it does
			// not overflow int on large volumes.
			long availableSize = stat.getAvailableBlocks() * (long) stat.getBlockSize();
			Logger.i(TAG, "Available storage: " + availableSize);
			// Only the part not yet on disk needs free space. A 1,000,000-byte bundle needs
			// 1,100,000 bytes with slack; with 400,000 bytes already in the directory, more than
			// 700,000 bytes must be available. The directory size counts every file under it,
			// including files that are not in this bundle.
			if (availableSize <= (totalSizeRequired - downloadedSize))
				return FailedType.INSUFFICIENT_STORAGE.ordinal();

			mTotalFilesCount = mBundleProvider.getTotalFilesCount();
			int i = 0;
			mCurrentMode = PROGRESS_UPDATE_MODE_DOWNLOADING;
			for (BundleProvider.BundleFile bundleFile : urlList)
			{
				// Cancellation is checked before and after each file; downloadFile also stops
				// reading when the task is cancelled, and the partial file it leaves is resumed by
				// a later run.
				if (isCancelled())
					return FailedType.CANCELLED.ordinal();

				URL url = bundleFile.getURL();
				String fileName = mDownloadDirectory + '/' + bundleFile.getName();

				long fileLength = bundleFile.getLength();
				mCurrentFileLength = (int) (fileLength / 1024); // in kb

				try
				{
					downloadFile(url, fileLength, fileName);
				}
				catch (FileNotFoundException e)
				{
					// HttpURLConnection raises FileNotFoundException for a missing resource, and
					// FileOutputStream raises it for a path it cannot open; either way, only this
					// file is marked as failed and the loop moves on.
					Logger.e(TAG, "File not found", e);
					mFailedDownloads.add(bundleFile);
				}
				catch (SocketTimeoutException e)
				{
					// SocketTimeoutException is a subclass of SocketException, so this catch must
					// stay above the SocketException one, or timeouts would be reported as
					// connection failures.
					Logger.w(TAG, "Timed out", e);
					return FailedType.FAILED_NETWORK_LOST.ordinal();
				}
				catch (SocketException e)
				{
					Logger.e(TAG, "Failed to connect", e);
					return FailedType.FAILED_NETWORK_CANNOT_CONNECT.ordinal();
				}
				catch (IOException e)
				{
					Logger.e(TAG, "Error downloading file", e);
					// Any other I/O error is classed by connectivity: still connected means
					// UNKNOWN, otherwise the network dropped mid-download.
					if (NetworkConnectivity.determineConnectivity(mAllowedNetworks, mConnectivityManager))
						return FailedType.UNKNOWN.ordinal();
					else
						return FailedType.FAILED_NETWORK_LOST.ordinal();
				}

				if (isCancelled())
					return FailedType.CANCELLED.ordinal();

				i++;
				// Published after each file, so the listener's total advances by one per file; a
				// file already on disk counts at once.
				mTotalFilesProgress = i;
				doPublishUpdate();
			}

			// All files downloaded, now verify them all
			i = 0;
			// The counter restarts at 0 and the mode flips before an immediate publish, so the
			// listener sees verification begin at 0 of N before any hashing.
			mTotalFilesProgress = 0;
			mCurrentMode = PROGRESS_UPDATE_MODE_VERIFYING;
			doPublishUpdate();
			for (BundleProvider.BundleFile bundleFile : urlList)
			{
				if (isCancelled())
					return FailedType.CANCELLED.ordinal();

				String fileName = mDownloadDirectory + '/' + bundleFile.getName();
				// Every listed file is hashed, including files already recorded as failed during
				// download; a mismatch, a missing file or a hashing error adds it to
				// mFailedDownloads.
				if (!verifyDownload(fileName, bundleFile.getMD5()))
				{
					mFailedDownloads.add(bundleFile);
					Logger.w(TAG, "Failed verification: " + fileName);
				}

				Logger.v(TAG, "Verified: " + fileName);

				if (isCancelled())
					return FailedType.CANCELLED.ordinal();

				i++;
				mTotalFilesProgress = i;
				doPublishUpdate();
			}
		}
		catch (RuntimeException | Error e)
		{
			thrown = true;
			throw e;
		}
		finally
		{
			Thread.currentThread().setName(oldThreadName); // restore original thread name
			// Failed files go to the provider for deletion even after a cancel. Only a run that
			// was not cancelled and threw nothing reports FAILED_VERIFICATION, and that replaces
			// any value returned above.
			if (!mFailedDownloads.isEmpty())
			{
				mBundleProvider.cleanupFailedDownloads(mFailedDownloads);
				if (!isCancelled() && !thrown)
					return FailedType.FAILED_VERIFICATION.ordinal();
			}
		}

		// Reached when both passes complete and the finally block has not replaced the result.
		return FINISH_UNINTERRUPTED_CODE;

	}

	/**
	 * Fetches one file, resuming when a partial copy exists, and returns the byte count the file
	 * holds at the end. If the length on disk already equals the expected length, no request is
	 * made.
	 */
	private long downloadFile(URL url, long fileLength, String fileName) throws IOException
	{
		long datRead = 0;

		File downloadFile = new File(fileName);
		if (downloadFile.exists())
			datRead = downloadFile.length();

		if (fileLength == datRead)
		{
			Logger.d(TAG, "Already downloaded: " + downloadFile.getName() + " [" + (fileLength) + "]");
			return datRead;
		}

		HttpURLConnection connection = null;
		BufferedInputStream input = null;
		FileOutputStream outputFile = null;
		BufferedOutputStream output = null;
		try
		{
			connection = (HttpsURLConnection) url.openConnection();
			// resume from what is already on disk
			connection.setRequestProperty("Range", "bytes=" + datRead + "-");
			connection.setReadTimeout(DOWNLOAD_TIMEOUT_MILLIS);
			connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MILLIS);
			connection.setDoInput(true);

			// A 200 response means the server ignored the Range header and is sending the whole
			// file, so writing restarts at byte 0 and truncates the file; any other response, such
			// as 206 Partial Content, appends after the existing bytes. With nothing on disk, the
			// response code is never read here.
			if (datRead == 0 || connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				datRead = 0;
				Logger.d(TAG, "Downloading: " + downloadFile.getName() + " [" + (fileLength) + "]");
				outputFile = new FileOutputStream(fileName);
			}
			else
			{
				Logger.i(TAG, "Resuming: " + downloadFile.getName() + " [" + (fileLength - datRead) + " left]");
				outputFile = new FileOutputStream(fileName, true);
			}

			output = new BufferedOutputStream(outputFile, 1024);
			input = new BufferedInputStream(connection.getInputStream(), 1024);

			byte[] data = new byte[1024];
			long lastUpdateMillis = System.currentTimeMillis();
			int count = 0;
			// count starts at 0 so the loop runs at least once; it ends at end of stream (-1) or
			// on cancellation, and a read of 0 bytes simply loops again.
			while (count != -1 && !isCancelled())
			{
				count = input.read(data, 0, 1024);
				if (count > 0)
				{
					output.write(data, 0, count);
					datRead += count;

					long nowMillis = System.currentTimeMillis();
					if (nowMillis - lastUpdateMillis >= PUBLISH_UPDATE_TIME_MILLIS)
					{
						// Only the kilobyte progress is refreshed here; for example, 307,200 bytes
						// read shows as 300, while the file total stays as doInBackground set it.
						mCurrentFileProgress = (int) (datRead / 1024); // in kb
						lastUpdateMillis = nowMillis;
						doPublishUpdate();
					}
				}
			}
		}
		finally
		{
			// Each resource is released separately and close failures are swallowed, so one
			// failing close neither skips the others nor masks an exception already propagating
			// from the try block.
			if (connection != null)
				connection.disconnect();
			if (input != null)
			{
				try { input.close(); } catch (IOException ignored) { }
			}
			if (output != null)
			{
				try { output.close(); } catch (IOException ignored) { }
			}
			if (outputFile != null)
			{
				try { outputFile.close(); } catch (IOException ignored) { }
			}
		}

		return datRead;
	}

	/**
	 * Streams the file through MD5 in 8192-byte chunks, renders the digest as hex and compares it
	 * with the expected value; any exception, including a missing file, yields false. Cancellation
	 * stops reading early, and the digest of the partial data is still compared.
	 */
	private boolean verifyDownload(String fileName, CharSequence md5)
	{
		BufferedInputStream bufferedInputStream = null;
		try
		{
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			byte[] input = new byte[8192];
		
			bufferedInputStream = new BufferedInputStream(new FileInputStream(fileName));
		
			int val;
			
			while ((val = bufferedInputStream.read(input)) > 0 && !isCancelled())
			{
				md.update(input, 0, val);
			}
			
			byte[] byteData = md.digest();
			
			StringBuffer hexString = new StringBuffer();
			for (byte aByteData : byteData)
			{
				String hex = Integer.toHexString(0xff & aByteData);
				// Integer.toHexString drops leading zeros, so each byte is padded to two digits:
				// 0x0a becomes "a" and then "0a". This keeps the string at 32 characters for the
				// 16-byte digest.
				while (hex.length() < 2)
				{
					hex = '0' + hex;
				}
				hexString.append(hex);
			}

			String calculatedHash = hexString.toString();
			// The comparison is case-sensitive, and the computed string is lowercase hex.
			return calculatedHash.equals(md5);
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Failed to verify download: " + fileName, e);
		}
		finally
		{
			if (bufferedInputStream != null)
			{
				try { bufferedInputStream.close(); } catch (IOException ignored) { }
			}
		}
		
		return false;
	}
	

	/**
	 * Unpacks the array built by doPublishUpdate; indices 3 and 4 are read only in downloading
	 * mode, the only mode in which they exist.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// executed on the UI thread
		switch (progress[0])
		{
			case PROGRESS_UPDATE_MODE_DOWNLOADING:
				// download progress
				mProgressUpdateListener.onDownloadProgressUpdated(progress[1], progress[2]);
				mProgressUpdateListener.onCurrentFileProgressUpdated(progress[3], progress[4]);
				break;

			case PROGRESS_UPDATE_MODE_VERIFYING:
				// verify
				mProgressUpdateListener.onVerifyProgressUpdated(progress[1], progress[2]);
				break;
		}
	}


	/**
	 * Turns the background result back into listener calls: -1 means success, and any other value
	 * indexes FailedType.values(). CANCELLED falls to the default branch and reports a cancelled
	 * finish rather than a failure.
	 */
	@Override
	protected void onPostExecute(Integer result)
	{
		// executed on the UI thread

		Logger.i(TAG, "Result: " + result);

		if (result == FINISH_UNINTERRUPTED_CODE)
		{
			// finished without interruption
			mProgressUpdateListener.onFinished(false);
		}
		else
		{
			FailedType type = FailedType.values()[result];

			switch (type)
			{
				case UNKNOWN:
				case FAILED_VERIFICATION:
				case FAILED_NETWORK_CANNOT_CONNECT:
				case FAILED_NETWORK_LOST:
				case INSUFFICIENT_STORAGE:
					mProgressUpdateListener.onFailed(type);
					break;
				default:
					mProgressUpdateListener.onFinished(type == FailedType.CANCELLED);
			}
		}
	}

	/**
	 * AsyncTask calls this instead of onPostExecute once cancel() has been requested, so a
	 * cancelled run reaches the listener here as onFinished(true).
	 */
	@Override
	protected void onCancelled()
	{
		Logger.d(TAG, "Cancelled");
		mProgressUpdateListener.onFinished(true);
	}

	/**
	 * Sums file lengths recursively under the directory, returning 0 when the directory does not
	 * exist.
	 */
	private static long directorySize(File directory)
	{
		long totalSize = 0;
		if (directory.exists())
		{
			for (File f : directory.listFiles())
			{
				if (f.isDirectory())
					totalSize += directorySize(f);
				else
					totalSize += f.length();
			}
		}
		return totalSize;
	}
}
