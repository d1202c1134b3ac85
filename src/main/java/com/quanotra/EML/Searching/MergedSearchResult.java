/*
 * Native-backed implementation of IMergedSearchResult holding only a native identifier set by the
 * private constructor. Both getResultItem overloads narrow the return type to SearchResult, and
 * lifetime follows retain()/release() with a native check on finalization.
 */
package com.quanotra.EML.Searching;

import java.util.Set;

//-------------------------------------------------------------------------------------------------
public final class MergedSearchResult implements IMergedSearchResult {


    private int mNativeID;
    
    
    static {
        initIDs();
    }

    private static native void initIDs();  /* this is called from Java static setup. */
    
    
    private
    MergedSearchResult(int nativeID) {
        mNativeID = nativeID;
    }


    @Override
    protected void finalize() {
        // checkRelease() runs before the identifier is cleared, while the handle is still set.
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    public native int getResultCount();
    public native SearchResult getResultItem();
    public native SearchResult getResultItem(int i);
    public native Set<String> getProviders();
    public native boolean isSameAs(MergedSearchResult mergedSearchResult);
    public native void retain();
    public native void release();
    public native void logRefCount();


}
