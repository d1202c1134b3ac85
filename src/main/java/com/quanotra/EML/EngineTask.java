/*
 * Wraps a native engine task behind an integer id; every operation, from reference counting to
 * running and cancelling, is a native call, and initIDs runs once at class initialization before
 * any of them.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public final class EngineTask implements IEngineTask, ReferenceCountable {

    private int mNativeID;

    @Override
    public int getNativeID_IEngineTask() {
        return mNativeID;
    }

    public int getNativeID() {
        return mNativeID;
    }

    private EngineTask(int nID) {
        mNativeID = nID;
    }

    @Override
    protected void finalize() {
        // checkRelease runs while mNativeID still holds the id, and the field is zeroed only
        // afterwards.
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    private static native void initIDs();

    public native boolean isSameAs(EngineTask b);

    @Override
    public native void logRefCount();

    @Override
    public native void release();

    @Override
    public native void retain();

    @Override
    public native String getDescription();

    @Override
    public native void requestCancel();

    @Override
    public native void run();

    static {
        initIDs();
    }
}
