package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.Common.ReferenceCountable;

/**
 * Response to an authentication request, carrying the authentication tokens.
 */
public final class LicensingServerAuthenticateResponse implements ReferenceCountable
{
	/**
	 * Retrieve the error code returned from the licensing server
	 * @return the error code
	 */
	public native LicensingClientErrorCodes getErrorCode();

	/**
	 * Retrieve the error message, if supplied, for this response.
	 * @return the error message
	 */
	public native String getErrorMessage();

	/**
	 * Retrieves the user's authentication token, which can be used in subsequent calls.
	 * @return the user token string
	 */
	public native String getUserToken();

	/**
	 * Retrieves the device's authentication token, which can be used in subsequent calls.
	 * @return the device token string
	 */
	public native String getDeviceToken();

	/**
	 * Retrieves the API version used when this call was made
	 * @return the API version used when this call was made
	 */
	public native int getApiVersion();

	/**
	 * Retrieves the update tick returned for this call
	 * @return the update tick returned for this call
	 */
	public native int getUpdateTick();

	public native boolean isSameAs(LicensingServerAuthenticateResponse other);

	/**
	 * No release() here, so holders keep retain() and release() balanced. checkRelease runs while
	 * mNativeID is still set, then the ID is cleared.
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
	private LicensingServerAuthenticateResponse(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	 * Sole field. Both tokens stay on the native side until their getters are called.
	 */
	private int mNativeID;

	private static native void initIDs();

	/**
	 * initIDs runs once, at class load.
	 */
	static
	{
		initIDs();
	}
}
