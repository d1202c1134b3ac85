/*
 * Wraps a native route-optimize event builder behind an int handle, and every setter, recordEvent
 * and ReferenceCountable call is a native method. Callers set the route-optimized text and the
 * trip size, then call recordEvent.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataRouteOptimizeEventBuilder implements ReferenceCountable {

    private static native void initIDs();

    static {
        // Runs once at class load, so initIDs completes before any instance exists or any other
        // native method runs.
        initIDs();
    }

    /**
     * Native handle, assigned in Java only by the private constructor and reset to 0 in finalize.
     */
    private int mNativeID;

    //Do not create, use EML nativeConstructor() instead to get SmartDataRouteOptimizeEventBuilder instance
    private SmartDataRouteOptimizeEventBuilder(int nativeID) {
        this.mNativeID = nativeID;
    }

    protected void finalize() {
        // checkRelease runs before the reset, while mNativeID still holds the live handle.
        checkRelease();
        mNativeID = 0;
    }

    public SmartDataRouteOptimizeEventBuilder(Engine e) {
        nativeConstructor(e);
    }

    private native void nativeConstructor(Engine e);

    /**
     * Populate the Route Optimize attributes
     */

    public native void setBuilderRouteOptimized(String routeOptimized);
    public native void setBuilderRouteTripSize(int tripSize);

    /**
     * Record event via SmartDataRouteOptimizeEvent SmartLink Server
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

    public native boolean isSameAs(SmartDataRouteOptimizeEventBuilder fiRouteOptimizeEvtBuilder);
}
