/*
 * Stand-in for the native engine (libEML): SpeedFormatter. Formats the speed given (metres per
 * second unless a unit is given) as a whole number in the input unit when it is kept, else in the
 * engine's units (km/h metric, mph imperial). Unit texts: m/s, km/h, mph; for voices words.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.Strings.SpeedFormatter;
import com.quanotra.AppUtils.Strings.SpeedFormatter.SpeedUnit;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SpeedFormatter.class)
public class ShadowSpeedFormatter
{
    private SpeedUnit mUnit;
    private long mValue;
    private boolean mForVoice;

    @Implementation
    protected void nativeConstructor(Engine engine)
    {
        nativeConstructor(engine, 0, false, SpeedUnit.eMetersPerSecond);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value)
    {
        nativeConstructor(engine, value, false, SpeedUnit.eMetersPerSecond);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value, boolean keepInputUnit)
    {
        nativeConstructor(engine, value, keepInputUnit, SpeedUnit.eMetersPerSecond);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value, boolean keepInputUnit, SpeedUnit unit)
    {
        mUnit = keepInputUnit ? unit
                : ShadowEngine.unitsOf(engine) == Engine.Units.UNITS_METRIC ? SpeedUnit.eKilometersPerHour : SpeedUnit.eMilesPerHour;
        mValue = Math.round(value * metresPerSecond(unit) / metresPerSecond(mUnit));
    }

    private static double metresPerSecond(SpeedUnit unit)
    {
        switch (unit)
        {
            case eKilometersPerHour: return 1 / 3.6;
            case eMilesPerHour: return 0.44704;
            default: return 1.0;
        }
    }

    @Implementation
    protected SpeedUnit getMajorUnit()
    {
        return mUnit;
    }

    @Implementation
    protected String getValueText()
    {
        return String.valueOf(mValue);
    }

    @Implementation
    protected String getUnitText()
    {
        switch (mUnit)
        {
            case eKilometersPerHour: return mForVoice ? "kilometers per hour" : "km/h";
            case eMilesPerHour: return mForVoice ? "miles per hour" : "mph";
            default: return mForVoice ? "meters per second" : "m/s";
        }
    }

    @Implementation
    protected String getUnitText(boolean textForVoice)
    {
        return getUnitText();
    }

    @Implementation
    protected String getText()
    {
        return getValueText() + " " + getUnitText();
    }

    @Implementation
    protected void setForVoices(boolean forVoice)
    {
        mForVoice = forVoice;
    }
}
