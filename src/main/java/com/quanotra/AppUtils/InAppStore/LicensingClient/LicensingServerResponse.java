package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.Common.ReferenceCountable;

/**
 * Generic response from the Licensing Client.
 */
public final class LicensingServerResponse implements ReferenceCountable
{
	/**
	 * Retrieves the error code returned from the licensing server
	 * @return the error code
	 */
	public native LicensingClientErrorCodes getErrorCode();

	/**
	 * Retrieves the error message, if supplied, for this response.
	 * @return the error message
	 */
	public native String getErrorMessage();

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

	public native boolean isSameAs(LicensingServerResponse other);

	/**
	 * Does not release the native object, so retain() and release() stay the holder's job.
	 * checkRelease runs before mNativeID is zeroed.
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
	private LicensingServerResponse(int nativeID)
	{
		mNativeID = nativeID;
	}

	private int mNativeID;

	private static native void initIDs();

	/**
	 * initIDs runs once, at class load, before any native method here is used.
	 */
	static
	{
		initIDs();
	}
}
