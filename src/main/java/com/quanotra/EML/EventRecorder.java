/*
 * Native-backed event recorder held by an integer id with no Java logic: publishing, device
 * creation and the configuration setters all pass straight to native code, and initIDs runs once
 * when the class is initialized.
 */
package com.quanotra.EML;

import com.quanotra.EML.Searching.QuareRexConfig;

public final class EventRecorder {

    private int mNativeID;

    private EventRecorder(int nID) {
        mNativeID = nID;
    }

    private static native void initIDs();

    public native boolean isSameAs(EventRecorder b);
    public native void publishEvents();
    public native void createDevice();
    public native void setMaxSpoolSize(long size);
    public native void setSoftwareVersion(String softwareVersion);
    public native void setQuareRexConfig(QuareRexConfig config);

    static {
        initIDs();
    }

}
