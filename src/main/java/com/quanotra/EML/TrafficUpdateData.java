/*
 * Plain holder for a traffic update's date, connection flag and UTC time stamp; both constructors
 * defer to native overloads, and isValid is a native check.
 */
package com.quanotra.EML;

public final class TrafficUpdateData
{
    public int day;
    public int year;
    public int month;
    public boolean withConnection;
    public int UTCTimeStamp;

    private native void nativeConstructor();
    private native void nativeConstructor(Void dummy, int context);
    public native boolean isValid();

	static {
		initIDs();
	}

    private static native void initIDs();

    public TrafficUpdateData()
    {
        nativeConstructor();
    }

    private TrafficUpdateData(Void dummy, int context)
    {
        nativeConstructor(dummy, context);
    }

}
