/*
 * Collects counters and min/max/average samples about the rolodex update loop, frame timing and
 * queue sizes, and logs them all in one report. Callers bump counters through the log methods,
 * feed queue sizes through registerQueueSizes, and bracket frames with frameUpdate, startRender
 * and endRender. reset clears everything and restarts the recording window that report uses for
 * its duration. All times come from SystemClock.uptimeMillis, so durations are in milliseconds.
 */
package com.quanotra.SmartEco.InteractivityMediator;

import android.os.SystemClock;

import com.quanotra.SmartEco.Util.Logger;

public class PerformanceStats {

    /**
     * Running summary of a stream of long samples that keeps the count, smallest, largest and sum;
     * the average is worked out only when reporting.
     */
    static class MinMaxTotal {

        private long mCount;
        private long mMin, mMax, mTotal;

        /**
         * Only the count is cleared; the stale min, max and total do no harm because the first
         * sample after this overwrites all three.
         */
        void init() {
            mCount = 0;
        }

        void accumulate(long u) {

            // The post-increment tests the old count, so the first sample seeds every field; for
            // example, samples 5, 2 and 9 give min 2, max 9, total 16 and count 3.
            if (mCount++==0){
                mMin = mMax = mTotal = u;
            } else {
                mMin = mMin > u ? u : mMin;
                mMax = mMax < u ? u : mMax;
                mTotal += u;
            }
        }

        void report(String tag, String text) {

            // Returning early here avoids dividing by a zero count.
            if (0==mCount) {
                Logger.i(tag, text + ": Count 0");
                return;
            }

            double average = (double)mTotal / (double)mCount;

            Logger.i(tag, text + ": Count " + mCount + " Min " + mMin
                    + " Max " + mMax + " Avg " + average);
        }

    }

    private static final String TAG = "PerformanceStats";
    private long mFullLoopIterations;
    private long mRoloUpdateRequests;
    private long mRoloUpdateRun;
    private long mRolodexFlips;
    private long mRolodexRolls;
    private long mRoloUpdateRemoved;
    private long mUserRolodexRolls;
    private long mFrameDelayExpired;
    private long mRolodexUpdateFound;
    private long mNumRollsRequestedButNotDone;
    private final MinMaxTotal mFrameIntervalStats = new MinMaxTotal();
    private final MinMaxTotal mRenderTimeStats = new MinMaxTotal();

    private final MinMaxTotal mDelayedRoloQueueSize = new MinMaxTotal();
    private final MinMaxTotal mPendingRoloQueueSize = new MinMaxTotal();
    private final MinMaxTotal mAllRoloQueueSize = new MinMaxTotal();
    private final MinMaxTotal mRequestedDelays = new MinMaxTotal();
    private final MinMaxTotal mSkippedDelays = new MinMaxTotal();

    /**
     * Long.MIN_VALUE marks that no timestamp exists yet, so the first frame or render is not
     * measured against a meaningless start.
     */
    private long mRenderStart = Long.MIN_VALUE;
    private long mFrameStart = Long.MIN_VALUE;
    private long mRecordStartTime;

    PerformanceStats() {
        mRecordStartTime = SystemClock.uptimeMillis();
    }

    void reset() {

        mFrameIntervalStats.init();
        mRenderTimeStats.init();

        mPendingRoloQueueSize.init();
        mDelayedRoloQueueSize.init();
        mAllRoloQueueSize.init();

        mRequestedDelays.init();
        mSkippedDelays.init();

        mRenderStart = Long.MIN_VALUE;
        mFrameStart = Long.MIN_VALUE;

        mFullLoopIterations = 0;
        mRoloUpdateRequests = 0;
        mRoloUpdateRun = 0;
        mRolodexFlips = 0;
        mRolodexRolls = 0;
        mUserRolodexRolls = 0;
        mRoloUpdateRemoved = 0;
        mRecordStartTime = SystemClock.uptimeMillis();
        mFrameDelayExpired = 0;
        mRolodexUpdateFound = 0;
        mNumRollsRequestedButNotDone = 0;
    }

    void report(String heading) {

        Logger.i(TAG, heading);

        Logger.i(TAG, "Ran " + mFullLoopIterations
                + " loop iterations, requested " + mRoloUpdateRequests
                + " rolo updates, ran " + mRoloUpdateRun
                + " rolo updates, queued then removed " + mRoloUpdateRemoved + " rolo updates");

        Logger.i(TAG, "Did " + mRolodexFlips
                + " rolodex flips, " + mRolodexRolls
                + " auto rolls, " + mUserRolodexRolls
                + " user rolls " + mNumRollsRequestedButNotDone
                + " requested but not started rolls");

        mRequestedDelays.report(TAG, "Requested delay times");
        mSkippedDelays.report(TAG, "Skipped delay times");

        Logger.i(TAG, "Frame delay expired " + mFrameDelayExpired
                + " times, rolodex queue needs update " + mRolodexUpdateFound + " times");

        mDelayedRoloQueueSize.report(TAG, "Delayed rolo queue");
        mPendingRoloQueueSize.report(TAG, "Pending rolo queue");
        mAllRoloQueueSize.report(TAG, "Total rolo queue");
        mFrameIntervalStats.report(TAG, "Frame Interval");
        mRenderTimeStats.report(TAG, "Frame Render Time");

        final long timeNow = SystemClock.uptimeMillis();

        // The uptime difference is in milliseconds, so multiplying by 0.001 gives seconds; for
        // example, 12500 ms logs as 12.5 seconds.
        Logger.i(TAG, "---- Stats recorded over " + (timeNow - mRecordStartTime) * 0.001 + " seconds");
    }

    void logFrameDelayExpired() {
        mFrameDelayExpired++;
    }

    void logRolodexUpdateFound() {
        mRolodexUpdateFound++;
    }

    void logRequestedDelay(long millis) {
        mRequestedDelays.accumulate(millis);
    }

    void logSkippedDelay(long millis) {
        mSkippedDelays.accumulate(millis);
    }

    void logUpdateLoopCompleted() {
        mFullLoopIterations++;
    }

    void logRolodexUpdateRequested() {
        mRoloUpdateRequests++;
    }

    void logRolodexUpdateHappened() {
        mRoloUpdateRun++;
    }

    void logRemovedRolodexUpdate() {
        mRoloUpdateRemoved++;
    }

    void logRolodexFlip() {
        mRolodexFlips++;
    }

    void logRolodexRoll() {
        mRolodexRolls++;
    }

    void logRolodexUserRoll() {
        mUserRolodexRolls++;
    }

    void logRolodexRollRequestedButNotStarted() {
        mNumRollsRequestedButNotDone++;
    }

    void registerQueueSizes(long delayed, long pending) {
        mDelayedRoloQueueSize.accumulate(delayed);
        mPendingRoloQueueSize.accumulate(pending);
        // The total series adds the two sizes passed in the same call; for example, 3 delayed and
        // 4 pending record 7.
        mAllRoloQueueSize.accumulate(delayed+pending);
    }

    void frameUpdate() {
        long now = SystemClock.uptimeMillis();
        // The interval runs between successive frameUpdate calls; the first call after
        // construction or reset only records a start time.
        if (Long.MIN_VALUE != mFrameStart)
            mFrameIntervalStats.accumulate(now - mFrameStart);
        mFrameStart = now;
    }

    void startRender() {
        mRenderStart = SystemClock.uptimeMillis();
    }

    /**
     * mRenderStart is not cleared here, so a second endRender without a new startRender measures
     * again from the same start.
     */
    void endRender() {

        long now = SystemClock.uptimeMillis();

        if (Long.MIN_VALUE != mRenderStart)
            mRenderTimeStats.accumulate(now - mRenderStart);
    }

}
