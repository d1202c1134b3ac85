/*
 * Stand-in for libSmartConnect: SmartConnectServer, the proxy server of the Bluetooth link, with
 * no radio and no wire protocol. startListening runs (RUNNING) and takes connections from the
 * socket factory on a thread of its own (on Robolectric's Bluetooth adapter a connection comes
 * when a test connects a device to the server socket); each one tells the listener
 * onBTConnectionReady. While a connection is up, a datagram sent to one of the requested nodes is
 * handed to the registered listener (onDatagramReceived) and its answer comes back as the reply
 * (onDatagramReplyReceived, supported); a datagram to another node is answered as not supported.
 * Both calls come on a thread of their own. stopListening and release stop it (STOPPED).
 */
package com.quanotra.standin;

import com.quanotra.SmartConnect.ISmartConnectServerNotifier;
import com.quanotra.SmartConnect.ISocketFactory;
import com.quanotra.SmartConnect.SmartConnectServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.List;

@Implements(SmartConnectServer.class)
public class ShadowSmartConnectServer
{
    private ISocketFactory mSocketFactory;
    private List<String> mRequestedNodes;
    private volatile ISmartConnectServerNotifier mListener;
    private volatile SmartConnectServer.ProxyStatus mStatus = SmartConnectServer.ProxyStatus.NOT_STARTED;
    private volatile boolean mConnected;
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
            while (mStatus == SmartConnectServer.ProxyStatus.RUNNING && mSocketFactory.createConnection() != null)
            {
                mConnected = true;
                if (mListener != null)
                {
                    mListener.onBTConnectionReady();
                }
            }
        }, "SmartConnect");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    @Implementation
    protected synchronized void stopListening()
    {
        mStatus = SmartConnectServer.ProxyStatus.STOPPED;
        mConnected = false;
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
    protected boolean sendDatagram(String destinationAddress, byte[] dataToSend)
    {
        final ISmartConnectServerNotifier listener = mListener;
        if (!mConnected || listener == null)
        {
            return false;
        }
        final boolean supported = mRequestedNodes.contains(destinationAddress);
        new Thread(() -> {
            byte[] reply = supported ? listener.onDatagramReceived(destinationAddress, dataToSend) : null;
            listener.onDatagramReplyReceived(supported, destinationAddress, reply);
        }, "SmartConnect datagram").start();
        return true;
    }
}
