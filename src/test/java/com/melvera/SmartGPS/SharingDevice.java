/*
 * Plays a second device in a shared route without a network. A DistributedRouteManager is built
 * over two NativeAdapters, one bound to the delegate and one to this listener. Its outgoing
 * datagrams collect in mSent for the test to read, and each listener callback keeps only the
 * latest value it was given.
 */
package com.melvera.SmartGPS;

import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.DistributedRoute.DistributedRouteState;
import com.quanotra.EML.DistributedRoute.IDistributedRouteListener;
import com.quanotra.EML.DistributedRoute.IDistributedRouteManagerDelegate;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * Another device's end of a shared route, for the tests: its own distributed route manager, whose
 * datagrams its delegate keeps, and what its listener hears.
 */
class SharingDevice implements IDistributedRouteListener {
    /**
     * Datagrams in send order; the member each one was addressed to is dropped.
     */
    final List<byte[]> mSent = new ArrayList<byte[]>();
    final IDistributedRouteManagerDelegate mDelegate = new IDistributedRouteManagerDelegate() {
        // Inside the anonymous delegate, this is the delegate, so this adapter is bound to it and
        // not to the SharingDevice.
        final NativeAdapter mAdapter = new NativeAdapter(this);
        public NativeAdapter getNativeAdapter() { return mAdapter; }
        public boolean sendDatagram(String member, byte[] data) { return mSent.add(data); }
        public void setPersistentSharedRoute(PersistentSharedRoute route) { }
    };
    final NativeAdapter mAdapter = new NativeAdapter(this);
    /**
     * Declared after mDelegate and mAdapter because field initialisers run in textual order;
     * declared earlier, both would still be null here.
     */
    final DistributedRouteManager mManager = new DistributedRouteManager(mDelegate.getNativeAdapter(), mAdapter, null,
            DistributedRouteManager.DeviceType.DeviceTypeMobile, null, false);
    DistributedRouteState mState;
    PersistentSharedRoute mNewRoute;
    PersistentSharedRoute mUpdated;

    public NativeAdapter getNativeAdapter() { return mAdapter; }
    public void onStateChange(DistributedRouteState state) { mState = state; }
    public void onNewPersistentSharedRoute(PersistentSharedRoute route) { mNewRoute = route; }
    public void onUpdatedPersistentSharedRoute(PersistentSharedRoute route) { mUpdated = route; }
    public void onPendingEventsWhileOnBackground() { }
}
