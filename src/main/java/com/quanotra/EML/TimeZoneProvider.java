/*
 * Java handle to a native time-zone lookup: setPosition passes a coordinate to native code, and
 * the two queries write their results into mutable holders supplied by the caller.
 */
package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableFloat;
import com.quanotra.mutable.MutableInteger;

public final class TimeZoneProvider
{
    private static native void initIDs();

    private int mNativeID;

	static {
		initIDs();
	}


    private TimeZoneProvider(int nativeID)
    {
        mNativeID = nativeID;
    }

    public native boolean isSameAs(TimeZoneProvider a_TimeZoneProvider);

    public native void setPosition(GeographicCoord a_Coord);
    /**
     * Results go into the caller's MutableBoolean and MutableInteger, since a Java method returns
     * only one value; the boolean return value is separate from them.
     */
    public native boolean getDayLightSaving(MutableBoolean a_bEnabled_Output, MutableInteger a_Offset_Output);
    public native boolean getTimeZoneOffset(MutableFloat a_fUTCOffset_Output);

}
