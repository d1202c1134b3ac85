package com.quanotra.AppUtils.InAppStore.LicensingClient;

import android.util.Log;

/**
 * Callback interface receiving the responses to requests made through LicensingClientInstance.
 */
public interface ILicensingClientResponseHandler
{
	/**
	 * Delivers the response to an authentication request.
	 */
	public void onLicensingServerAuthenticateResponse(LicensingServerAuthenticateResponse response);

	/**
	 * Delivers the response to an add-user request.
	 */
	public void onLicensingServerAddUserResponse(LicensingServerAddUserResponse response);

	/**
	 * Delivers the response to a store configuration request.
	 */
	public void onLicensingServerGetStoreConfigResponse(LicensingServerGetStoreConfigResponse response);

	/**
	 * Delivers the response to a licenses request.
	 */
	public void onLicensingServerGetLicensesResponse(LicensingServerGetLicensesResponse response);

	/**
	 * Delivers the response to an add-purchase request.
	 */
	public void onLicensingServerAddPurchaseResponse(LicensingServerAddPurchaseResponse response);

	/**
	 * Tells the handler that an error occurred.
	 */
	public void onLicensingServerError();

	/**
	 * Retrieves the callback's native adapter
	 * @return the native adapter
	 */
	public NativeAdapter getNativeAdapter();

	/**
	 * Bridges a handler to native code. Whoever creates it must call destroy(). Finalization only
	 * logs; it does not free the stub.
	 */
	public static class NativeAdapter
	{
		public NativeAdapter(ILicensingClientResponseHandler handler)
		{
			mNativeID = createNativeStub(handler);
		}

		public void destroy()
		{
			// Zero means already destroyed, so repeated destroy() calls do nothing.
			if (mNativeID != 0)
			{
				int nativeID = mNativeID;
				// Cleared before destroyNativeStub, so a destroy() call re-entered during teardown
				// finds zero and returns.
				mNativeID = 0;

				destroyNativeStub(nativeID);
			}
		}

		@Override
		protected void finalize() throws Throwable
		{
			try
			{
				if (mNativeID != 0)
				{
					Log.e("EML", "ILicensingClientResponseHandler.NativeAdapter has not been destroy()ed");
				}
			}
			finally
			{
				// In finally, so the superclass finalizer runs even if logging throws.
				super.finalize();
			}
		}

		private static native int createNativeStub(ILicensingClientResponseHandler handler);

		private static native void destroyNativeStub(int nativeID);

		private static native void initIDs();

		private int mNativeID;

		static
		{
			initIDs();
		}
	}
}
