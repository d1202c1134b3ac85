/*
 * Java side of a native route-preset-changed event builder, linked to it by an int handle. Callers
 * pass a SmartDataAttributeTypes.RoutePresets value to the setter and then call recordEvent, and
 * all of the work, including reference counting, happens in native methods.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataRoutePresetChangedEventBuilder implements ReferenceCountable {

    private static native void initIDs();

    static {
        // Class loading calls initIDs once, ahead of any instance or other native call.
        initIDs();
    }

    /**
     * Handle of the native builder; Java sets it only in the private constructor and clears it to
     * 0 in finalize.
     */
    private int mNativeID;

    //Do not create, use EML nativeConstructor() instead to get SmartDataRoutePresetChangedEventBuilder instance
    private SmartDataRoutePresetChangedEventBuilder(int nativeID) {
        this.mNativeID = nativeID;
    }

    protected void finalize() {
        // The check happens first so it still sees the handle before it is zeroed.
        checkRelease();
        mNativeID = 0;
    }

    public SmartDataRoutePresetChangedEventBuilder(Engine e) {
        nativeConstructor(e);
    }

    private native void nativeConstructor(Engine e);

    /**
     * Populate the RoutePreset attributes
     */

    public native void setBuilderCurrentRoutePreset(SmartDataAttributeTypes.RoutePresets routePreset);

    /**
     * Record event via SmartDataRoutePresetChangedEvent SmartLink Server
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

    public native boolean isSameAs(SmartDataRoutePresetChangedEventBuilder fiRoutePresetChgEvtBuilder);
}
