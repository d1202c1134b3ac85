/*
 * Scales a size from one screen density to another; example: 10 at 320 to 240 gives 7.5.
 */
package com.melvera.SmartGPS.Util;

public class DensityConverter {

    public static float convert(float size, int density) {
        // Uses 320 as the source density.
        return convert(size, 320, density);
    }

    public static float convert(float size, int sourceDensity, int targetDensity) {
        return size * targetDensity / sourceDensity;
    }
}
