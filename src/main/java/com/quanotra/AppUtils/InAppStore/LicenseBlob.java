/*
 * Java handle for a reference-counted native license record, held as an int ID in mNativeID.
 * Retain, release, comparison and structure validation all run natively. On finalization,
 * checkRelease is called and then the ID is cleared.
 */
package com.quanotra.AppUtils.InAppStore;

import com.quanotra.Common.ReferenceCountable;

public final class LicenseBlob implements ReferenceCountable
{
    public enum LicenseType
    {
        ltDeviceLocked,
        ltDeviceless
    }

    private int mNativeID;

    private static native void initIDs();
    
    static
    {
        initIDs();
    }

    /**
     * Private, so only this class or JNI code can create instances.
     */
    private LicenseBlob( int nativeID )
    {
        mNativeID = nativeID;
    }
    
    @Override
    public native void retain();
    
    @Override
    public native void release();
    
    @Override
    public native void logRefCount();

    public native boolean isSameAs(LicenseBlob other);
    
    public native boolean validateStructure();
    
    private native void checkRelease();
    
    @Override
    protected void finalize()
    {
        // Runs while mNativeID still holds the handle; the field is zeroed only afterwards.
        checkRelease();
        mNativeID = 0;
    }
}
