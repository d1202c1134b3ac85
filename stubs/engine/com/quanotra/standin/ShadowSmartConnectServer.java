/*
 * Stand-in for libSmartConnect: SmartConnectServer, the proxy server of the Bluetooth link, with
 * no radio. startListening runs (RUNNING) and takes connections from the socket factory on a
 * thread of its own (on Robolectric's Bluetooth adapter a connection comes when a test connects a
 * device to the server socket); each one tells the listener onBTConnectionReady, and its end
 * onBTConnectionLost. A datagram travels on the connection as a frame: its node (type) as
 * DataOutput.writeUTF writes it, the payload's length (int) and the payload. A frame from the
 * device goes to the listener (onDatagramReceived). A datagram sent to one of the requested nodes
 * is written to the device and acknowledged (onDatagramReplyReceived, supported, 0x01); one to
 * another node is answered as not supported; both calls come on a thread of their own.
 * stopListening and release stop it (STOPPED): they close the connection and stop the socket
 * factory, once.
 */
package com.quanotra.standin;

import com.quanotra.SmartConnect.ISmartConnectServerNotifier;
import com.quanotra.SmartConnect.ISocketClient;
import com.quanotra.SmartConnect.ISocketFactory;
import com.quanotra.SmartConnect.SmartConnectServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@Implements(SmartConnectServer.class)
public class ShadowSmartConnectServer
{
    private static final byte[] ACK = { 1 };

    private ISocketFactory mSocketFactory;
    private List<String> mRequestedNodes;
    private volatile ISmartConnectServerNotifier mListener;
    private volatile SmartConnectServer.ProxyStatus mStatus = SmartConnectServer.ProxyStatus.NOT_STARTED;
    private volatile ISocketClient mConnection;
    private Thread mAcceptThread;

    static SmartConnectServer create(ISocketFactory socketFactory, String[] requestedNodes)
    {
        SmartConnectServer server = ShadowEngine.create(SmartConnectServer.class);
        ShadowSmartConnectServer shadow = (ShadowSmartConnectServer) Shadow.extract(server);
        shadow.mSocketFactory = socketFactory;
        shadow.mRequestedNodes = Arrays.asList(requestedNodes);
        return server;
    }

    @Implementation
    protected void setListener(ISmartConnectServerNotifier listener)
    {
        mListener = listener;
    }

    @Implementation
    protected synchronized void startListening()
    {
        if (mStatus == SmartConnectServer.ProxyStatus.RUNNING)
        {
            return;
        }
        mStatus = SmartConnectServer.ProxyStatus.RUNNING;
        mAcceptThread = new Thread(() -> {
            ISocketClient connection;
            while (mStatus == SmartConnectServer.ProxyStatus.RUNNING && (connection = mSocketFactory.createConnection()) != null)
            {
                mConnection = connection;
                if (mListener != null)
                {
                    mListener.onBTConnectionReady();
                }
                receive(connection);
                mConnection = null;
                if (mListener != null)
                {
                    mListener.onBTConnectionLost();
                }
            }
        }, "SmartConnect");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    /** Hands the device's datagrams to the listener until the connection ends. */
    private void receive(final ISocketClient connection)
    {
        DataInputStream in = new DataInputStream(new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length)
            {
                byte[] chunk = new byte[length];
                int read = connection.recvData(chunk);
                if (read <= 0)
                {
                    return -1;
                }
                System.arraycopy(chunk, 0, buffer, offset, read);
                return read;
            }
        });
        try
        {
            while (mStatus == SmartConnectServer.ProxyStatus.RUNNING)
            {
                String node = in.readUTF();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (mListener != null)
                {
                    mListener.onDatagramReceived(node, payload);
                }
            }
        }
        catch (IOException e)
        {
            // The connection has ended.
        }
    }

    @Implementation
    protected synchronized void stopListening()
    {
        if (mStatus == SmartConnectServer.ProxyStatus.STOPPED)
        {
            return;
        }
        mStatus = SmartConnectServer.ProxyStatus.STOPPED;
        ISocketClient connection = mConnection;
        mConnection = null;
        if (connection != null)
        {
            connection.close();
        }
        mSocketFactory.stop();
        // Robolectric's server socket ends a waiting accept only on an interrupt.
        if (mAcceptThread != null)
        {
            mAcceptThread.interrupt();
            mAcceptThread = null;
        }
    }

    @Implementation
    protected void release()
    {
        stopListening();
    }

    @Implementation
    protected SmartConnectServer.ProxyStatus getProxyStatus()
    {
        return mStatus;
    }

    @Implementation
    protected boolean[] getProxyConnectionsStatus()
    {
        return new boolean[] { mConnection != null };
    }

    @Implementation
    protected boolean sendDatagram(String destinationAddress, byte[] dataToSend)
    {
        final ISmartConnectServerNotifier listener = mListener;
        final ISocketClient connection = mConnection;
        if (connection == null || listener == null)
        {
            return false;
        }
        final boolean supported = mRequestedNodes.contains(destinationAddress);
        Thread send = new Thread(() -> {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(frame))
            {
                out.writeUTF(destinationAddress);
                out.writeInt(dataToSend.length);
                out.write(dataToSend);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            boolean sent = supported && connection.sendData(frame.toByteArray());
            listener.onDatagramReplyReceived(supported, destinationAddress, sent ? ACK : null);
        }, "SmartConnect datagram");
        send.setDaemon(true);
        send.start();
        return true;
    }
}
