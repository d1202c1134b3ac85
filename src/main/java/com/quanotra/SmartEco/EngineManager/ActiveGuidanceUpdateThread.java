/*
 * Runs a background loop that, about once a second while enabled, asks the engine's active
 * guidance manager to update, reads the guidance state, records a location breadcrumb and
 * broadcasts a local intent when a via point or the destination is reached. The loop and the
 * control methods setRunning and askToExit share one monitor: the controls change a flag and call
 * notifyAll, which wakes the loop from its timed or open-ended wait. The engine is fetched through
 * EngineManager on every update, so updates do nothing while no engine exists and are skipped
 * while the manager reports an engine error.
 */
package com.quanotra.SmartEco.EngineManager;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.SmartData.SmartDataAttributeTypes;
import com.quanotra.SmartEco.SmartData.RecordSmartDataEvent;
import com.quanotra.mutable.MutableEnum;

/**
 * Thread designed for updating routing and guidance information during navigation.
 */
public class ActiveGuidanceUpdateThread extends Thread
{
    /**
     * Action of the local broadcast sent on each update whose guidance state is a reached via
     * point or destination; the intent carries no extras.
     */
    public static final String INTENT_ACTIVE_ROUTE_POINT_REACHED = "com.quanotra.SmartEco.EngineManager.ActiveRouteUpdateThread.INTENT_ACTIVE_ROUTE_POINT_REACHED";
    
    private static final long UPDATE_INTERVAL = 1000; // 1 second
    private static final int BREADCRUMB_INTERVAL = 1; // Every update
    private final Context mContext;
    private boolean mRunning = true;
    private boolean mExiting = false;
    /**
     * The first update is due one interval after construction, not after start().
     */
    private long mNextTime = SystemClock.uptimeMillis() + UPDATE_INTERVAL;
    /**
     * Counts updates down to the next breadcrumb; with an interval of 1 it reaches zero on every
     * update.
     */
    private int mNextBreadcrumbCountdown;

    public ActiveGuidanceUpdateThread(final Context context)
    {
	super("UpdateActiveRoute");
	
	mContext = context;
	mNextBreadcrumbCountdown = BREADCRUMB_INTERVAL;
    }
    

    @Override
    public synchronized void run()
    {
	Engine.checkJNIThreadInit();
	
        while (!mExiting)
        {
            long timeNow = SystemClock.uptimeMillis();

            long timeToWait;
            // When paused, the loop waits with no timeout until notifyAll; on resume mNextTime is
            // usually already past, so an update runs at once.
            if (mRunning)
            	timeToWait = mNextTime - timeNow;
            else
            	timeToWait = Long.MAX_VALUE;

            if (timeToWait <= 0)
            {
               	runUpdate();
            	// The interval is measured from the start of the update: with timeNow at 10000 and
            	// a 300 ms update, the next one is due at 11000, 700 ms after this one ends.
            	mNextTime = timeNow + UPDATE_INTERVAL;
            }
            else
            {
                try
                {
                    // notifyAll wakes this early and the loop recomputes the wait; interrupts and
                    // other exceptions are swallowed, so only askToExit ends the loop.
                    wait(timeToWait);
                }
                catch (Exception e)
                {
                }
            }
        }
    }


    public synchronized void askToExit()
    {
        mExiting = true;
        notifyAll();
    }


	public synchronized void setRunning(boolean running)
	{
		mRunning = running;
		notifyAll();
	}


	private void runUpdate()
	{
		EngineManager engineManager = EngineManager.getEngineManager();
        if (null != engineManager)
        {
            try
			{
				Engine engine = engineManager.getEngine();
                if (engine != null) 
                {
	                ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
	                if (activeGuidanceManager != null)
	                {
	                	activeGuidanceManager.update();
	                	// The info object is released in the finally block even if reading it
	                	// throws.
	                	ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
	                	try
	                	{
	                		activeGuidanceManager.getGuidanceInfo(guidanceInfo);
	                		
	                		if (--mNextBreadcrumbCountdown <= 0)
	                		{
	                			// Any state other than STATE_INACTIVE is recorded as being on
	                			// route.
	                			sendBreadcrumb(engine, guidanceInfo.getState() != ActiveGuidanceManager.State.STATE_INACTIVE);
	                			mNextBreadcrumbCountdown = BREADCRUMB_INTERVAL;
	                		}
	                		
	                		switch (guidanceInfo.getState())
	                		{
	                		// Both reached states send the same intent, and it is sent again on
	                		// each update for as long as the state stays reached.
	                		case STATE_VIA_POINT_REACHED:
	                		case STATE_DESTINATION_REACHED:
	                			// Announce if we reach destination or a via point
	                			Intent intent = new Intent(INTENT_ACTIVE_ROUTE_POINT_REACHED);
	                			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	                			break;
	                			
	                		default:
	                			break;
	                		}
	                		
	                	}
	                	finally
	                	{
	                		guidanceInfo.release();
	                	}
	                }
                }
			}
			catch (EngineException e)
			{
				// Engine initialisation failed
			}
        }
	}


	private void sendBreadcrumb(Engine engine, boolean onRoute)
	{
		LocationProvider locationProvider = engine.getLocationProvider();

		double speed = locationProvider.getMeanSpeed(1);

		// Heading stays 0 when there is no interpolated location or it has no heading.
		double heading = 0;
    	GPSLocation locationInfo = locationProvider.getInterpolatedLocation();
    	try
    	{
    		if (locationInfo != null && locationInfo.hasHeading())
    		{
	    		heading = locationInfo.getHeading();
    		}
    	}
    	finally
    	{
    		// The location is released even if hasHeading or getHeading throws.
    		if (locationInfo != null)
    		{
	    		locationInfo.release();
    		}
    	}
    	
		MutableEnum unit = new MutableEnum();
		int speedLimit = locationProvider.lookupSpeedLimit(unit);
		// The values 0 and 255 pass through unchanged; other mph limits become km/h, e.g. 30 mph
		// gives round(48.27) = 48, and other units are not converted.
		if (speedLimit != 0 && speedLimit != 255 && (LocationProvider.SpeedUnit) unit.mValue == LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR)
		{
			// Convert miles/hour to km/h
			speedLimit = (int)Math.round(speedLimit * 1.609);
		}

		SmartDataAttributeTypes.RoadTypes roadType = locationProvider.getRoadType();
		
		RecordSmartDataEvent.recordBreadcrumbEvent(engine, speed, heading, speedLimit, roadType, onRoute);
	}
}
