/*
 * Exercises IAVRCPProxy across a binder boundary inside one process. An anonymous Stub keeps a
 * started flag and records every command it receives. Because its queryLocalInterface returns
 * null, Stub.asInterface wraps it in a Proxy instead of returning it, so each client call is
 * marshalled and dispatched to the Stub. The calls must run in the order shown, since each
 * isConnected result reflects the start and end calls made before it.
 */
package com.quanotra.avrcpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.IInterface;

import com.quanotra.avrcpproxy.model.AVRCPCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * AVRCP proxy (job 24), a public call: a client in another process reaches an AVRCP proxy service
 * through IAVRCPProxy's Proxy, whose calls cross the binder to the service's Stub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IAVRCPProxyTest {
    @Test
    public void callsCrossTheBinder() throws Exception {
        final List<AVRCPCommand> received = new ArrayList<AVRCPCommand>();
        // mStarted belongs to the service: startAVRCP sets it, endAVRCP clears it, and isConnected
        // reports it back through the binder.
        IAVRCPProxy.Stub service = new IAVRCPProxy.Stub() {
            private boolean mStarted;

            @Override
            public boolean startAVRCP() {
                mStarted = true;
                return true;
            }

            @Override
            public void endAVRCP() {
                mStarted = false;
            }

            @Override
            public boolean isConnected() {
                return mStarted;
            }

            @Override
            public boolean sendCommand(AVRCPCommand command) {
                received.add(command);
                // The command is recorded before the check, so a rejected one is still counted.
                // The result is false for null, or whenever the service has not been started.
                return mStarted && command != null;
            }

            /** As seen from another process: no local object, so the client gets a Proxy. */
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };

        IAVRCPProxy client = IAVRCPProxy.Stub.asInterface(service);
        // Identity inequality shows that asInterface returned a Proxy rather than the service
        // object itself.
        assertFalse(client == service);
        assertFalse(client.isConnected());
        assertTrue(client.startAVRCP());
        assertTrue(client.isConnected());
        assertTrue(client.sendCommand(new AVRCPCommand()));
        // A null command still crosses the binder and reaches the service, which answers false and
        // stores null as the second received entry.
        assertFalse(client.sendCommand(null));
        client.endAVRCP();
        assertFalse(client.isConnected());

        // Both sent commands were recorded in order: the real command first, then null.
        assertEquals(2, received.size());
        assertTrue(received.get(0) != null);
        assertTrue(received.get(1) == null);
    }
}
