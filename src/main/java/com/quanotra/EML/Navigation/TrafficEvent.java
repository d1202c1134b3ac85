package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCountable;

public final class TrafficEvent implements ReferenceCountable
{
	public enum EventType
	{
		EVENT_TYPE_NOTHING,                // used for broadcasting that the server has no traffic events
		EVENT_TYPE_DANGER,                 // dangerous road conditions (slippage, etc.)
		EVENT_TYPE_STATIONARY,             // stationary traffic, there may be jams
		EVENT_TYPE_SLOW,                   // slow or congested traffic
		EVENT_TYPE_LANE_RESTRICTION,       // a lane on the road is blocked
		EVENT_TYPE_ROAD_WORK,              // road work (construction)
		EVENT_TYPE_ACCIDENT,               // accidents
		EVENT_TYPE_CLOSED,                 // blocked road.
		EVENT_TYPE_WEATHER,				   // weather related situations (fog, etc.)
		EVENT_TYPE_EQUIPMENT,			   // track laying, maintenance, etc
		EVENT_TYPE_VEHICLE,				   // debris
		/**
		 * A count, not an event type. Its ordinal, 11, equals the number of entries above it.
		 */
		EVENT_TYPE_COUNT                   // number of event types
	}

	/**
	 * Plain value holder with public fields and no handle or finalizer, so it needs no release.
	 */
	public final static class SpeedImpact
	{
		public enum SpeedImpactType
		{
			SPEED_IMPACT_NOTHING,
			SPEED_IMPACT_ABSOLUTE_SPEED,
			SPEED_IMPACT_ADJUST_PERCENTAGE,
			SPEED_IMPACT_NOMINAL
		}

		public SpeedImpactType			mSpeedImpactType;
		public short					mImpactValue;

		/**
		 * Field values are set by nativeConstructor, not by Java initialisers.
		 */
		public SpeedImpact()
		{
			nativeConstructor();
		}
		private native void nativeConstructor();
		/**
		 * The Void argument only sets this overload apart from the public constructor; null is its
		 * only possible value.
		 */
		private SpeedImpact(Void v, int nativeId)
		{
			nativeConstructor(v, nativeId);
		}
		private native void nativeConstructor(Void v, int nativeId);

		// Static initialization of IDs for access to native class members from C++
		private native static void initIDs();
		static { initIDs(); }
	}

	/**
	 * Private, so only native code creates instances, passing the native handle.
	 */
	private TrafficEvent(int nativeId) { mNativeID = nativeId; }

	private native static void initIDs();

	native public boolean isSameAs(TrafficEvent trafficEvent);
	native public EventType getEventType();
	native public String getAffectedRoad();
	native public GeographicCoord getStartPosition();
	native public GeographicCoord getEndPosition();
	native public GeographicCoord getCentrePosition();
	native public GeographicRect getBoundingBox();
	native public long getEventID();
	native public SpeedImpact getSpeedImpact();
	native public long getEffectLength();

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
