package com.quanotra.AppUtils.Strings;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

//! Used to format floats into height
public final class HeightFormatter implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private HeightFormatter (int id) { mNativeID = id; }

    //! Constructor
    public HeightFormatter (Engine engine)
    {
        nativeConstructor (engine);
    }
    private native void nativeConstructor (Engine engine);

    //! Constructor
    //! @param value Value to set the formatted value with
    public HeightFormatter (Engine engine, float value)
    {
        nativeConstructor (engine, value);
    }
    private native void nativeConstructor (Engine engine, float value);

    //! Constructor
    //! @param value Value to set the formatted value with
    //! @param unit Unit of measure for the value
    public HeightFormatter (Engine engine, float value, DistanceFormatter.DistanceUnit unit)
    {
        // Units come from DistanceFormatter.DistanceUnit, so changing that enum changes what this
        // constructor accepts.
        nativeConstructor (engine, value, unit);
    }
    native private void nativeConstructor (Engine engine, float value, DistanceFormatter.DistanceUnit unit);

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * The handle is zeroed only after checkRelease has run with it still set.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Get major distance unit
    //! @return major distance unit
    public native DistanceFormatter.DistanceUnit getMajorUnit ();
    
    //! Get major distance unit text
    //! @return major distance unit text
    public native String getUnitText ();
    
    //! Get distance value text
    //! @return distance
    public native String getValueText ();
    
    //! Get full distance
    //! @return full distance
    public native String getText ();
    
    //! Gets a detailed unit text.
    //! @param textForVoice True if the text is for voice output
    //! @return major distance unit text
    public native String getUnitText (boolean textForVoice);

    //! Set if voice text is used
    //! @param forVoice True if the text is for voice output
    public native void setForVoices (boolean forVoice);

    //! Tests to see if two formatters are identical
    //! @param other The other formatter to test against
    //! @return True if identical
    public native boolean isSameAs (HeightFormatter other);
    
    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This is the native handle held as an int; it is the only instance state.
     */
    private int mNativeID;
    /**
     * This runs once when the class loads, before the first HeightFormatter is built.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
