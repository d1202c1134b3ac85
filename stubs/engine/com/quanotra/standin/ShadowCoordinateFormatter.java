/*
 * Stand-in for the native engine (libEML): CoordinateFormatter. Formats the coordinate given in
 * degrees as degrees, minutes and seconds (51°30'26"), the unit being the direction letter (N, S,
 * W, E; without a direction the value keeps its sign and there is no unit); for voices in words.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.Strings.CoordinateFormatter;
import com.quanotra.AppUtils.Strings.CoordinateFormatter.CoordinateDirection;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CoordinateFormatter.class)
public class ShadowCoordinateFormatter
{
    private static final String[] LETTERS = { "N", "S", "W", "E" };
    private static final String[] WORDS = { "north", "south", "west", "east" };

    private CoordinateDirection mDirection;
    private long mSeconds;
    private boolean mForVoice;

    @Implementation
    protected void nativeConstructor(Engine engine)
    {
        nativeConstructor(engine, 0);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value)
    {
        mSeconds = Math.round(value * 3600.0);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value, CoordinateDirection unit)
    {
        mDirection = unit;
        mSeconds = Math.abs(Math.round(value * 3600.0));
    }

    @Implementation
    protected String getValueText()
    {
        long s = Math.abs(mSeconds);
        String sign = mSeconds < 0 ? "-" : "";
        if (mForVoice)
        {
            return sign + s / 3600 + " degrees " + s / 60 % 60 + " minutes " + s % 60 + " seconds";
        }
        return sign + s / 3600 + "\u00B0" + s / 60 % 60 + "'" + s % 60 + "\"";
    }

    @Implementation
    protected String getUnitText()
    {
        return mDirection == null ? "" : (mForVoice ? WORDS : LETTERS)[mDirection.ordinal()];
    }

    @Implementation
    protected String getUnitText(boolean textForVoice)
    {
        return getUnitText();
    }

    @Implementation
    protected String getText()
    {
        return (getValueText() + " " + getUnitText()).trim();
    }

    @Implementation
    protected void setForVoices(boolean forVoice)
    {
        mForVoice = forVoice;
    }
}
