/*
 * Connects the native distributed route manager to the Bluetooth proxy datagram transport.
 * Outgoing datagrams from sendDatagram go through the controller. Incoming shared routes and proxy
 * connection events are forwarded to the manager, which is registered after construction through
 * setDistributedRouteManager. Events that arrive before a manager is set are dropped. The manager
 * field is guarded by this object's monitor: each callback copies it under the lock and calls the
 * manager outside the lock. Persisting a shared route runs on an AsyncTask that holds a retained
 * reference to the route until it finishes.
 */
package com.quanotra.SmartEco.DistributedRoute;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;

import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.DistributedRoute.IDistributedRouteManagerDelegate;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.BTProxyService.BTProxyServiceDatagramController;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Delegate of <code>DistributedRouteManager</code>.
 * Implements <code>IDistributedRouteManagerDelegate</code> interface.
 * This is the application part of the interface. It sends datagrams through the
 * BT proxy service and passes received shared routes up to the distributed route manager.
 *
 */
public class DistributedRouteManagerDelegate implements IDistributedRouteManagerDelegate {

    final private static String TAG = "DistributedRouteManagerDelegate";

    /**
     * Created in the constructor with both listeners below, so every send result and incoming
     * datagram for this delegate arrives through those listeners.
     */
    private final BTProxyServiceDatagramController mBTServiceDatagramController;

    /**
     * DistributedRouteManager that can be initialised after this delegate.
     * Needs to synchronize thread locks.
     * Used for passing up datagrams received.
     */
    private DistributedRouteManager mDistributedRouteManager;

    /**
     * NativeAdapter that is initialised in the constructor (before this object can be used)
     * and destroy when this DistributedRouteManagerDelegate is destroyed.
     * This provides an interface so the native part can make
     * calls that this delegate implements.
     */
    private final NativeAdapter mNativeAdapter;

    /**
     * Datagram controller result listener
     */
    private final BTProxyServiceDatagramController.SendDatagramResultListener mDatagramResultListener = new BTProxyServiceDatagramController.SendDatagramResultListener(){

        // Every failure callback only logs; none of them change the manager's smart-connect state.
        @Override
        public void invalidRequest(Context context) {
            Logger.e(TAG, "Failed to send datagram. Invalid request");
        }

        @Override
        public void linkAppNotInstalled(Context context) {
            Logger.e(TAG, "Failed to send datagram. No btproxyservice installed");
        }

        @Override
        public void linkServiceNotStarted(Context context) {
            Logger.e(TAG, "Failed to send datagram. No btproxyservice started");
        }

        @Override
        public void notConnected(Context context) {
            Logger.e(TAG, "Failed to send datagram. Not connected");
        }

        @Override
        public void noBluetooth(Context context) {
            Logger.e(TAG, "Failed to send datagram. No bluetooth.");
        }

        @Override
        public void rejected(Context context) {
            Logger.e(TAG, "Failed to send datagram. Rejected by remote side");
        }

        @Override
        public void succeeded(Context context) {
            DistributedRouteManager manager;
            // The reference is copied under the lock and the manager is called after the lock is
            // released, so this object's monitor is never held during a manager call.
            synchronized(DistributedRouteManagerDelegate.this){
                manager = mDistributedRouteManager;
            }
            // A successful send marks smart-connect as up; before a manager is registered, nothing
            // is updated.
            if(manager != null)
                manager.setSmartConnectUp(true);
        }

    };
    /**
     * Datagrams received listener.
     */
    private final BTProxyServiceDatagramController.IncomingDatagramListener mIncommingDatagramListener = new BTProxyServiceDatagramController.IncomingDatagramListener(){

        @Override
        public void receivedLocation(Context context,
                ISearchResult locationReceived) {
            // Received locations are only logged and not forwarded.
            Logger.w(TAG,"Received search result/ location");
        }

        @Override
        public void receivedSharedRoute(Context context,
                byte[] sharedRouteReceived) {
            Logger.w(TAG,"Received shared route");
            DistributedRouteManager manager;
            synchronized(DistributedRouteManagerDelegate.this){
                manager = mDistributedRouteManager;
            }
            if(manager != null)
            {
                // The link is marked up before the payload is handed over, because receiving data
                // shows that the remote side is reachable.
                manager.setSmartConnectUp(true);
                manager.distributedRouteDatagramReceived(sharedRouteReceived);
            }
        }

        @Override
        public void proxyConnected() {
            Logger.w(TAG,"proxy service connected with remote side");
            DistributedRouteManager manager;
            synchronized(DistributedRouteManagerDelegate.this){
                manager = mDistributedRouteManager;
            }
            if(manager != null)
                manager.setSmartConnectUp(true);
        }

        @Override
        public void proxyDisconnected() {
            Logger.w(TAG,"proxy service disconnected from the remote side");
            DistributedRouteManager manager;
            synchronized(DistributedRouteManagerDelegate.this){
                manager = mDistributedRouteManager;
            }
            // Disconnection from the remote side is the only event that sets smart-connect down.
            if(manager != null)
                manager.setSmartConnectUp(false);
        }

    };

    public DistributedRouteManagerDelegate(final Context context, String proxyServiceToConnect, Class<? extends Service> localBTProxyServiceClass) {

        // The check runs before anything is created, so a null context leaves no controller or
        // adapter behind.
        if (context == null)
        {
            throw new IllegalArgumentException("Context for DistributedRouteManagerDelegate cannot be null");
        }
        // The two listener fields are initialised before the constructor body runs, so they are
        // non-null when passed here.
        mBTServiceDatagramController = new BTProxyServiceDatagramController(context, mDatagramResultListener, mIncommingDatagramListener, proxyServiceToConnect, localBTProxyServiceClass);
        // The adapter receives this delegate so that calls from the native side reach the methods
        // implemented here.
        mNativeAdapter = new NativeAdapter(this);
    }

    /**
     *
     * @param whoToNotifyAboutDatagrams DistributedRouteManager that will receive datagram callbacks.
     */
    public void setDistributedRouteManager(DistributedRouteManager whoToNotifyAboutDatagrams) {
        // This uses the same monitor the listeners lock on, so a callback sees either the old
        // manager or the new one. Passing null stops forwarding.
        synchronized(this){
            mDistributedRouteManager = whoToNotifyAboutDatagrams;
        }
    }

    /**
     * Tears down the controller and then the adapter. The manager reference is not cleared here.
     */
    public void destroy()
    {
        mBTServiceDatagramController.destroy();
        mNativeAdapter.destroy();
    }

    @Override
    public void setPersistentSharedRoute(final PersistentSharedRoute persistentSharedRoute)
    {
        final PersistentSharedRoute route = persistentSharedRoute;
        // The data store is looked up on the calling thread; only the write happens in the
        // background.
        final DataStore dataStore = EngineManager.getEngineManager().getDataStore();
        AsyncTask<Void, Void, Void> setOnBackgroundThread = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    Logger.d(TAG, "Set persistent shared route: sequence = " + route.getSequenceNumber());
                    DistributedRouteUtils.setPersistentSharedRouteInDataStore(route, dataStore);
                }
                finally
                {
                    // The release in finally balances the retain taken before execute and runs
                    // even if storing throws.
                    route.release();
                }
                return null;
            }
        };

        // Keep the route alive until the background task has released it
        route.retain();
        // execute returns at once and the write happens later, so the caller gets no result or
        // error from storing.
        setOnBackgroundThread.execute();
     }


    @Override
    public boolean sendDatagram(final String datagramId, final byte[] payload) {
        // Always returns true, because delivery is asynchronous; the real outcome arrives later
        // through mDatagramResultListener.
        mBTServiceDatagramController.sendToRemoteBTProxyService(datagramId, payload);
        return true;
    }

    @Override
    public NativeAdapter getNativeAdapter() {
        return mNativeAdapter;
    }

}
