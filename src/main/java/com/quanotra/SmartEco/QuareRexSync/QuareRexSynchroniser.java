package com.quanotra.SmartEco.QuareRexSync;

import android.content.Context;
import android.os.Environment;

import com.cm.cmt.DeviceException;
import com.cm.cmt.DeviceInstance;
import com.cm.cmt.hybrid.HybridClient;
import com.cm.cmt.hybrid.HybridSyncListener;
import com.cm.jni.CMTHybrid.CMTHybridConstants;
import com.quanotra.EML.EventRecorder;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.QuareRex.MapsafeUtils;
import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Collates and wraps the synchronisation-related functionality provided by the
 * QuareRex API, in order to provide an environment-agnostic interface to be
 * consumed elsewhere within the client.
 * 
 */
public class QuareRexSynchroniser implements IQuareRexSynchroniser {
	private static final String TAG = "QuareRexSynchroniser";
	private final DeviceInstance mDevice;
	private final HybridClient mHybridInstance;
	private final StorageStore mMapsafeInstance;
	/**
	 * Formats only the ttl of bread crumbs, in UTC with millisecond precision. Locale.US keeps the
	 * digits ASCII whatever the device locale.
	 */
	private final DateFormat mDateFormatter;

	// the location-of-interest radius for bread crumbs (in metres)
	private static final int LOI_RADIUS_IN_METRES = 10000;

	/**
	 * Constructs an instance using the specified parameters.
	 * 
	 * @param context
	 *            The application context under which the service using this
	 *            object is running.
	 * @param cmResources
	 *            The QuareRex resources providing the device, Hybrid client
	 *            and Mapsafe instances.
	 */
	public QuareRexSynchroniser(Context context, QuareRexResources cmResources) {
		mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
				Locale.US);
		mDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// With no resources, all three fields stay null for the life of the instance. The Hybrid
		// and device methods below check for this and then do nothing.
		if (cmResources != null) {
			mDevice = cmResources.getDevice();
			mHybridInstance = cmResources.getHybridClient();
			mMapsafeInstance = cmResources.getMapsafe();
		} else {
			Logger.e(TAG,
					"Unable to intiialise as QuareRex resources could not be located");
			mDevice = null;
			mHybridInstance = null;
			mMapsafeInstance = null;
		}
	}

	/**
	 * Destroys this instance and releases any resources as appropriate to the
	 * hosting context.
	 */
	@Override
	public void destroy() {
		// if we are currently syncing with QuareRex then request it to
		// stop now
		if (mHybridInstance != null) {
			try {
				// An exception from cancelling is logged and swallowed, so destroy does not
				// propagate it.
				mHybridInstance.syncCancel();
			} catch (Exception ex) {
				Logger.e(TAG, "HybridClient.syncCancel threw exception", ex);
			}
		}
	}

	/**
	 * Sets the SOCKS proxy address to be used by the synchronisation engine when
	 * communicating with QuareRex's Mapsafe servers.
	 * 
	 * @param proxyAddress
	 *            The proxy address to be used to communicate with Mapsafe
	 *            servers, or null if no proxy is to be used.
	 * @throws StorageStore.StorageIllegalConcurrentAccessException
	 */
	@Override
	public void setMapsafeProxyAddress(InetSocketAddress proxyAddress)
			throws StorageStore.StorageIllegalConcurrentAccessException {
		try {
			if (proxyAddress != null) {
				String ipAddress = proxyAddress.getAddress().getHostAddress();
				int port = proxyAddress.getPort();
				// Mapsafe takes host and port separately. A null address selects a direct
				// connection with a null host and port 0.
				mMapsafeInstance.setProxy(ipAddress, port, Proxy.Type.SOCKS);
			} else {
				mMapsafeInstance.setProxy(null, 0, Proxy.Type.DIRECT);
			}
		} catch (UnsupportedOperationException e) {
			// An UnsupportedOperationException from setProxy is only printed, and the method
			// returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Sets the proxy address to be used by the synchronisation engine when
	 * communicating with QuareRex's Hybrid servers.
	 * 
	 * @param proxyAddress
	 *            The proxy address to be used to communicate with Hybrid
	 *            servers, or null if no proxy is to be used.
	 */
	@Override
	public void setHybridProxyAddress(InetSocketAddress proxyAddress) {
		if (mHybridInstance != null) {
			if (proxyAddress != null) {
				String ipAddress = proxyAddress.getAddress().getHostAddress();
				int port = proxyAddress.getPort();
				mHybridInstance.setProxy(ipAddress + ":" + port);
			} else {
				mHybridInstance.setProxy(null);
			}
		}
	}

	/**
	 * Performs a blocking synchronisation operation with the Mapsafe servers
	 * using the access token supplied.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 * 
	 * @param accessToken
	 *            If this value is non-null it will be used to augment
	 *            authentication with the Mapsafe servers as part of the
	 *            synchronisation operation (see
	 *            {@link MapsafeUtils#syncMapsafeWithAccessTokenIfNecessary} for
	 *            details of this operation).
	 * @throws StorageStore.StorageException
	 *             See {@link StorageStore#syncAllInOne} for details of exceptions
	 *             thrown by this method.
	 * @throws StorageStore.StorageCommunicationException
	 * @throws StorageStore.StorageNoCredentialsException
	 * @throws StorageStore.StorageIllegalConcurrentAccessException
	 */
	@Override
	public void doMapsafeSync(MapsafeAccessToken accessToken)
			throws StorageStore.StorageException, StorageStore.StorageNoCredentialsException,
			StorageStore.StorageCommunicationException,
			StorageStore.StorageIllegalConcurrentAccessException {
		Logger.i(TAG, "starting Mapsafe sync...");
		MapsafeUtils.syncMapsafeWithAccessTokenIfNecessary(mMapsafeInstance, accessToken);
		Logger.i(TAG, "Mapsafe sync finished");
	}

	/**
	 * Performs a blocking synchronisation with the QuareRex Smart Data Layer.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 */
	@Override
	public void doQuareRexSmartDataPublishEvents(EventRecorder eventRecorder) {
		Logger.i(TAG, "starting SmartData publishEvents()...");
		eventRecorder.publishEvents();
		Logger.i(TAG, "SmartData publishEvents() finished");
	}

	/**
	 * Saves a 10-kilometre location of interest at the supplied location.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 */
	@Override
	public void dropBreadCrumb(double latitude, double longitude,
			Date expiryTime) {
		if (mHybridInstance != null) {
			// For example, 51.5 and -0.12 give "[location=51.5,-0.12][radius=10000][ttl=<UTC
			// yyyy-MM-dd HH:mm:ss.SSS>]". Latitude comes first here.
			String locStr = "[location=" + latitude + "," + longitude + "]" + "[radius="
					+ LOI_RADIUS_IN_METRES + "]"
					+ "[ttl=" + mDateFormatter.format(expiryTime) + "]";
			Logger.d(TAG, "dropping bread crumb: " + locStr);
			mHybridInstance.addLocationOfInterest(locStr);
		}
	}

	/**
	 * Sets the current location of the QuareRex device.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 */
	@Override
	public void setCurrentPosition(double latitude, double longitude) {
		if (mDevice != null) {
			Logger.d(TAG, "setting current location: " + latitude + ", " + longitude);
			try {
				// Arguments go longitude first, the reverse of this method's parameters.
				mDevice.updateLocation(longitude, latitude);
			} catch (DeviceException e) {
				Logger.e(TAG, "error setting current location", e);
			}
		} else {
			Logger.e(TAG, "error setting current location: no mDevice instance available.");
		}
	}

	/**
	 * Starts a synchronisation with the QuareRex network using a specified collection of supplementary layers.
	 * @return True if the synchronisation commences, false otherwise.
	 */
	@Override
	public boolean startHybridSync(List<String> explicitLayers,
			HybridSyncListener syncListener,
			long cacheSizeBytes, boolean includeAttachments) {
		if (mHybridInstance == null) {
			return false;
		}

		try {
			// Any sync in progress is cancelled before subscriptions change. An exception here is
			// only logged, and setup continues.
			mHybridInstance.syncCancel();
		} catch (Exception ex) {
			Logger.e(TAG, "syncCancel threw exception", ex);
		}

		// get all currently subscribed layers
		List<String> layersToUnsubscribe = new ArrayList<String>();
		for (long i = 0; i < mHybridInstance.getSubscribedLayersCount(); i++) {
			String layerName = mHybridInstance.getSubscribedLayer(i);
			layersToUnsubscribe.add(layerName);
		}

		// unsubscribe from these layers
		for (String layerName : layersToUnsubscribe) {
			Logger.d(TAG, "Unsubscribe layer: " + layerName);
			mHybridInstance.unsubscribeLayer(layerName);
		}

		// the layers to subscribe to: the explicit ones plus any listed in a
		// CSV file on external storage
		List<String> layers = new ArrayList<String>();

		if (explicitLayers != null) {
			layers.addAll(explicitLayers);
		}

		// read the extra layers from the first line of the CSV file, if present
		BufferedReader configStream = null;
		try {
			String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
			// A missing or unreadable file throws an IOException, which is ignored; only the
			// explicit layers are then used.
			configStream = new BufferedReader(new FileReader(extStorageDirectory
					+ "/extracmlayers.csv"));
			// Only the first line is read. Tokens are not trimmed, so "a, b" adds " b". Empty
			// fields are skipped, so "a,,b" adds just "a" and "b".
			String config = configStream.readLine();
			if (config != null) {
				StringTokenizer tokens = new StringTokenizer(config, ",");
				while (tokens.hasMoreTokens()) {
					String layer = tokens.nextToken();
					layers.add(layer);
					Logger.i(TAG, "Added quarerex layer " + layer);
				}
			}

		} catch (IOException e) {
		} finally {
			if (configStream != null) {
				try {
					configStream.close();
				} catch (IOException e) {
				}
			}
		}

		for (String layer : layers) {
			Logger.d(TAG, "Subscribe layer: " + layer);
			mHybridInstance.subscribeLayer(layer);
		}

		try {
			// This step and the next two only log their failures, and the sync is still started.
			mDevice.setNetworkEnabled(true);
		} catch (Exception e) {
			Logger.e(TAG, "setNetworkEnabled threw exception", e);
		}

		try {
			mHybridInstance.setMaxCacheSize(cacheSizeBytes);
		} catch (Exception e) {
			Logger.e(TAG, "setMaxCacheSize threw exception", e);
		}

		try {
			mHybridInstance.syncSetup(includeAttachments ?
					CMTHybridConstants.CM_CMT_SYNC_STRATEGY_DOWNLOAD_ATTACHMENTS
					: CMTHybridConstants.CM_CMT_SYNC_STRATEGY_POSTPONE_ATTACHMENTS);
		} catch (Exception e) {
			Logger.e(TAG, "syncSetup (attchment strategy) threw exception", e);
		}

		Logger.i(TAG, "Starting sync");
		// Only a syncStart failure makes the method return false. By then, the old layers have
		// already been unsubscribed and the new ones subscribed.
		try {
			mHybridInstance.syncStart(syncListener);
		} catch (Exception e) {
			Logger.e(TAG, "syncStart threw exception", e);
			return false;
		}

		return true;
	}

	/**
	 * Cancels a pending Hybrid synchronisation.
	 */
	@Override
	public void cancelHybridSync() {
		if (mHybridInstance != null) {
			try {
				mHybridInstance.syncCancel();
			} catch (Exception output) {
				Logger.e(TAG, "Error cancelling sync", output);
			}
		}
	}

	@Override
	public void loadHybridData() {
		if (mHybridInstance != null) {
			mHybridInstance.loadData(true);
		}
	}
}
