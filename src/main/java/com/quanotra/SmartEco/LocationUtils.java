package com.quanotra.SmartEco;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.mutable.MutableEnum;

import java.util.TimeZone;

/**
 * Miscellaneous location related utilities. 
 */
public class LocationUtils
{
  static TimeZone gCurrentTimeZone = null;

  /**
   * Retrieve geographic coordinate for the current location.
   * @return Geographic current coordinates.
   */
  public static GeographicCoord getCurrentGeographicCoord()
  {
    Engine engine = EngineManager.getEngineManager().getEngine();
    MovingPos  currentLocation = engine.getLocationProvider().getMostRecentPos();
    // No validity check is made here, unlike in getCityNameForCurrentLocation.
    return currentLocation.mGeographicCoord;
  }

  /**
   * Resolves the city name for the current location.
   * @return City name for the current location, or null if the location is invalid.
   */
  public static String getCityNameForCurrentLocation()
  {
    MutableEnum validity = new MutableEnum();
    Engine engine = EngineManager.getEngineManager().getEngine();
    // getLocation reports the fix state through validity as a side output.
    GPSLocation currentGPSLocation = engine.getLocationProvider().getLocation(validity);
    String cityName = null;
    try
    {
      // The resolver is asked only for a valid location; otherwise the result stays null.
      if (validity.mValue != LocationProvider.Validity.INVALID_LOCATION)
      {
        Location currentLocation = engine.getLocationResolver().resolveLocation(currentGPSLocation);
        cityName = currentLocation.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CITY);
        currentLocation.release();
      }
    }
    finally
    {
      // The GPS location is released on every path, including when resolving throws.
      currentGPSLocation.release();
    }
    return cityName;
  }
}
