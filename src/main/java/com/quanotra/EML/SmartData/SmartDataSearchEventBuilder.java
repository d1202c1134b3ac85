/*
 * Front for a native search event builder, reached through an int handle. Callers supply category
 * codes as a List of Integer, a keyword and a location reference, then call recordEvent, and these
 * calls, retain, release and isSameAs are all native.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

import java.util.List;

public final class SmartDataSearchEventBuilder implements ReferenceCountable {

    private static native void initIDs();

    static {
        // Class initialization calls initIDs once, before any builder is created.
        initIDs();
    }

    /**
     * Native handle; Java writes it only in the private constructor and in finalize, which zeroes
     * it.
     */
    private int mNativeID;

    //Do not create, use EML nativeConstructor() instead to get SmartDataSearchEventBuilder instance
    private SmartDataSearchEventBuilder(int nativeID) {
        this.mNativeID = nativeID;
    }

    protected void finalize() {
        // Checked while mNativeID still refers to the native object, since the following line
        // clears it.
        checkRelease();
        mNativeID = 0;
    }

    public SmartDataSearchEventBuilder(Engine e) {
        nativeConstructor(e);
    }

    private native void nativeConstructor(Engine e);

    /**
     * Populate the Search attributes
     */

    public native void setSearchCategory(List<Integer> categories);
    public native void setSearchKeyword(String strKeyword);
    public native void setSearchLocationReference(SmartDataAttributeTypes.SearchLocationReferences locationRef);

    /**
     * Record event via SmartDataSearchEvent SmartLink Server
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

    public native boolean isSameAs(SmartDataSearchEventBuilder searchEvtBuilder);
}
