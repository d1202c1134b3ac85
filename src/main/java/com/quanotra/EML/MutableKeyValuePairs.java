/*
 * Java handle to a native key/value store that is read through IKeyValuePairs by key and by index
 * and extended with addValueForKey. Every operation is a native call keyed by the handles stored
 * in the object. initIDs runs once, when the class is initialized, before any of those calls.
 * Objects come from native code such as create and follow the retain/release counting of
 * ReferenceCountable, with finalize running checkRelease.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public final class MutableKeyValuePairs implements IKeyValuePairs, ReferenceCountable
{
    private static native void initIDs();

    private int mNativeID;
    /**
     * Second handle, for this object seen as IKeyValuePairs; it is kept apart from mNativeID and
     * returned by getNativeID_IKeyValuePairs.
     */
    private int mNativeID_IKeyValuePairs;

	static {
		initIDs();
	}


    /**
     * Private and never called from Java here, so instances are built by native code, which
     * supplies both handles.
     */
    private MutableKeyValuePairs(int nativeID, int nativeID_IKeyValuePairs)
    {
        mNativeID = nativeID;
        mNativeID_IKeyValuePairs = nativeID_IKeyValuePairs;
    }

    public int getNativeID()
    {
        return mNativeID;
    }

    public int getNativeID_IKeyValuePairs()
    {
        return mNativeID_IKeyValuePairs;
    }

    @Override
    protected void finalize()
    {
        checkRelease();
        // Zeroed after checkRelease so the finalized object no longer carries its native handle.
        mNativeID = 0;
    }

    public static native MutableKeyValuePairs create();
    private native void checkRelease();

    public native boolean isSameAs(MutableKeyValuePairs a_MutableKeyValuePairs);

    public native void addValueForKey(String a_psKey, String a_psValue);

    public native boolean doesKeyExist(String a_psKey); ///< [IKeyValuePairs]
    public native long numberOfKeys(); ///< [IKeyValuePairs]
    public native long numberOfValuesForKey(String a_psKey); ///< [IKeyValuePairs]
    public native String valueForKeyAtIndex(String a_psKey, long a_lSubscript); ///< [IKeyValuePairs]
    public native String keyForIndex(long a_lIndex); ///< [IKeyValuePairs]

    public native void retain(); ///< [ReferenceCountable]
    public native void release(); ///< [ReferenceCountable]
    public native void logRefCount(); ///< [ReferenceCountable]
}
