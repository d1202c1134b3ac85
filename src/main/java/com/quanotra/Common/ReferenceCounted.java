package com.quanotra.Common;

import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The count starts at 1, so the creator already holds one reference and must not call retain() for
 * it.
 */
public abstract class ReferenceCounted implements ReferenceCountable
{
    // == Methods not intended to be overriden by sub-classes ==

    @Override
    public void retain()
    {
        // Checked first so that a fully released object cannot be revived.
        checkRetained();
        mRetainCount.incrementAndGet();
    }

    @Override
    public void release()
    {
        checkRetained();

        // fullyReleased runs only on the step from 1 to 0. Any later call throws from
        // checkRetained.
        if (mRetainCount.decrementAndGet() == 0)
        {
            fullyReleased();
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // Only logs the leak. Finalization never calls release or fullyReleased.
            if (mRetainCount.get() > 0)
            {
                Log.e(LOG_TAG, "Object was not released: " + toString());
            }
        }
        finally
        {
            super.finalize();
        }
    }

    public void logRefCount()
    {
        Log.d(LOG_TAG, toString() + " retain count = " + mRetainCount.get());
    }
    // == Methods intended for use only by sub-classes ==

    // Called once the retain count drops to zero; sub-classes release
    // their resources here
    protected abstract void fullyReleased();

    // == Methods private to this class ==

    void checkRetained()
    {
        // A count of zero or below means fullyReleased has already run.
        if (mRetainCount.get() <= 0)
        {
            throw new IllegalStateException("Attempt to use a ReferenceCounted object with retain count of " + mRetainCount.get());
        }
    }

    // == Data members ==

    private static final String LOG_TAG = "ReferenceCounted";
    private static final boolean DUMP_STACK_ON_LEAK = false;

    private final List<String> mCreationStackTrace = null;

    private final AtomicInteger mRetainCount = new AtomicInteger(1);
}
