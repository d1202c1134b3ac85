package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.Common.ReferenceCountable;

/**
 * Response to a store configuration request.
 */
public final class LicensingServerGetStoreConfigResponse implements ReferenceCountable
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
	 * Retrieves the store configuration.
	 * @return the store configuration string
	 */
	public native String getStoreConfig();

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

	public native boolean isSameAs(LicensingServerGetStoreConfigResponse other);

	/**
	 * Does not call release(), so the holder balances retain() and release(). checkRelease runs
	 * while mNativeID still holds the native ID.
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
	private LicensingServerGetStoreConfigResponse(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	 * Sole field. The configuration string is read through a native getter.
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
