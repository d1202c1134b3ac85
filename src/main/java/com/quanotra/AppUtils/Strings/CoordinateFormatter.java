package com.quanotra.AppUtils.Strings;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

/**
 * Used to format floats into coordinates
 */
public final class CoordinateFormatter implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private CoordinateFormatter (int id) { mNativeID = id; }

    /**
     * Direction to use when passing in a float
     * for the value
     */
    public enum CoordinateDirection
    {
        /** Latitude North */
        eLatNorth,
        /** Latitude South */
        eLatSouth,
        /** Longitude West */
        eLongWest,
        /** Longitude East */
        eLongEast
    }

    /**
     * Constructor
     */
    public CoordinateFormatter (Engine engine)
    {
        // Each constructor passes the Engine straight through; none stores it in a Java field.
        nativeConstructor (engine);
    }
    private native void nativeConstructor (Engine engine);

    //! Constructor
    //! @param value Value to set the formatted value with
    public CoordinateFormatter (Engine engine, float value)
    {
        nativeConstructor (engine, value);
    }
    private native void nativeConstructor (Engine engine, float value);

    //! Constructor
    //! @param value Value to set the formatted value with
    //! @param unit Direction for the coordinate
    public CoordinateFormatter (Engine engine, float value, CoordinateDirection unit)
    {
        nativeConstructor (engine, value, unit);
    }
    /**
     * Overloaded natives are bound by their full argument list, so changing a parameter type here
     * affects only this overload's binding.
     */
    native private void nativeConstructor (Engine engine, float value, CoordinateDirection unit);

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * checkRelease runs before the handle is zeroed, since mNativeID is the only state it can
     * reach from this object.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Get major unit text
    //! @return major coordinate text
    public native String getUnitText ();

    //! Get coordinate value text
    //! @return coordinate
    public native String getValueText ();

    //! Get full coordinate
    //! @return A fully formatted coordinate
    public native String getText ();

    //! Gets a detailed unit text.
    //! @param textForVoice True if the text is for voice output
    //! @return unit text
    public native String getUnitText (boolean textForVoice);

    //! Set if voice text is used
    //! @param forVoice True if the text is for voice output
    public native void setForVoices (boolean forVoice);

    //! Tests to see if two formatters are identical
    //! @param other The other formatter to test against
    //! @return True if identical
    public native boolean isSameAs (CoordinateFormatter other);

    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This holds the native handle as a 32-bit int, set by the private constructor or by native
     * code.
     */
    private int mNativeID;
    /**
     * This runs once when the class loads, before any formatter can be built.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
