package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;

/**
 * Source of the vehicle's position and heading.
 */
public interface IVehicleLocationProvider
{

   /**
    * @brief Holds the result of getCurrent().
    */
   public final class Result
   {

      /**
    * Constructs a Result instance.
    */
      public Result( GeographicCoord position, float heading, boolean isCurrent )
      {
         mPosition = position;
         mHeading = heading;
         // mIsCurrent separates a live fix from the last-known position and heading returned when
         // none is available.
         mIsCurrent = isCurrent;
      }

      public final GeographicCoord mPosition;
      public final float mHeading;
      public final boolean mIsCurrent;
   }

   /**
    * @brief Gets the current position and heading, or the last-known position and heading if it is currently not available.
    */
   Result getCurrent();
}
