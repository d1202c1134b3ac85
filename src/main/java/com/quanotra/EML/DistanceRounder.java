package com.quanotra.EML;

/**
 * Instances only come from a native ID; there is no public constructor.
 */
public final class DistanceRounder
{

   public enum Style
   {
      /**
       * Metric units.
       */
      STYLE_METRIC,
      /**
       * Metric units, but rounded coarsely.
       */
      STYLE_METRIC_COARSE,
      /**
       * Imperial units.
       */
      STYLE_IMPERIAL,
      /**
       * Imperial units in feet only.
       */
      STYLE_IMPERIAL_FEET,
      /**
       * Imperial units in decimal feet only.
       */
      STYLE_IMPERIAL_DECIMAL_FEET,
      /**
       * Imperial units in yards.
       */
      STYLE_IMPERIAL_YARDS,
      /**
       * Imperial units in decimal miles
       */
      STYLE_IMPERIAL_DECIMAL,
      /**
       * Imperial units in fractional miles
       */
      STYLE_IMPERIAL_FRACTIONAL,
      /**
       * Imperial units with meters for short ranges.
       */
      STYLE_IMPERIAL_METERS,
      /**
       * Nautical units.
       */
      STYLE_NAUTICAL,
      /**
       * Straight numeric style.
       */
      STYLE_NUMBER
   };

   static { initIDs(); }
   private static native void initIDs();

   private DistanceRounder(int nativeID)
   {
      mNativeID = nativeID;
   }

   /**
    * Rounds the given length in the given style.
    */
   public native void round(long length, Style roundStyle, RoundedDistance roundedDistance);

   public native boolean isSameAs(DistanceRounder otherValue);

   /**
    * Static, so it can be used without a DistanceRounder instance.
    */
   public native static Style convertUnitToStyle(Engine.Units engineUnit);

   /**
    * Handle to the native object.
    */
   private int mNativeID;

}
