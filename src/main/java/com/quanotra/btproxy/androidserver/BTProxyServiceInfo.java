/*
 * Extends the shared base info with the bind action and target package, the stop, state-query and
 * state-reply message codes, and the ordered proxy states whose ordinals travel in a message's
 * arg1.
 */
package com.quanotra.btproxy.androidserver;

import com.quanotra.btproxy.BTProxyServiceBaseInfo;

public final class BTProxyServiceInfo extends BTProxyServiceBaseInfo{
    private static final String PACKAGE = "com.quanotra.btproxy.androidserver.BTProxyService";
    public static final String APP_PACKAGE_NAME = "com.quanotra.btproxy.androidserver";

    public static final int MSG_CMD_STOP_PROXY = 6;
    public static final int MSG_CMD_GET_PROXY_STATE = 7;
    public static final int MSG_REPLY_PROXY_STATE = 8;

    // State of the proxy service
    public enum ProxyServiceState {
        UNKNOWN, BLUETOOTH_DISABLED, DEVICE_DISCONNECTED, DEVICE_CONNECTED;
    }

    public static final String ACTION_BIND = PACKAGE + ".BTProxyService";
}
