/*
 * Turns a Rolodex automatically and reports user interactions with it. A Handler posts a
 * self-reposting runnable that rolls the Rolodex forward every 8 seconds. The listener records
 * taps and user-started rolls as square-interaction events and pushes the next automatic roll
 * further away when the user acts. The owner drives the timer with pause, resume and destroy.
 */
package com.melvera.SmartGPS.Squares;

import android.os.Handler;

import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.SmartData.RecordSmartDataEvent;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.RolodexListener;
import com.quanotra.SmartEco.Util.Logger;

public final class RolodexFlipController {

    /**
     * Delay in milliseconds between automatic rolls. User actions post the next roll at multiples
     * of this value.
     */
    private final static int UPDATE_TIME = 8000;

    /**
     * The no-argument Handler posts to the looper of the thread that builds this controller, so
     * the rolls run on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mFlipper =  new Runnable() {
        @Override
        public void run() {
            mRolodex.roll(true);
            // After each roll the runnable reposts itself, so the rolls continue until its
            // callbacks are removed.
            mHandler.postDelayed(mFlipper, UPDATE_TIME);
        }
    };

    private final Rolodex mRolodex;

    private final RolodexListener mRolodexListener = new RolodexListener() {

        @Override
        public void onTap(final int index) {
            RecordSmartDataEvent.recordSquareInteractionEvent(
                EngineManager.getEngineManager().getEngine(),
                    mRolodex.getName(), getProviderNameForIndex(index), RolodexMotion.TAP);
        }

        @Override
        public void onRollStarted(final int index, final boolean byUser, final RolodexMotion rolodexMotion) {
            if (byUser) {
                // This only counts as a square interaction if initiated by the user.
                RecordSmartDataEvent.recordSquareInteractionEvent(
                    EngineManager.getEngineManager().getEngine(),
                        mRolodex.getName(), getProviderNameForIndex(index), rolodexMotion);
                // Removing the pending flip before posting again keeps only one chain of rolls.
                // Without it a second chain would start and rolls would come twice as often.
                mHandler.removeCallbacks(mFlipper);
                // After a user roll, the next automatic roll waits 16 seconds instead of 8.
                mHandler.postDelayed(mFlipper, UPDATE_TIME * 2);
            }
        }

        @Override
        public void onInteractionStarted() {
            if (mRolodex != null) {
                mHandler.removeCallbacks(mFlipper);
                // Once the user starts interacting, automatic rolling waits 32 seconds.
                mHandler.postDelayed(mFlipper, UPDATE_TIME * 4);
            }
        }

        @Override
        public void onRollCompleted(final int name, final boolean auto) {
            // Nothing to do
        }

    };

    public RolodexFlipController(final Rolodex rolodex) {
        assert (rolodex != null);
        mRolodex = rolodex;
        mRolodex.addListener(mRolodexListener);
        // The first automatic roll comes 8 seconds after construction, with no call to resume
        // needed.
        mHandler.postDelayed(mFlipper, UPDATE_TIME);
    }

    public void destroy() {
        mRolodex.removeListener(mRolodexListener);
        mHandler.removeCallbacks(mFlipper);
    }

    public void resume() {
        mHandler.removeCallbacks(mFlipper);
        // resume rolls once at once and then every 8 seconds, and clears any pending roll first so
        // two chains never run.
        mHandler.post(mFlipper);
    }

    public void pause() {
        mHandler.removeCallbacks(mFlipper);
    }

    /**
     * Gives the name used in interaction events: a provider name for a search item, or the point
     * type's string for a local data point. It returns null for a negative index or a null item,
     * and it logs other item types and returns null for them.
     */
    private String getProviderNameForIndex(final int index) {
        String rval = null;
        if (index >= 0) {
            final Object o = mRolodex.getAdapter().getItem(index);
            if (o != null) {
                try {
                    if (o instanceof SearchDataPoint) {
                        rval = ((SearchDataPoint)o).getProviderName();
                    } else if (o instanceof LocalDataPointManager.LocalDataPoint) {
                        rval = ((LocalDataPointManager.LocalDataPoint)o).getDataPointType().toString();
                    } else {
                        Logger.e("RolodexFlipController", "Unknown type of data point: " + o.toString());
                    }
                } finally {
                    ((LocalDataPointManager.LocalDataPoint)o).release();
                }
            }
        }
        return rval;
    }

}
