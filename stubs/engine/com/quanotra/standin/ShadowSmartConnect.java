/*
 * Stand-in for libSmartConnect: SmartConnect, the factory of the proxy server (see
 * ShadowSmartConnectServer).
 */
package com.quanotra.standin;

import com.quanotra.SmartConnect.ISocketFactory;
import com.quanotra.SmartConnect.SmartConnect;
import com.quanotra.SmartConnect.SmartConnectServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmartConnect.class)
public class ShadowSmartConnect
{
    @Implementation
    protected static SmartConnectServer createSmartConnectProxyServerServer(ISocketFactory socketFactory,
            String[] requestedNodes)
    {
        return ShadowSmartConnectServer.create(socketFactory, requestedNodes);
    }
}
