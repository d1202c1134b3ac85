/*
 * Wraps a native licensing client whose requests, setters and reference counting are all native
 * methods; the Java object holds only the integer mNativeID. Each public send method takes an
 * ILicensingClientResponseHandler, asks it for its NativeAdapter, and passes its other arguments
 * unchanged to a private native overload of the same name. Native code therefore receives the
 * adapter, not the Java handler. The sole constructor is private, so instances come from the
 * native createInstance or from other native code. Lifetime follows the retain and release pair of
 * ReferenceCountable, and checkRelease runs when the garbage collector finalizes the object.
 */
package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.Common.ReferenceCountable;

/**
 * Sends requests to the licensing server; responses are delivered to an ILicensingClientResponseHandler.
 */
public final class LicensingClientInstance implements ReferenceCountable
{
	/**
	 * Creates a licensing client instance.
	 * @return a newly created instance
	 */
	public native static LicensingClientInstance createInstance();

	public native void setServerURL(String serverURL);
	public native void setDeviceToken(String deviceToken);
	public native void setDeviceId(String deviceId);

	/**
	 * The handler is dereferenced here, so a null handler throws NullPointerException before any
	 * native request is made.
	 */
	public void sendAuthenticateRequest(String userName, String password, String applicationID,
		String applicationVersion, String cmApiKey, ILicensingClientResponseHandler handler)
	{
		sendAuthenticateRequest(userName, password, applicationID, applicationVersion,
			cmApiKey, handler.getNativeAdapter());
	}

	public void sendAddUserRequest(String userName, String password, String firstName, String lastName,
		String countryCode, String languageCode, String applicationID, String applicationVersion, String cmApiKey,
		ILicensingClientResponseHandler handler)
	{
		sendAddUserRequest(userName, password, firstName, lastName, countryCode, languageCode,
			applicationID, applicationVersion, cmApiKey, handler.getNativeAdapter());
	}

	/**
	 * Unlike the plain variant, this one sends modelNumber and modelName where that one sends
	 * applicationID and applicationVersion, and it adds the firstFix long.
	 */
	public void sendAuthenticatePNDRequest(String userName, String password, String modelNumber,
		String modelName, String cmApiKey, long firstFix, ILicensingClientResponseHandler handler)
	{
		sendAuthenticatePNDRequest(userName, password, modelNumber, modelName, cmApiKey, firstFix,
			handler.getNativeAdapter());
	}

	public void sendAddUserPNDRequest(String userName, String password, String firstName, String lastName,
			String countryCode, String languageCode, String modelNumber, String modelName, String cmApiKey, long firstFix,
			ILicensingClientResponseHandler handler)
	{
		sendAddUserPNDRequest(userName, password, firstName, lastName, countryCode, languageCode,
			modelNumber, modelName, cmApiKey, firstFix, handler.getNativeAdapter());
	}

	public void sendGetStoreConfigRequest(String languageCode, String applicationID, String applicationVersion,
		String deviceClass, String capabilities, ILicensingClientResponseHandler handler)
	{
		sendGetStoreConfigRequest(languageCode, applicationID, applicationVersion, deviceClass, capabilities,
			handler.getNativeAdapter());
	}

	/**
	 * Only the adapter crosses to native code; this request takes no other arguments from Java.
	 */
	public void sendGetLicensesRequest(ILicensingClientResponseHandler handler)
	{
		sendGetLicensesRequest(handler.getNativeAdapter());
	}

	public void sendAddPurchaseRequest(String productID, String receiptType, String receipt, ILicensingClientResponseHandler handler)
	{
		sendAddPurchaseRequest(productID, receiptType, receipt, handler.getNativeAdapter());
	}

	public native void cancelAllRequests();

	public native boolean isSameAs(LicensingClientInstance other);

	/**
	 * checkRelease runs while mNativeID still holds the native ID, and the field is zeroed only
	 * afterwards.
	 */
	@Override
	protected void finalize()
	{
		checkRelease();

		mNativeID = 0;
	}

	/**
	 * The reference count is kept by the native object, not by any field of this Java wrapper.
	 */
	@Override
	public native void retain();

	@Override
	public native void release();

	@Override
	public native void logRefCount();

	public native LicensingClientInstance shared_from_this();

	/**
	 * These private overloads differ from the public methods only in their last parameter, which
	 * is the handler's NativeAdapter.
	 */
	private native void sendAuthenticateRequest(String userName, String password, String applicationID,
		String applicationVersion, String cmApiKey, ILicensingClientResponseHandler.NativeAdapter adapter);

	private native void sendAddUserRequest(String userName, String password, String firstName, String lastName,
		String countryCode, String languageCode, String applicationID, String applicationVersion, String cmApiKey,
		ILicensingClientResponseHandler.NativeAdapter adapter);

	private native void sendAuthenticatePNDRequest(String userName, String password, String modelNumber,
		String modelName, String cmApiKey, long firstFix, ILicensingClientResponseHandler.NativeAdapter adapter);

	private native void sendAddUserPNDRequest(String userName, String password, String firstName, String lastName,
		String countryCode, String languageCode, String modelNumber, String modelName, String cmApiKey, long firstFix,
		ILicensingClientResponseHandler.NativeAdapter adapter);

	private native void sendGetStoreConfigRequest(String languageCode, String applicationID, String applicationVersion,
		String deviceClass, String capabilities, ILicensingClientResponseHandler.NativeAdapter adapter);

	private native void sendGetLicensesRequest(ILicensingClientResponseHandler.NativeAdapter adapter);

	private native void sendAddPurchaseRequest(String productID, String receiptType, String receipt, ILicensingClientResponseHandler.NativeAdapter adapter);

	private native void checkRelease();

	private LicensingClientInstance(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	 * Set once by the constructor and zeroed in finalize; no Java method in this class reads it.
	 */
	private int mNativeID;

	private static native void initIDs();

	/**
	 * Runs initIDs once, when the class is loaded, so it completes before any native method of
	 * this class can be called.
	 */
	static
	{
		initIDs();
	}
}
