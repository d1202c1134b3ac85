/*
 * Stand-in for DeviceInstance of the hybrid cloud client library (not served by any registry): this device as the cloud services know it, with its API key,
 * id, network switch and last reported location. Nothing here talks to a server.
 */
package com.cm.cmt;

public class DeviceInstance {
	private final String mDeviceId;
	private boolean mNetworkEnabled = false;
	private boolean mInitialized = true;
	private double mLongitude;
	private double mLatitude;

	public DeviceInstance(String apiKey, String deviceId) throws DeviceException {
		mDeviceId = deviceId;
	}

	public void setNetworkEnabled(boolean enabled) throws DeviceException {
		checkInitialized();
		mNetworkEnabled = enabled;
	}

	public void updateLocation(double longitude, double latitude) throws DeviceException {
		checkInitialized();
		mLongitude = longitude;
		mLatitude = latitude;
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
