package com.quanotra.AppUtils.Strings;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

//! Used to format floats into using units
public final class UnitFormatter implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private UnitFormatter (int id) { mNativeID = id; }

    /**
     * UnitFraction used to set the fraction
     */
    public enum UnitFraction
    {
        //! None
        eFractionNone,
        //! One Eighth Fraction
        eFractionOneEighth,
        //! One Quarter Fraction
        eFractionOneQuarter,
        //! One Third Fraction
        eFractionOneThird,
        //! One Half Fraction
        eFractionOneHalf,
        //! Two Thirds Fraction
        eFractionTwoThirds,
        //! Three Quarters Fraction
        eFractionThreeQuarters
    }

    /**
     * Constructor
     */
    public UnitFormatter (Engine engine)
    {
        // Unlike the other formatters, no constructor here takes a unit argument; there are only
        // the Engine and value forms.
        nativeConstructor (engine);
    }
    private native void nativeConstructor (Engine engine);

    /**
     * Constructor
     * @param value Value to set the formatted value with
     */
    public UnitFormatter (Engine engine, float value)
    {
        nativeConstructor (engine, value);
    }
    private native void nativeConstructor (Engine engine, float value);

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * checkRelease runs with the handle still set, and mNativeID is zeroed only afterwards.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Get major unit text
    //! @return major unit text
    public native String getUnitText ();

    //! Get value text
    //! @return value
    public native String getValueText ();

    //! Get full formatted value
    //! @return A fully formatted value
    public native String getText ();

    //! Gets a detailed unit text.
    //! @param forVoice True if the text is for voice output
    //! @return major unit text
    public native String getUnitText (boolean forVoice);

    //! Set if voice text is used
    //! @param forVoices True if the text is for voice output
    public native void setForVoices (boolean forVoices);

    //! Tests to see if two formatters are identical
    //! @param other The other formatter to test against
    //! @return True if identical
    public native boolean isSameAs (UnitFormatter other);

    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This is the only field, the native handle as an int.
     */
    private int mNativeID;
    /**
     * This runs once at class load, before the first UnitFormatter is built.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
