/*
 * Reference-counted native point-of-interest content record behind an int handle. Java only
 * supplies construction, native retain, release, reference-count logging and comparison.
 * Finalization calls checkRelease and then clears the handle.
 */
package com.quanotra.AppUtils.InAppStore;

import com.quanotra.Common.ReferenceCountable;

public final class ProdInfoPOIContent implements ReferenceCountable
{
    private static native void initIDs();
    
    static
    {
        initIDs();
    }

    private int mNativeID;

    /**
     * Wraps an existing native ID; being private, it is reachable only from this class or JNI
     * code.
     */
    private ProdInfoPOIContent( int nativeID )
    {
        mNativeID = nativeID;
    }
    
        
    /**
     * No Java code sets mNativeID in this constructor; nativeConstructor supplies it.
     */
    public ProdInfoPOIContent()
    {
        nativeConstructor();
    }

    private native void nativeConstructor();

    @Override
    public native void retain();
    
    @Override
    public native void release();
    
    @Override
    public native void logRefCount();

    public native boolean isSameAs(ProdInfoPOIContent other);
        
    private native void checkRelease();
    
    @Override
    protected void finalize()
    {
        // checkRelease sees the original handle because mNativeID is cleared only on the following
        // line.
        checkRelease();
        mNativeID = 0;
    }
}
