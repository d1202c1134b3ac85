package com.quanotra.SmartEco.Location;

/**
 * Extra bundles for the location class that are favored by our location
 * providers. See Location.getExtras().
 */
public class ExtraLocationExtras
{
    /**
     * The GPS fix quality will be stored in this bundle as an integer. See
     * LocationData.fixQuality for details.
     */
    public static final String EXTRA_FIX_QUALITY = "FixQuality";

    /**
     * The horizontal dilution of precision (HDOP) will be stored in this
     * location extras bundle as a float.
     */
    public static final String EXTRA_HDOP = "HDOP";

    /**
     * The number of satellites used for the fix will be stored here as an
     * integer, if it is given.
     */
    public static final String EXTRA_NUM_SATELLITES = "satellites";

    /**
     * The class only holds key constants for Location extras, and the private constructor prevents
     * instances.
     */
    private ExtraLocationExtras()
    {
    }
}
