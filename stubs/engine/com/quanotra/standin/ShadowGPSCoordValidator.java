/*
 * Stand-in for the native engine (libEML): GPSCoordValidator. Keypad entry of a latitude and a
 * longitude, each as ShadowLatLongValidator.Entry; set*Validator picks which one the keys go to
 * (latitude first) and each keeps what was typed. getCoordsAsString gives "<lat> N, <lon> E"
 * (its argument is not used).
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.Strings.GPSCoordValidator;
import com.quanotra.AppUtils.Strings.LatLongValidator.FORMAT;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPSCoordValidator.class)
public class ShadowGPSCoordValidator
{
    private final ShadowLatLongValidator.Entry mLatitude = new ShadowLatLongValidator.Entry();
    private final ShadowLatLongValidator.Entry mLongitude = new ShadowLatLongValidator.Entry();
    private ShadowLatLongValidator.Entry mEntry = mLatitude;

    @Implementation
    protected void nativeConstructor(Engine engine)
    {
        mLongitude.mLongitude = true;
    }

    @Implementation
    protected String getString()
    {
        return mEntry.mText;
    }

    @Implementation
    protected String getFinalString()
    {
        return mEntry.finalString();
    }

    @Implementation
    protected String getDirection()
    {
        return mEntry.direction();
    }

    @Implementation
    protected boolean push_back(short key)
    {
        return mEntry.push(key);
    }

    @Implementation
    protected void pop_back()
    {
        mEntry.pop();
    }

    @Implementation
    protected void clear()
    {
        mEntry.mText = "";
    }

    @Implementation
    protected void switchDirection()
    {
        mEntry.mNegative = !mEntry.mNegative;
    }

    @Implementation
    protected double getLatitude()
    {
        return mLatitude.signedDegrees();
    }

    @Implementation
    protected double getLongitude()
    {
        return mLongitude.signedDegrees();
    }

    @Implementation
    protected String getValidKeys()
    {
        return mEntry.validKeys();
    }

    @Implementation
    protected void setLatitudeValidator()
    {
        mEntry = mLatitude;
    }

    @Implementation
    protected void setLongitudeValidator()
    {
        mEntry = mLongitude;
    }

    @Implementation
    protected String getCoordsAsString(String latinAlphabetString)
    {
        return mLatitude.finalString() + " " + mLatitude.direction() + ", " + mLongitude.finalString() + " "
                + mLongitude.direction();
    }

    @Implementation
    protected void forceFormat(FORMAT format)
    {
        mEntry.force(format);
    }

    @Implementation
    protected FORMAT getFormat()
    {
        return mEntry.format();
    }
}
