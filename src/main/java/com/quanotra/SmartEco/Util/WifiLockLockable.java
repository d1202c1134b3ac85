/*
 * Adapts a WifiManager.WifiLock to the Lockable interface, so acquire and release go straight to
 * the wrapped lock.
 */
package com.quanotra.SmartEco.Util;

import android.net.wifi.WifiManager;

public class WifiLockLockable implements CallWithLocksCallableWrapper.Lockable
{
    //
    // Fields
    //

    private final WifiManager.WifiLock mWifiLock;

    //
    // Constructor
    //

    public WifiLockLockable(WifiManager.WifiLock wifiLock)
    {
        mWifiLock = wifiLock;
    }

    //
    // Locking
    //

    @Override
    public void acquire()
    {
        mWifiLock.acquire();
    }

    @Override
    public void release()
    {
        mWifiLock.release();
    }
}
