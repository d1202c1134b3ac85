/*
 * Plain holder for a distance split into a whole part, a decimal part, a fraction and a unit, with
 * public fields filled in by native constructors. The public constructor and the private
 * context-taking one each hand off to a native overload, and reset is native too.
 */
package com.quanotra.EML;

public final class RoundedDistance
{
    public enum Fraction
    {
        FRACTION_ZERO,
        FRACTION_ONE_EIGHTH,
        FRACTION_ONE_QUARTER,
        FRACTION_ONE_THIRD,
        FRACTION_ONE_HALF,
        FRACTION_TWO_THIRDS,
        FRACTION_THREE_QUARTERS
    };
    
    public enum Unit
    {
        UNITS_KILOMETRES,
        UNITS_METRES,
        UNITS_MILES,
        UNITS_YARDS,
        UNITS_FEET
    };
    
    public long mWholePart;
    public long mDecimalPart;
    public Fraction mFraction;
    public Unit mUnit;

    private native void nativeConstructor();
    /**
     * Takes a Void so that its signature differs from the no-argument overload.
     */
    private native void nativeConstructor(Void dummy, int context);
    public native void reset();

	static {
		initIDs();
	}

    private static native void initIDs();

    public RoundedDistance()
    {
        nativeConstructor();
    }

    private RoundedDistance(Void dummy, int context)
    {
        nativeConstructor(dummy, context);
    }

}
