/*
 * Stand-in for DeviceInstance of the hybrid cloud client library (not served by any registry): this
 * device as the cloud services know it. It keeps only its id (for the error once deinitialized);
 * the network switch and reported locations are taken and dropped. Nothing here talks to a server.
 */
package com.cm.cmt;

public class DeviceInstance {
	private final String mDeviceId;
	private boolean mInitialized = true;

	public DeviceInstance(String apiKey, String deviceId) throws DeviceException {
		mDeviceId = deviceId;
	}

	public void setNetworkEnabled(boolean enabled) throws DeviceException {
		checkInitialized();
	}

	public void updateLocation(double longitude, double latitude) throws DeviceException {
		checkInitialized();
	}

	public void deinitialize() {
		mInitialized = false;
	}

	private void checkInitialized() throws DeviceException {
		if (!mInitialized) {
			throw new DeviceException("Device " + mDeviceId + " is deinitialized");
		}
	}
}
