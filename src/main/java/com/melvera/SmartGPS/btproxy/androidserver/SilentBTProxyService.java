/*
 * Hooks into BTProxyService's device and server lifecycle callbacks and only writes an info log
 * line for each event, with no dialogs or other user interaction.
 */
package com.melvera.SmartGPS.btproxy.androidserver;

import android.bluetooth.BluetoothDevice;

import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.btproxy.androidserver.BTProxyService;

/**
 * BTProxy service implementation that does no user interaction.
 */
public class SilentBTProxyService extends BTProxyService
{
    /**
     * One tag shared by all four callbacks, so their messages can be filtered together.
     */
    private final static String LOG_TAG = "SilentBTProxyService";
    
    @Override
    protected void onDeviceConnected(BluetoothDevice remoteDevice) 
    {
        // The device is concatenated into the message, so its toString form appears in the log.
        Logger.i(LOG_TAG, "onDeviceConnected: "+remoteDevice);
    }

    @Override
    protected void onDeviceDisconnected(BluetoothDevice remoteDevice) 
    {
        Logger.i(LOG_TAG, "onDeviceDisonnected: "+remoteDevice);
    }

    @Override
    protected void onServerStarted() 
    {
        Logger.i(LOG_TAG, "onServerStarted");
    }

    @Override
    protected void onServerStopped() 
    {
        Logger.i(LOG_TAG, "onServerStopped");
    }

}
