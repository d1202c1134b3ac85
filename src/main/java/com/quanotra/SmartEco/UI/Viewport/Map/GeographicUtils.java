package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicRect;

/**
 * This class contains static utility methods related to the geographic coordinate system.
 */
final class GeographicUtils
{

   private GeographicUtils()
   {
   }

   /**
    * Given a rectangle, this method enlarges it to the specified size in any dimension in which it is smaller than that size.
    *
    * @param [in,out] rect the rectangle to enlarge. May be invalid, in which case this method does nothing.
    * @param minimumDimensionMeters the minimum dimension, in meters, that the rectangle should have.
    */
   public static void enlargeSmallRectangle( GeographicRect rect, double minimumDimensionMeters )
   {
      if( rect.isValid() )
      {
         // For 100 meters: 360 * 100 / 4.0E7 = 0.0009 degrees.
         double minimumLatitudeDimension
            = 360.0 * minimumDimensionMeters / EARTH_CIRCUMFERENCE_METERS;

         double rectLatMin = rect.getLatMin();
         double rectLatMax = rect.getLatMax();
         double rectLatCenter = ( rectLatMax + rectLatMin ) / 2.0;

         if( rectLatMax - rectLatMin < minimumLatitudeDimension )
         {
            rect.setLatMin( rectLatCenter - ( minimumLatitudeDimension / 2.0 ) );
            rect.setLatMax( rectLatCenter + ( minimumLatitudeDimension / 2.0 ) );
         }

         double rectLongMin = rect.getLongMin();
         double rectLongMax = rect.getLongMax();

         // A span across the antimeridian is unwrapped first. For example, min 179 and max -179
         // become max 181, a span of 2 degrees.
         while( rectLongMax < rectLongMin )
         {
            rectLongMax += 360.0;
         }

         double rectLongCenter = ( rectLongMax + rectLongMin ) / 2.0;

         // Attempt to account for the convergence of the meridians.
         double minimumLongitudeDimension = minimumLatitudeDimension
            / Math.cos( Math.PI * rectLatCenter / 180.0 );

         // A degree of longitude shrinks with the cosine of latitude. At latitude 60 the 100-meter
         // minimum becomes 0.0009 / 0.5 = 0.0018 degrees.
         if( rectLongMax - rectLongMin < minimumLongitudeDimension )
         {
            rectLongMin = rectLongCenter - ( minimumLongitudeDimension / 2.0 );
            rectLongMax = rectLongCenter + ( minimumLongitudeDimension / 2.0 );

            // Both ends are wrapped back into [-180, 180), so a widened rect can again have max
            // below min across the antimeridian.
            while( rectLongMin < -180.0 )
            {
               rectLongMin += 360.0;
            }

            while( rectLongMin >= 180.0 )
            {
               rectLongMin -= 360.0;
            }

            while( rectLongMax < -180.0 )
            {
               rectLongMax += 360.0;
            }

            while( rectLongMax >= 180.0 )
            {
               rectLongMax -= 360.0;
            }

            rect.setLongMin( rectLongMin );
            rect.setLongMax( rectLongMax );
         }
      }
   }

   /** 
    * rough approximation of the circumference of the Earth in meters. Used to compute size of a latitude degree, which is computed by dividing the circumference by 360.
    */
   private static final double EARTH_CIRCUMFERENCE_METERS = 4.0E7;
}
