/*
 * Java wrapper around a native string map in which a key can hold several values, identified by an
 * integer handle. Every lookup is a native call on that handle, including key enumeration by index
 * and value counts per key. Lifetime follows explicit retain and release counting, and finalize
 * runs a native release check before zeroing the handle.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public final class KeyValuePairs implements IKeyValuePairs, ReferenceCountable {

    /**
     * The constructor is private, so instances can only be built around a handle that already
     * exists.
     */
    private KeyValuePairs(int aNativeID) {
        mNativeID = aNativeID;
    }

    public int getNativeID() {
        return mNativeID;
    }

    private int mNativeID;

    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    private static native void initIDs();

    static {
        initIDs();
    }

    // IKeyValuePairs implementation
    public int getNativeID_IKeyValuePairs() {
        return mNativeID;
    }

    public native boolean doesKeyExist(String key);

    public native void logRefCount();

    public native long numberOfKeys();

    public native String keyForIndex(long index);

    public native long numberOfValuesForKey(String key);

    public native String valueForKeyAtIndex(String key, long index);

    // ReferenceCountable
    public native void release();
    public native void retain();

    public native boolean isSameAs(KeyValuePairs source);
}
