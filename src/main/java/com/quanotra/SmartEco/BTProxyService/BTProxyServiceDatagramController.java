package com.quanotra.SmartEco.BTProxyService;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quanotra.EML.ActionLocationDatagram;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationSerialization;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.btproxy.BTProxyServiceBaseInfo;
import com.quanotra.btproxy.androidserver.BTProxyServiceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Controller that helps your application sending datagrams through a BTProxyService
 */
public class BTProxyServiceDatagramController {
	
	/** Interface to receive result when sending datagrams.
	 * 	Implement this interface to be informed when a send to procedure has succeeded or not.<br>
	 *  <br> YOU MUST HAVE IMPLEMENTATION OF THIS INTERFACE!
	 */
	public interface SendDatagramResultListener {
		public void succeeded(Context androidContext);
		public void rejected(Context androidContext);
		public void notConnected(Context androidContext);		
		public void noBluetooth(Context androidContext);
		public void invalidRequest(Context androidContext);
		public void linkAppNotInstalled(Context androidContext);
		public void linkServiceNotStarted(Context androidContext);
	}
	
	/** Interface to get notification when a remote application pushes us a datagram
	 */
	public interface IncomingDatagramListener {
		/** Notification that the link app has just been connected to a smartphone app
		 */
		public void proxyConnected();
		/** Notification that the link app has just been disconnected from a smartphone app
		 */
		public void proxyDisconnected();
		/** Remote device is pushing us a location
		 * @param androidContext Context to use to get/do stuff
		 * @param loaded The location. The ISearchResult is NOT null. It is released after this call returns.
		 */
		public void receivedLocation(Context androidContext, ISearchResult loaded);
		/** Remote device is pushing us a shared route (can be a couple of MapSafe objects too)
		 * @param androidContext Context to use to get/do stuff
		 * @param buffer Buffer containing the shared route
		 */
		public void receivedSharedRoute(Context androidContext, byte[] buffer);
	}
	
	//--- Private constants
	
	private static final String LOG_TAG= "BTProxyServiceDatagramController";		
	
	//--- Private members variables
		
	private Context mContext;
	private final SendDatagramResultListener mSendToListener;
	private final IncomingDatagramListener mIncomingDatagramListener;
	private final String mServiceConnected;
	private final boolean mBoundToBTProxyService;
	/**
	 * Sent as replyTo on subscribe, unsubscribe and every push. The service answers through it.
	 */
	private final Messenger mIncomingMessenger= new Messenger(new IncomingHandler(this));
	
	private final ServiceConnection mBTProxyServiceConnection = new ServiceConnection() {

		@Override
	    public void onServiceConnected(ComponentName className, IBinder serviceToBind) {
	    	Logger.i(LOG_TAG, "BTProxyService connected");
	    	mServiceMessenger = new Messenger(serviceToBind);
	    	
	    	// Subscribe to datagram events
	    	Message msg = Message.obtain(null, 1);
	        msg.replyTo = mIncomingMessenger;	        
	        try {
	        	// The subscription goes out before the queued pushes are flushed. If it fails, the
	        	// queued pushes are still sent.
	        	mServiceMessenger.send(msg);			
			} catch (RemoteException e) {				
				Logger.e(LOG_TAG, "Error communicating with BTProxyService", e);
			}
	        
	        sendPendingBTProxyServiceMessagesIfPossible();
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	// The binding stays in place. Pushes made from now on are queued until
	    	// onServiceConnected runs again.
	    	mServiceMessenger = null;
	    	Logger.i(LOG_TAG, "BTProxyService disconnected");
	    }
	};
	
	/**
	 * Outgoing messages wait here until a send succeeds. This covers the gap between bindService()
	 * returning and onServiceConnected().
	 */
	private final List<Message> mPendingBTProxyServiceMessages= new ArrayList<Message>();	
	
	/** Our messenger connected to the BTProxyService or null
	 */
	private Messenger mServiceMessenger= null;
	
	//--- Handler for incoming datagrams
	
	private static class IncomingHandler extends Handler {
		
		/**
		 * A weak reference keeps pending messages from holding the controller alive. Once the
		 * controller is collected, incoming messages are silently dropped.
		 */
		private final WeakReference<BTProxyServiceDatagramController> mController;
				
		public IncomingHandler(BTProxyServiceDatagramController controller) {
			// Bound to the main looper, so every listener callback runs on the main thread.
			super(Looper.getMainLooper());
			mController= new WeakReference<BTProxyServiceDatagramController>(controller);
		}
		
		@Override
        public void handleMessage(Message msg) {
			BTProxyServiceDatagramController controller= mController.get();
			if (controller != null) {
				// The meaning of what=8 depends on the service string we bound to. The server
				// variant sends the new state as a ProxyServiceState ordinal in arg1, while the
				// client variant uses 8 for connected and 9 for disconnected.
				if (controller.mServiceConnected.equals("com.quanotra.btproxy.androidserver.BTProxyService.BTProxyService") ) {
					switch (msg.what) {
					case BTProxyServiceInfo.MSG_REPLY_PROXY_STATE:
						// The remote link part has informed us that its connection state with the smartphone
						// has changed. Get it.
						BTProxyServiceInfo.ProxyServiceState[] proxyStates= BTProxyServiceInfo.ProxyServiceState.values();
						// arg1 is used as an index into values(), so an out-of-range value is
						// dropped rather than indexed. Both processes must agree on the enum
						// order.
						if (msg.arg1 < 0 || msg.arg1 >= proxyStates.length) {
							Logger.w(LOG_TAG, "Unknown proxy state received: " + msg.arg1);
							break;
						}
						BTProxyServiceInfo.ProxyServiceState proxyState= proxyStates[msg.arg1];
						// Every state other than DEVICE_CONNECTED is reported as a disconnection.
						if (proxyState == BTProxyServiceInfo.ProxyServiceState.DEVICE_CONNECTED) {
							if (controller.mIncomingDatagramListener != null) {
								controller.mIncomingDatagramListener.proxyConnected();
							}							
						} else {
							if (controller.mIncomingDatagramListener != null) {
								controller.mIncomingDatagramListener.proxyDisconnected();
							}
						}
						break;
					default:
						break;
					}
				}
				
				if (controller.mServiceConnected.equals("com.quanotra.btproxy.androidclient.BTProxyService.BTProxyService") ) {
					// Link application connected or disconnected
					switch (msg.what) {
					case 8:
						if (controller.mIncomingDatagramListener != null) {
							controller.mIncomingDatagramListener.proxyConnected();
						}
						break;
					case 9:
						if (controller.mIncomingDatagramListener != null) {
							controller.mIncomingDatagramListener.proxyDisconnected();
						}
						break;
					default:
						break;
					}
				}
				
				// Datagrams (4) and send responses (5) are handled the same way whichever service
				// variant is connected.
				switch (msg.what) {
				case 4:
					controller.handleDatagramMessage(msg);
					break;
				case 5:
					controller.handleDatagramResponseMessage(msg);
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}		
	}
	
	//--- Class methods
	
	/** Creator
	 * @param applicationContext Any context will work (only its application context is kept)
	 * @param listener Send listener
	 * @param listenerToIncomingDatagrams The listener to incoming datagrams or null if you don't care
	 * @param proxyServiceToConnect The remote proxy service to connect
	 * @param localBTProxyServiceClass The Android application using this class must have an embedded BTProxyService that will be used if remote one not found. null means not used. 
	 */
	public BTProxyServiceDatagramController(Context applicationContext, SendDatagramResultListener listener, IncomingDatagramListener listenerToIncomingDatagrams, String proxyServiceToConnect, Class<? extends Service> localBTProxyServiceClass) {
		Assert.assertNotNull(applicationContext);
		Assert.assertNotNull(listener);
		
		// Only the application context is kept, so a caller passing an Activity does not keep it
		// alive.
		mContext= applicationContext.getApplicationContext();
		mSendToListener= listener;
		mIncomingDatagramListener= listenerToIncomingDatagrams;
		mServiceConnected= proxyServiceToConnect;
		
		Intent btproxyServiceIntent= new Intent(proxyServiceToConnect);		
		// The string is used as an implicit intent action for the remote service. The local class
		// is only a fallback.
		boolean boundToRemoteService= mContext.bindService(btproxyServiceIntent, mBTProxyServiceConnection, Context.BIND_AUTO_CREATE);
		if (boundToRemoteService) {
			// This only means the bind was accepted. The service may not be connected yet, which
			// is why pushes go through the pending queue.
			mBoundToBTProxyService= true;
		} else {
			// Try bind to local
			if (localBTProxyServiceClass != null) {
				Logger.i(LOG_TAG, "Unable to bind to remote BTProxyService, trying local one");
				Intent localBTProxyServerIntent= new Intent(mContext, localBTProxyServiceClass);
				mBoundToBTProxyService= mContext.bindService(localBTProxyServerIntent, mBTProxyServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				mBoundToBTProxyService= false;
			}
		}
		if (!mBoundToBTProxyService) {
			Logger.e(LOG_TAG, "Unable to bind to any BTProxyService");
		}
	}
	
	public void destroy() {
		Logger.d(LOG_TAG, "destroy()");
		Assert.assertNotNull(mContext);
		
		try {
            Message msg = Message.obtain(null, 2);
            // Unsubscribe (what=2) is sent only while connected. Unbinding always runs in finally.
            if (mServiceMessenger != null) {
	            msg.replyTo = mIncomingMessenger;
	            mServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {	            
            e.printStackTrace();
        } finally {
        	mContext.unbindService(mBTProxyServiceConnection);
        	// After this, the public send methods fail their assertion, and late responses or
        	// datagrams are ignored by the mContext checks.
        	mContext= null;
        }		
	}
		
	/** Send a location to a connected smartphone/tablet. Can be one of your saved location, the destination, POI...<br>
	 *  If there is an issue, one of the following callback will be called
	 *  <ul>
	 *  <li>SendDatagramResultListener.linkAppNotInstalled()
	 *  <li>SendDatagramResultListener.invalidRequest()
	 *  <li>BTProxyServiceDatagramController.sendToRemoteBTProxyService() will be successful but the result listener listener will receive one of the callback: linkServiceNotStarted(), notConnected(), noBluetooth() or rejected()
	 *  </ul>
	 *  <br>
	 *  Usage:
	 *  <ul>
	 *  <li>Call sendToRemoteBTProxyService() with a location
	 *  <li>The location will be received by remote device if everything goes smooth. 
	 *  </ul>
	 *  @param location Location to send to smartphones
	 */
	public void sendToRemoteBTProxyService(Location location) {
		Assert.assertNotNull(mContext);
		
		// Let's check we actually have a smartphone application to send to!
		if (!mBoundToBTProxyService) {
			// Being unbound is reported as the link app not being installed, even when the local
			// fallback also failed.
			mSendToListener.linkAppNotInstalled(mContext);
			return;
		}
				
		// Serialize and send push datagram to service
		byte[] model= LocationSerialization.serialize(location);
		if (model == null) {
			mSendToListener.invalidRequest(mContext);
			return;
		}
		// This type string must match the one checked in handleDatagramMessage().
		pushDatagram("com.quanotra.SmartGPS.PushLocation", model);
	}
	
	/** Send a location and action to a connected smartphone. Will perform the action on the remote application<br>
	 *  If there is an issue, one of the following callback will be called:
	 *  <ul>
	 *  <li>SendDatagramResultListener.linkAppNotInstalled()
	 *  <li>SendDatagramResultListener.invalidRequest()
	 *  </ul>
	 *  @param action Action to perform on remote device. See ActionLocationDatagram.Action for list.
	 * 	@param location Location to use for action
	 */ 
	public void sendToRemoteBTProxyService(ActionLocationDatagram.Action action, Location location) {
		Assert.assertNotNull(mContext);
		
		// Let's check we actually have a smartphone application to send to!
		if (!mBoundToBTProxyService) {
			mSendToListener.linkAppNotInstalled(mContext);
			return;
		}
		
		ActionLocationDatagram message= new ActionLocationDatagram();
		try {
			// finally releases the datagram on every path, including the early invalidRequest
			// returns.
			if (!message.setFromLocationAndAction(location, action)) {
				mSendToListener.invalidRequest(mContext);
				return;
			}
			byte[] model= message.getBuffer();
			if (model== null) {
				mSendToListener.invalidRequest(mContext);
				return;
			}
			
			// Serialize and send push datagram to service
			pushDatagram(ActionLocationDatagram.getDatagramType(), model);
		} finally {
			message.release();
		}
	}
	
	/** Send a generic datagram to a connected smartphone/tablet. This allows to send more complex stuff than just locations
	 *  If there is an issue, one of the following callback will be called
	 *  <ul>
	 *  <li>SendDatagramResultListener.linkAppNotInstalled()
	 *  </ul>
	 *  @param datagramType Type of datagram
	 *  @param buffer Content of the datagram to send
	 */
	public void sendToRemoteBTProxyService(String datagramType, byte[] buffer) {
		Assert.assertNotNull(mContext);
		
		// Let's check we actually have a smartphone application to send to!
		if (!mBoundToBTProxyService) {
			mSendToListener.linkAppNotInstalled(mContext);
			return;
		}
		
		// No local validation is done here. Type and buffer are forwarded as given, and any
		// rejection arrives later through the response message.
		pushDatagram(datagramType, buffer);
	}
		
	/** Start the link app activity in the play store so user can download it
	 * @param context Context to use to get started
	 */
	public static void showLinkAppInPlayStore(Context context) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quanotra.btproxy.androidserver"));
    	// NEW_TASK is required because the context may not be an Activity.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);
	}
	
	/**
	 * Start the Link app launcher activity installed on the phone
	 * @param context  Context to use to get started
	 */
	public static void showLinkApp(Context context) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Scans the launcher activities for the link app package. If none is found, an error is
		// logged and nothing starts.
		List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
		for(ResolveInfo res : pkgAppsList){
			if(res.activityInfo.packageName.equals("com.quanotra.btproxy.androidserver")){			
				mainIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				context.startActivity(mainIntent);
				return;
			}
		}
		Logger.e(LOG_TAG, "No link app activity found");
	}
	
	//--- Private methods
	
	private void sendBTProxyServiceMessage(Message msg) {
		mPendingBTProxyServiceMessages.add(msg);
		sendPendingBTProxyServiceMessagesIfPossible();
	}
	
	private void sendPendingBTProxyServiceMessagesIfPossible() {
		if (mServiceMessenger != null) {
			List<Message> sentMessages= new ArrayList<Message>();
			for (Message msg : mPendingBTProxyServiceMessages) {
				try {
					Logger.d(LOG_TAG, "Sending message to BTProxyService");
					mServiceMessenger.send(msg);
					sentMessages.add(msg);
				} catch (RemoteException e) {
					Logger.e(LOG_TAG, "Unable to send message to BTProxyService", e);
				}
			}
			// Only messages that were actually sent are removed. Failed ones keep their order and
			// are retried on the next send or reconnection.
			mPendingBTProxyServiceMessages.removeAll(sentMessages);
		}
	}
	
	private void handleDatagramResponseMessage(Message msg) {
		if (mContext == null) {
			Logger.w(LOG_TAG, "No context, ignoring datagram response");
		} else if (msg.arg1 < 0 || msg.arg1 >= BTProxyServiceBaseInfo.DatagramEvent.values().length) {
			Logger.w(LOG_TAG, "Unknown datagram response: " + msg.arg1);
		} else {		
			// arg1 is a DatagramEvent ordinal, already bounds-checked above.
			BTProxyServiceBaseInfo.DatagramEvent result= BTProxyServiceBaseInfo.DatagramEvent.values()[msg.arg1];
			Logger.i(LOG_TAG, "Datagram response: " + result);
			switch (result) {
			case SUCCESS:
				mSendToListener.succeeded(mContext);
				break;
			case INVALID_REQUEST:
				mSendToListener.invalidRequest(mContext);
				break;
			case NOT_STARTED:
				mSendToListener.linkServiceNotStarted(mContext);
				break;
			case NOT_CONNECTED:
				mSendToListener.notConnected(mContext);
				break;
			case NO_BLUETOOTH_AVAILABLE:
				mSendToListener.noBluetooth(mContext);
				break;
			case REJECTED:
				mSendToListener.rejected(mContext);
				break;
			default:
				// Unknown result
			}
		}
	}
	
	private void handleDatagramMessage(Message msg) {
	   if (mContext == null) {
		   Logger.w(LOG_TAG, "No context, ignoring incoming datagram");
	   } else if (mIncomingDatagramListener == null) {
		   Logger.d(LOG_TAG, "No listener for datagrams. Ignore.");
	   } else if (msg.getData() == null) { 
		   Logger.w(LOG_TAG, "Unexpected empty datagram received");
	   } else {	  
		   // The engine is needed only to resolve locations, but every datagram type is dropped
		   // without it.
		   Engine engine= EngineManager.getEngineManager().getEngine();
		   if (engine == null) {
			   Logger.w(LOG_TAG, "FATAL ERROR, no engine available to deserialize. Ignore datagram.");
		   } else {			   
		       String datagramType= msg.getData().getString("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE");
		       byte[] payload= msg.getData().getByteArray("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD");
			   if ("com.quanotra.SmartGPS.PushLocation".equals(datagramType)) {		   
			       if (payload == null) {
			    	   Logger.w(LOG_TAG, "Location datagram without payload. Ignore.");
			    	   return;
			       }
			       // Deserialize location
			       ISearchResult loaded= LocationSerialization.deserialize(payload, 0, payload.length, engine.getLocationResolver());
			       try {
			    	   if(loaded != null) mIncomingDatagramListener.receivedLocation(mContext, loaded);
			       } finally {
				    	   if (loaded != null) loaded.release();
			       }
			   } else if ("com.quanotra.SmartGPS.MapsafeObjects".equals(datagramType)) {
				   // Here the payload is forwarded even when null. Datagram types other than the
				   // two handled here are ignored.
				   mIncomingDatagramListener.receivedSharedRoute(mContext,payload);
			   }
		   }		   
	   }
	}

	private void pushDatagram(String datagramType, byte[] payload) {
	    	// Request BT proxy to send the datagram to the smartphone
	        Message msg= Message.obtain(null, 3);
	        Bundle data= new Bundle();
	        // These keys must match the ones read in handleDatagramMessage().
	        data.putString("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE", datagramType);
	        data.putByteArray("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD", payload);
	        msg.setData(data);
	        msg.replyTo= mIncomingMessenger;
	        sendBTProxyServiceMessage(msg);
	}

}
