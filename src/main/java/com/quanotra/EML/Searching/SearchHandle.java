/*
 * Handle to one search built by SearchFactory. It can be run stepwise with executeStep, which
 * reports a SearchProgress on each call, all at once with executeSynchronously, or through
 * scheduleToRun, which returns a ScheduledSearch.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

public final class SearchHandle implements ReferenceCountable
{
    private int mNativeID;

    private SearchHandle(final int nativeID) {mNativeID = nativeID;}
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    public native SearchProgress executeStep();
    public native SearchResultList executeSynchronously();
    public native float getSearchDistanceInMetres();
    public native SearchResultList getResultList();
    public native boolean isSameAs(final SearchHandle other);
    public native void release();
    public native void retain();
    public native void logRefCount();
    /**
     * A null listener throws NullPointerException here, before native code is reached. Only the
     * listener's NativeAdapter crosses into the private native overload, and wait_for_results
     * passes through unchanged.
     */
    public ScheduledSearch scheduleToRun(final ISearchProgressListener listener, final boolean wait_for_results)
    {
        final ISearchProgressListener.NativeAdapter adapter = listener.getNativeAdapter();
        return scheduleToRun(adapter, wait_for_results);
    }

    private native void checkRelease();
    private native ScheduledSearch scheduleToRun(final ISearchProgressListener.NativeAdapter adapter, final boolean wait_for_results);

    private static native void initIDs();
    static {initIDs();}
}
