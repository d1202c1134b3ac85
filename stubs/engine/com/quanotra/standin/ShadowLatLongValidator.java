/*
 * Stand-in for the native engine (libEML): LatLongValidator. Keypad entry of one latitude (the
 * default) or longitude: digits with one '.' (DECIMAL, up to 6 decimals) or with spaces between
 * degrees, minutes and seconds (DMS, minutes and seconds below 60); keys that would leave the range
 * (90 or 180 degrees) or the forced format are refused. The direction (N/S, E/W) switches; the
 * final string is 51.5° or 51°30'00". Entry also serves ShadowGPSCoordValidator.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.Strings.LatLongValidator;
import com.quanotra.AppUtils.Strings.LatLongValidator.FORMAT;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

@Implements(LatLongValidator.class)
public class ShadowLatLongValidator
{
    /** The keys typed for one coordinate and what they mean. */
    static final class Entry
    {
        private static final String KEYS = "0123456789. ";

        String mText = "";
        boolean mLongitude, mNegative;
        FORMAT mForced = FORMAT.UNDEFINED;

        boolean accepts(String text)
        {
            String[] p = text.split(" ", -1);
            boolean ok = text.contains(".")
                    ? mForced != FORMAT.DMS && text.matches("\\d{1,3}\\.\\d{0,6}")
                    : text.matches("\\d{0,3}( \\d{0,2}){0,2}") && (p.length == 1 || !p[0].isEmpty() && mForced != FORMAT.DECIMAL);
            if (!ok)
            {
                return false;
            }
            double degrees = p[0].isEmpty() ? 0 : Double.parseDouble(p[0]);
            int minutes = p.length > 1 && !p[1].isEmpty() ? Integer.parseInt(p[1]) : 0;
            int seconds = p.length > 2 && !p[2].isEmpty() ? Integer.parseInt(p[2]) : 0;
            int max = mLongitude ? 180 : 90;
            return minutes < 60 && seconds < 60 && (degrees < max || degrees == max && minutes == 0 && seconds == 0);
        }

        boolean push(short key)
        {
            String text = mText + (char) key;
            boolean ok = KEYS.indexOf((char) key) >= 0 && accepts(text);
            if (ok)
            {
                mText = text;
            }
            return ok;
        }

        void pop()
        {
            mText = mText.isEmpty() ? mText : mText.substring(0, mText.length() - 1);
        }

        String validKeys()
        {
            StringBuilder keys = new StringBuilder();
            for (char key : KEYS.toCharArray())
            {
                if (accepts(mText + key))
                {
                    keys.append(key);
                }
            }
            return keys.toString();
        }

        FORMAT format()
        {
            return mForced != FORMAT.UNDEFINED ? mForced
                    : mText.contains(".") ? FORMAT.DECIMAL : mText.contains(" ") ? FORMAT.DMS : FORMAT.UNDEFINED;
        }

        /** Unsigned degrees typed so far. */
        double degrees()
        {
            String[] p = mText.split(" ");
            double degrees = 0;
            for (int i = 0; i < p.length && i < 3; i++)
            {
                degrees += p[i].isEmpty() ? 0 : Double.parseDouble(p[i]) / Math.pow(60, i);
            }
            return degrees;
        }

        double signedDegrees()
        {
            return mNegative ? -degrees() : degrees();
        }

        String direction()
        {
            return mLongitude ? (mNegative ? "W" : "E") : (mNegative ? "S" : "N");
        }

        String finalString()
        {
            if (mText.trim().isEmpty())
            {
                return "";
            }
            if (format() != FORMAT.DMS)
            {
                return mText.replaceAll("\\.$", "") + "\u00B0";
            }
            long s = Math.round(degrees() * 3600);
            return String.format(Locale.US, "%d\u00B0%02d'%02d\"", s / 3600, s / 60 % 60, s % 60);
        }

        /** Forcing the other format converts what was typed. */
        void force(FORMAT format)
        {
            if (format != FORMAT.UNDEFINED && format() != FORMAT.UNDEFINED && format() != format)
            {
                long s = Math.round(degrees() * 3600);
                mText = format == FORMAT.DMS ? s / 3600 + " " + s / 60 % 60 + " " + s % 60
                        : String.format(Locale.US, "%.6f", degrees()).replaceAll("0+$", "");
            }
            mForced = format;
        }
    }

    private final Entry mEntry = new Entry();

    @Implementation
    protected void nativeConstructor(Engine engine)
    {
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
    protected String getValidKeys()
    {
        return mEntry.validKeys();
    }

    @Implementation
    protected void setLatitudeValidator()
    {
        mEntry.mLongitude = false;
        mEntry.mText = "";
    }

    @Implementation
    protected void setLongitudeValidator()
    {
        mEntry.mLongitude = true;
        mEntry.mText = "";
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
