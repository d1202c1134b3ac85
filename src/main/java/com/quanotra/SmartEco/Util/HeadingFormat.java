package com.quanotra.SmartEco.Util;

import com.quanotra.SmartEco.R;

/**
 * Provides means to format heading to key data identification.
 */
public class HeadingFormat {
    
    private static final int[] m_HeadingTable = { R.string.ID_HEADINGABBR_N, R.string.ID_HEADINGABBR_NE,
            R.string.ID_HEADINGABBR_E, R.string.ID_HEADINGABBR_SE, R.string.ID_HEADINGABBR_S, R.string.ID_HEADINGABBR_SW,
            R.string.ID_HEADINGABBR_W, R.string.ID_HEADINGABBR_NW };

    private static final int[] m_HeadingTableNonAbbr = { R.string.ID_GUIDANCE_NORTH, R.string.ID_GUIDANCE_NORTH_EAST, 
            R.string.ID_GUIDANCE_EAST, R.string.ID_GUIDANCE_SOUTH_EAST, R.string.ID_GUIDANCE_SOUTH, 
            R.string.ID_GUIDANCE_SOUTH_WEST, R.string.ID_GUIDANCE_WEST, R.string.ID_GUIDANCE_NORTH_WEST };
    
    /**
     * Eight compass sectors of 45 degrees each. Both tables must run clockwise starting from
     * north.
     */
    private static final int m_AnglePerHeading = 45;

    /**
     * Returns the string id of the heading abbreviation, based on the given heading.
     * 
     * @param aHeading the heading in degrees
     * 
     * @return a string id, in the range R.string.ID_HEADINGABBR_N to R.string.ID_HEADINGABBR_NW,
     *         -1 if the given heading is invalid.
     */
    public static int stringIDForHeading(float aHeading) {
        int returnValue = -1;

        if (!(aHeading < 0) && !(aHeading >= 360)) {
            int position = 0;
            // North spans both ends of the circle, [337.5, 360) and [0, 22.5), so it is handled as
            // position 0 before the division.
            if(!(aHeading < 22.5) && !(aHeading >= 337.5) ) {
                // Shifting by 22.5 aligns the sector edges. 100 degrees gives (int)(77.5 / 45) =
                // 1, plus 1 = 2, east. 337.4 gives 6 + 1 = 7, north-west.
                position = (int)((aHeading - 22.5) / m_AnglePerHeading) + 1;
            }
            returnValue = m_HeadingTable[position];
        }

        return returnValue;
    }

    /**
     * Returns the string id of the heading non abbreviation, based on the given heading.
     * 
     * @param aHeading the heading in degrees
     * 
     * @return a string id, in the range R.string.ID_GUIDANCE_NORTH to R.string.ID_GUIDANCE_NORTH_WEST,
     *         -1 if the given heading is invalid.
     */
    public static int stringIDForHeadingNonAbbr(float aHeading) {
        int returnValue = -1;

        // Same sector mapping as stringIDForHeading, using the full-word table.
        if (!(aHeading < 0) && !(aHeading >= 360)) {
            int position = 0;
            if(!(aHeading < 22.5) && !(aHeading >= 337.5) ) {
                position = (int)((aHeading - 22.5) / m_AnglePerHeading) + 1;
            }
            returnValue = m_HeadingTableNonAbbr[position];
        }

        return returnValue;
    }
}
