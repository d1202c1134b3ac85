/*
 * Accepts incoming Bluetooth RFCOMM connections for the proxy and hands each one out as an
 * ISocketClient built on the socket's streams. The constructor opens a server socket registered
 * under the protocol UUID, createConnection blocks on it for the next client and keeps only the
 * newest socket open, and stop closes both. Failures are not thrown from these methods; they are
 * recorded as negative codes read through getLastError.
 */
package com.quanotra.btproxy.androidserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.quanotra.SmartConnect.ISocketClient;
import com.quanotra.SmartConnect.ISocketFactory;
import com.quanotra.SmartConnect.SocketClientAdapter;
import com.quanotra.btproxy.protocol.ProtocolDefinitions;

import java.io.IOException;

public class BluetoothRfcommSocketFactory implements ISocketFactory {
    public static String TAG = "BluetoothRfcommSocketFactory";
    private final BluetoothAdapter mAdapter;
    private BluetoothSocket        mLastCreatedSocket;
    private final BluetoothServerSocket mServerSocket;
    private final static String BLUETOOTH_CONNECTION_NAME = "Magellan BTProxyServer";
    /**
     * 0 until a failure is recorded; a successful call leaves it unchanged.
     */
    private int mLastError;
    public final static int IO_EXCEPTION_WHILE_ACCEPTING = -1;
    public final static int NULL_RETURNED_WHEN_ACCEPTING = -2;
    public final static int ERROR_TRYING_TO_CLOSE_SERVER = -3;

    /**
     * Throws IOException when the listening socket cannot be opened, so an existing factory always
     * holds a server socket.
     */
    BluetoothRfcommSocketFactory() throws IOException {
        mLastError = 0;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(BLUETOOTH_CONNECTION_NAME, ProtocolDefinitions.BLUETOOTH_UUID);
    }

    @Override
    public ISocketClient createConnection() {
        SocketClientAdapter aSocketClientAdapter = null;
        try {
            // Blocks until a client connects; stop from another thread closes the server socket,
            // which makes accept throw IOException, so this returns null with
            // IO_EXCEPTION_WHILE_ACCEPTING.
            BluetoothSocket socket = mServerSocket.accept();
            if(socket == null) {
                Log.e(TAG, "Server socket returned NULL... ");
                mLastError = NULL_RETURNED_WHEN_ACCEPTING;
            }
            else {
                // Only one client is served at a time: accepting a new one closes the previous
                // socket and ends its streams.
                if(mLastCreatedSocket != null) {
                    Log.e(TAG, "New connection received. Closing old one");
                    mLastCreatedSocket.close();
                }
                mLastCreatedSocket = socket;
                Log.i(TAG, "Accepted: ");
                aSocketClientAdapter = new SocketClientAdapter(
                        mLastCreatedSocket.getInputStream(),
                        mLastCreatedSocket.getOutputStream());
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while in server bluetooth socket");
            e.printStackTrace();
            mLastError = IO_EXCEPTION_WHILE_ACCEPTING;
        }
        // Null on any failure, with the reason left in mLastError.
        return aSocketClientAdapter;
    }

    @Override
    public void stop() {
        try {
            // The server socket is closed first so a thread blocked in accept is released.
            mServerSocket.close();
            if(mLastCreatedSocket != null) {
                mLastCreatedSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception closing the bluetooth socket factory");
            mLastError = ERROR_TRYING_TO_CLOSE_SERVER;
            e.printStackTrace();
        }
    }

    @Override
    public int getLastError() {

        return mLastError;
    }

    public BluetoothDevice getLastConnectedAddress() {
        // Remote device of the most recently accepted socket; it stays set after that socket is
        // closed by a newer connection or by stop.
        return (mLastCreatedSocket == null) ? null : mLastCreatedSocket.getRemoteDevice();
    }
}
