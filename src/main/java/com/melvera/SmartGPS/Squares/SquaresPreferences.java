package com.melvera.SmartGPS.Squares;

import com.quanotra.SmartEco.Util.Logger;

public class SquaresPreferences {
    private static final String TAG = "SquaresPreferences";

    public static String mapSquaresStringToLocal(final String input, final String locale, final String defaultSquare) {
        String ret = input;
        // Input without a colon is returned unchanged. Input with one is read as a "/"-separated
        // list of "country:square" entries.
        if (input.contains(":")) {
            ret = defaultSquare;
            String squareList[] = input.split("/");
            if (squareList.length > 0) {
                ret = squareList[0];
                for (final String item : squareList) {
                    if (!item.contains(":")) {
                        Logger.e(TAG, "Malformed squares preference; no country code in [" + item + "] (contained in superstring [" + input + "])");
                    }
                    // This matches an entry whose start equals the locale, ignoring case. For
                    // example, with input "us:A/de:B" and locale "DE", "de:B" is chosen and
                    // becomes "B". With locale "FR" the first entry stays, and it becomes "A".
                    if (item.regionMatches(true, 0, locale, 0, locale.length())) {
                        ret = item;
                        Logger.d(TAG, "Setting country-specific square: " + ret);
                        break;
                    }
                }
                final int colonIndex = ret.indexOf(':');
                if (colonIndex != -1) {
                    // Everything up to and including the first colon is removed, leaving only the
                    // square name.
                    ret = ret.substring(colonIndex + 1);
                }
            }
        }
        return ret;
    }
}
