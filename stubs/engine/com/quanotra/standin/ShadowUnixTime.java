/*
 * Stand-in for the native engine (libEML): UnixTime. Holds the OS time stamp it was made with
 * (milliseconds since 1970) and returns it.
 */
package com.quanotra.standin;

import com.quanotra.Common.UnixTime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UnixTime.class)
public class ShadowUnixTime
{
    private long mTimestamp;

    @Implementation
    protected void nativeConstructor(long osTime)
    {
        mTimestamp = osTime;
    }

    @Implementation
    protected long getTimestamp()
    {
        return mTimestamp;
    }
}
