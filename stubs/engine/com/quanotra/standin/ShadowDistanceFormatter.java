/*
 * Stand-in for the native engine (libEML): DistanceFormatter. Formats the distance given (metres
 * for eDefault, else in the unit given) in the engine's units: metric below 1 km in metres (to 10 m
 * from 10 m up), else km with one decimal; imperial below 0.1 mi in feet (to 10 ft), else miles with
 * one decimal; imperial fractional below 1/8 mi in yards (to 10 yd), below 10 mi in quarter miles
 * ("1½"), else whole miles. Unit texts are abbreviations (m, km, ft, yd, mi), for voices words
 * ("kilometers", "1 mile"); the flag of getUnitText(boolean) changes nothing here.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.Strings.DistanceFormatter;
import com.quanotra.AppUtils.Strings.DistanceFormatter.DistanceUnit;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

@Implements(DistanceFormatter.class)
public class ShadowDistanceFormatter
{
    private static final String[] QUARTERS = { "", "\u00BC", "\u00BD", "\u00BE" };

    private Engine mEngine;
    private float mMetres;
    private boolean mForVoice;
    private DistanceUnit mUnit;
    private String mValueText;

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
        mEngine = engine;
        mMetres = value * (float) metresPer(unit);
        format();
    }

    static double metresPer(DistanceUnit unit)
    {
        switch (unit)
        {
            case eKilometers: return 1000.0;
            case eFeet: return 0.3048;
            case eYards: return 0.9144;
            case eMiles: return 1609.344;
            default: return 1.0;
        }
    }

    private void format()
    {
        Engine.Units units = ShadowEngine.unitsOf(mEngine);
        double miles = mMetres / 1609.344;
        boolean fractional = units == Engine.Units.UNITS_IMPERIAL_FRACTIONAL;
        if (units == Engine.Units.UNITS_METRIC)
        {
            long metres = mMetres < 10 ? Math.round(mMetres) : Math.round(mMetres / 10.0) * 10;
            if (metres < 1000)
            {
                set(DistanceUnit.eMeters, String.valueOf(metres));
            }
            else
            {
                set(DistanceUnit.eKilometers, String.format(Locale.US, "%.1f", mMetres / 1000.0));
            }
        }
        else if (miles < (fractional ? 0.125 : 0.1))
        {
            double small = mMetres / metresPer(fractional ? DistanceUnit.eYards : DistanceUnit.eFeet);
            set(fractional ? DistanceUnit.eYards : DistanceUnit.eFeet,
                    String.valueOf(small < 10 ? Math.round(small) : Math.round(small / 10.0) * 10));
        }
        else if (!fractional)
        {
            set(DistanceUnit.eMiles, String.format(Locale.US, "%.1f", miles));
        }
        else if (miles < 10)
        {
            long quarters = Math.round(miles * 4);
            set(DistanceUnit.eMiles, (quarters < 4 ? "" : String.valueOf(quarters / 4)) + QUARTERS[(int) (quarters % 4)]);
        }
        else
        {
            set(DistanceUnit.eMiles, String.valueOf(Math.round(miles)));
        }
    }

    private void set(DistanceUnit unit, String valueText)
    {
        mUnit = unit;
        mValueText = valueText;
    }

    @Implementation
    protected DistanceUnit getMajorUnit()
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
        return unitText(mUnit, mForVoice, mValueText.equals("1") || mValueText.equals("1.0"));
    }

    /** The unit's abbreviation, or for voices its word (singular for one). */
    static String unitText(DistanceUnit unit, boolean forVoice, boolean one)
    {
        if (!forVoice)
        {
            switch (unit)
            {
                case eKilometers: return "km";
                case eFeet: return "ft";
                case eYards: return "yd";
                case eMiles: return "mi";
                default: return "m";
            }
        }
        switch (unit)
        {
            case eKilometers: return one ? "kilometer" : "kilometers";
            case eFeet: return one ? "foot" : "feet";
            case eYards: return one ? "yard" : "yards";
            case eMiles: return one ? "mile" : "miles";
            default: return one ? "meter" : "meters";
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
