package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

/**
 * Java handle for a native waypoint event builder. Its single attribute records where the waypoint
 * was added from.
 */
public final class SmartDataWaypointEventBuilder implements ReferenceCountable {

    private static native void initIDs();

    static {
        initIDs();
    }

    private int mNativeID;

    //Do not create, use EML nativeConstructor() instead to get SmartDataWaypointEventBuilder instance
    private SmartDataWaypointEventBuilder(int nativeID) {
        this.mNativeID = nativeID;
    }

    /**
     * checkRelease sees the handle before mNativeID is reset to 0.
     */
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    /**
     * mNativeID is set, if at all, by nativeConstructor, not by Java code.
     */
    public SmartDataWaypointEventBuilder(Engine e) {
        nativeConstructor(e);
    }

    private native void nativeConstructor(Engine e);

    /**
     * Populate the Waypoint attributes
     */

    public native void setBuilderWaypointAddedFrom(String waypointAddedFrom);


    /**
     * Record event via SmartDataWaypointEvent SmartLink Server
     */
    public native void recordEvent();

    /**
     * ReferenceCountable interface methods
     */
    public native void logRefCount();

    @Override
    public native void retain();

    @Override
    public native void release();

    private native void checkRelease();

    public native boolean isSameAs(SmartDataWaypointEventBuilder waypointEvtBuilder);
}
