/*
 * Checks that BTProxyServiceControl, bound to SilentBTProxyService, reports the service
 * connection, the phone's link and a datagram the phone sends, in that order. The test makes an
 * ActivityManagerStandIn without starting the app and binds the control. It then drives the
 * Bluetooth link with AppStart's connectPhone and sendFromPhone, and settles after each step so
 * the service's callbacks run before the next one. The listener turns every callback into a
 * string, so the final assertion checks both which callbacks came and their order.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melvera.SmartGPS.btproxy.androidserver.SilentBTProxyService;
import com.quanotra.btproxy.androidserver.BTProxyServiceControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import launch.ActivityManagerStandIn;

/**
 * BTProxyServiceControl (job 40, public call): bound to the app's own proxy service, it hears of
 * the phone that connects and of the datagrams the phone sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BTProxyServiceControlTest {
    @Test
    public void theControlHearsThePhoneAndItsDatagrams() throws Exception {
        // Robolectric's default adapter is enabled before the bind, and the expected events hold
        // no "no Bluetooth" entry.
        BluetoothAdapter.getDefaultAdapter().enable();
        final List<String> heard = new ArrayList<String>();
        ActivityManagerStandIn manager = new ActivityManagerStandIn(null);
        new BTProxyServiceControl(SilentBTProxyService.class, RuntimeEnvironment.getApplication())
                .bindService(new BTProxyServiceControl.BTProxyStateListener() {
                    public void onServiceConnected() { heard.add("service"); }
                    public void onServiceDisconnected() { heard.add("no service"); }
                    public void onBluetoothDisabled() { heard.add("no Bluetooth"); }
                    public void onDeviceConnected(BluetoothDevice device) { heard.add("phone " + device.getAddress()); }
                    public void onDeviceDisconnected(BluetoothDevice device) { heard.add("no phone"); }
                    public void onDatagramReceived(String type, byte[] data) {
                        heard.add(type + " " + new String(data, StandardCharsets.UTF_8));
                    }
                });
        // The bind must complete here so the service exists before connectPhone reads
        // mFactoryInstalledOnProxyServer from it by reflection.
        manager.settle();
        BluetoothSocket link = AppStart.connectPhone(manager);
        AppStart.sendFromPhone(link, "com.quanotra.SmartGPS.PushLocation", "here".getBytes(StandardCharsets.UTF_8));
        // The datagram reaches the listener only after this settle.
        manager.settle();

        // The "no phone" entry before the connection is part of the expected order, and the
        // address is the one connectPhone connects from.
        assertEquals(List.of("service", "no phone", "phone 00:11:22:33:44:55", "com.quanotra.SmartGPS.PushLocation here"),
                heard);
    }
}
