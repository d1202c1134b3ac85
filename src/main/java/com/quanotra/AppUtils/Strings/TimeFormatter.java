package com.quanotra.AppUtils.Strings;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

//! Used to format floats into time
public final class TimeFormatter implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private TimeFormatter (int id) { mNativeID = id; }

    //! Time unit used to set and get the units
    public enum TimeUnit
    {
        //! Seconds
        eSeconds,
        //! Minutes
        eMinutes,
        //! Hours and Minutes
        eHoursAndMinutes,
        //! Hours, Tenths
        eDecimalHours,
        //! Hours only
        eHours,
    }

    //! Constructor
    public TimeFormatter (Engine engine)
    {
        // This only forwards to native code; the Java field keeps 0 unless native code writes it.
        nativeConstructor (engine);
    }
    private native void nativeConstructor (Engine engine);

    //! Constructor
    //! @param value Value to set the formatted value with
    public TimeFormatter (Engine engine, float value)
    {
        nativeConstructor (engine, value);
    }
    private native void nativeConstructor (Engine engine, float value);

    //! Constructor
    //! @param value Value to set the formatted value with
    //! @param unit Unit of measure for the value
    public TimeFormatter (Engine engine, float value, TimeUnit unit)
    {
        nativeConstructor (engine, value, unit);
    }
    /**
     * Each overload binds to native code by its own signature; changing the TimeUnit parameter
     * affects only this binding.
     */
    native private void nativeConstructor (Engine engine, float value, TimeUnit unit);

    @Override
    public native void retain ();

    /**
     * Only finalize calls this, and it must run while mNativeID still holds the handle.
     */
    private native void checkRelease ();

    //! Get major time unit
    //! @return major time unit
    public native TimeUnit getMajorUnit ();
    
    //! Get major time unit text
    //! @return major time unit text
    public native String getUnitText ();
    
    //! Get time value text
    //! @return time
    public native String getValueText ();
    
    //! Get full time
    //! @return full time
    public native String getText ();
    
    //! Gets a detailed unit text.
    //! @param textForVoice True if the text is for voice output
    //! @return major time unit text
    public native String getUnitText (boolean textForVoice);

    //! Set if voice text is used
    //! @param forVoice True if the text is for voice output
    public native void setForVoices (boolean forVoice);

    /**
     * This sits later in the class than in the other formatters, but its position has no effect on
     * behaviour.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Tests to see if two formatters are identical
    //! @param other The other formatter to test against
    //! @return True if identical
    public native boolean isSameAs (TimeFormatter other);
    
    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This native handle is the only instance state.
     */
    private int mNativeID;
    /**
     * This runs once when the class loads, ahead of any constructor.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
