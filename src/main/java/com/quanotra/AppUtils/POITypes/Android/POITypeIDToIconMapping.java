package com.quanotra.AppUtils.POITypes.Android;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.mutable.MutableInteger;

//! A mapping from POI type ID to local icon
public final class POITypeIDToIconMapping implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private POITypeIDToIconMapping (int id) { mNativeID = id; }

    //! Default constructor
    public POITypeIDToIconMapping ()
    {
        // The Java side only forwards this call; mNativeID stays 0 unless native code writes it
        // during the call.
        nativeConstructor ();
    }

    private native void nativeConstructor ();

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * The order matters: checkRelease must still see the handle, so mNativeID is zeroed only after
     * it returns.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Set the icon for the POI type ID
    public native void setIcon (int poiTypeID, int icon);
    //! Get the icon for the POI type ID
    public native boolean get (int poiTypeID, MutableInteger result);

    //! Tests to see if two mappings are identical
    //! @param other The other mapping to test against
    public native boolean isSameAs (POITypeIDToIconMapping other);

    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    private int mNativeID;
    /**
     * This is called from the static block, so it runs before the first constructor or native call
     * on this class.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
