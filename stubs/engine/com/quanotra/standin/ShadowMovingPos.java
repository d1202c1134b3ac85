/*
 * Stand-in for the native engine (libEML): MovingPos. Its public fields carry the position; the
 * stand-in keeps whether the position it was filled with is valid.
 */
package com.quanotra.standin;

import com.quanotra.Common.MovingPos;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MovingPos.class)
public class ShadowMovingPos
{
    boolean mValid;

    @Implementation
    protected boolean isValid()
    {
        return mValid;
    }
}
