package com.quanotra.AppUtils.Strings;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

//! Used to generate Latitudes and Longitudes from a series of keypad presses stored as characters
public final class GPSCoordValidator implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private GPSCoordValidator (int id) { mNativeID = id; }

    //! Constructor
    public GPSCoordValidator (Engine engine)
    {
        // The Engine is passed only to native code; nothing here keeps a Java reference to it.
        nativeConstructor (engine);
    }

    private native void nativeConstructor (Engine engine);

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * checkRelease must run before mNativeID is set to 0, because the handle is the only instance
     * state visible to it.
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

    //! Get the latitude
    //! @return The latitude
    public native double getLatitude ();

    //! Get the longitude
    //! @return The longitude
    public native double getLongitude ();

    //! Valid keys.
    //! @return A string of the valid keys at this time.
    public native String getValidKeys ();

    //! Use a latitude validator.
    public native void setLatitudeValidator ();

    //! Use a longitude validator.
    public native void setLongitudeValidator ();

    //! Get the coordinates as a string
    //! @return Formatted latitude or longitude as a string
    public native String getCoordsAsString (String latinAlphabetString);

    //! Force a format - if the input is the same format, this is no-op.
    //! @param format A FORMAT enum.
    public native void forceFormat (LatLongValidator.FORMAT format);

    //! What format is this
    //! @return A FORMAT enum.
    public native LatLongValidator.FORMAT getFormat ();

    //! Test if two GPS input are identical
    //! @param other Other GPS input to test with
    //! @return True if identical, false if not
    public native boolean isSameAs (GPSCoordValidator other);

    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This is the only field, so the state of the digits typed so far lives entirely on the native
     * side.
     */
    private int mNativeID;
    /**
     * This runs once at class load, ahead of the constructor and every native method.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
