/*
 * Stand-in for the native engine (libEML): DistributedRouteManager and the native side of its
 * delegate's and listener's NativeAdapters. There is no server: the manager keeps the shared route
 * and whether it participates (state: not participating; participating without a route to follow,
 * inactive; with one, active). startNewRoute, arrive and completeRoute give the route a new
 * sequence number, have the delegate persist it and send it to the group as a datagram
 * ("com.quanotra.SmartGPS.MapsafeObjects": id, sequence number, completed waypoints, preset, then
 * each waypoint's flag and serialized location). A received datagram of another route goes to the
 * listener as a new route, a later one of the same route as an update (and is persisted); while
 * the app is in the background they wait for the foreground, and the listener hears of them.
 */
package com.quanotra.standin;

import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.DistributedRoute.DistributedRouteState;
import com.quanotra.EML.DistributedRoute.IDistributedRouteListener;
import com.quanotra.EML.DistributedRoute.IDistributedRouteManagerDelegate;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.LocationSerialization;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(DistributedRouteManager.class)
public class ShadowDistributedRouteManager
{
    private static final String DATAGRAM_TYPE = "com.quanotra.SmartGPS.MapsafeObjects";

    /** The native side of a listener: the listener it calls. */
    @Implements(IDistributedRouteListener.NativeAdapter.class)
    public static class ShadowListenerAdapter
    {
        private IDistributedRouteListener mListener;

        @Implementation
        protected void __constructor__(IDistributedRouteListener listener)
        {
            mListener = listener;
        }
    }

    /** The native side of a delegate: the delegate it calls. */
    @Implements(IDistributedRouteManagerDelegate.NativeAdapter.class)
    public static class ShadowDelegateAdapter
    {
        private IDistributedRouteManagerDelegate mDelegate;

        @Implementation
        protected void __constructor__(IDistributedRouteManagerDelegate delegate)
        {
            mDelegate = delegate;
        }
    }

    private IDistributedRouteManagerDelegate mDelegate;
    private IDistributedRouteListener mListener;
    private PersistentSharedRoute mRoute;
    private boolean mParticipating;
    private boolean mForeground = true;
    private final List<Runnable> mPending = new ArrayList<Runnable>();

    @Implementation
    protected void nativeConstructor(IDistributedRouteManagerDelegate.NativeAdapter delegate,
            IDistributedRouteListener.NativeAdapter listener, LocationResolver resolver,
            DistributedRouteManager.DeviceType deviceType, PersistentSharedRoute sharedRoute, boolean isParticipating)
    {
        mDelegate = ((ShadowDelegateAdapter) Shadow.extract(delegate)).mDelegate;
        mListener = ((ShadowListenerAdapter) Shadow.extract(listener)).mListener;
        mRoute = sharedRoute;
        mParticipating = isParticipating;
    }

    private DistributedRouteState state()
    {
        if (!mParticipating)
        {
            return DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING;
        }
        ShadowPersistentSharedRoute route = mRoute == null ? null : ShadowPersistentSharedRoute.of(mRoute);
        return route != null && route.mCompleted < route.mWaypoints.size() ? DistributedRouteState.DISTRIBUTED_ROUTE_STATE_ACTIVE
                : DistributedRouteState.DISTRIBUTED_ROUTE_STATE_INACTIVE;
    }

    /** A new sequence number and time for the route; persisted and sent to the group. */
    private void share()
    {
        ShadowPersistentSharedRoute route = ShadowPersistentSharedRoute.of(mRoute);
        route.mSequence++;
        route.mModified = System.currentTimeMillis();
        mDelegate.setPersistentSharedRoute(mRoute);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeUTF(route.mUUID);
            out.writeInt(route.mSequence);
            out.writeInt(route.mCompleted);
            out.writeUTF(route.mPreset.name());
            out.writeInt(route.mWaypoints.size());
            for (int i = 0; i < route.mWaypoints.size(); i++)
            {
                out.writeInt(route.mFlags.get(i));
                byte[] location = LocationSerialization.serialize(route.mWaypoints.get(i));
                out.writeInt(location.length);
                out.write(location);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        mDelegate.sendDatagram(DATAGRAM_TYPE, bytes.toByteArray());
    }

    /** A shared route from a datagram, or null. */
    private static PersistentSharedRoute read(byte[] data)
    {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)))
        {
            String uuid = in.readUTF();
            int sequence = in.readInt();
            int completed = in.readInt();
            RouteUserPreferences.Preset preset = RouteUserPreferences.Preset.valueOf(in.readUTF());
            List<Location> waypoints = new ArrayList<Location>();
            List<Integer> flags = new ArrayList<Integer>();
            for (int i = in.readInt(); i > 0; i--)
            {
                flags.add(in.readInt());
                byte[] location = new byte[in.readInt()];
                in.readFully(location);
                waypoints.add(ShadowLocationSerialization.read(location, 0, location.length));
            }
            PersistentSharedRoute route = PersistentSharedRoute.create(waypoints, flags, sequence, completed, preset);
            ShadowPersistentSharedRoute.of(route).mUUID = uuid;
            return route;
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /** Now in the foreground, later in the background. */
    private synchronized void deliver(Runnable event)
    {
        if (mForeground)
        {
            event.run();
        }
        else
        {
            mPending.add(event);
            mListener.onPendingEventsWhileOnBackground();
        }
    }

    @Implementation
    protected synchronized void participate(boolean participate)
    {
        mParticipating = participate;
        mListener.onStateChange(state());
    }

    @Implementation
    protected synchronized void startNewRoute(PersistentSharedRoute sharedRoute)
    {
        mRoute = sharedRoute;
        ShadowPersistentSharedRoute.of(mRoute).mUUID = UUID.randomUUID().toString();
        mParticipating = true;
        share();
        mListener.onStateChange(state());
    }

    @Implementation
    protected synchronized void arrive()
    {
        if (mRoute != null)
        {
            ShadowPersistentSharedRoute route = ShadowPersistentSharedRoute.of(mRoute);
            route.mCompleted = Math.min(route.mCompleted + 1, route.mWaypoints.size());
            share();
        }
    }

    @Implementation
    protected synchronized void completeRoute()
    {
        if (mRoute != null)
        {
            ShadowPersistentSharedRoute.of(mRoute).mCompleted = ShadowPersistentSharedRoute.of(mRoute).mWaypoints.size();
            share();
            mListener.onStateChange(state());
        }
    }

    @Implementation
    protected synchronized void distributedRouteDatagramReceived(byte[] data)
    {
        final PersistentSharedRoute received = data == null ? null : read(data);
        if (received == null)
        {
            return;
        }
        ShadowPersistentSharedRoute route = ShadowPersistentSharedRoute.of(received);
        boolean isNew = mRoute == null || !ShadowPersistentSharedRoute.of(mRoute).mUUID.equals(route.mUUID);
        if (!isNew && route.mSequence <= ShadowPersistentSharedRoute.of(mRoute).mSequence)
        {
            return;
        }
        mRoute = received;
        mDelegate.setPersistentSharedRoute(received);
        deliver(isNew ? () -> mListener.onNewPersistentSharedRoute(received)
                : () -> mListener.onUpdatedPersistentSharedRoute(received));
    }

    @Implementation
    protected synchronized void setIsApplicationOnForeground(boolean isForeground)
    {
        mForeground = isForeground;
        if (isForeground)
        {
            for (Runnable event : mPending)
            {
                event.run();
            }
            mPending.clear();
        }
    }
}
