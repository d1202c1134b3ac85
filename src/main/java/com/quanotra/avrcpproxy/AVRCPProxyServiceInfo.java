package com.quanotra.avrcpproxy;

public class AVRCPProxyServiceInfo
{
    /**
     * ACTION_BIND works out to "com.quanotra.avrcpproxy.AVRCPProxyService".
     */
    private static final String PACKAGE = "com.quanotra.avrcpproxy";

    /**
     * Action used to bind to the AVRCPProxyService.
     */
    public static final String ACTION_BIND = PACKAGE + ".AVRCPProxyService";
}
