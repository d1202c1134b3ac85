/*
 * Stand-in for the native engine (libEML): TimeFormatter. Formats the time given in seconds in the
 * unit given (without one: seconds below a minute, minutes below an hour, else hours and minutes):
 * whole seconds, whole minutes, "h:mm", hours with one decimal or whole hours (all rounded). Unit
 * texts: s, min, h; for voices words ("1 minute", "5 minutes").
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.Strings.TimeFormatter;
import com.quanotra.AppUtils.Strings.TimeFormatter.TimeUnit;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

@Implements(TimeFormatter.class)
public class ShadowTimeFormatter
{
    private TimeUnit mUnit;
    private String mValueText;
    private boolean mForVoice;

    @Implementation
    protected void nativeConstructor(Engine engine)
    {
        nativeConstructor(engine, 0);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value)
    {
        nativeConstructor(engine, value, value < 60 ? TimeUnit.eSeconds : value < 3600 ? TimeUnit.eMinutes : TimeUnit.eHoursAndMinutes);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value, TimeUnit unit)
    {
        mUnit = unit;
        long minutes = Math.round(value / 60.0);
        switch (unit)
        {
            case eSeconds: mValueText = String.valueOf(Math.round(value)); break;
            case eMinutes: mValueText = String.valueOf(minutes); break;
            case eHoursAndMinutes: mValueText = String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60); break;
            case eDecimalHours: mValueText = String.format(Locale.US, "%.1f", value / 3600.0); break;
            default: mValueText = String.valueOf(Math.round(value / 3600.0)); break;
        }
    }

    @Implementation
    protected TimeUnit getMajorUnit()
    {
        return mUnit;
    }

    @Implementation
    protected String getValueText()
    {
        return mValueText;
    }

    @Implementation
    protected String getUnitText()
    {
        String plural = mValueText.equals("1") ? "" : "s";
        switch (mUnit)
        {
            case eSeconds: return mForVoice ? "second" + plural : "s";
            case eMinutes: return mForVoice ? "minute" + plural : "min";
            default: return mForVoice ? "hour" + plural : "h";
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
