package com.quanotra.EML.DistributedRoute;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

/**
 * Provides distribution of a route across a group of devices.
 */
public final class DistributedRouteManager implements ReferenceCountable {

    /**
     * Handle to the native manager. Every instance method below acts through it.
     */
    private int mNativeID;

    static {
        // One-time native setup for the class. It runs before any constructor.
        initIDs();
    }

    /**
     * Wraps an existing native id, skipping both nativeConstructor overloads.
     */
    private DistributedRouteManager(int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * The id is cleared only after checkRelease has seen it.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    /**
     * Creates a distributed route manager.
     * 
     * @param delegate
     *            the delegate instance
     * @param listener
     *            the listener instance
     * @param resolver
     *            a location resolver
     * @param deviceType
     *            the type of device (e.g. mobile or PND)
     */

    public DistributedRouteManager(IDistributedRouteManagerDelegate.NativeAdapter delegate,
            IDistributedRouteListener.NativeAdapter listener,
            LocationResolver resolver, DistributedRouteManager.DeviceType deviceType) {
        // Uses the four-argument native overload. The shared route and participation state are
        // left to the native side.
        nativeConstructor(delegate, listener, resolver, deviceType);
    }

    /**
     * Creates a distributed route manager.
     * 
     * This is an overloaded constructor that differs from the above by the
     * capability to set the participation state and an initial persistent
     * shared route.
     * 
     * @param delegate
     *            the delegate instance
     * @param listener
     *            the listener instance
     * @param resolver
     *            a location resolver
     * @param deviceType
     *            the type of device (e.g. mobile or PND)
     * @param sharedRoute
     *            the shared route
     * @param isParticipating
     *            the instance's participation state
     */

    public DistributedRouteManager(IDistributedRouteManagerDelegate.NativeAdapter delegate,
            IDistributedRouteListener.NativeAdapter listener,
            LocationResolver resolver, DistributedRouteManager.DeviceType deviceType,
            PersistentSharedRoute sharedRoute, boolean isParticipating) {
        // Uses the six-argument native overload, which also sets the initial shared route and
        // participation state.
        nativeConstructor(delegate, listener, resolver, deviceType, sharedRoute, isParticipating);
    }

    private native void checkRelease();

    /**
     * Static, so it can be read before any manager exists.
     */
    public static native String getDistributedRouteDatagramType();

    private static native void initIDs();

    private native void nativeConstructor(IDistributedRouteManagerDelegate.NativeAdapter delegate,
            IDistributedRouteListener.NativeAdapter listener,
            LocationResolver resolver, DistributedRouteManager.DeviceType deviceType);

    /**
     * Must keep the same parameter order as the public six-argument constructor, which calls it
     * positionally.
     */
    private native void nativeConstructor(IDistributedRouteManagerDelegate.NativeAdapter delegate,
            IDistributedRouteListener.NativeAdapter listener,
            LocationResolver resolver, DistributedRouteManager.DeviceType deviceType,
            PersistentSharedRoute sharedRoute, boolean isParticipating);

    public native void arrive();

    public native void completeRoute();

    /**
     * The raw received bytes are passed straight through, with no length or null check in Java.
     */
    public native void distributedRouteDatagramReceived(byte[] data);

    public native boolean isSameAs(DistributedRouteManager other);

    @Override
    public native void logRefCount();

    /**
     * The participation state set here can also be given at construction time through the
     * six-argument constructor.
     */
    public native void participate(boolean participate);

    public native void persistentSharedRouteObjectChanged(PersistentSharedRoute sharedRoute);

    /**
     * distanceToBack is an int passed as given, with no range check in Java.
     */
    public native void prependWaypoint(Location location, int distanceToBack);

    @Override
    public native void release();

    @Override
    public native void retain();

    public native void setAuthenticationTokens(String apiToken, String disToken);

    /**
     * The listener interface asks for this call when the app returns to the foreground, so that
     * events pending from the background are handled.
     */
    public native void setIsApplicationOnForeground(boolean isForeground);

    public native void setSmartConnectUp(boolean isSmartConnectUp);

    public native void startNewRoute(PersistentSharedRoute sharedRoute);

    public native void updateRoute(PersistentSharedRoute sharedRoute);

    /**
     * Passed to both constructors to tell the native side which kind of device this is.
     */
    public enum DeviceType {
        DeviceTypeMobile, //  iPhone, Android, iPad etc
        DeviceTypePND //  PND dongles
    }

}
