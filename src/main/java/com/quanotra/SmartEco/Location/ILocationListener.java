/*
 * Carries location callbacks across a binder: the proxy puts a source-type int and an optional
 * Location into a Parcel and sends it with transaction code 1. The stub reads the values back in
 * the same order and calls its own onLocationChanged. asInterface chooses between the two, handing
 * same-process callers the stub object directly so that nothing is parceled. The call is two-way,
 * so a proxy caller waits until the receiving side's onLocationChanged has returned.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which LocationProviderService delivers locations. The source type is
 * sent as the ordinal of LocationSourceType.
 */
public interface ILocationListener extends IInterface
{
    /**
     * location may be null, because the wire format carries a presence marker and the stub passes
     * null on when that marker is 0.
     */
    void onLocationChanged(int locationSourceType, Location location) throws RemoteException;

    public abstract static class Stub extends Binder implements ILocationListener
    {
        /**
         * The proxy writes this string first into every request and the stub checks it, so both
         * sides and queryLocalInterface must use the same string.
         */
        private static final String DESCRIPTOR = "com.quanotra.SmartEco.Location.ILocationListener";
        static final int TRANSACTION_onLocationChanged = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILocationListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            // Callers in this process get the object itself, others a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILocationListener)
            {
                return (ILocationListener) iin;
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLocationChanged:
                {
                    // Rejects a Parcel whose leading interface token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int locationSourceType = data.readInt();
                    // A leading 0 marks a null location, as the proxy writes it.
                    Location location = (0 != data.readInt()) ? Location.CREATOR.createFromParcel(data) : null;
                    this.onLocationChanged(locationSourceType, location);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than the two above go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILocationListener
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
            public void onLocationChanged(int locationSourceType, Location location) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(locationSourceType);
                    if (location != null)
                    {
                        _data.writeInt(1);
                        location.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call that waits for the stub's reply.
                    mRemote.transact(TRANSACTION_onLocationChanged, _data, _reply, 0);
                    // Rethrows an exception that the receiving side recorded; the finally block
                    // recycles both Parcels either way.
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
