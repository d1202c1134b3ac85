/*
 * Runs an Android service that owns a SmartConnect proxy server over Bluetooth and relays traffic
 * between that server and bound client Messengers. Client messages arrive through IncomingHandler:
 * register, unregister, push datagram, stop, and state query. Datagrams arriving from the remote
 * side are broadcast to every registered client. Outbound pushes go through DatagramPusherQueue,
 * which keeps at most one push waiting for a reply and queues the rest. A Bluetooth state receiver
 * stops the server when the adapter turns off and restarts it on turn-on if the runOnRestart
 * preference is set; server fields use the service's monitor and queue fields use the queue's own
 * monitor.
 */
package com.quanotra.btproxy.androidserver;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.quanotra.SmartConnect.ISmartConnectServerNotifier;
import com.quanotra.SmartConnect.SmartConnect;
import com.quanotra.SmartConnect.SmartConnectServer;
import com.quanotra.btproxy.BTProxyServiceBaseInfo;
import com.quanotra.btproxy.BTProxyServiceBaseInfo.DatagramEvent;
import com.quanotra.btproxy.androidserver.BTProxyServiceInfo.ProxyServiceState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * This is the main BTProxyService implementation.<br/>
 * This service will serve as a proxy between multiple applications and the BT proxy connection.<br/>
 * It sets up the proxy bluetooth connection and serves applications binding to it.<br/>
 * Bound applications talk to it through a {@link Messenger}: they register themselves,
 * receive state changes and incoming datagrams, and push datagrams to the remote side.<br/>
 * The service will run independent of any applications, as long as no stop command
 * has been sent to it.
 */
public abstract class BTProxyService extends Service
{
	private static final String		TAG								= "BTProxyService";
	
	// This is the list of all currently registered clients
	private final ArrayList<Messenger> 	mClients = new ArrayList<Messenger>();

	/* This should only be set or changed while synchronizing on
	 * the instance of BTProxyService class.*/
	private SmartConnectServer 	mProxyServer 		= null;
	/* This should only be set or changed while synchronizing on
	 * the instance of BTProxyService class.
	 * Basically will avoid starting the proxy service allowing
	 * another thread to create the server internally while it's already started*/
	private boolean 			mStartingServer 		= false; 
	private BroadcastReceiver 	mBluetoothStateReceiver = null;
	/**
	 * Set only after registerReceiver succeeds, so onDestroy unregisters only when onCreate found
	 * a Bluetooth adapter.
	 */
	private boolean 			mHasReceiversRegistered = false;
	/**
	 * Holds the connected-device address for the current server; it is nulled with mProxyServer,
	 * so getConnectedBluetoothAddress returns null while no server exists.
	 */
	private BluetoothRfcommSocketFactory mFactoryInstalledOnProxyServer;
	
	/*
	 * Current service state, reported to the clients
	 */
	private ProxyServiceState 	mServiceState = ProxyServiceState.UNKNOWN;
	
	// Receives the SmartConnect server events and serializes the datagram pushes
	private DatagramPusherQueue mProxyServerEventListener 		= new DatagramPusherQueue();
	
	/**
	 * The two pending lists are parallel: every add and pop touches both, so index i of one
	 * matches index i of the other.
	 */
	private class DatagramPusherQueue implements ISmartConnectServerNotifier 
	{
		// Datagrams waiting until the current push gets its reply from the remote side
		private LinkedList<String>			mPendingDatagramTypePushRequests 	= new LinkedList<String>();
		private LinkedList<Pair<Messenger, byte[]>> mPendingDatagramPushRequests 	    = new LinkedList<Pair<Messenger,byte[]>>();
		/**
		 * The client whose push is waiting for a remote reply; null means nothing is in flight and
		 * the next push may be sent at once.
		 */
		private Messenger					mActualPushRequest 					= null;

		
		// Internal SmartConnect server events 
		public void onBTConnectionLost()
		{
			// Read before any lock; the factory reports the last connected device, which is passed
			// to the subclass hook.
			BluetoothDevice 	deviceDisconnected		= getConnectedBluetoothAddress();		
			Log.v(TAG, "onBTConnectionLost " + deviceDisconnected);
			
			if(deviceDisconnected != null )
				onDeviceDisconnected(deviceDisconnected);
			
			synchronized(BTProxyService.this)
			{
				if(mProxyServer != null)
				{				
					// The server keeps running only if at least one connection reports true and
					// the proxy status is RUNNING. For example {false, true} while RUNNING keeps
					// the state, while {false, false} forces DEVICE_DISCONNECTED.
					boolean[] connectionsAvailable = mProxyServer.getProxyConnectionsStatus();
					boolean stop=true;
					
					for(int i=0; i<connectionsAvailable.length; i++)
					{
						Log.v(TAG, "BTServer " + i + " status " + connectionsAvailable[i]);
						if (connectionsAvailable[i])
						{
							stop = false;
						}
					}
					if (mProxyServer.getProxyStatus() != SmartConnectServer.ProxyStatus.RUNNING)
						stop = true;
					
					if (stop){
						Log.v(TAG, "Error on ProxyServer. Forced to stop. BTProxyServer status chaned to disconnected");
						// Queued and in-flight pushes are dropped here without any response to
						// their clients.
						mProxyServerEventListener.clearAllPending();
						mServiceState = ProxyServiceState.DEVICE_DISCONNECTED;
						sendStateToAllClients();
					}
					else {
						Log.v(TAG, "onBTConnectionLost but still other devices available");
					}
					Log.i(TAG, "onBTConnectionLost() Finished");
				}
			}
		}
		
		public void onBTConnectionReady()
		{
			Log.v(TAG, "onBTConnectionReady " + getConnectedBluetoothAddress());
			synchronized(BTProxyService.this)
			{
				// The state is changed under the service lock before broadcasting, so every client
				// sees DEVICE_CONNECTED in the same message.
				mServiceState = ProxyServiceState.DEVICE_CONNECTED;			
				sendStateToAllClients();
			}
			
			onDeviceConnected(getConnectedBluetoothAddress());
		}
		
		public byte[] onDatagramReceived( String datagramType, byte[] datagramPayload )
		{
			Log.v(TAG, "onDatagramReceived " + getConnectedBluetoothAddress());

			synchronized(BTProxyService.this)
			{
				sendIncomingDatagramEventToAllClients(datagramType, datagramPayload);
			}
			
			// The ACK byte goes back to the remote side for every incoming datagram, whether or
			// not any client is registered.
			return DATAGRAM_PUSH_RESPONSE_ACK;
		}

		public void onDatagramReplyReceived(boolean isSupportedByRemoteSide, String datagramType, byte[] payload)
		{
			Log.v(TAG, "onDatagramReplyReceived " + getConnectedBluetoothAddress());
			
			Messenger 	requester = null;
			Pair<Messenger, byte[]> queuedRequest = null;
			String 		queuedType = null;
			synchronized(this)
			{
				// Under the queue monitor, the in-flight slot is freed and the oldest queued
				// request is taken in one step, so no other push can slip in between.
				requester 			= mActualPushRequest;
				mActualPushRequest 	= null;
				
				if(mPendingDatagramPushRequests.size() > 0 && mPendingDatagramTypePushRequests.size() > 0) 
				{
					queuedRequest	= mPendingDatagramPushRequests.pop();
					queuedType		= mPendingDatagramTypePushRequests.pop();
				}
			}
			
			if(requester == null)
				Log.v(TAG, "Unexpected datagram response. Ignoring and trying to deque the next request");
			else 
			{
				if(isSupportedByRemoteSide) // Datagram type supported by the remote side
				{
					// SUCCESS needs a supported type and a reply other than null and NAK: a
					// payload {0x01} gives SUCCESS, while {0x00} or null gives REJECTED.
					if(payload != null && !Arrays.equals(DATAGRAM_PUSH_RESPONSE_NAK, payload) )
					{ // Remote side answered with data other than a NAK
						sendDatagramResponse(requester, DatagramEvent.SUCCESS, datagramType, payload);
					}
					else
					{ // Missing reply or NAK
						sendDatagramResponse(requester, DatagramEvent.REJECTED, datagramType, payload);
					}
				}
				else
				{ // Datagram type not supported on remote device
					sendDatagramResponse(requester, DatagramEvent.REJECTED, datagramType, payload);
				}
				
				// Re-submitting may be rejected at once (for example when not connected) without
				// filling the in-flight slot. The loop therefore keeps dequeuing until a push is
				// actually sent or the queue is empty.
				while(queuedRequest != null)
				{ // We just finished processing the last one, send the next (queued) one
					addDatagramPushRequest(queuedRequest.first, queuedType, queuedRequest.second);
					synchronized(this)
					{ // If nothing is in flight now, keep dequeuing
						queuedRequest = null;
						if(mActualPushRequest == null && mPendingDatagramPushRequests.size() > 0 && mPendingDatagramTypePushRequests.size() > 0)
						{
							queuedRequest	= mPendingDatagramPushRequests.pop();
							queuedType		= mPendingDatagramTypePushRequests.pop();
						}
					}
				}
			}
		}
		public void addDatagramPushRequest(Messenger client, String datagramType, byte[] datagramData)
		{
			boolean sendToRemoteDevice = false;
			SmartConnectServer proxyServer;
			// Only a snapshot of the server is taken, so the service lock is released before the
			// queue lock is taken.
			synchronized(BTProxyService.this)
			{
				proxyServer = mProxyServer;
			}
	
			synchronized (this)
			{
				// While a push is in flight, new requests join the tail of the queue, so pushes go
				// out in arrival order.
				if(mActualPushRequest != null)
				{ // Simply enqueue the datagram to be pushed later
					Log.v(TAG, "Datagram pending for response. "
							+ "Enqueue this datagram for latter");
					mPendingDatagramPushRequests.add(new Pair<Messenger, byte[]>(client, datagramData));
					mPendingDatagramTypePushRequests.add(datagramType);
					
					return;
				}
				
				// The order of checks decides the reported event. With Bluetooth disabled and no
				// server, the client gets NO_BLUETOOTH_AVAILABLE rather than NOT_STARTED.
				if(datagramData == null	)
				{
					// No datagram specified
					Log.v(TAG, "Unexpected datagram response. Ignoring");
					sendDatagramResponse(client, DatagramEvent.INVALID_REQUEST, datagramType, null);
				}
				else if(mServiceState.equals(ProxyServiceState.BLUETOOTH_DISABLED))
				{ 
					// No Bluetooth available
					Log.v(TAG, "No bluetooth available, rejecting datagram sending");
					sendDatagramResponse(client, DatagramEvent.NO_BLUETOOTH_AVAILABLE, datagramType, null);
				}
				else if(proxyServer == null || proxyServer.getProxyStatus()!=SmartConnectServer.ProxyStatus.RUNNING)
				{//The cases below require a running proxy server. 
	
					Log.v(TAG, "Proxy connection not ready. Rejecting");
					sendDatagramResponse(client, DatagramEvent.NOT_STARTED, datagramType, null);
				}
				else if(!mServiceState.equals(ProxyServiceState.DEVICE_CONNECTED))
				{ 
					// No Bluetooth device connected
					Log .v(TAG, "Proxy connection not connected to any client. Reject");
					sendDatagramResponse(client, DatagramEvent.NOT_CONNECTED, datagramType, null);
				}
				else
				{
					// The slot is claimed before sending, so concurrent callers are queued instead
					// of sending at the same time.
					mActualPushRequest = client;
					sendToRemoteDevice = true;
				}
			}
			
			synchronized(BTProxyService.this){			
				// The live field is used rather than the snapshot, so a server stopped after the
				// checks above is not sent to.
				if(sendToRemoteDevice && mProxyServer != null)
				{ 
					mProxyServer.sendDatagram(datagramType, datagramData);
				}
			}
		}
		
		/**
		 * Resets the queue to empty; the dropped requesters receive no response.
		 */
		public synchronized void clearAllPending()
		{
			mActualPushRequest 					= null;
			mPendingDatagramPushRequests.clear();
			mPendingDatagramTypePushRequests.clear();
		}
	}
	
	/**
	 * Called after the proxy server has started listening.
	 */
	protected abstract void onServerStarted();
	
	/**
	 * Called when the proxy server is stopped.
	 */
	protected abstract void onServerStopped();
	
	/**
	 * Called when a remote device has connected.
	 */
	protected abstract void onDeviceConnected(BluetoothDevice device);
	
	/**
	 * Called when the connection to a remote device is lost.
	 */
	protected abstract void onDeviceDisconnected(BluetoothDevice device);
	
	/**
	 * runOnRestart is cleared first so a later Bluetooth STATE_ON does not bring the server back
	 * after an explicit stop.
	 */
	private void stopRequested()
	{
		Log.d(TAG, "stopRequested");
		setRunOnRestart(false);
		stopServer();
		onServerStopped();
		stopSelf();
	}

	/**
	 * The server is detached under the lock but released outside it; the queue is cleared only
	 * after the server is gone.
	 */
	private void stopServer()
	{
		SmartConnectServer oldServer;
		
		synchronized(this) 
		{
			if( mProxyServer != null)
			{
				mProxyServer.stopListening();
			}
			
			oldServer = mProxyServer;
			mProxyServer = null;
			mFactoryInstalledOnProxyServer = null;
		}
		if(oldServer != null)
			oldServer.release();
		mProxyServerEventListener.clearAllPending();
	}
	
	/**
	 * Single-byte replies: ACK is sent for received datagrams, and NAK from the remote side means
	 * a push was refused.
	 */
	protected static final byte[] DATAGRAM_PUSH_RESPONSE_ACK = new byte[] { (byte)0x01 };
	protected static final byte[] DATAGRAM_PUSH_RESPONSE_NAK = new byte[] { (byte)0x00 };

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG, "onCreate()");

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Without an adapter the service stops itself and registers no receiver.
		if (btAdapter == null)
		{
			stopSelf();
			Log.w(TAG, "device does not support Bluetooth");
		}
		else
		{
			mServiceState = btAdapter.isEnabled() 
					? ProxyServiceState.DEVICE_DISCONNECTED 
					:ProxyServiceState.BLUETOOTH_DISABLED;	
			
			mBluetoothStateReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// A missing extra is treated as STATE_OFF; intermediate states such as turning
					// on or off fall through and change nothing.
					int stateBT = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
					switch(stateBT)
					{
						case BluetoothAdapter.STATE_ON:
							Log.v(TAG, "Bluetooth has been turned on. Starting SmartConnect"); 
							mServiceState = ProxyServiceState.DEVICE_DISCONNECTED;
							if(getRunOnRestart())
							{
								try
								{
									// force=true replaces any existing server.
									startServer(true); // Will stop and restart
								}
								catch(IOException ex)
								{
									Log.v(TAG, "Error creating bluetooth server socket");
									ex.printStackTrace();
								}
							}
							
							// Clients get DEVICE_DISCONNECTED even if starting the server failed.
							sendStateToAllClients();
							break;

						case BluetoothAdapter.STATE_OFF:
							Log.v(TAG, "Bluetooth has been turned off. Stopping SmartConnect");
							mServiceState = ProxyServiceState.BLUETOOTH_DISABLED;
							stopServer();					
							sendStateToAllClients();
							Log.v(TAG, "Bluetooth has been turned off. Stopping finished");
							break;
					}			
				}
			};
			registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			mHasReceiversRegistered = true;
			// Set on creation so a later Bluetooth STATE_ON restarts the server until a stop
			// command clears it.
			setRunOnRestart(true);
			try
			{
				startServer(true);
			}
			catch(IOException ex)
			{
				Log.v(TAG, "Error creating server bluetooth socket");
				ex.printStackTrace();
			}
		
		}
	}
	
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId)
	{
		super.onStartCommand(startIntent, flags, startId);
		int result;
		Log.i(TAG, "Received start id " + startId + ": " + startIntent); 

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (btAdapter == null)
		{
			stopSelf();
			Log.w(TAG, "device does not support Bluetooth");
			result = START_NOT_STICKY;
		}
		else
		{
			// Sticky, so Android recreates the service after it is killed. startServer(false) does
			// nothing while a server exists, so repeated start commands do not restart it.
			result = START_STICKY;
			setRunOnRestart(true);
			try
			{
				startServer(false);
			}
			catch(IOException ex)
			{
				Log.v(TAG, "Error creating server bluetooth socket");
				ex.printStackTrace();
			}
		}
        
        return result;
	}

    @Override
	public IBinder onBind(Intent intent)
	{
    	Log.i(TAG, "onBind(): " + intent);
		// Every binding gets the same Messenger, so all clients feed the single IncomingHandler.
		return mMessenger.getBinder();
	}

    @Override
	public void onRebind(Intent intent)
	{
    	Log.i(TAG, "onRebind(): " + intent);
	}

    @Override
	public boolean onUnbind(Intent intent)
	{
    	Log.i(TAG, "onUnbind(): " + intent);
		// Returning true makes Android call onRebind for later binds instead of onBind.
		return true;
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
	
		if(mHasReceiversRegistered)
		{
			unregisterReceiver(mBluetoothStateReceiver);
			mHasReceiversRegistered = false;
			mBluetoothStateReceiver = null;
		}
        
        // A stop from the handler reaches this after stopRequested has already called
        // onServerStopped, so subclasses can see it twice.
        onServerStopped();

		stopServer();
		mProxyServerEventListener.clearAllPending();
		
   		super.onDestroy();
		Log.i(TAG, "onDestroy() Finished");
	}
	
	/**
	 * mStartingServer blocks a second start while the lock is released during stopServer. With
	 * force false, an existing server is kept; with force true, it is stopped and recreated.
	 */
	private void startServer(boolean force) throws IOException
	{
		Log.v(TAG, "startServer");
		synchronized(this)
		{
			if(mStartingServer || (mProxyServer!=null && !force))
			{
				Log.v(TAG, "start not performed!! " + mProxyServer + " " + mStartingServer);
				return;
			}
			mStartingServer = true;
		}
		
		// There may be a proxy server already started, stop it
		stopServer();
		
		synchronized(this) 
		{
			try
			{
				Log.v(TAG, "creating bluetooth factory and SmartConnect...");
				mFactoryInstalledOnProxyServer = new BluetoothRfcommSocketFactory();
				this.mProxyServer = SmartConnect.createSmartConnectProxyServerServer(
		                mFactoryInstalledOnProxyServer,
					BTProxyServiceInfo.LIST_OF_SUPPORTED_DATAGRAM_TYPES);
				// The listener is attached before listening begins, so server events reach the
				// queue from the start.
				mProxyServer.setListener(mProxyServerEventListener);
				
				this.mProxyServer.startListening();
				onServerStarted();
			} finally {
				// Cleared even when creation throws IOException, so a failed start does not block
				// later ones.
				mStartingServer = false;
			}
		}
	}

	private synchronized void addClient(Messenger client)
	{
		if( client != null )
		{
			mClients.add(client);
		}
	}

	private synchronized void removeClient(Messenger client)
	{
		if( client != null )
		{
			// Removes one occurrence, so a client registered twice stays registered once.
			mClients.remove(client);
			Log.w(TAG, "Client removed from the list. Clients left: " + mClients.size());
		}
	}
	
	private synchronized void sendStateToClient(Messenger client)
	{
		if( client != null )
		{
			if(!mClients.contains(client))
				Log.i(TAG, "client is not registered, not sending state");
			else
			{
				try
				{
					// arg1 carries the state ordinal; obj carries the device only in the connected
					// or disconnected states and only when an address is known.
					Message message = Message.obtain(null, BTProxyServiceInfo.MSG_REPLY_PROXY_STATE, mServiceState.ordinal(), 0);
					
					if((mServiceState.equals(ProxyServiceState.DEVICE_CONNECTED) || 
							mServiceState.equals(ProxyServiceState.DEVICE_DISCONNECTED)) 
							&& getConnectedBluetoothAddress() != null)
					{
						message.obj = getConnectedBluetoothAddress();
					}
							
					client.send(message);
				}
				catch(RemoteException ex)
				{
					// A client whose Messenger fails is dropped from the list.
					removeClient(client);
				}
			}
		}
	}
	
	private synchronized void sendStateToAllClients()
	{
		// Iterates backwards because sendStateToClient may remove the current client; removal at
		// index i does not shift the indices still to be visited.
		for(int clientIndex=mClients.size()-1; clientIndex>=0; clientIndex--)
		{
			Messenger client = mClients.get(clientIndex);
			sendStateToClient(client);
		}
	}
	
	private void sendDatagramEvent(Messenger client, int what, DatagramEvent event, String datagramType, byte[] datagramData )
	{
		Message message = Message.obtain(null, what, event.ordinal(), 0);
		// With a null payload no Bundle is attached, so the datagram type is not sent either.
		if(datagramData != null)
		{
			Bundle datagramBundle = new Bundle();
			datagramBundle.putString("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE", datagramType);
			datagramBundle.putByteArray("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD", datagramData);
			message.setData(datagramBundle);
		}
		
		try
		{
			client.send(message);
		}
		catch(RemoteException ex)
		{
			// A failed send is only logged; unlike state messages, the client stays registered.
			Log.e(TAG, "Unable to send datagram response", ex);
		}	
	}
	
	private void sendDatagramResponse(Messenger client, DatagramEvent event, String datagramType, byte[] datagramData )
	{
		// 5: datagram response message
		sendDatagramEvent(client, 5, event, datagramType, datagramData);
	}
	
	private synchronized void sendIncomingDatagramEventToAllClients( String datagramType, byte[] datagramData)
	{
		for(int clientIndex=mClients.size()-1; clientIndex>=0; clientIndex--)
		{
			Messenger client = mClients.get(clientIndex);

			// 4: incoming datagram message
			sendDatagramEvent(client, 4, DatagramEvent.SUCCESS, datagramType, datagramData);
		}
	}
	
	private void sendDatagram( String datagramType, byte[] datagramData, Messenger sender )
	{
		mProxyServerEventListener.addDatagramPushRequest(sender, datagramType, datagramData);
	}

	/**
	 * Static with a weak reference, so pending messages do not keep a destroyed service alive.
	 */
	private static class IncomingHandler extends Handler
	{
		private final WeakReference<BTProxyService> mParent;
		
		IncomingHandler(BTProxyService parent)
		{
			mParent = new WeakReference<BTProxyService>(parent); 
		}

		@Override
		public void handleMessage(Message msg)
		{
			BTProxyService parent = mParent.get();
			if(parent == null)
			{
				Log.w(TAG, "parent service is gone, not handling message: " + msg);
			}
			else
			{
				switch (msg.what)
				{
					case 1: // register client
						// The client is registered first, because sendStateToClient ignores
						// unregistered clients.
						parent.addClient(msg.replyTo);
						
						parent.sendStateToClient(msg.replyTo);
						break;
					case 2: // unregister client
						parent.removeClient(msg.replyTo);
						break;
					case 3: // push datagram
						// These keys must match the ones sendDatagramEvent writes.
						String datagramType = msg.getData().getString("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE");
						byte[] datagram = msg.getData().getByteArray("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD");
						parent.sendDatagram(datagramType, datagram, msg.replyTo);	
						break;
					case BTProxyServiceInfo.MSG_CMD_STOP_PROXY:
						parent.stopRequested();
						break;
					case BTProxyServiceInfo.MSG_CMD_GET_PROXY_STATE:
						parent.sendStateToClient(msg.replyTo);
						break;
					default:
						super.handleMessage(msg);
				}
			}
		}
	}
	
	private final IncomingHandler mIncomingHandler = new IncomingHandler(this);
	
	/**
	 * Defaults to false when never written, so no restart happens on Bluetooth turn-on before the
	 * first start.
	 */
	private boolean getRunOnRestart()
	{
		SharedPreferences pref = getSharedPreferences( "btproxy_service_preferences",  Context.MODE_PRIVATE);
		return pref.getBoolean( "runOnRestart",  false);
	}

	private void setRunOnRestart(boolean runOnRestart)
	{
		SharedPreferences p = getSharedPreferences( "btproxy_service_preferences",  Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("runOnRestart", runOnRestart);
		// commit writes synchronously, so the flag is stored before the server is started or
		// stopped.
		e.commit();
	}
	
	private synchronized BluetoothDevice getConnectedBluetoothAddress()
	{
		return mFactoryInstalledOnProxyServer == null ? null : mFactoryInstalledOnProxyServer.getLastConnectedAddress();
	}
	
	/**
	 * Field initializers run in textual order, so mIncomingHandler is built before this Messenger;
	 * declaring this field above it would wrap a null handler.
	 */
	private final Messenger mMessenger = new Messenger(mIncomingHandler);
}
