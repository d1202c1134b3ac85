/*
 * Binder plumbing for the location provider service: each proxy method writes the interface token
 * and its arguments into a Parcel and sends it under a fixed transaction code. The stub's
 * onTransact reads the same values in the same order and calls the matching method on itself.
 * Listener arguments travel as binders and come back through the listeners' own asInterface, so
 * the service can call them back. Four calls return a boolean, which the stub appends after the
 * no-exception marker and the proxy reads through callForBoolean; the other calls return nothing.
 * Every call is two-way and waits for the reply.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of LocationProviderService: picks the location source (GPS, log replay, manual
 * location), pauses it, and registers location and NMEA listeners.
 */
public interface ILocationProviderService extends IInterface
{
    void playBackLog(String filename) throws RemoteException;

    /**
     * A null location is allowed: the proxy sends a 0 marker and the stub passes null on.
     */
    void setManualLocation(Location location) throws RemoteException;

    void cancelManualLocation() throws RemoteException;

    void useGPSLocation() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    boolean addNmeaListener(INMEAListener listener) throws RemoteException;

    void removeNmeaListener(INMEAListener listener) throws RemoteException;

    boolean requestLocationUpdates(long minTime, float minDistance, ILocationListener listener) throws RemoteException;

    boolean monitorLocationUpdates(ILocationListener listener) throws RemoteException;

    void removeUpdates(ILocationListener listener) throws RemoteException;

    void requestLastKnownLocation(ILocationListener listener) throws RemoteException;

    boolean isManualLocationActive() throws RemoteException;

    public abstract static class Stub extends Binder implements ILocationProviderService
    {
        private static final String DESCRIPTOR = "com.quanotra.SmartEco.Location.ILocationProviderService";
        /**
         * Part of the wire contract, like the order of the values in each Parcel.
         */
        static final int TRANSACTION_playBackLog = 1;
        static final int TRANSACTION_setManualLocation = 2;
        static final int TRANSACTION_cancelManualLocation = 3;
        static final int TRANSACTION_useGPSLocation = 4;
        static final int TRANSACTION_pause = 5;
        static final int TRANSACTION_resume = 6;
        static final int TRANSACTION_addNmeaListener = 7;
        static final int TRANSACTION_removeNmeaListener = 8;
        static final int TRANSACTION_requestLocationUpdates = 9;
        static final int TRANSACTION_monitorLocationUpdates = 10;
        static final int TRANSACTION_removeUpdates = 11;
        static final int TRANSACTION_requestLastKnownLocation = 12;
        /**
         * This is the upper end of the range that onTransact accepts, so a code added above it is
         * not dispatched unless that range check changes too.
         */
        static final int TRANSACTION_isManualLocationActive = 13;

        public Stub()
        {
            // Lets asInterface hand same-process callers this object through queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; otherwise this returns the local object registered under
         * DESCRIPTOR in this process, or else a Proxy.
         */
        public static ILocationProviderService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            // Callers in this process get the service object itself, others a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILocationProviderService)
            {
                return (ILocationProviderService) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 13 go to Binder's handling before any token check or read.
            if (code < TRANSACTION_playBackLog || code > TRANSACTION_isManualLocationActive)
            {
                return super.onTransact(code, data, reply, flags);
            }

            // One token check covers every code in range, so each case reads only its own
            // arguments.
            data.enforceInterface(DESCRIPTOR);
            // Set by the calls that return a value; booleans travel as 1 or 0.
            Boolean result = null;
            switch (code)
            {
                case TRANSACTION_playBackLog:
                    this.playBackLog(data.readString());
                    break;
                case TRANSACTION_setManualLocation:
                    // Reads the marker int that the proxy writes; a 0 means no Location follows
                    // and null is passed on.
                    this.setManualLocation((0 != data.readInt()) ? Location.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_cancelManualLocation:
                    this.cancelManualLocation();
                    break;
                case TRANSACTION_useGPSLocation:
                    this.useGPSLocation();
                    break;
                case TRANSACTION_pause:
                    this.pause();
                    break;
                case TRANSACTION_resume:
                    this.resume();
                    break;
                case TRANSACTION_addNmeaListener:
                    // A null binder gives a null listener; a binder from another process becomes
                    // that listener's Proxy, so calls on it cross back to the caller.
                    result = this.addNmeaListener(INMEAListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeNmeaListener:
                    this.removeNmeaListener(INMEAListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestLocationUpdates:
                {
                    // Order matters: the proxy writes the long, then the float, then the binder,
                    // and the reads must match or the values shift.
                    long minTime = data.readLong();
                    float minDistance = data.readFloat();
                    result = this.requestLocationUpdates(minTime, minDistance,
                            ILocationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_monitorLocationUpdates:
                    result = this.monitorLocationUpdates(ILocationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeUpdates:
                    this.removeUpdates(ILocationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestLastKnownLocation:
                    this.requestLastKnownLocation(ILocationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_isManualLocationActive:
                    result = this.isManualLocationActive();
                    break;
            }
            // The marker comes first because the proxy's readException consumes it before
            // callForBoolean reads the int; void calls append nothing after it.
            reply.writeNoException();
            if (result != null)
            {
                // true goes out as 1 and false as 0, and callForBoolean treats any nonzero int as
                // true.
                reply.writeInt(result ? 1 : 0);
            }
            return true;
        }

        private static class Proxy implements ILocationProviderService
        {
            private final IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /** A Parcel that starts with the interface token, for the stub's enforceInterface. */
            private static Parcel obtainData()
            {
                Parcel data = Parcel.obtain();
                // The stub's enforceInterface expects this token before any argument, so it must
                // be written first.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Recycles data, and returns the reply for the caller to read and recycle. An exception
             * that the remote side recorded is rethrown here.
             */
            private Parcel transact(int code, Parcel data) throws RemoteException
            {
                // On success the reply is handed to the caller, which must read from it and
                // recycle it.
                Parcel reply = Parcel.obtain();
                try
                {
                    // Flags 0 make the call wait for the stub to return its reply.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                }
                catch (RemoteException | RuntimeException e)
                {
                    // On failure the caller never gets the reply, so it is recycled here before
                    // the exception propagates.
                    reply.recycle();
                    throw e;
                }
                finally
                {
                    // data is recycled on every path through transact, so callers must not use it
                    // after passing it in.
                    data.recycle();
                }
            }

            private void call(int code, Parcel data) throws RemoteException
            {
                // For void calls nothing follows the no-exception marker, so the reply is recycled
                // unread.
                transact(code, data).recycle();
            }

            private boolean callForBoolean(int code, Parcel data) throws RemoteException
            {
                Parcel reply = transact(code, data);
                try
                {
                    // Example: a stub result of true arrives as 1, and 0 != 1 gives true.
                    return 0 != reply.readInt();
                }
                finally
                {
                    reply.recycle();
                }
            }

            private static Parcel withBinder(IInterface listener)
            {
                Parcel data = obtainData();
                // A null listener goes out as a null binder, which the stub's asInterface turns
                // back into null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return data;
            }

            @Override
            public void playBackLog(String filename) throws RemoteException
            {
                Parcel data = obtainData();
                // The stub reads this with readString, which gives back null for a null filename.
                data.writeString(filename);
                call(Stub.TRANSACTION_playBackLog, data);
            }

            @Override
            public void setManualLocation(Location location) throws RemoteException
            {
                Parcel data = obtainData();
                // The presence marker lets a null location cross the binder.
                if (location != null)
                {
                    data.writeInt(1);
                    location.writeToParcel(data, 0);
                }
                else
                {
                    data.writeInt(0);
                }
                call(Stub.TRANSACTION_setManualLocation, data);
            }

            @Override
            public void cancelManualLocation() throws RemoteException
            {
                // Calls without arguments send only the interface token.
                call(Stub.TRANSACTION_cancelManualLocation, obtainData());
            }

            @Override
            public void useGPSLocation() throws RemoteException
            {
                call(Stub.TRANSACTION_useGPSLocation, obtainData());
            }

            @Override
            public void pause() throws RemoteException
            {
                call(Stub.TRANSACTION_pause, obtainData());
            }

            @Override
            public void resume() throws RemoteException
            {
                call(Stub.TRANSACTION_resume, obtainData());
            }

            @Override
            public boolean addNmeaListener(INMEAListener listener) throws RemoteException
            {
                return callForBoolean(Stub.TRANSACTION_addNmeaListener, withBinder(listener));
            }

            @Override
            public void removeNmeaListener(INMEAListener listener) throws RemoteException
            {
                // Uses the same withBinder encoding as addNmeaListener, so both calls send the
                // listener's binder.
                call(Stub.TRANSACTION_removeNmeaListener, withBinder(listener));
            }

            @Override
            public boolean requestLocationUpdates(long minTime, float minDistance, ILocationListener listener) throws RemoteException
            {
                Parcel data = obtainData();
                data.writeLong(minTime);
                data.writeFloat(minDistance);
                // Written inline rather than through withBinder because the long and the float
                // must come before the binder in the Parcel.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return callForBoolean(Stub.TRANSACTION_requestLocationUpdates, data);
            }

            @Override
            public boolean monitorLocationUpdates(ILocationListener listener) throws RemoteException
            {
                // Same encoding as removeUpdates and requestLastKnownLocation, a token and then
                // the listener binder, but here with a boolean in the reply.
                return callForBoolean(Stub.TRANSACTION_monitorLocationUpdates, withBinder(listener));
            }

            @Override
            public void removeUpdates(ILocationListener listener) throws RemoteException
            {
                call(Stub.TRANSACTION_removeUpdates, withBinder(listener));
            }

            @Override
            public void requestLastKnownLocation(ILocationListener listener) throws RemoteException
            {
                call(Stub.TRANSACTION_requestLastKnownLocation, withBinder(listener));
            }

            @Override
            public boolean isManualLocationActive() throws RemoteException
            {
                // Sends only the token; the answer comes back as the int after the no-exception
                // marker.
                return callForBoolean(Stub.TRANSACTION_isManualLocationActive, obtainData());
            }
        }
    }
}
