package com.quanotra.AppUtils.Strings;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

//! Used to generate Latitudes and Longitudes from a series of keypad presses stored as characters
public final class LatLongValidator implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private LatLongValidator (int id) { mNativeID = id; }

    //! Constructor
    public LatLongValidator (Engine engine)
    {
        nativeConstructor (engine);
    }

    private native void nativeConstructor (Engine engine);

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * checkRelease needs the handle, so mNativeID is cleared only after that call.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Get the current string
    //! @return the current string
    public native String getString ();

    //! Return a valid string for the current validation format
    //! @return validated string
    public native String getFinalString ();

    //! Get the current direction
    //! @return the direction
    public native String getDirection ();

    //! Try to validate a character
    //! @param key Character the user entered
    //! @return True if valid, false otherwise
    public native boolean push_back (short key);

    //! Backup one character
    public native void pop_back ();

    //! Clear the string
    public native void clear ();

    //! Switch the coordinate direction
    public native void switchDirection ();

    //! Valid keys.
    //! @return A string of the valid keys at this time.
    public native String getValidKeys ();

    //! Use a latitude validator.
    public native void setLatitudeValidator ();

    //! Use a longitude validator.
    public native void setLongitudeValidator ();

    //! Input format of the coordinate
    public enum FORMAT
    {
        /**
         * GPSCoordValidator also uses this enum in forceFormat and getFormat, so any change here
         * reaches both validators.
         */
        UNDEFINED, DECIMAL, DMS
    }

    //! Force a format - if the input is the same format, this is no-op.
    public native void forceFormat (FORMAT format);

    //! What format is this
    public native FORMAT getFormat ();

    //! Test if two GPS input are identical
    //! @param other Other GPS input to test with
    //! @return True if identical, false if not
    public native boolean isSameAs (LatLongValidator other);

    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This is the only field; all of the typed input and the current direction are kept natively.
     */
    private int mNativeID;
    /**
     * This runs once at class load, before any validator is built.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
