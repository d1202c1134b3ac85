/*
 * Links to a native square-interaction event builder through an int handle. Callers set a square
 * id, a provider id and a SmartDataAttributeTypes.SquareInteractions value, then call recordEvent,
 * and each of these, together with retain, release and isSameAs, is implemented natively.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataSquareInteractionEventBuilder implements ReferenceCountable {

    private static native void initIDs();

    static {
        // Runs once when the class loads, before any builder exists or any other native method is
        // called.
        initIDs();
    }

    /**
     * Native handle; in Java only the private constructor assigns it and finalize sets it back to
     * 0.
     */
    private int mNativeID;

    //Do not create, use EML nativeConstructor() instead to get SmartDataSquareInteractionEventBuilder instance
    private SmartDataSquareInteractionEventBuilder(int nativeID) {
        this.mNativeID = nativeID;
    }

    protected void finalize() {
        // Runs first so checkRelease acts on the handle before it is zeroed.
        checkRelease();
        mNativeID = 0;
    }

    public SmartDataSquareInteractionEventBuilder(Engine e) {
        // Only forwards to nativeConstructor, with no Java assignment of mNativeID here.
        nativeConstructor(e);
    }

    private native void nativeConstructor(Engine e);

    /**
     * Populate the SquareInteraction attributes
     */

    public native void setBuilderSquareId(String squareId);
    public native void setBuilderProviderId(String providerId);
    public native void setBuilderSquareInteraction(SmartDataAttributeTypes.SquareInteractions squareInteraction);

    /**
     * Record event via SmartDataSquareInteractionEvent SmartLink Server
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

    public native boolean isSameAs(SmartDataSquareInteractionEventBuilder infiSquareInteractionEvtBuilder);
}
