/*
 * Holds a distance and a time to destination as public fields. Native constructors set up each
 * instance, and the private overload takes a Void and an int handle.
 */
package com.quanotra.EML.Navigation;

public final class DestinationEstimate {

    static {
        initIDs();
    }

    public DestinationEstimate() {
        nativeConstructor();
    }

    private DestinationEstimate(Void jniShare, int nid) {
        nativeConstructor(jniShare, nid);
    }

    private static native void initIDs();

    private native void nativeConstructor();

    private native void nativeConstructor(Void jniShare, int nid);

    public long mDistanceToDestination;

    public long mTimeToDestination;

}
