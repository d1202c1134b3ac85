package com.quanotra.SmartEco.QuareRexSync;

import com.cm.cmt.hybrid.HybridSyncListener;
import com.quanotra.EML.EventRecorder;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.Persistence.StorageStore;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;

/**
 * This interface provides an environment-agnostic consumable interface for the
 * client. Simply use the provided methods to carry out synchronisation
 * operations with <b>QuareRex</b>.
 * 
 */
public interface IQuareRexSynchroniser {
	/**
	 * Destroys this instance and releases any resources as appropriate to the
	 * hosting context.
	 */
	public void destroy();

	/**
	 * Sets the proxy address to be used by the synchronisation engine when
	 * communicating with QuareRex's Mapsafe servers.
	 * 
	 * @param proxyAddress
	 *            The proxy address to be used to communicate with Mapsafe
	 *            servers, or null if no proxy is to be used.
	 * @throws StorageStore.StorageIllegalConcurrentAccessException
	 */
	public void setMapsafeProxyAddress(InetSocketAddress proxyAddress)
			throws StorageStore.StorageIllegalConcurrentAccessException;

	/**
	 * Sets the proxy address to be used by the synchronisation engine when
	 * communicating with QuareRex's Hybrid servers.
	 * 
	 * @param proxyAddress
	 *            The proxy address to be used to communicate with Hybrid
	 *            servers, or null if no proxy is to be used.
	 */
	public void setHybridProxyAddress(InetSocketAddress proxyAddress);

	/**
	 * Performs a blocking synchronisation operation with the Mapsafe servers
	 * using the access token supplied.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 */
	public void doMapsafeSync(MapsafeAccessToken accessToken)
			throws StorageStore.StorageException, StorageStore.StorageNoCredentialsException,
			StorageStore.StorageCommunicationException,
			StorageStore.StorageIllegalConcurrentAccessException;

	/**
	 * Performs a blocking synchronisation with the QuareRex Smart Data Layer.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 * 
	 * @param eventRecorder
	 *            The {@link EventRecorder} instance to be used for publishing
	 *            events.
	 */
	public void doQuareRexSmartDataPublishEvents(EventRecorder eventRecorder);

	/**
	 * Sets the current location of the QuareRex device.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 */
	public void setCurrentPosition(double latitude, double longitude);

	/**
	 * Saves a 10-kilometre location of interest at the supplied location.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 */
	public void dropBreadCrumb(double latitude, double longitude,
			Date expiryTime);

	/**
	 * Starts a synchronisation with the QuareRex network using a specified
	 * collection of supplementary layers.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 * 
	 * @return True if the synchronisation was started, false otherwise.
	 */
	public boolean startHybridSync(List<String> explicitLayers,
			HybridSyncListener syncListener,
			long cacheSizeBytes, boolean includeAttachments);

	/**
	 * Cancels a pending Hybrid synchronisation.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 */
	public void cancelHybridSync();

	/**
	 * Loads the Hybrid data.
	 * <p>
	 * To avoid blocking failure conditions this method should not be called
	 * from the main UI thread.
	 */
	public void loadHybridData();
}
