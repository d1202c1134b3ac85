package com.quanotra.AppUtils.Strings;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

//! Used to format floats into speed
public final class SpeedFormatter implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private SpeedFormatter (int id) { mNativeID = id; }

    //! Speed unit used to set and get the units
    public enum SpeedUnit
    {
        //! Meters per second
        eMetersPerSecond,
        //! Kilometers per hour
        eKilometersPerHour,
        //! Miles per hour
        eMilesPerHour
    }

    //! Constructor
    public SpeedFormatter (Engine engine)
    {
        // Only the native call runs here; mNativeID remains 0 unless native code sets it.
        nativeConstructor (engine);
    }
    private native void nativeConstructor (Engine engine);

    //! Constructor
    //! @param value Value to set the formatted value with
    public SpeedFormatter (Engine engine, float value)
    {
        nativeConstructor (engine, value);
    }
    private native void nativeConstructor (Engine engine, float value);

    //! Constructor
    //! @param value Value to set the formatted value with
    //! @param keepInputUnit, if false will auto scale the string to the best unit,
    //! if true will use the input unit
    public SpeedFormatter (Engine engine, float value, boolean keepInputUnit)
    {
        // With keepInputUnit true, output stays in the input unit; false lets the text scale to
        // another unit.
        nativeConstructor (engine, value, keepInputUnit);
    }
    private native void nativeConstructor (Engine engine, float value, boolean keepInputUnit);
    

    //! Constructor
    //! @param value Value to set the formatted value with
    //! @param unit Unit of measure for the value
    //! @param keepInputUnit, if false will auto scale the string to the best unit,
    //! if true will use the input unit
    public SpeedFormatter (Engine engine, float value, boolean keepInputUnit, SpeedUnit unit)
    {
        nativeConstructor (engine, value, keepInputUnit, unit);
    }
    /**
     * Four nativeConstructor overloads share this name; each is bound by its own argument list, so
     * changing a type here rebinds only this one.
     */
    native private void nativeConstructor (Engine engine, float value, boolean keepInputUnit, SpeedUnit unit);

    @Override
    public native void retain ();
    
    private native void checkRelease ();

    /**
     * The handle must still be set while checkRelease runs, which is why it is zeroed afterwards.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Get major speed unit
    //! @return major speed unit
    public native SpeedUnit getMajorUnit ();
    
    //! Get major speed unit text
    //! @return major speed unit text
    public native String getUnitText ();
    
    //! Get speed value text
    //! @return speed
    public native String getValueText ();
    
    //! Get full speed
    //! @return full speed
    public native String getText ();
    
    //! Gets a detailed unit text.
    //! @param textForVoice True if the text is for voice output
    //! @return major speed unit text
    public native String getUnitText (boolean textForVoice);

    //! Set if voice text is used
    //! @param forVoice True if the text is for voice output
    public native void setForVoices (boolean forVoice);

    //! Tests to see if two formatters are identical
    //! @param other The other formatter to test against
    //! @return True if identical
    public native boolean isSameAs (SpeedFormatter other);
    
    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This is the only instance state, a 32-bit native handle.
     */
    private int mNativeID;
    /**
     * This runs once at class load, before any SpeedFormatter exists.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
