package com.quanotra.SmartConnect;

/**
 * Interface that creates socket client connections
 */
public interface ISocketFactory {

    /**
     * Called once for each client connection the SmartConnect side needs.
     */
    public ISocketClient createConnection();

    public void stop();

    public int getLastError();
}
