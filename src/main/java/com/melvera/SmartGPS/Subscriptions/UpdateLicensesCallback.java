/*
 * Keeps a license update result until a listener is attached. onLicensesUpdated stores the result
 * on the main looper and forwards it, and setListener delivers any result already stored.
 */
package com.melvera.SmartGPS.Subscriptions;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance.UpdateLicensesHandler;

public class UpdateLicensesCallback implements ReferenceCountable, UpdateLicensesHandler {
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private LicensingClientErrorCodes mResult;
	private UpdateLicensesHandler mListener;

	public UpdateLicensesCallback(UpdateLicensesHandler listener) {
		mListener = listener;
	}

	/**
	 * The result is never cleared, so each setListener call with a non-null listener delivers it
	 * again.
	 */
	private void tryNotify() {
		if (mListener != null && mResult != null) {
			mListener.onLicensesUpdated(mResult);
		}
	}

	public void setListener(UpdateLicensesHandler listener) {
		mListener = listener;
		tryNotify();
	}

	@Override
	public void onLicensesUpdated(final LicensingClientErrorCodes result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mResult = result;
				tryNotify();
			}
		});
	}

	@Override
	public void release() {}

	@Override
	public void retain() {}

	@Override
	public void logRefCount() {}
}
