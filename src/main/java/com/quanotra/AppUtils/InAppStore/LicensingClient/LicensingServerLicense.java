package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.AppUtils.InAppStore.LicenseBlob;
import com.quanotra.Common.ReferenceCountable;

/**
 * Represents a single license managed by the licensing server.
 */
public final class LicensingServerLicense implements ReferenceCountable
{
	/**
	 * Retrieves the ID of this license
	 * @return the license ID
	 */
	public native String getLicenseID();

	/**
	 * Retrieves the ID of the feature corresponding to this license
	 * @return the feature ID
	 */
	public native String getFeatureID();

	/**
	 * Retrieves the start time of the license as a long integer UNIX time.
	 * @return the start time as a UNIX time value
	 */
	public native long getStartTime();

	/**
	 * Retrieves the expiry time of the license as a long integer UNIX time.
	 * @return the expiry time of the license as a UNIX time value
	 */
	public native long getExpiryTime();

	/**
	 * The setters use the same units as the getters: times are long UNIX time values.
	 */
	public native void setLicenseID(String licenseID);
	public native void setFeatureID(String featureID);
	public native void setStartTime(long startTime);
	public native void setExpiryTime(long expiryTime);

	/**
	 * Sets the base64 encoded signature of this license.
	 * @param base64LicenseSignature the base64 encoded signature
	 * @return true on success, false if there was a problem
	 */
	public native boolean setBase64LicenseSignature(String base64LicenseSignature);

	/**
	 * Gets the license blob for this license.
	 * @return the license blob
	 */
	public native LicenseBlob getLicenseBlob();

	public native boolean isSameAs(LicensingServerLicense other);

	/**
	 * Finalization does not call release(), so holders must balance retain() and release()
	 * themselves. checkRelease runs first, while mNativeID is still set.
	 */
	@Override
	protected void finalize()
	{
		checkRelease();

		mNativeID = 0;
	}

	@Override
	public native void retain();

	@Override
	public native void release();

	@Override
	public native void logRefCount();

	private native void checkRelease();

	/**
	 * Reached only from native code. No Java member calls it.
	 */
	private LicensingServerLicense(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	 * Sole field. The license fields and the blob are held on the native side.
	 */
	private int mNativeID;

	private static native void initIDs();

	/**
	 * initIDs runs once, when the class loads.
	 */
	static
	{
		initIDs();
	}

}
