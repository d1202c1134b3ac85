/*
 * Lets a client start, bind to and exchange messages with a BTProxy service over Android
 * Messengers. It tries the service installed in the proxy app first and falls back to a local
 * Service class when that fails. bindService hands mServiceConnection to the context, and once the
 * service connects the client registers its own Messenger so the service can reply. Replies arrive
 * on the main thread through IncomingHandler, which forwards state changes and datagrams to the
 * single BTProxyStateListener. unbindService relies on the flags set along that path, so each
 * bindService call should be paired with unbindService.
 */
package com.quanotra.btproxy.androidserver;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class BTProxyServiceControl {
    private static final String TAG = "BTProxyServiceControl";

    /*
     * Local BTProxyService class, used when no remote service answers the bind action.
     */
    private final Class<? extends Service> mLocalBTProxyServiceClass;

    /**
     * Application context, so the started services and bindings made here are not tied to the
     * lifetime of the Activity or Service that built this object.
     */
    private final Context mContext;
    /**
     * True from a successful registration send in onServiceConnected until unbindService runs; it
     * decides whether an unregister message is sent.
     */
    private boolean mIsBound = false;
    /**
     * True only after a bindService call returned true, so unbindService calls
     * Context.unbindService just for a connection the system holds; unbinding a connection that
     * was never registered throws IllegalArgumentException.
     */
    private boolean mBindRequested = false;
    /**
     * Set when the service connects and cleared when it disconnects; while null, stopProxyService
     * sends nothing.
     */
    private Messenger mServiceMessenger = null;

    /**
     * Callbacks run on the main thread, since they come either from the ServiceConnection
     * callbacks or from IncomingHandler, which uses the main looper.
     */
    public static interface BTProxyStateListener
    {
        public void onServiceConnected();
        public void onServiceDisconnected();
        public void onBluetoothDisabled();
        public void onDeviceConnected(BluetoothDevice bd);
        public void onDeviceDisconnected(BluetoothDevice bd);
        public void onDatagramReceived(String serviceTypeUUID, byte[] data);
    }

    /**
     * Single listener, replaced by each bindService call and cleared by unbindService; every
     * callback site checks it for null first.
     */
    private BTProxyStateListener mListener;

    public BTProxyServiceControl(Class<? extends Service> classType, Context context) {
        mLocalBTProxyServiceClass = classType;
        mContext =  context.getApplicationContext();
    }

    /**
     * Checks whether a service answering the bind action is installed.
     */
    public boolean isRemoteService() {
        // Answers true when at least one service in the proxy app's package declares the bind
        // action; nothing is started or bound.
        Intent bindIntent = createRemoteBindIntent();
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> resolvedServices = pm.queryIntentServices(bindIntent, 0);
        return !resolvedServices.isEmpty();
    }

    /**
     * Pairing the action with the package limits resolution to the proxy app, so the intent can be
     * used with startService and bindService on platform versions that reject implicit service
     * intents.
     */
    private static Intent createRemoteBindIntent() {
        Intent bindIntent = new Intent(BTProxyServiceInfo.ACTION_BIND);
        bindIntent.setPackage(BTProxyServiceInfo.APP_PACKAGE_NAME);
        return bindIntent;
    }

    /********** SERVICE STARTUP/SHUTDOWN OPERATIONS *************/
    public void startProxyService() {
        Log.i(TAG, "Trying to start remote service...");
        Intent bindIntent = createRemoteBindIntent();
        // startService returns null when no service matches the intent, and that null is what
        // selects the local fallback.
        if(mContext.startService(bindIntent) != null) {
            Log.i(TAG, "Started remote service.");
        }
        else {
            if(mLocalBTProxyServiceClass != null) {
                Log.i(TAG, "No remote service, trying local service...");
                if(mContext.startService(new Intent(mContext, mLocalBTProxyServiceClass)) != null) {
                    Log.i(TAG, "Started local service.");
                }
                else {
                    Log.e(TAG, "No remote or local service.");
                }
            }
            else {
                Log.e(TAG, "No remote or local service.");
            }
        }
    }

    public void stopProxyService() {
        if(mServiceMessenger != null) {
            try {
                // No reply is expected; the command only goes out while a messenger from the
                // connection exists.
                Message msg = Message.obtain(null, BTProxyServiceInfo.MSG_CMD_STOP_PROXY, 0, 0);
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /************************************************************/
    /********** SERVICE BINDING/BINDING LIFECYCLE ***************/
    public void bindService(BTProxyStateListener listener) {
        // Set before binding because the connection callbacks read it as soon as the service
        // connects.
        mListener = listener;
        Intent bindIntent = createRemoteBindIntent();
        // BIND_AUTO_CREATE creates the service if it is not running; a true result only means the
        // bind was accepted, and the connection arrives later through mServiceConnection.
        if(mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mBindRequested = true;
            Log.i(TAG, "Bound to remote service.");
        }
        else {
            if(mLocalBTProxyServiceClass != null) {
                bindIntent = new Intent(mContext, mLocalBTProxyServiceClass);
                if(mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                    mBindRequested = true;
                    Log.i(TAG, "Bound to local service.");
                    return;
                }
            }
            Log.e(TAG, "Could not bind to any service.");
        }
    }

    public void unbindService() {
        // Clearing the listener first means replies still queued on the main looper, or a later
        // disconnect, reach no callback after this call.
        mListener = null;
        // The unregister message is sent only when the register message was sent successfully.
        // The unbind happens whenever a bind succeeded.
        if(mIsBound && mServiceMessenger != null) {
            try {
                // Unregister this client
                Message msg = Message.obtain(null, 2);
                msg.replyTo = mIncomingMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if(mBindRequested) {
            // Detach our existing connection.
            mContext.unbindService(mServiceConnection);
            mBindRequested = false;
        }
        mIsBound = false;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "BTProxyService connected");
            // Wraps the binder so commands can be sent; each message carries mIncomingMessenger in
            // replyTo so the service knows where to answer.
            mServiceMessenger = new Messenger(service);
            mIsBound = true;
            try {
                // Register this client
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mIncomingMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed registration leaves mServiceMessenger set, so stopProxyService can
                // still send, but unbindService will skip the unregister message.
                mIsBound = false;
            }finally {
                if(mListener != null) {
                    mListener.onServiceConnected(); // We notify even if binding did not happen
                }
            }
        }
        public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
            mServiceMessenger = null;
            // mBindRequested stays true here, so the system may reconnect when the service comes
            // back and onServiceConnected then registers again.
            if(mListener != null) {
                mListener.onServiceDisconnected();
            }
            Log.i(TAG, "BTProxyService disconnected");
        }
    };


    /************************************************************/
    /********** HANDLERS FOR MESSAGES FROM SERVICE **************/
    /**
     * Handler of incoming messages from service.
     */
    private static class IncomingHandler extends Handler {
        /**
         * Weak reference so messages pending on the main looper do not keep the control object
         * alive after its owner drops it.
         */
        private final WeakReference<BTProxyServiceControl> mParent;

        IncomingHandler(BTProxyServiceControl parent) {
            // Using the main looper makes every listener callback driven by service replies run on
            // the UI thread.
            super(Looper.getMainLooper());
            mParent = new WeakReference<BTProxyServiceControl>(parent);
        }
        @Override
        public void handleMessage(Message msg) {
            final BTProxyServiceControl parent = mParent.get();
            if(parent == null) {
                Log.w(TAG, "parent activity is gone, not handling message: " + msg);
                return;
            }
            switch (msg.what) {
            case 4: // datagram received
                parent.handleProxyDatagramReceived(msg);
                break;
            case BTProxyServiceInfo.MSG_REPLY_PROXY_STATE:
                parent.handleProxyStateMessage(msg);
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
    /**
     * Field initialisers run in order, so the handler exists before the Messenger that wraps it,
     * and both exist before the constructor body runs.
     */
    private final IncomingHandler mIncomingHandler = new IncomingHandler(this);
    private final Messenger mIncomingMessenger = new Messenger(mIncomingHandler);


    private void handleProxyStateMessage(Message msg) {
        // arg1 carries a ProxyServiceState ordinal, e.g. 3 maps to DEVICE_CONNECTED; a value
        // outside 0 to 3 throws ArrayIndexOutOfBoundsException, and UNKNOWN falls to the default
        // branch.
        BTProxyServiceInfo.ProxyServiceState sstate = BTProxyServiceInfo.ProxyServiceState.values()[msg.arg1];
        switch(sstate) {
            case BLUETOOTH_DISABLED:
                if(mListener != null) {
                    mListener.onBluetoothDisabled();
                }
                break;
            case DEVICE_CONNECTED:
                if(mListener != null) {
                    // obj is cast to BluetoothDevice, so for this state it must hold a
                    // BluetoothDevice or null.
                    mListener.onDeviceConnected((BluetoothDevice)msg.obj);
                }
                break;
            case DEVICE_DISCONNECTED:
                if(mListener != null) {
                    mListener.onDeviceDisconnected((BluetoothDevice)msg.obj);
                }
                break;
            default:
                Log.d(TAG, "Unhandled message");
        }
    }

    /**
     * Reads type and payload from the message Bundle under fully qualified keys; a missing key
     * passes null for that argument.
     */
    public void handleProxyDatagramReceived(Message msg) {
        if(mListener != null) {
            String type = msg.getData().getString("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE");
            byte[] payload = msg.getData().getByteArray("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD");
            mListener.onDatagramReceived(type, payload);
        }
    }
}
