package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.Common.ReferenceCountable;

/**
 * Response to an add-user request, carrying the user and device tokens.
 */
public final class LicensingServerAddUserResponse implements ReferenceCountable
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
	 * @return the user token string.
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

	public native boolean isSameAs(LicensingServerAddUserResponse other);

	/**
	 * Finalization never releases the native object, so holders must pair each retain() with a
	 * release(). checkRelease still sees the native ID because zeroing comes after it.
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
	private LicensingServerAddUserResponse(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	 * Sole field. Tokens, codes and messages are read through native getters.
	 */
	private int mNativeID;

	private static native void initIDs();

	/**
	 * initIDs runs once, when the class is loaded.
	 */
	static
	{
		initIDs();
	}
}
