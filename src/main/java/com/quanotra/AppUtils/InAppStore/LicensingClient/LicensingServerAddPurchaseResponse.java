package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.Common.ReferenceCountable;

/**
 * Response to an add-purchase request.
 */
public final class LicensingServerAddPurchaseResponse implements ReferenceCountable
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

	public native boolean isSameAs(LicensingServerAddPurchaseResponse other);

	/**
	 * Does not call release(), so retain and release must be balanced by the holder. checkRelease
	 * runs before mNativeID is zeroed.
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
	private LicensingServerAddPurchaseResponse(int nativeID)
	{
		mNativeID = nativeID;
	}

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
