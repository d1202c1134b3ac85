package com.quanotra.SmartConnect;

/**
 * Interface that the SmartConnectServer user needs to implement in order to receive commands from SmartConnect clients
 */

public interface ISmartConnectServerNotifier {

    /**
     * Method called whenever a datagram is received via the underlying connections.
     * @param destinationAddress the address of the component the datagram is addressed to.
     * @param datagram the bytes of the datagram that was received.
     * @return the reply data for the datagram.
     */
    byte[] onDatagramReceived(String destinationAddress, byte[] datagram);

    /**
     * Method called whenever the reply to a sent datagram is received.
     * @param timedOut whether waiting for the reply timed out.
     * @param destinationAddress the address of the component the datagram was addressed to.
     * @param datagram the reply data.
     */
    void onDatagramReplyReceived(boolean timedOut, String destinationAddress, byte[] datagram);

    /**
     * Notification that the bluetooth connection to the headunit is ready.
     * It will be triggered only if the underlying SmartConnect transport is Bluetooth.
     */
    void onBTConnectionReady();

    /**
     * Notification that the bluetooth connection has been lost.
     * It will be triggered only if the underlying SmartConnect transport is Bluetooth.
     */
    void onBTConnectionLost();

}
