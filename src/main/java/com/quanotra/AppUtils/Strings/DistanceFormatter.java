package com.quanotra.AppUtils.Strings;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

//! Used to format floats into distance
public final class DistanceFormatter implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private DistanceFormatter (int id) { mNativeID = id; }

    //! Distance unit used to set the units
    public enum DistanceUnit
    {
        //! Meters unit
        eMeters,
        //! Kilometers unit
        eKilometers,
        //! Feet unit
        eFeet,
        //! Yards unit
        eYards,
        //! Miles unit
        eMiles,
        //! Default unit
        eDefault
    }

    //! Constructor
    public DistanceFormatter (Engine engine)
    {
        // Only the native call runs here; mNativeID stays 0 unless native code writes it.
        nativeConstructor (engine);
    }
    private native void nativeConstructor (Engine engine);

    //! Constructor
    //! @param value Value to set the formatted value with
    public DistanceFormatter (Engine engine, float value)
    {
        nativeConstructor (engine, value);
    }
    private native void nativeConstructor (Engine engine, float value);

    //! Constructor
    //! @param value Value to set the formatted value with
    //! @param unit Unit of measure for the value
    public DistanceFormatter (Engine engine, float value, DistanceUnit unit)
    {
        nativeConstructor (engine, value, unit);
    }
    /**
     * Overloaded natives are matched by argument signature, so each of the three constructors
     * binds to its own native entry.
     */
    native private void nativeConstructor (Engine engine, float value, DistanceUnit unit);

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * The handle is cleared only after checkRelease returns, so that call still sees which native
     * object it refers to.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Get major distance unit
    //! @return major distance unit
    public native DistanceUnit getMajorUnit ();
    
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
    public native boolean isSameAs (DistanceFormatter other);
    
    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This is the only state, a 32-bit handle; it is also set directly by the private int
     * constructor.
     */
    private int mNativeID;
    /**
     * The static block calls this once at class load, before any instance exists.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
