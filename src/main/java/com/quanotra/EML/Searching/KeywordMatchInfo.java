/*
 * Java handle to a native keyword-match record whose only state is the native identifier passed to
 * the private constructor. Callers read the number of matches and then each match's start and
 * length by index through native calls, and manage its lifetime with retain() and release().
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

//-------------------------------------------------------------------------------------------------
/**
 * Describes how the words of a keyword search match a search result.
 */
public final class KeywordMatchInfo implements ReferenceCountable {


    private int mNativeID;
    
    
    static {
        initIDs();
    }

    private static native void initIDs();  /* this is called from Java static setup. */
    
    
    private native void checkRelease();
    public native long getCount();
    public native long getStart(long index);
    public native long getLength(long index);
    public native void retain();
    public native void release();
    public native void logRefCount();
    public native boolean isValid();
    public native boolean isSameAs(KeywordMatchInfo matchInfo);
    
    
    private
    KeywordMatchInfo(int nativeID) {
        mNativeID = nativeID;
    }


    /**
     * On collection, checkRelease() runs while the handle is still set, and only then is the
     * identifier zeroed, so nothing later on this object sees a live identifier.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }


}
