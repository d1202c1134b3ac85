/*
 * Checks what GuidanceUtility shows for a distance against the engine's unit setting. The engine
 * is started before each test, and its units are switched on it between assertions, so the static
 * text and unit calls are expected to follow that switch.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;

import com.quanotra.EML.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the guidance screens show for a distance: the engine's units, and whole kilometres from 10 km. */
@RunWith(RobolectricTestRunner.class)
public class DistanceTextTest
{
    private Engine mEngine;

    @Before
    public void startEngine()
    {
        mEngine = AppStart.engine(RuntimeEnvironment.getApplication());
    }

    @Test
    public void kilometresFromTenAreRoundedAndOtherUnitsAreNot()
    {
        mEngine.setUnits(Engine.Units.UNITS_METRIC);
        assertEquals("9.6", GuidanceUtility.getDistanceText(9600));
        // 12500 m is 12.5 km, past 10 km, so it shows as the whole number 13 and not as 12.5.
        assertEquals("13", GuidanceUtility.getDistanceText(12500));
        assertEquals("km", GuidanceUtility.getDistanceUnit(12500));

        mEngine.setUnits(Engine.Units.UNITS_IMPERIAL);
        // 25000 m is about 15.53 miles; past 10 it still keeps one decimal, 15.5, since rounding
        // applies only to kilometres.
        assertEquals("15.5", GuidanceUtility.getDistanceText(25000));
        assertEquals("mi", GuidanceUtility.getDistanceUnit(25000));
    }
}
