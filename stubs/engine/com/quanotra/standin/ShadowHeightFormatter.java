/*
 * Stand-in for the native engine (libEML): HeightFormatter. Formats the height given (metres for
 * eDefault, else in the unit given) as whole metres (metric engine units) or whole feet (imperial).
 * Unit texts: m, ft; for voices words.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.Strings.DistanceFormatter.DistanceUnit;
import com.quanotra.AppUtils.Strings.HeightFormatter;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HeightFormatter.class)
public class ShadowHeightFormatter
{
    private DistanceUnit mUnit;
    private long mValue;
    private boolean mForVoice;

    @Implementation
    protected void nativeConstructor(Engine engine)
    {
        nativeConstructor(engine, 0, DistanceUnit.eDefault);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value)
    {
        nativeConstructor(engine, value, DistanceUnit.eDefault);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value, DistanceUnit unit)
    {
        mUnit = ShadowEngine.unitsOf(engine) == Engine.Units.UNITS_METRIC ? DistanceUnit.eMeters : DistanceUnit.eFeet;
        mValue = Math.round(value * ShadowDistanceFormatter.metresPer(unit) / ShadowDistanceFormatter.metresPer(mUnit));
    }

    @Implementation
    protected DistanceUnit getMajorUnit()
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
        return ShadowDistanceFormatter.unitText(mUnit, mForVoice, mValue == 1);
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
