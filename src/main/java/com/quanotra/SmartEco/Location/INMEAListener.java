/*
 * Carries NMEA sentences across a binder: the proxy writes a timestamp and the sentence text after
 * the interface token and sends transaction code 1. The stub reads them back in that order and
 * calls its own onNmeaReceived. asInterface returns the stub itself for same-process callers and
 * wraps remote binders in a Proxy. Each call waits for the reply, so a slow receiver holds up the
 * sender.
 */
package com.quanotra.SmartEco.Location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which LocationProviderService passes on the NMEA sentences of the
 * running location source.
 */
public interface INMEAListener extends IInterface
{
    /**
     * nmea may arrive as null if the sender passes null, since writeString and readString carry a
     * null string through.
     */
    void onNmeaReceived(long timestamp, String nmea) throws RemoteException;

    public abstract static class Stub extends Binder implements INMEAListener
    {
        private static final String DESCRIPTOR = "com.quanotra.SmartEco.Location.INMEAListener";
        static final int TRANSACTION_onNmeaReceived = 1;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that asInterface finds it through
            // queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        public static INMEAListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            // Callers in this process get the object itself, others a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INMEAListener)
            {
                return (INMEAListener) iin;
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
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query without checking a token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onNmeaReceived:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the proxy writes: timestamp, then sentence.
                    long timestamp = data.readLong();
                    this.onNmeaReceived(timestamp, data.readString());
                    // Marks success, so the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INMEAListener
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

            @Override
            public void onNmeaReceived(long timestamp, String nmea) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(timestamp);
                    _data.writeString(nmea);
                    // Flags 0 make this a two-way call; the finally block recycles both Parcels
                    // even if transact or readException throws.
                    mRemote.transact(TRANSACTION_onNmeaReceived, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
