package com.quanotra.SmartEco.UI;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Used to share a {@link ReferenceCountable} among different activities
 */
public final class ObjectHolder<T extends ReferenceCountable> implements ReferenceCountable
{
    /**
     * The creator holds the first reference. Every accessor asserts the count is still positive,
     * so any use after the last release fails the assertion.
     */
    private int mReferenceCount = 1;
    private static final String LOG_TAG = "ObjectHolder";

    /**
     * The T object
     */
    private T mObject;

    /**
     * {@inheritDoc}
     */
    public void retain()
    {
        Assert.assertTrue(mReferenceCount > 0);
        ++mReferenceCount;
    }

    /**
     * {@inheritDoc}
     */
    public void release()
    {
        Assert.assertTrue(mReferenceCount > 0);
        --mReferenceCount;
        // At zero, the held object gets the release matching the retain from set. mObject itself
        // is left in place.
        if (mReferenceCount == 0 && mObject != null)
        {
            mObject.release();
        }
    }

    /**
     * Returns the T instance, but does not retain it.
     * @return the T instance
     */
    public T getNonRetained()
    {
        Assert.assertTrue(mReferenceCount > 0);
        return mObject;
    }

    /**
     * Returns the T object, and retains it.
     * @return the T object
     */
    public T getRetained()
    {
        Assert.assertTrue(mReferenceCount > 0);
        if (mObject != null)
        {
            // The caller owns this extra retain and must release it.
            mObject.retain();
        }
        return mObject;
    }

    /**
     * Sets the T instance, and retains it.
     * @param object the T instance
     */
    public void set(T object)
    {
        Assert.assertTrue(mReferenceCount > 0);
        // Setting the same object again changes nothing, so its retain count does not grow.
        if (object != mObject)
        {
            if (mObject != null)
            {
                mObject.release();
            }
            mObject = object;
            if (mObject != null)
            {
                mObject.retain();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void logRefCount()
    {
        Logger.d(LOG_TAG, "refCount: " + mReferenceCount);
    }
}
