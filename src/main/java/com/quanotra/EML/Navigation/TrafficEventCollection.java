package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCountable;

/**
 * Offers the same getters as TrafficEvent, plus distance, delay and merging. It holds several
 * events, counted by getEventCount.
 */
public final class TrafficEventCollection implements ReferenceCountable
{
	private TrafficEventCollection(int nativeId) { mNativeID = nativeId; }

	private native static void initIDs();

	native public boolean isSameAs(TrafficEventCollection trafficEvents);
	native public long getEventCount();
	native public TrafficEvent.EventType getEventType();
	native public String getAffectedRoad();
	native public GeographicCoord getStartPosition();
	native public GeographicCoord getEndPosition();
	native public GeographicCoord getCentrePosition();
	native public GeographicRect getBoundingBox();
	native public long getEventID();
	native public TrafficEvent.SpeedImpact getSpeedImpact();
	native public long getEffectLength();

	native public long getDistance(long distType);
	native public long getDistance();
	native public float getDelay(long delayType);
	native public float getDelay();

	/**
	 * The index is a long, matching the count returned by getEventCount.
	 */
	native public TrafficEvent getEvent(long index);
	/**
	 * The caller supplies distance and delay with the event, in the same long and float types that
	 * getDistance and getDelay return.
	 */
	native public boolean mergeWithEvent(TrafficEvent trafficEvent, long distance, float delay);
	native public boolean mergeWithEventCollection(TrafficEventCollection trafficEvents);
	native public boolean isMergeableWithEvent(TrafficEvent trafficEvent);
	native public boolean isMergeableWithEventCollection(TrafficEventCollection trafficEvents);

	// Increments the reference count and ties object lifetime to C++ layer
	native public void retain();

	// Decrements the reference count and unties object lifetime from C++ layer
	native public void release();

	native public void logRefCount();

	private native void checkRelease();

	/**
	 * checkRelease runs before the handle is cleared, so it still sees it.
	 */
	protected void finalize() { checkRelease(); mNativeID = 0; }

	// [FOR C++ USAGE]
	// Pointer to the corresponding native object
	@SuppressWarnings("unused")
	private int				mNativeID;

	// Static initialization of IDs for access to native class members from C++
	static { initIDs(); }
}
