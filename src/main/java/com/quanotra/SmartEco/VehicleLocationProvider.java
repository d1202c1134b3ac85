/*
 * Adapts an EML LocationProvider to the map's IVehicleLocationProvider. getCurrent prefers the
 * provider's interpolated position and falls back to the GPS listener's last position and heading
 * when the provider reports an invalid location.
 */
package com.quanotra.SmartEco;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.UI.Viewport.Map.IVehicleLocationProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.mutable.MutableEnum;

public final class VehicleLocationProvider implements IVehicleLocationProvider
{
  private final LocationProvider mLocationProvider;
  private final GPSLocationListener mLocationListener;
  
  public VehicleLocationProvider(final LocationProvider locationProvider,
      final GPSLocationListener locationListener)
  {
    Assert.assertNotNull(locationProvider);
    Assert.assertNotNull(locationListener);
    mLocationProvider = locationProvider;
    mLocationListener = locationListener;
  }
  
  @Override
  public IVehicleLocationProvider.Result getCurrent()
  {
    MutableEnum validity = new MutableEnum();
    final MovingPos mLocation = mLocationProvider.getInterpolatedPos(validity);
    // Headings are converted from degrees to float radians, so 90 becomes about 1.5708. The third
    // argument is true only for CURRENT_LOCATION, so the listener fallback is always marked not
    // current.
    return  (validity.mValue != LocationProvider.Validity.INVALID_LOCATION)
            ? new Result(
                mLocation.mGeographicCoord, 
                (float)Math.toRadians(mLocation.mHeadingDegrees),
                validity.mValue == LocationProvider.Validity.CURRENT_LOCATION)
            : new Result(
                mLocationListener.getMostRecentPosition(), 
                (float)Math.toRadians(mLocationListener.getMostRecentHeading()), false);
  }
}
