/*
 * Stand-in for the native engine (libEML): UnitFormatter. Formats the number given with its
 * fraction as the nearest UnitFraction (eighth, quarter, third, half, two thirds, three quarters),
 * e.g. 2.5 as "2½"; a number has no unit text.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.Strings.UnitFormatter;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UnitFormatter.class)
public class ShadowUnitFormatter
{
    private static final double[] FRACTIONS = { 0, 1 / 8.0, 1 / 4.0, 1 / 3.0, 1 / 2.0, 2 / 3.0, 3 / 4.0, 1 };
    private static final String[] GLYPHS = { "", "\u215B", "\u00BC", "\u2153", "\u00BD", "\u2154", "\u00BE", "" };

    private String mValueText = "0";

    @Implementation
    protected void nativeConstructor(Engine engine, float value)
    {
        double abs = Math.abs(value);
        long whole = (long) Math.floor(abs);
        int nearest = 0;
        for (int i = 1; i < FRACTIONS.length; i++)
        {
            if (Math.abs(abs - whole - FRACTIONS[i]) < Math.abs(abs - whole - FRACTIONS[nearest]))
            {
                nearest = i;
            }
        }
        whole += nearest == FRACTIONS.length - 1 ? 1 : 0;
        String text = (whole == 0 && !GLYPHS[nearest].isEmpty() ? "" : String.valueOf(whole)) + GLYPHS[nearest];
        mValueText = (value < 0 && !text.equals("0") ? "-" : "") + text;
    }

    @Implementation
    protected String getValueText()
    {
        return mValueText;
    }

    @Implementation
    protected String getUnitText()
    {
        return "";
    }

    @Implementation
    protected String getUnitText(boolean forVoice)
    {
        return "";
    }

    @Implementation
    protected String getText()
    {
        return mValueText;
    }
}
