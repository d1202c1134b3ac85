/*
 * Adapts an InputStream and OutputStream pair to ISocketClient. sendData writes, recvData reads
 * and close closes both streams, and each of them catches IOException, logs it, returns false or
 * -1, and stores a negative code in mLastError for getLastError. mLastError starts at 0 and
 * changes only on a failure, so a successful call never resets it.
 */
package com.quanotra.SmartConnect;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An adapter exposing a pair of input/output streams as an {@link ISocketClient}.
 */
public class SocketClientAdapter implements ISocketClient{
    public static final int IO_EXCEPTION_WHILE_WRITING = -1;
    public static final int IO_EXCEPTION_WHILE_READING = -2;
    public static final int IO_EXCEPTION_WHILE_CLOSING_INPUT = -3;
    public static final int IO_EXCEPTION_WHILE_CLOSING_OUTPUT = -4;
    public static String TAG = "SocketClientAdapter";

    private int mLastError;
    private InputStream mWrappedInputConnection;
    private OutputStream mWrappedOutputConnection;


    public SocketClientAdapter(InputStream inputStream, OutputStream outputStream) {

        mWrappedInputConnection = inputStream;
        mWrappedOutputConnection = outputStream;

        // Both streams are checked after they are assigned, and a null for either one aborts
        // construction with IllegalArgumentException.
        if( null == mWrappedInputConnection || null == mWrappedOutputConnection ) {
            Log.e(TAG, "Wrong streams on construction");
            throw new IllegalArgumentException("Wrong passed input/output streams");
        }
    }

    @Override
    public boolean sendData(byte[] bufferToSend) {
        boolean dataWasSent = true;
        try {
            mWrappedOutputConnection.write(bufferToSend);
        } catch (IOException e) {
            Log.e(TAG, "Exception while writing");
            e.printStackTrace();
            dataWasSent = false;
            mLastError = IO_EXCEPTION_WHILE_WRITING;
        }
        return dataWasSent;
    }

    @Override
    public int recvData(byte[] bufferToReceive) {
        try {
            int bytesReaded = mWrappedInputConnection.read(bufferToReceive);

            // InputStream.read returns -1 at end of stream, and that case is reported as 0 bytes.
            // As a result, 0 covers both an empty read and a closed stream, while -1 is kept for
            // an IOException.
            if(bytesReaded >= 0) {
                return  bytesReaded;
            } else {
                Log.e(TAG, "Bytes readed < 0. Returning 0");
                return 0;
            }

        } catch (IOException e) {
            Log.e(TAG, "Exception while reading");
            e.printStackTrace();
            mLastError = IO_EXCEPTION_WHILE_READING;
            return -1;
        }
    }

    @Override
    public boolean close() {
        boolean bWasClosed = true;
        try {
            mWrappedInputConnection.close();
        } catch (IOException e) {
            mLastError = IO_EXCEPTION_WHILE_CLOSING_INPUT;
            bWasClosed = false;
            e.printStackTrace();
        }

        // The output stream is closed even when closing the input failed. If both fail, mLastError
        // ends as IO_EXCEPTION_WHILE_CLOSING_OUTPUT (-4) and the result is false.
        try {
            mWrappedOutputConnection.close();
        } catch (IOException e) {
            mLastError = IO_EXCEPTION_WHILE_CLOSING_OUTPUT;
            bWasClosed = false;
            e.printStackTrace();
        }
        return bWasClosed;
    }

    @Override
    public int getLastError() {
        return mLastError;
    }

}
