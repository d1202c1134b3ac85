/*
 * Holds the result of an authentication request until a listener is attached, so a result that
 * arrives while no listener is set is delivered later when setListener is called. Incoming results
 * are posted to the main looper, and they are stored and delivered there.
 */
package com.melvera.SmartGPS.Registration;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;

class AuthenticateCallback implements ReferenceCountable, BaseStoreInstance.AuthenticateHandler {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BaseStoreInstance.AuthenticateHandler mListener;
    private boolean mWasRegistered;
    private LicensingClientErrorCodes mResult;

    public AuthenticateCallback(BaseStoreInstance.AuthenticateHandler listener, boolean wasRegistered) {
        mListener = listener;
        mWasRegistered = wasRegistered;
    }

    public boolean wasRegistered() {
        return mWasRegistered;
    }

    /**
     * Delivers only when both a listener and a result are present. mResult is never cleared, so
     * each later setListener with a non-null listener delivers the same result again.
     */
    private void tryNotify() {
        if (mListener != null && mResult != null) {
            mListener.onAuthenticated(mResult);
        }
    }

    public void setListener(BaseStoreInstance.AuthenticateHandler listener) {
        mListener = listener;
        tryNotify();
    }

    /**
     * Stores the result in the posted Runnable rather than directly, so mResult and the listener
     * call are handled on the main thread.
     */
    @Override
    public void onAuthenticated(final LicensingClientErrorCodes result) {
        mHandler.post(new Runnable() { // Callback on MAIN thread
            @Override
            public void run() {
                mResult = result;
                tryNotify();
            }
        });
    }

    /**
     * These ReferenceCountable hooks do nothing here.
     */
    @Override
    public void retain() {
    }

    @Override
    public void logRefCount() {
    }

    @Override
    public void release() {
    }
}
