package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

/**
 * Response to a licenses request, carrying the user's licenses.
 */
public final class LicensingServerGetLicensesResponse implements ReferenceCountable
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
	 * Retrieves the list of licenses for this user.
	 * @return the user's license list
	 */
	public native List<LicensingServerLicense> getLicenses();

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

	public native boolean isSameAs(LicensingServerGetLicensesResponse other);

	/**
	 * Does not release the native object, so retain() and release() are the holder's job.
	 * checkRelease is called before mNativeID is zeroed.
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
	private LicensingServerGetLicensesResponse(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	 * Sole field. The license list is built by a native getter, not stored here.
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
