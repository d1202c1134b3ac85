package com.quanotra.SmartConnect;

/**
 * Root class of the SmartConnect package. This class exposes the methods to create a {@link SmartConnectServer}.
 * The instantiated {@link SmartConnectServer} represents the proxy that must be used in order to connect and send datagrams via the SmartConnect protocol.
 */

public class SmartConnect {

    static {
        // Loaded once, when SmartConnect is first used. Both factory methods need this library,
        // and so do the natives of every SmartConnectServer they return. If the library cannot be
        // found, class initialization fails with UnsatisfiedLinkError, and no server can be
        // created.
        System.loadLibrary("SmartConnect");
    }


    /**
     * Method that creates a SmartConnect proxy client instance based on the passed {@link ISocketClient}.
     * @param socketClient (IN) the socket client used for the connection to the proxy server.
     * @return The instance of the {@link SmartConnectServer} allowing to send and receive commands to the proxy server.
     *
     */

    public static native SmartConnectServer createSmartConnectProxyClientServer(ISocketClient socketClient, String serverAddress, int serverPort, String[] requestedNodes);

    /**
     * Method that creates the SmartConnect instance based on the passed {@link ISocketFactory}.
     * @param socketFactory (IN) the factory providing the connections that will host the SmartConnect infrastructure.
     * @param requestedNodes (IN) nodes list for which the user wants the notifications.
     * @return the instance of the {@link SmartConnectServer} representing the initialized server SmartConnect instance.
     */
    public static native SmartConnectServer createSmartConnectProxyServerServer(ISocketFactory socketFactory, String[] requestedNodes);
}
