/*
 * Stand-in for the native engine (libEML): PersistentSharedRoute. Holds what it was made with
 * (waypoints, their flags, sequence number, completed waypoints, preset) and the id and
 * modification time that ShadowDistributedRouteManager gives it when it shares it.
 */
package com.quanotra.standin;

import com.quanotra.Common.UnixTime;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(PersistentSharedRoute.class)
public class ShadowPersistentSharedRoute
{
    List<Location> mWaypoints;
    List<Integer> mFlags;
    int mSequence, mCompleted;
    RouteUserPreferences.Preset mPreset;
    String mUUID = "";
    long mModified;

    public static ShadowPersistentSharedRoute of(PersistentSharedRoute route)
    {
        return (ShadowPersistentSharedRoute) Shadow.extract(route);
    }

    @Implementation
    protected static PersistentSharedRoute create(List<Location> waypoints, List<Integer> waypointFlags, int sequenceNumber,
            int completedWaypoints, RouteUserPreferences.Preset preset)
    {
        PersistentSharedRoute route = ShadowEngine.create(PersistentSharedRoute.class);
        ShadowPersistentSharedRoute shadow = of(route);
        shadow.mWaypoints = new ArrayList<Location>(waypoints);
        shadow.mFlags = new ArrayList<Integer>(waypointFlags);
        shadow.mSequence = sequenceNumber;
        shadow.mCompleted = completedWaypoints;
        shadow.mPreset = preset;
        return route;
    }

    @Implementation
    protected List<Location> getWaypoints()
    {
        return new ArrayList<Location>(mWaypoints);
    }

    @Implementation
    protected List<Integer> getWaypointFlags()
    {
        return new ArrayList<Integer>(mFlags);
    }

    @Implementation
    protected int getSequenceNumber()
    {
        return mSequence;
    }

    @Implementation
    protected int getCompletedWaypoints()
    {
        return mCompleted;
    }

    @Implementation
    protected RouteUserPreferences.Preset getPreset()
    {
        return mPreset;
    }

    @Implementation
    protected long getModificationTimestampInMilis()
    {
        return mModified;
    }

    @Implementation
    protected void setModificationTimestamp(UnixTime modificationTimestamp)
    {
        mModified = modificationTimestamp.getTimestamp();
    }
}
