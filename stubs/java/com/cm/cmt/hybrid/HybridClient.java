/*
 * Stand-in for HybridClient of the hybrid cloud client library (not served by any registry): an
 * offline sync client. It keeps the subscribed layers and takes locations of interest and settings
 * without keeping them; with no server to ask, a sync run finds the local data up to date and
 * reports so to the listener before syncStart returns, and the sync state is always valid.
 */
package com.cm.cmt.hybrid;

import com.cm.cmt.DeviceInstance;

import java.util.ArrayList;
import java.util.List;

public class HybridClient {
	/** Thrown when the sync state is asked for while a sync runs. */
	public static class BusyError extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private final List<String> mSubscribedLayers = new ArrayList<String>();
	private boolean mSyncRunning = false;

	public HybridClient(DeviceInstance device, String dataDir, String cacheDir, String mapsafeDir,
			String serverType) throws HybridException {
	}

	public synchronized void subscribeLayer(String layer) {
		if (!mSubscribedLayers.contains(layer)) {
			mSubscribedLayers.add(layer);
		}
	}

	public synchronized void unsubscribeLayer(String layer) {
		mSubscribedLayers.remove(layer);
	}

	public synchronized long getSubscribedLayersCount() {
		return mSubscribedLayers.size();
	}

	public synchronized String getSubscribedLayer(long index) {
		return mSubscribedLayers.get((int) index);
	}

	public void addLocationOfInterest(String location) {
	}

	public void setProxy(String proxy) {
	}

	public void setMaxCacheSize(long bytes) {
	}

	public void syncSetup(int strategy) {
	}

	public void syncStart(HybridSyncListener listener) {
		synchronized (this) {
			mSyncRunning = true;
		}
		try {
			listener.onSyncStarted();
			listener.onSyncCycleStarted();
			listener.onSyncDataIsUpToDate();
			listener.onSyncCycleFinished();
		} finally {
			synchronized (this) {
				mSyncRunning = false;
			}
		}
		listener.onSyncStopped();
	}

	public void syncCancel() {
	}

	public void loadData(boolean wait) {
	}

	public synchronized boolean checkSyncState(boolean validate) throws BusyError {
		if (mSyncRunning) {
			throw new BusyError();
		}
		return true;
	}

	public synchronized boolean fixSyncState(boolean reset) throws BusyError {
		return checkSyncState(false);
	}

	public synchronized void deinitialize() {
		mSubscribedLayers.clear();
	}
}
