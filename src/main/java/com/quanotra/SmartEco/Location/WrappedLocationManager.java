package com.quanotra.SmartEco.Location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide client of LocationProviderService. It binds the service, passes on the choice of
 * location source and pause/resume, and delivers the service's locations to each LocationListener
 * on the looper it registered with. Calls made before the binding completes are kept and sent, in
 * order, once it does.
 */
public final class WrappedLocationManager {
    private static final String LOG_TAG = "WrappedLocationManager";

    private static final WrappedLocationManager smSharedInstance = new WrappedLocationManager();

    public interface LocationListener {
        void onLocationChanged(LocationSourceType locationSourceType, Location location);

        void onStatusChanged(LocationSourceType locationSourceType, int status, Bundle extras);
    }

    /** One service call, kept while the service is not connected. */
    private interface Command {
        void sendTo(ILocationProviderService service) throws RemoteException;
    }

    private final Map<LocationListener, ListenerTransport> mTransports = new HashMap<LocationListener, ListenerTransport>();
    private final List<Command> mPendingCommands = new ArrayList<Command>();
    /** Null until the binding completes and again after disconnectFromService. */
    private ILocationProviderService mService;
    private ServiceConnection mConnection;

    private WrappedLocationManager() {
    }

    public static WrappedLocationManager getSharedInstance() {
        return smSharedInstance;
    }

    /**
     * Binds LocationProviderService. The last fix is stored by the engine's GPSLocationListener, so
     * lastGPSFixManager is not used here.
     */
    public void connectToService(Context context, LastGPSFixManager lastGPSFixManager) {
        final ServiceConnection connection;
        synchronized (this) {
            if (mConnection != null) {
                Logger.w(LOG_TAG, "Already connected to the location service");
                return;
            }
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    onConnected(this, ILocationProviderService.Stub.asInterface(binder));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Later calls are kept until the system connects the binding again.
                    synchronized (WrappedLocationManager.this) {
                        if (mConnection == this) {
                            mService = null;
                        }
                    }
                }
            };
            mConnection = connection;
        }
        if (!context.bindService(new Intent(context, LocationProviderService.class), connection, Context.BIND_AUTO_CREATE)) {
            Logger.e(LOG_TAG, "Cannot bind the location service");
        }
    }

    public void disconnectFromService(Context context) {
        final ServiceConnection connection;
        synchronized (this) {
            connection = mConnection;
            mConnection = null;
            mService = null;
            mPendingCommands.clear();
        }
        if (connection != null) {
            context.unbindService(connection);
        }
    }

    private synchronized void onConnected(ServiceConnection connection, ILocationProviderService service) {
        // A binding already given up by disconnectFromService is ignored.
        if (connection != mConnection) {
            return;
        }
        if (service == null) {
            Logger.e(LOG_TAG, "The location service returned no binder");
            return;
        }
        Logger.d(LOG_TAG, "Connected to the location service, sending " + mPendingCommands.size() + " kept calls");
        mService = service;
        for (Command command : mPendingCommands) {
            sendNow(command);
        }
        mPendingCommands.clear();
    }

    /**
     * Sent under this object's lock, so calls reach the service in the order they were made. The
     * service calls back only into ListenerTransport, which posts without taking this lock.
     */
    private synchronized void send(Command command) {
        if (mService == null) {
            mPendingCommands.add(command);
        } else {
            sendNow(command);
        }
    }

    private void sendNow(Command command) {
        try {
            command.sendTo(mService);
        } catch (RemoteException e) {
            Logger.e(LOG_TAG, "Location service call failed", e);
        }
    }

    public void playBackLog(final String filename) {
        send(new Command() {
            @Override
            public void sendTo(ILocationProviderService service) throws RemoteException {
                service.playBackLog(filename);
            }
        });
    }

    public void useGPSLocation() {
        send(new Command() {
            @Override
            public void sendTo(ILocationProviderService service) throws RemoteException {
                service.useGPSLocation();
            }
        });
    }

    /**
     * Pauses the location source; pauses nest, so each needs a matching resume.
     */
    public void pause() {
        send(new Command() {
            @Override
            public void sendTo(ILocationProviderService service) throws RemoteException {
                service.pause();
            }
        });
    }

    public void resume() {
        send(new Command() {
            @Override
            public void sendTo(ILocationProviderService service) throws RemoteException {
                service.resume();
            }
        });
    }

    /**
     * Registers listener for locations at most every minTime ms and minDistance metres, delivered
     * on looper. With useExternal the location that the service already holds (from before this
     * call) is delivered first; without it only new locations arrive. Registering a listener again
     * replaces its earlier registration.
     */
    public void requestLocationUpdates(final long minTime, final float minDistance,
                                       LocationListener listener, final boolean useExternal,
                                       Looper looper) {
        final ListenerTransport transport = new ListenerTransport(listener, looper);
        synchronized (this) {
            ListenerTransport previous = mTransports.put(listener, transport);
            if (previous != null) {
                removeTransport(previous);
            }
            send(new Command() {
                @Override
                public void sendTo(ILocationProviderService service) throws RemoteException {
                    if (useExternal) {
                        service.requestLastKnownLocation(transport);
                    }
                    service.requestLocationUpdates(minTime, minDistance, transport);
                }
            });
        }
    }

    public void removeUpdates(LocationListener listener) {
        synchronized (this) {
            ListenerTransport transport = mTransports.remove(listener);
            if (transport != null) {
                removeTransport(transport);
            }
        }
    }

    private void removeTransport(final ListenerTransport transport) {
        transport.mRemoved = true;
        send(new Command() {
            @Override
            public void sendTo(ILocationProviderService service) throws RemoteException {
                service.removeUpdates(transport);
            }
        });
    }

    /**
     * Carries the service's calls to one listener's looper.
     */
    private static final class ListenerTransport extends ILocationListener.Stub {
        private final LocationListener mListener;
        private final Handler mHandler;
        /**
         * The service may still deliver after removeUpdates; such locations are dropped.
         */
        private volatile boolean mRemoved;

        ListenerTransport(LocationListener listener, Looper looper) {
            mListener = listener;
            mHandler = new Handler(looper);
        }

        @Override
        public void onLocationChanged(int locationSourceType, Location location) {
            final LocationSourceType sourceType = LocationSourceType.values()[locationSourceType];
            // A copy, because some sources change their Location object in place for the next fix.
            final Location copy = new Location(location);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mRemoved) {
                        mListener.onLocationChanged(sourceType, copy);
                    }
                }
            });
        }
    }
}
