package com.quanotra.EML.Searching;

//-------------------------------------------------------------------------------------------------
public final class ScheduledSearch implements IScheduledSearch {


    static {
        // Runs at class load, before any native method of this class can be called.
        initIDs();
    }


    /*
     * Public Methods
     */


    /**
     * Cancel this request.
     */
    public native void cancel();

    /**
     * Get status of this request.
     * @return status of this request.
     */
    public native ScheduledSearch.Status getStatus();

    /**
     * Request that this search runs in the foreground.
     */
    public native void setForeground();

    /**
     * Specify whether or not the request should be executed in the foreground or background.
     * @param foreground Whether or not to execute this request in the foreground.
     */
    public native void setForeground(boolean foreground);
    
    public native boolean isSameAs(ScheduledSearch searchScheduler);
    
    public native void retain();
    public native void release();
    public native void logRefCount();
    
    /*
     * Private Methods
     */
    

    @Override
    protected void finalize() {
        // checkRelease runs while mNativeID still names the native object; super.finalize is not
        // called.
        checkRelease();
        mNativeID = 0;
    }

    /**
     * Private: instances are created from native code.
     */
    private
    ScheduledSearch(int nativeID) {
        mNativeID = nativeID;
    }
    
    private static native void initIDs();  /* this is called from Java static setup. */
    
    /*
     * Fields
     */       
    
    private int mNativeID;
    
    private native void checkRelease();
    
    
    /**
     * Hides IScheduledSearch.Status inside this class; getStatus returns this type, as the
     * interface declares.
     */
    public enum Status {
        UNKNOWN,
        INITIALISED,
        RUNNING,
        PAUSED,
        CANCELLED,
        FINISHED,
    }
}
