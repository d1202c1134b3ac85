/*
 * Pairs a geographic position with a one-line text description for use as a search origin. The
 * Location constructor takes the position from the location and builds the description from its
 * address, joined into one line. fromCurrentLocation returns null when there is no GPS fix.
 * Otherwise it resolves the fix to a Location, builds the object from it, and releases the
 * Location and then the GPS fix in nested finally blocks, so both are released even if resolving
 * or building throws.
 */
package com.melvera.SmartGPS.Search;

import com.melvera.SmartGPS.Util.AddressFormatter;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;

public class SearchPositionAndDescription
{
	private final GeographicCoord mPosition;
	private final String mDescription;

	public SearchPositionAndDescription(Location location)
	{
		this(location.getPosition(), new AddressFormatter(location).getCombinedLine());
	}
	
	public SearchPositionAndDescription(GeographicCoord position, String description)
	{
		mPosition = position;
		mDescription = description;
	}

	public static SearchPositionAndDescription fromCurrentLocation(Engine engine)
	{
		SearchPositionAndDescription startLocation;
		GPSLocation gpsLocation = engine.getLocationProvider().getLocation();
		if (gpsLocation == null)
		{
			startLocation = null;
		}
		else
		{
			try
			{
				Location location = engine.getLocationResolver().resolveLocation(gpsLocation);
				try
				{
					startLocation = new SearchPositionAndDescription(location);
				}
				finally
				{
					location.release();
				}
			}
			finally
			{
				gpsLocation.release();
			}
		}
		return startLocation;
	}
	
	public GeographicCoord getPosition()
	{
		return mPosition;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
}
