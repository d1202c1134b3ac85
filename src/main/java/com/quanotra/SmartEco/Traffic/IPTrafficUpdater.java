/*
 * Runs one background thread that repeatedly sends the most recent valid position to the traffic
 * manager, then sleeps according to the returned status: five minutes after success, ten seconds
 * after an error or missing location, and a doubling back-off after no communication. The
 * constructor starts the thread and destroy stops it, both under a lock so at most one task exists
 * at a time. An atomic running flag tells the loop to exit, and interrupting the thread cuts a
 * sleep short so the next update runs at once.
 */
package com.quanotra.SmartEco.Traffic;

import android.content.Context;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically requests traffic updates for the most recent location on a background thread.
 */
public class IPTrafficUpdater
{
    private static final String TAG = IPTrafficUpdater.class.getSimpleName();

    private final long INTERVAL_MS = 1000 * 60 * 5;  // 5 minutes between runs
    private final long MIN_NO_COMMUNICATION_RETRY_MS = 1000 * 10;     // 10 seconds
    private final long MAX_NO_COMMUNICATION_RETRY_MS = 1000 * 60 * 5; // 5 minutes
    private final long ERROR_RETRY_INTERVAL_MS = 1000 * 10;  // 10 seconds

    private final TrafficManager mTrafficManager;
    private final LocationProvider mLocationProvider;

    // Traffic updates happen in TrafficManager, which can take a little while.
    // we'll schedule those updates on a background thread.
    private final Object mUpdateTaskLock = new Object();
    /**
     * Non-null only between start and stop, and guarded by mUpdateTaskLock.
     */
    private UpdateTask mUpdateTask;
    private final AtomicBoolean mUpdateTaskRunning = new AtomicBoolean(false);

    // How long to wait between failures. This will grow exponentially up to MAX_NO_COMMUNICATION_RETRY_MS,
    // through doubling and capping, and then be reset on success.
    private long mBackOffInterval = MIN_NO_COMMUNICATION_RETRY_MS;

    public IPTrafficUpdater(
            Context context,
            TrafficManager trafficManager,
            LocationProvider locationProvider)
    {
        mTrafficManager = trafficManager;
        mLocationProvider = locationProvider;

        // Updates begin as soon as the object is constructed, so no separate start call is needed.
        startUpdatesTask();
    }

    public void destroy()
    {
        stopUpdatesTask();
    }

    private void startUpdatesTask()
    {
        synchronized (mUpdateTaskLock)
        {
            if (mUpdateTask == null)
            {
                mUpdateTask = new UpdateTask();
                mUpdateTaskRunning.set(true);
                mUpdateTask.start();
            }
        }
    }

    private void stopUpdatesTask()
    {
        synchronized (mUpdateTaskLock)
        {
            if (mUpdateTask != null)
            {
                // Cleared before interrupting, because the loop otherwise treats an interrupt as a
                // request to update now.
                mUpdateTaskRunning.set(false);
                mUpdateTask.cancel();
                try
                {
                    // Waits for the thread to leave run, so the back-off reset below cannot be
                    // overwritten by the loop.
                    mUpdateTask.join();
                }
                catch (InterruptedException e)
                {
                    Logger.e(TAG, "Waiting for update task to finish", e);
                }
                mUpdateTask = null;
                mBackOffInterval = MIN_NO_COMMUNICATION_RETRY_MS;
            }
        }
    }

    public void startUpdateImmediately()
    {
        UpdateTask task = mUpdateTask;
        if (task != null)
        {
            // The interrupt wakes a sleep in the loop, and the catch then falls through to the
            // next iteration, which updates immediately.
            task.interrupt();
        }
    }

    private class UpdateTask extends Thread
    {
        /** {@inheritDoc} */
        @Override
        public void run()
        {
            setName(TAG);
            Engine.checkJNIThreadInit();

            while (true)
            {
                try
                {
                    // Checked at the top of every iteration, including right after an interrupt
                    // ends a sleep.
                    if (!mUpdateTaskRunning.get())
                    {
                        break;
                    }

                    // Send the most recent location to TrafficManager,
                    // and lets see what happens...
                    TrafficManager.UpdateStatus result;

                    MovingPos mostRecentPos = mLocationProvider.getMostRecentPos();
                    // A missing or invalid position is handled like an update error, so it is
                    // retried after ten seconds.
                    if (mostRecentPos == null || !mostRecentPos.isValid())
                    {
                        result = TrafficManager.UpdateStatus.TRAFFIC_UPDATE_ERROR;
                        Logger.v(TAG, "No location, will retry later");
                    }
                    else
                    {
                        GeographicCoord mostRecentLocation = mLocationProvider.getMostRecentPos().mGeographicCoord;

                        result = mTrafficManager.update(mostRecentLocation);
                        Logger.v(TAG, "Traffic updated with result " + result);
                    }

                    // Checked again because the update can take a while, and a stop during it must
                    // not be followed by a sleep.
                    if (!mUpdateTaskRunning.get())
                    {
                        break;
                    }

                    switch (result)
                    {
                        case TRAFFIC_UPDATE_SUCCESS:
                            // Success - try again in 5 minutes, and reset the back-off period.
                            sleep(INTERVAL_MS);
                            // Reached only when the full sleep completes, so an interrupted sleep
                            // skips the reset.
                            mBackOffInterval = MIN_NO_COMMUNICATION_RETRY_MS;
                            break;

                        case TRAFFIC_UPDATE_ERROR:
                            // Some unspecified error - lets try again in 10 secs
                            sleep(ERROR_RETRY_INTERVAL_MS);
                            break;

                        case TRAFFIC_UPDATE_NO_COMMUNICATION:
                            // No communication - wait a bit and try again.
                            sleep(mBackOffInterval);
                            // Each sleep uses the current value and then doubles it: 10, 20, 40,
                            // 80 and 160 seconds, then 300 because 320 is capped, and 300 after
                            // that.
                            mBackOffInterval = Math.min(mBackOffInterval * 2, MAX_NO_COMMUNICATION_RETRY_MS);
                            break;
                    }
                }
                catch (InterruptedException e)
                {
                    // The interrupt is swallowed and the loop returns to the running check; if
                    // still running, a new update starts without waiting.
                    Logger.v(TAG, "Thread has been woken up");
                }
            }

            mUpdateTaskRunning.set(false);
        }

        public void cancel()
        {
            // Asks the traffic manager to abandon any update in progress before the interrupt
            // wakes a sleeping thread.
            mTrafficManager.cancelUpdate();
            interrupt();
        }
    }
}
