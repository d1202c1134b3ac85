/*
 * Turns Android location updates into engine GPS data. Each update becomes the most recent
 * Location and is saved to the last-fix manager at most about once every 30 seconds. pushData then
 * converts it into a GPSData handed to the LocationDataReceiver. The getters read fields from the
 * most recent Location and return fixed defaults when a value is absent. The constructor seeds a
 * manual Location from the last saved fix and pushes it at once, so the receiver has a position
 * before the first real update.
 */
package com.quanotra.SmartEco.EngineManager;

import android.location.Location;
import android.os.Bundle;

import com.quanotra.Common.GPSData;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.LocationDataReceiver;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Location.LocationSourceType;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.Util.Assert;

import java.util.Date;

public final class GPSLocationListener implements WrappedLocationManager.LocationListener
{
	/**
	 * Time of the last save in whole seconds since the epoch; starting at 0 makes the first update
	 * always save.
	 */
	private long  mLastSave = 0L;
    private static final long SAVE_INTERVAL_SECONDS = 30L;
    public Location mMostRecentLocation;
    private final LastGPSFixManager mLastGPSFixManager;
    public final LocationDataReceiver mLocationDataReceiver;
    

	public GPSLocationListener(final LocationDataReceiver locationDataReceiver, final LastGPSFixManager lastGPSFixManager)
	{
		Assert.assertNotNull(locationDataReceiver);
		mLocationDataReceiver = locationDataReceiver;
		mLastGPSFixManager = lastGPSFixManager;
		
		// Without a last-fix manager, the seed keeps Location's default coordinates of 0,0.
		mMostRecentLocation = new Location("MANUAL");
		
		if (mLastGPSFixManager != null) {
			mMostRecentLocation.setLatitude(mLastGPSFixManager.getLatitude());
			mMostRecentLocation.setLongitude(mLastGPSFixManager.getLongitude());
		}
		
		// The seed has no fix time, so the current time is used and the data is not flagged as
		// replay.
		repushMostRecentData();
	}

	@Override
	public void onLocationChanged(LocationSourceType type, Location location)
	{	
		long now = System.currentTimeMillis()/1000L;
		// Save the last fix at most once per interval, or whenever the clock went backwards
		if (now - mLastSave > SAVE_INTERVAL_SECONDS || now - mLastSave < 0L) {
			mLastSave = now;
			if (mLastGPSFixManager != null)
				mLastGPSFixManager.setCoordinates(location.getLatitude(), location.getLongitude());
		}
		
		mMostRecentLocation = location;

		// A fix time of 0 is taken as replayed data, and the Date then holds the epoch itself.
		final boolean isFromReplay = location.getTime() == 0;
		pushData(new Date(location.getTime()), isFromReplay);
	}

	@Override
	public void onStatusChanged(LocationSourceType type, int status, Bundle extras)
	{
		// do nothing
	}

	public void repushMostRecentData() {
		pushData(new Date(), false);
	}

	private void pushData(Date locationTime, boolean isFromReplay)
	{
		GeographicCoord coord = getMostRecentPosition();
		
		float altitude = getMostRecentAltitude();
		
		float speed = getMostRecentSpeed();
		
		float heading = getMostRecentHeading();
		
		float horizontalAccuracy = getMostRecentHorizontalAccuracy();
		
		float hdop = getMostRecentHDOP();
		
		int numberOfSatellites = getMostRecentNumberOfSatellites();
		
		int fixQuality = getMostRecentFixQuality();

		// Fields missing from the Location arrive here as the getters' defaults.
		GPSData gpsData = new GPSData(
			coord,
			altitude,
			speed,
			heading,
			locationTime,
			horizontalAccuracy,
			hdop,
			numberOfSatellites,
			fixQuality );

		mLocationDataReceiver.setNewGPSData( gpsData, isFromReplay);
	}

	/**
	 * Builds a new coordinate on each call from the current latitude and longitude.
	 */
	public GeographicCoord getMostRecentPosition() {
		return new GeographicCoord(mMostRecentLocation.getLatitude(),
				mMostRecentLocation.getLongitude());
	}
	
	public float getMostRecentSpeed() {
		// Speed and heading fall back to 0, not -1, when absent.
		float speed = 0.0f;
		if ((mMostRecentLocation != null) && mMostRecentLocation.hasSpeed()) {
			speed = mMostRecentLocation.getSpeed();
		}
		return speed;
	}
	
	public float getMostRecentHeading() {
		float heading = 0.0f;
		if ((mMostRecentLocation != null) && mMostRecentLocation.hasBearing()) {
			heading = mMostRecentLocation.getBearing();
		}
		return heading;
	}
	
	public float getMostRecentAltitude() {
		// -1 marks altitude as unknown; a reported altitude is narrowed from double to float.
		float altitude = -1.0f;
		if ((mMostRecentLocation != null) && mMostRecentLocation.hasAltitude()) {
			altitude = (float)mMostRecentLocation.getAltitude();
		}
		return altitude;
	}
	
	public float getMostRecentHorizontalAccuracy() {
		float horizontalAccuracy = -1.0f;
		if ((mMostRecentLocation != null) && mMostRecentLocation.hasAccuracy()) {
			horizontalAccuracy = mMostRecentLocation.getAccuracy();
		}
		return horizontalAccuracy;
	}
	
	public float getMostRecentHDOP() {
		float hdop = -1.0f;
		if ( mMostRecentLocation != null && mMostRecentLocation.getExtras() != null ) {
			// Bundle.getFloat returns the -1 default when the HDOP key is missing or holds another
			// type.
			hdop = mMostRecentLocation.getExtras().getFloat( "HDOP", hdop );
		}
		return hdop;
	}
	
	public int getMostRecentNumberOfSatellites() {
		int numberOfSatellites = -1;
		if ( mMostRecentLocation != null && mMostRecentLocation.getExtras() != null) {
			// The satellite count and the fix quality below use the same default handling with
			// their own keys.
			numberOfSatellites = mMostRecentLocation.getExtras().getInt( "satellites", numberOfSatellites );
		}
		return numberOfSatellites;
	}
	
	public int getMostRecentFixQuality()
    {
        int fixQuality = -1;
        if ( mMostRecentLocation != null && mMostRecentLocation.getExtras() != null ) {
            fixQuality = mMostRecentLocation.getExtras().getInt( "FixQuality", fixQuality );
        }
        return fixQuality;
    }
}
