/*
 * Polls the engine's active guidance every 500 ms on the main looper and mirrors it onto a
 * GuidanceBar. Each poll copies engine data into one reused GuidanceInfo. When the state differs
 * from the last one seen, every GuidanceStateListener is told, and an internal listener redraws
 * the bar for that state. While the state stays STATE_NORMAL, the poll either advances the bar to
 * a new instruction or only refreshes its distance. destroy stops the polling and releases the
 * shared GuidanceInfo.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;

import com.melvera.SmartGPS.Widget.GuidanceBar;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.mutable.MutableLong;

import java.util.HashSet;
import java.util.Set;

/**
 * Controller for the <code>GuidanceBar</code> component.
 */
public final class GuidanceController 
{
    
    public interface GuidanceStateListener 
    {
		public void onGuidanceStateChanged(State newState);
	}
    
	// Delay in milliseconds between guidance bar updates.
    private static final long TIMER_DURATION = 500;
    
    // Maximum time between two instructions for showing the later one as a future instruction.
    private static final long FUTUREINSTRUCTION_MAX_TIME = 25; 
    
    private final Context mContext;
	private final Handler mHandler;
	private final GuidanceBar mGuidanceBar;
	/**
	 * Filled in place by each poll and read by every drawing method, so its contents always
	 * reflect the latest poll.
	 */
	private final ActiveGuidanceManager.GuidanceInfo mGuidanceInfo;
    private final Set<GuidanceStateListener> mGuidanceStateListeners = new HashSet<GuidanceStateListener>();
	/**
	 * Starts as inactive, so listeners are called only once a poll reports a different state. An
	 * engine that is already inactive produces no first callback.
	 */
	private State mCurrentGuidanceState;
	
    /**
     * One past the instruction last shown as current. For example, if the next instruction is 3,
     * this holds 4, and a poll reporting 4 or more advances the bar.
     */
    private long mFutureInstructionIx;
    /**
     * Defaults to false. It gates the third slot, which shows the instruction two past the current
     * one.
     */
    private boolean mShowNextFutureInstruction;
	
	public GuidanceController(Context context, GuidanceBar guidanceBar) 
	{
        mContext = context;
        mGuidanceBar = guidanceBar;
		// Bound to the main looper, so the poll, listener callbacks and bar updates all run on the
		// main thread.
		mHandler = new Handler(context.getMainLooper());
		mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
		mCurrentGuidanceState = State.STATE_INACTIVE;

		// Registered like any outside listener. The set is a HashSet, so the order in which it
		// runs relative to other listeners is not defined.
		addListener(new GuidanceStateListener() 
		{
			@Override
			public void onGuidanceStateChanged(State newState) {
				switch (newState) 
				{
				case STATE_INACTIVE:
					mGuidanceBar.reset();
					updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_APP_NAME);
					break;

				case STATE_CALCULATING:
					mGuidanceBar.reset();
					updateGuidanceBar(R.drawable.adp_global_launcher_icon,
							R.string.ID_ROUTE_CALCULATING_ROUTE);
					break;

				// These states leave the bar as it already is.
				case STATE_VIA_POINT_REACHED:
				case STATE_DESTINATION_REACHED:
				case STATE_LEFT_ROUTE:
					break;

				case STATE_PAUSED:
					mGuidanceBar.reset();
					updateGuidanceBar(R.drawable.adp_guidancecontroller_pause_icon,
							R.string.ID_NAVIGATION_ROUTE_PAUSED);
					break;

				case STATE_NORMAL: 
				{
					// A next-instruction index of 0 is shown as instruction 1. The polling task
					// uses the same rule, so both compare alike against mFutureInstructionIx.
					final long instructionIx = mGuidanceInfo.getNextInstructionIx() == 0 ? 1 : mGuidanceInfo.getNextInstructionIx();
                    mFutureInstructionIx = instructionIx+1;
					GuidanceInstruction nextInstruction = mGuidanceInfo.getInstruction(instructionIx);
					try 
					{
						mGuidanceBar.reset();
						mGuidanceBar.setText(GuidanceUtility.getInstructionString(mContext, nextInstruction));
                        mGuidanceBar.updateInstruction(0, GuidanceUtility.getInstructionTurnIcon(nextInstruction, GuidanceUtility.TurnIconGroup.LARGE), getDistanceString(instructionIx, false));
					}
					
					finally 
					{
						// Released in finally, so the instruction is freed even if drawing throws.
						nextInstruction.release();
					}
					addFutureTurns(instructionIx, mGuidanceInfo.getInstructionCount());
				}
					break;

				case STATE_LOCATION_UNKNOWN:
					int messageId;
					// Picks the message according to whether the GPS provider is switched on in
					// system settings.
					if (Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(), LocationManager.GPS_PROVIDER)) 
					{
						// GPS is enabled, but the location is unknown.
						messageId = R.string.ID_ROUTE_NOGPS;
					} 
					else 
					{
						// GPS is disabled.
						messageId = R.string.ID_ROUTE_GPS_DISABLED;
					}

					mGuidanceBar.reset();
					updateGuidanceBar(R.drawable.adp_guidancecontroller_nogps_icon, messageId);

					break;

				case STATE_UTURN_REQUIRED:
					mGuidanceBar.reset();
					updateGuidanceBar(R.drawable.adp_guidanceutility_uturnleftbig_icon,
							R.string.ID_ROUTE_UTURN);
					break;

				case STATE_BACK_ON_TRACK:
					mGuidanceBar.reset();
					updateGuidanceBar(R.drawable.adp_global_launcher_icon,
							R.string.ID_ROUTE_BACKONTRACK);
					break;

				case STATE_TRAFFIC_DETOUR:
					// Special text for traffic detours
					mGuidanceBar.reset();
					updateGuidanceBar(R.drawable.adp_global_launcher_icon,
							R.string.ID_ROUTE_TRAFFICDETOUR);
					break;

				default:
					mGuidanceBar.reset();
					updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_APP_NAME);
				}
			}
		});

		// Starts the loop. Each run of mUpdateTask posts itself again.
		mHandler.post(mUpdateTask);
	}
    
    public void addListener(GuidanceStateListener listener) 
    {
        mGuidanceStateListeners.add(listener);
    }

    public void removeListener(GuidanceStateListener listener) 
    {
        mGuidanceStateListeners.remove(listener);
    }
	
	public void destroy() 
	{
		// Passing null removes every pending post, including mUpdateTask, so no later poll touches
		// mGuidanceInfo after it is released below.
		mHandler.removeCallbacksAndMessages(null);
		mGuidanceStateListeners.clear();
		mGuidanceInfo.release();
	}
    
    public void enableNextFutureInstruction(boolean enable)
    {
        mShowNextFutureInstruction = enable;
    }
	
    private void updateGuidanceBar(int iconId, int stringId) 
    {
        mGuidanceBar.setIcon(iconId);
        mGuidanceBar.setText(stringId);
        // Null clears the distance shown by the previous instruction.
        mGuidanceBar.setDistanceText(null);
    }
    
    /**
     * Returns the distance to the given instruction. With the flag set, it subtracts the distance
     * to the previous one to give the segment length: for example, 1200 to instruction 5 minus 800
     * to instruction 4 gives 400. The MutableLong holders are reused as out-parameters for both
     * calls.
     */
    private String getDistanceString(long instructionIx, boolean getFromPreviousToCurrent) 
    {
        MutableLong timeToNextInstruction = new MutableLong();
        MutableLong distanceToNextInstruction = new MutableLong();
        mGuidanceInfo.getTimeAndDistanceToInstruction(instructionIx,
                timeToNextInstruction, distanceToNextInstruction);
        long distance = distanceToNextInstruction.mValue;
        if (getFromPreviousToCurrent) 
        {
            mGuidanceInfo.getTimeAndDistanceToInstruction(instructionIx - 1,
                    timeToNextInstruction, distanceToNextInstruction);
            distance -= distanceToNextInstruction.mValue;
        }
        return GuidanceUtility.getDistanceText(distance) + " " + GuidanceUtility.getDistanceUnit(distance);
    }
    
    /**
     * Called when the route has reached or passed the tracked instruction. If the bar has no
     * future slot, the new current instruction is added at slot 0; otherwise advance is called.
     * Upcoming turns are then added after it.
     */
    private void instructionsUpdated(long currentInstructionIx, long instructionCount) 
    {
        GuidanceInstruction currentInstruction = mGuidanceInfo.getInstruction(currentInstructionIx);
        try 
        {
            mGuidanceBar.setFutureInstructionText(GuidanceUtility.getInstructionString(mContext, currentInstruction));

            if (!mGuidanceBar.hasFutureInstruction()) 
            {
                mGuidanceBar.addInstruction(0, GuidanceUtility.getInstructionTurnIcon(currentInstruction,
                                    GuidanceUtility.TurnIconGroup.LARGE), getDistanceString(currentInstructionIx, false));
            } 
            else 
            {
                mGuidanceBar.advance();
            }
            addFutureTurns(currentInstructionIx, instructionCount);

        } 
        
        finally 
        {
            currentInstruction.release();
        }
    }

    /**
     * The Runnable task to periodically update the guidance bar.
     */
    private final Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Every link from the engine manager down to the guidance manager and location
            // provider must exist. Otherwise the poll only reschedules itself.
            if ((EngineManager.getEngineManager() != null) && (EngineManager.getEngineManager().getEngine() != null) && (EngineManager.getEngineManager().getEngine().getActiveGuidanceManager() != null) && (EngineManager.getEngineManager().getEngine().getLocationProvider() != null)) {
                final ActiveGuidanceManager guidanceManager = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager();
                
                try {
                    guidanceManager.getGuidanceInfo(mGuidanceInfo);
                    // A state change takes priority. Re-entering STATE_NORMAL is redrawn entirely
                    // by the internal listener, not by the advance path below.
                    if (mCurrentGuidanceState != mGuidanceInfo.getState()) {
                        mCurrentGuidanceState = mGuidanceInfo.getState();
                        for (GuidanceStateListener listener : mGuidanceStateListeners) 
                        {
                    		listener.onGuidanceStateChanged(mCurrentGuidanceState);							
                        }
                        
                    } else if (mCurrentGuidanceState == State.STATE_NORMAL) {
                        final long instructionIx = mGuidanceInfo.getNextInstructionIx() == 0 ? 1 : mGuidanceInfo.getNextInstructionIx();
                        
                        // Keeps the guidance bar in sync with the current instruction:
                        // advance when the route has passed the tracked instruction,
                        // otherwise only refresh the distance.
                        if (instructionIx >= mFutureInstructionIx) 
                        {
                            mFutureInstructionIx = instructionIx + 1;
                            instructionsUpdated(instructionIx, mGuidanceInfo.getInstructionCount());
                        } 
                        else 
                        {
                            mGuidanceBar.setDistanceText(getDistanceString(instructionIx, false));
                        }
                    }
                    
                } 
                
                finally 
                {
                    // Reschedules in finally, so the next poll is posted before any exception
                    // leaves run.
                    mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
                }
                
            } 
            else 
            {
                mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
            }
            
        }
    };
	
	
	/**
     * Adds future turns to the guidance bar.
     * 
     * @param fromIx The index of the current instruction.
     * @param count The total number of instructions in the route.
     */
    private void addFutureTurns(long fromIx, long count) 
    {
        // Needs instruction fromIx + 1 to be below count and close enough in time. For example,
        // with fromIx 3 and count 5, slot 1 may show instruction 4, but slot 2 needs count above
        // 5, so it is skipped.
        if ((count > fromIx + 1) && (showFutureInstruction(fromIx + 1))) 
        {
            // Slot 1 is added only when empty, while slot 2 is added on every call that passes its
            // checks.
            if (!mGuidanceBar.hasFutureInstruction()) 
            {
                GuidanceInstruction futureInstruction = mGuidanceInfo.getInstruction(fromIx + 1);
                try 
                {
                    mGuidanceBar.addInstruction(1, GuidanceUtility.getInstructionTurnIcon(futureInstruction, GuidanceUtility.TurnIconGroup.LARGE),
                            getDistanceString((fromIx + 1), true));
                } 
                finally 
                {
                    futureInstruction.release();
                }
            }
            // The third slot is also subject to the time check, measured from the instruction just
            // before it.
            if (mShowNextFutureInstruction && (count > fromIx + 2) && showFutureInstruction(fromIx + 2)) 
            {
                GuidanceInstruction nextFutureInstruction = mGuidanceInfo.getInstruction(fromIx + 2);
                try {
                    mGuidanceBar.addInstruction(2, GuidanceUtility.getInstructionTurnIcon(nextFutureInstruction, GuidanceUtility.TurnIconGroup.LARGE),
                            getDistanceString((fromIx + 2), true));
                } 
                finally 
                {
                    if (nextFutureInstruction != null) 
                    {
                        nextFutureInstruction.release();
                    }
                }
            }
        }
    }
    
    /**
     * True when the time to the given instruction exceeds the time to the one before it by at most
     * FUTUREINSTRUCTION_MAX_TIME. For example, times of 100 and 120 differ by 20, and 20 ≤ 25, so
     * it is shown.
     */
    private boolean showFutureInstruction(long fromIx) 
    {
        MutableLong timeToNextInstruction = new MutableLong();
        MutableLong distanceToNextInstruction = new MutableLong();
        
        // Reads the earlier instruction first, because the second call overwrites the same
        // holders.
        mGuidanceInfo.getTimeAndDistanceToInstruction(fromIx - 1,
                timeToNextInstruction, distanceToNextInstruction);
        
        final long curTime = timeToNextInstruction.mValue;
        mGuidanceInfo.getTimeAndDistanceToInstruction(fromIx,
                timeToNextInstruction, distanceToNextInstruction);
        return timeToNextInstruction.mValue - curTime <= FUTUREINSTRUCTION_MAX_TIME;
    }	
	
	
}
