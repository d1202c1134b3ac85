package com.quanotra.EML.Alerts;

import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.mutable.MutableLong;

import java.util.List;
import java.util.Set;

/**
Manages interaction with multiple safety alerts providers, providing a single
interface capable of warning users to pending safety alerts.

<EMLOptional />

It allows clients to register providers and to determine which providers
will be used to fetch which alert types.

If alert types overlap by provider and they are enabled, then they will be
doubled up.  This is _not_ desired.

@see ISafetyAlertsProvider

*/
//----------------------------------------------------------------------
//.mitactag/* -EML_CPP_BEGIN- */

public final class SafetyAlertsManager
{
	/**
	 * Never read in Java. Unlike the providers, this class has no finalize() and is not
	 * ReferenceCountable, so dropping the Java object makes no native call.
	 */
	private int mNativeID;

	/**
	 * Private, with no public alternative, so a manager can only come from native code.
	 */
	private SafetyAlertsManager(int nativeID)
	{
		mNativeID = nativeID;
	}

	static
	{
		initIDs();
	}

	private static native void initIDs();

	/**
	Add a safety alerts provider to this manager's registry of providers. 

	@param	provider: The provider to add.
	*/
	public native void addProvider(SafetyAlertsProvider provider);

	/**
	Add an Amber Alerts provider to this manager's registry of providers.
	*/
	public native void addProvider(AmberAlertsProvider provider);

	/**
	Set the network usage mode.

	@param networkUsageMode: The network usage mode to apply.
	*/
	public native void setNetworkUsageMode(NetworkUsageMode networkUsageMode);
	
	/**
	Update the alerts.
	
	@param aSafetyAlerts: Contains a list of safety alerts and their distance 
			to the vehicle.
	*/
	public native void update(List<SafetyAlertAndDistance> aSafetyAlerts);

	/**
	Update the alerts with a list of distant alerts.
	*/
	public native void longDistanceUpdate(List<SafetyAlertAndDistance> aDistantAlerts);

	/**
	Set whether the provider should update the alert types.
	
	@param eType: The alert type whose enable state needs to be changed.
	@param bEnable: true if the provider should be refreshed, false otherwise.
	*/
	public native void enableUpdateByProvider(SafetyAlert.Type eType, boolean bEnable);

	/**
	Set the minimum quality rating for an alert to be detectable.
	
	@param  usQualityRating: The value of the alert quality rating.
	*/
	public native void setMinQualityRatingForDetection(short usQualityRating);

	/**
	Get the minimum quality rating for an alert to be detectable.
	*/
	public native short getMinQualityRatingForDetection();

	/**
	Set the minimum quality rating for an alert to be displayed.
	*/
	public native void setMinQualityRatingForDisplay(short usQualityRating);

	/**
	Get the minimum quality rating for an alert to be displayed.
	*/
	public native short getMinQualityRatingForDisplay();

	/**
	Queue an audio alert, adding it to the queue of alerts for the type of the 
	specified alert ID.
	
	@param	alert: ID of the alert to play.
	@param	bPlayOverUI: Whether the alert should be played over the UI.
	@param  bRepeat: Whether the alert should be repeated. 
	*/
	public native boolean queueAudioAlert(long alert, boolean bPlayOverUI);
	/**
	 * The bRepeat parameter in the doc above belongs to this overload. The two-argument form
	 * passes no repeat flag.
	 */
	public native boolean queueAudioAlert(long alert, boolean bPlayOverUI, boolean bRepeat);

	/**
	Cancel an audio alert.
	
	@param	alert: ID of the alert to cancel.
	*/
	public native void cancelQueuedAudioAlert(long alert);

	/**
	Queue a speed limit audio alert.
	
	@param speedLimit : The speed limit value in kilometres per hour or miles per hour.
	@param isKilometersPerHour: Whether the speed limit is in kilometres per hour.
	*/
	public native void queueSpeedLimitAudioAlert(short speedLimit, boolean isKilometersPerHour);

	/**
	Retrieve the alert safety alert handle associated with the specified alert ID.

	@return	 The associated safety alert, or null if no associated alert can be found.
	*/
	public native SafetyAlert getSafetyAlert(long lAlertID);

	/**
	Retrieve the set of alert types which the registered providers are able to provide.
	
	@return Set of all supported alert types.
	*/
	public native Set<SafetyAlert.Type> getSupportedAlertTypes();

	/**
	Retrieve the distance to the alert along the route.
	
	@param	lAlertID: ID of alert to get information for. 
	
	@return	true if the information was retrieved successfully, false otherwise.
	*/
	public native boolean getDistanceAlongRoute(long lAlertID);
	/**
	 * pDistance lets the native side hand the distance back. The boolean is the success flag
	 * described above, so check it before reading pDistance. The one-argument form has nowhere to
	 * return the distance.
	 */
	public native boolean getDistanceAlongRoute(long lAlertID, MutableLong pDistance);

	/**
	 * equals() is not overridden, so it only tests Java object identity. This native method is the
	 * other comparison available.
	 */
	public native boolean isSameAs(SafetyAlertsManager other);

	// Priority of the given alert type.
	public native short getAlertTypePriority(SafetyAlert.Type Type);

	public native boolean isPointAlertType(SafetyAlert.Type Type);

	//------------------------------------------------------------------------
	// Pairs a safety alert with its distance.

	public static final class SafetyAlertAndDistance
	{
		public SafetyAlert mSafetyAlert;
		public int mDistance;

		public SafetyAlertAndDistance()
		{
			nativeConstructor();
		}

		/**
		 * Java code here never assigns mSafetyAlert or mDistance. This form passes its arguments
		 * to nativeConstructor() rather than to the fields.
		 */
		public SafetyAlertAndDistance(SafetyAlert handle, int distance)
		{
			nativeConstructor(handle, distance);
		}

		private native void nativeConstructor();
		private native void nativeConstructor(SafetyAlert handle, int distance);

		/**
		 * Void has no instances, so dummy can only be null. The Void type is what separates this
		 * private (Void, int) constructor from the public (SafetyAlert, int) one.
		 */
		private SafetyAlertAndDistance(Void dummy, int nativeID)
		{
			nativeConstructor(dummy, nativeID);
		}

		static
		{
			initIDs();
		}

		private static native void initIDs();

		private native void nativeConstructor(Void dummy, int nativeID);
	};
};

/* -EML_CPP_END- */
