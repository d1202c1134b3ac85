package com.quanotra.SmartConnect;

/**
 * Class representing a SmartConnect Server.
 */

public final class SmartConnectServer {

    /**
     * The status describing if the proxy is running, not running or stopped
     */
    public static enum ProxyStatus{
        /**
         * getProxyStatus is native and returns these constants. Renaming or reordering one may
         * break how the native side picks its result.
         */
        NOT_STARTED,
        RUNNING,
        STOPPED
    }

    /**
     * Sends a byte buffer using the underlying proxy.
     * @param destinationAddress the address of the target component
     * @param dataToSend the bytes to send
     * @return true if the data was sent successfully.
     */
    public native boolean sendDatagram(String destinationAddress, byte[] dataToSend);


    /**
     * Method to set the {@link ISmartConnectServerNotifier} implementation that is to be notified for each received data.
     * @param listener the {@link ISmartConnectServerNotifier} instance to work with.
     */
    public native void setListener(ISmartConnectServerNotifier listener);


    /**
     * Starts listening via the current SmartConnect connection
     */
    public native void startListening();


    /**
     * Stops listening to the current SmartConnect connection, if any.
     */
    public native void stopListening();


    /**
     *
     * @return the status of the internal running proxy.
     */
    public native ProxyStatus getProxyStatus();


    /**
     * Returns an array of the proxy connections status
     * @return an array of booleans representing the connections status.
     */
    public native boolean[] getProxyConnectionsStatus();


    /**
     * Closes the current SmartConnect connection
     */
    public native void release();


    /**
     * Method to test if the SmartConnectServer instance has its underlying SmartConnect connection closed.
     * @return the current connection status of the SmartConnectServer instance.
     */
    public native boolean isClosed();


    //The pointer to the native notifier instance
    private int mISmartConnectServerNotifier;

    //The pointer to the native server instance
    private int mISmartConnectServerPointer;

    // private because only instantiable with SmartConnect methods
    private SmartConnectServer(int iSmartConnectServerPointer){
        // The constructor is private, so instances are only made from native code through the
        // SmartConnect factories. That also means the SmartConnect library is already loaded by
        // then. Only the server pointer is set here; no Java code in this class assigns
        // mISmartConnectServerNotifier.
        mISmartConnectServerPointer = iSmartConnectServerPointer;
    }

}
