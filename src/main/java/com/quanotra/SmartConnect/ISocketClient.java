package com.quanotra.SmartConnect;

/**
 * Interface representing a SocketClient of a SocketFactory implementation.
 */
public interface ISocketClient {

    /**
     * Sends to the socket connection the data contained in a buffer.
     * @param bufferToSend the data to send.
     * @return TRUE if the operation succeeded, FALSE otherwise
     */
    public boolean sendData(byte[] bufferToSend);

    /**
     * Receive data via the socket and store it into the buffer.
     * @param bufferToReceive the area of memory where the data shall be stored.
     * @return the number of bytes received
     */
    public int recvData(byte[] bufferToReceive);

    /**
     * Closing the connection
     * @return TRUE if the operation succeeded, FALSE otherwise
     */
    public boolean close();


    /**
     *
     * @return an integer representing the last error occurred while performing operations on this specific implementation.
     */
    public int getLastError();
}
