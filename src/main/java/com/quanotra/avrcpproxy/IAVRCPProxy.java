/*
 * Defines a four-call interface for starting and ending an AVRCP session, checking its connection
 * and sending commands across processes through Android Binder. Stub is the receiving side: a
 * service subclasses it to implement the methods, and onTransact decodes each incoming Parcel by
 * transaction code and calls the matching method. Proxy is the calling side: each method writes
 * the interface token and arguments into a Parcel, transacts with the remote binder and reads the
 * result back. asInterface chooses between the local object and a Proxy, so callers see an
 * IAVRCPProxy either way.
 */
package com.quanotra.avrcpproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quanotra.avrcpproxy.model.AVRCPCommand;

public interface IAVRCPProxy extends IInterface
{
    boolean startAVRCP() throws RemoteException;

    void endAVRCP() throws RemoteException;

    boolean isConnected() throws RemoteException;

    /**
     * A null command is allowed and arrives as null on the receiving side.
     */
    boolean sendCommand(AVRCPCommand command) throws RemoteException;

    public abstract static class Stub extends Binder implements IAVRCPProxy
    {
        /**
         * Written as the first token of every request and checked by enforceInterface on receipt,
         * so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.quanotra.avrcpproxy.IAVRCPProxy";
        /**
         * These codes are the wire protocol between Proxy and onTransact; both must use the same
         * number for each method.
         */
        static final int TRANSACTION_startAVRCP = 1;
        static final int TRANSACTION_endAVRCP = 2;
        static final int TRANSACTION_isConnected = 3;
        static final int TRANSACTION_sendCommand = 4;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // object itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAVRCPProxy asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            // A non-null result means the binder lives in this process, so calls go straight to
            // the object with no parceling.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAVRCPProxy)))
            {
                return (IAVRCPProxy) iin;
            }

            // Otherwise every call is marshalled to the remote side through a Proxy.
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
                {
                    // INTERFACE_TRANSACTION asks which interface this binder implements, and the
                    // reply is the descriptor alone.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startAVRCP:
                {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.startAVRCP();
                    // The no-exception status is written before the result so that Proxy's
                    // readException consumes it first; booleans travel as int 1 or 0.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_endAVRCP:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.endAVRCP();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_sendCommand:
                {
                    data.enforceInterface(DESCRIPTOR);
                    AVRCPCommand _arg0;
                    // A leading int marks whether a command follows. A value of 0 means null, and
                    // any other value means a parcelled AVRCPCommand comes next, which matches
                    // what Proxy.sendCommand writes.
                    if ((0 != data.readInt()))
                        _arg0 = AVRCPCommand.CREATOR.createFromParcel(data);
                    else
                        _arg0 = null;

                    boolean _result = this.sendCommand(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAVRCPProxy
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Not part of IAVRCPProxy; it returns the same descriptor that the stub checks.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public boolean startAVRCP() throws RemoteException
            {
                // Both Parcels come from the shared pool and are recycled in the finally after the
                // result is read, so they are returned even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startAVRCP, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote method reported in its
                    // reply.
                    _reply.readException();
                    // Any non-zero int counts as true.
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void endAVRCP() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a blocking call that returns only after the remote
                    // endAVRCP has replied.
                    mRemote.transact(Stub.TRANSACTION_endAVRCP, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean sendCommand(AVRCPCommand command) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag written here tells onTransact whether to unparcel a command; a null
                    // command sends only 0 after the token.
                    if ((command != null))
                    {
                        _data.writeInt(1);
                        command.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_sendCommand, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
