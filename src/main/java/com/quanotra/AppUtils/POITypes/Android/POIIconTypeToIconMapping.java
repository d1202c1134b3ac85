package com.quanotra.AppUtils.POITypes.Android;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.POIIconType;

//! A mapping from POI icon type to local icon
public final class POIIconTypeToIconMapping implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private POIIconTypeToIconMapping (int id) { mNativeID = id; }

    //! Default constructor
    public POIIconTypeToIconMapping ()
    {
        // Nothing is set on the Java side here; mNativeID keeps its default of 0 unless the native
        // call writes it.
        nativeConstructor ();
    }

    private native void nativeConstructor ();

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * checkRelease runs before mNativeID is cleared, because that handle is the only instance
     * state it can read from this object.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Set the icon for the POIIconType
    public native void setIcon (POIIconType iconType, int icon);
    //! Get the icon for the POIIconType
    public native int getIcon (POIIconType iconType);

    //! Tests to see if two mappings are identical
    //! @param other The other mapping to test against
    public native boolean isSameAs (POIIconTypeToIconMapping other);

    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    private int mNativeID;
    /**
     * This runs once when the class loads, before any constructor can run, so the native side is
     * prepared before the first instance.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
