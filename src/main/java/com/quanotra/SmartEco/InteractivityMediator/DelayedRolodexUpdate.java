/*
 * Wraps a rolodex update together with its inserter and the uptime at which it becomes due, and
 * orders instances so the one due earliest sorts first.
 */
package com.quanotra.SmartEco.InteractivityMediator;

import android.os.SystemClock;

class DelayedRolodexUpdate implements Comparable<DelayedRolodexUpdate> {

    final RolodexUpdateRunnable mRunnable;
    final RolodexUpdateQueue.Inserter mInserter;
    final long mAbsoluteTime;

    DelayedRolodexUpdate(RolodexUpdateRunnable r, RolodexUpdateQueue.Inserter inserter, long timeFromNow) {

        mRunnable = r;
        mInserter = inserter;
        // The delay is turned into an absolute uptime once, here, so later sorting compares fixed
        // due times rather than the delays that remain.
        mAbsoluteTime = SystemClock.uptimeMillis() + timeFromNow;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof RolodexUpdateRunnable) && (mRunnable == (RolodexUpdateRunnable)other);
    }

    @Override
    public int compareTo(DelayedRolodexUpdate another) {
        return mAbsoluteTime<another.mAbsoluteTime? -1 : mAbsoluteTime==another.mAbsoluteTime ? 0 : 1;
    }

}
