package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;

/** The base interface of traffic events. Provides event data access and utility methods. */
public interface ITrafficEvent {
  public final static class SpeedImpact {
    /**
     * mImpactValue is a short, limited to -32768..32767 whatever mSpeedImpactType says.
     */
    public enum SpeedImpactType { SPEED_IMPACT_NOTHING  // No impact. 
                                , SPEED_IMPACT_ABSOLUTE_SPEED  // #mImpactValue is an absolute speed. 
                                , SPEED_IMPACT_ADJUST_PERCENTAGE  // #mImpactValue is a percentage adjustment of normal speed. 
                                , SPEED_IMPACT_NOMINAL  // #mImpactValue is a nominal value. 
    };
    
    public SpeedImpactType mSpeedImpactType;
    public short mImpactValue;
    // ---------------------------------------------------------------------------
    private static native void initIDs();
    static { initIDs(); }
    /**
     * The fields have no Java initialisers, so any value other than null and 0 comes from
     * nativeConstructor.
     */
    public SpeedImpact() { nativeConstructor(); }
    private native void nativeConstructor();
  };
  /**
   * EVENT_TYPE_COUNT has ordinal 11, the number of constants before it, EVENT_TYPE_NOTHING
   * included. Inserting or reordering constants shifts every later ordinal.
   */
  public enum EventType { EVENT_TYPE_NOTHING
                        , EVENT_TYPE_DANGER
                        , EVENT_TYPE_STATIONARY
                        , EVENT_TYPE_SLOW
                        , EVENT_TYPE_LANE_RESTRICTION
                        , EVENT_TYPE_ROAD_WORK
                        , EVENT_TYPE_ACCIDENT
                        , EVENT_TYPE_CLOSED
                        , EVENT_TYPE_WEATHER
                        , EVENT_TYPE_EQUIPMENT
                        , EVENT_TYPE_VEHICLE
                        , EVENT_TYPE_COUNT };
  /** Returns the event type. */
  public EventType getEventType();

  /** Returns the speed impact information. */
  public SpeedImpact getSpeedImpact();

  /** Returns the center position of the event segment. */
  public GeographicCoord getCentrePosition();

  /** Returns the position where the event segment begins. */
  public GeographicCoord getStartPosition();

  /** Returns the position where the event segment ends. */
  public GeographicCoord getEndPosition();

  /** Returns the geographical boundaries of the event. */
  public GeographicRect getBoundingBox();

  /** Returns the length of the event. */
  public long getEffectLength();

  /** Returns the name of the affected road. */
  public String getAffectedRoad();

  /** Returns the identifier of the event. */
  public long getEventID();
  
  /** @suppress Returns the native ID of the instance that is wrapped by this object. */
  public int getNativeID_ITrafficEvent();

}
