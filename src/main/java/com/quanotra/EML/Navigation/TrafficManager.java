package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric;
import com.quanotra.mutable.MutableLong;

import java.util.List;

/**
 * Not ReferenceCountable and has no finalizer, so collecting this wrapper runs no release code.
 */
public final class TrafficManager
{
	public enum UpdateStatus
	{
		TRAFFIC_UPDATE_ERROR,                  // the update failed, perhaps because of no route available
		TRAFFIC_UPDATE_SUCCESS,                // the update was successful
		TRAFFIC_UPDATE_NO_COMMUNICATION       // the update was successful, but there was a communication error.
	}

	private TrafficManager(int nativeId) { mNativeID = nativeId; }

	private native static void initIDs();

	native public boolean isSameAs(TrafficManager manager);

	// Get the traffic update index
	native public long getUpdateIndex();

	// Get traffic events that match the passed-in routeIds.
	// maxDistance: any events occurring after maxDistance from the current are filtered out
	// maxEvents:	only maxEvents events are returned, effective only if 0 < maxEvents
	native public List<TrafficEvent> getTrafficEvents(List<Long> routeIds, List<Float> distances, long maxDistance, short maxEvents);

	/**
	 * Shorter overloads drop trailing arguments. When maxEvents is left out, no limit is passed
	 * from Java.
	 */
	native public List<TrafficEvent> getTrafficEvents(List<Long> routeIds, List<Float> distances, long maxDistance);
	native public List<TrafficEvent> getTrafficEvents(List<Long> routeIds, List<Float> distances);
	native public List<TrafficEvent> getTrafficEvents(List<Long> routeIds);
	native public List<TrafficEvent> getTrafficEvents();

	// Get the merged traffic events along the route given by routeIds.
	// maxEvents:	only maxEvents events are returned, effective only if 0 < maxEvents
	native public List<TrafficEvent> getMergedTrafficEvents(List<Long> routeIds, List<Float> distances, long maxDistance, short maxEvents);

	/**
	 * Shorter overloads drop trailing arguments in the same order as getTrafficEvents.
	 */
	native public List<TrafficEvent> getMergedTrafficEvents(List<Long> routeIds, List<Float> distances, long maxDistance);
	native public List<TrafficEvent> getMergedTrafficEvents(List<Long> routeIds, List<Float> distances);
	native public List<TrafficEvent> getMergedTrafficEvents(List<Long> routeIds);
	native public List<TrafficEvent> getMergedTrafficEvents();

	native public boolean haveSlowEventsNearby(short level, short range, long route);
	native public boolean haveSlowEventsNearby(short level, short range);

	native public boolean haveTrafficEvents(long route);
	native public boolean haveTrafficEvents();

	/**
	 * Overloads take either one range or a start and end pair, all as int.
	 */
	native public boolean trafficOnRouteIsSlow(int range);
	native public boolean trafficOnRouteIsSlow(int start, int end);
	native public boolean trafficOnRouteIsSlow();

	/**
	 * outDistance carries the distance back; the overload below returns only the boolean.
	 */
	native public boolean getDistanceToEvent(TrafficEvent event, MutableLong outDistance);
	native public boolean getDistanceToEvent(TrafficEvent event);
	native public TrafficEvent.EventType getEventType(long eventId);
	native public TrafficEvent getEventByID(long eventId);

	/**
	 * No overload takes ITrafficProvider, so the argument's static type picks the overload. A
	 * variable typed as the interface does not compile here.
	 */
	native public void addProvider(TrafficProvider provider);
	native public void addProvider(TW6AProvider provider);

	// Replay the traffic update from the given file path.
	native public void replayFrom(String filePath, int operationFlags);
	/**
	 * Without operationFlags, any flag default is chosen on the native side.
	 */
	native public void replayFrom(String filePath);

	// Record the traffic update to the given file path.
	native public void recordTo(String filePath, int operationFlags);
	/**
	 * Without operationFlags, any flag default is chosen on the native side.
	 */
	native public void recordTo(String filePath);

	// Gets the value of the given property.
	native public String getProperty(String key);

	// Set allowed network types for request traffic update.
	native public void setAllowedNetworkTypes(List<NetworkMetric.NetworkType> networkTypes);

	// Requests a traffic update for the given position.
	native public UpdateStatus update(GeographicCoord position);
	
	// Cancels the current traffic update request, if there is one.
	native public void cancelUpdate();
	
	// Resume/Suspend Traffic
	native public void onResume();
	/**
	 * Pairs with onResume.
	 */
	native public void onSuspend();

	// Set if traffic manager is available.
	native public void setEnabled(boolean enabled);
	
	// Deletes all traffic events.
	native public boolean deleteAllEvents();

	// [FOR C++ USAGE]
	// Pointer to the corresponding native object
	@SuppressWarnings("unused")
	private int				mNativeID;

	// Static initialization of IDs for access to native class members from C++
	static { initIDs(); }
}
