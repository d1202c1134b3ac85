package com.quanotra.btproxy;

/**
 * What the proxy service and its clients share about datagrams.
 */
public class BTProxyServiceBaseInfo {

    /**
     * Result of a datagram push. Sent as an ordinal in arg1, so the order is shared with the
     * clients. Only append new events.
     */
    public enum DatagramEvent {
        SUCCESS, REJECTED, INVALID_REQUEST, NO_BLUETOOTH_AVAILABLE, NOT_STARTED, NOT_CONNECTED;
    }

    /**
     * The datagram types that the app sends and receives over the link.
     */
    public static final String[] LIST_OF_SUPPORTED_DATAGRAM_TYPES = {
        "com.quanotra.SmartGPS.PushLocation",
        "com.quanotra.SmartGPS.MapsafeObjects"
    };
}
