/*
 * Wraps one road alert as a local data point: either a SafetyAlert or a TrafficEvent, never both,
 * with the other reference left null. Each constructor takes one retain on the wrapped data (the
 * alert's key/value pairs, or the traffic event itself), and the retain/release overrides repeat
 * that on whichever one is present, so calls must stay paired. Identity, position and point type
 * all branch on which of the two is set, and the traffic-event getters forward to the event,
 * returning null or 0 for a safety alert. On top of that the point carries caller-owned state that
 * nothing here advances on its own: a spoken-notification status, two one-way "shown" flags and a
 * mutable event distance. A static switch decides which safety alert types get an audible speed
 * warning, and a second switch maps alert types to localised description strings.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Implements the LocalDataPoint contract so the manager can treat alerts and traffic events alike;
 * which kind an instance is follows from the constructor that built it and cannot change, because
 * both reference fields are final.
 */
public class AlertDataPoint implements LocalDataPointManager.LocalDataPoint
{
    public static final String ALERT_REACTION_TAG = "AlertReactions";
    public static final boolean LOG_ALERT_REACTION_TIME = false;

    /**
     * 음성 알림이 추가될 때마다 수정 바랍니다
     * @param safetyAlertType : 음성 알림이 있는지 확인할 SafetyAlert 타입
     * @return 입력된 SafetyAlert 타입이 음성 알림을 필요로 하는 타입이라면 true 반환
     */
    public static boolean isSpeedAudibleForAlertType(SafetyAlert.Type safetyAlertType)
    {
        // Starts false, so any type without a case below, such as TYPE_RED_LIGHT or
        // TYPE_SPEED_KNOWN_MOBILE, stays non-audible. A null type throws NullPointerException at
        // the switch, as Java does for any switch on a null enum.
        boolean hasAudibleAlert = false;
        switch (safetyAlertType)
        {
            // The eleven listed types share one body by fall-through. This list is separate from
            // the description switch in getSafetyAlertDescription, which has its own cases, so a
            // type can have a description without being audible.
            case TYPE_RED_LIGHT_AND_SPEED:
            case TYPE_SPEED_FIXED:
            case TYPE_SPEED_MOBILE:
            case TYPE_SPEED_COP_CAR:
            case TYPE_SPEED_COP_MOTORCYCLE:
            case TYPE_SPEED_TRAP_SCHOOL_ZONE:
            case TYPE_SPEED_TRAP_CONSTRUCTION:
            case TYPE_SPEED_AVERAGE:
            case TYPE_SPEED_CHECK:
            case TYPE_SCHOOL_ZONE:
            case TYPE_SCHOOL_ZONE_POINT:
                hasAudibleAlert = true;
                break;
        }
        return hasAudibleAlert;
    }
    
    /**
     * Spoken-notification state for one alert. Nothing in this class moves between values: both
     * constructors start at NOT_REQUIRED and every later value comes from
     * setAudioNotificationStatus, so callers own the transitions.
     */
    public enum NotificationType
    {
        NOT_REQUIRED,      ///<When a spoken notification is either not required, or it's been determined that one will never be required.
        REQUIRED,          ///<When a spoken notification is required at the approach of this event.
        NOTIFIED,          ///<When a spoken notification has been announced for this event.
        DROPPED            ///<When this alert's spoken notification is will not be received, OR a new alert has come in before, this one's, spoken notification can be uttered
    }
    
    /**
     * Exactly one of mTrafficEvent and mSafetyAlert is non-null. Each constructor sets one and
     * dereferences it to retain, so a null argument throws there instead of producing a point with
     * neither; most getters below rely on this.
     */
    private final TrafficEvent mTrafficEvent;
    /**
     * Returned by getDelayTime; fixed at -1 for safety alerts, whose constructor takes no delay,
     * and stored unchanged from the argument for traffic events.
     */
    private final int mEventDelayTime;
    /**
     * Set once at construction and returned by getDistanceToEnd; unlike mEventDistance it never
     * changes afterwards.
     */
    private final long mDistanceToEnd;
    private final SafetyAlert mSafetyAlert;
    /**
     * Only written by setEventDist; until a caller sets it, it holds Java's default of 0, so
     * getEventDistance cannot tell "not set yet" from a real distance of zero.
     */
    private long mEventDistance;
    private long  mNotificationRequestTime;
    /**
     * May be null; getSafetyAlertDescription then returns null instead of calling into it.
     */
    private final IAppLocaliser mAppLocaliser;
    private NotificationType mAudioNoticationStatus;
    /**
     * One-way flags: false by default and only ever set to true by setShownOnSquare. Nothing here
     * clears them, so a point stays marked as shown for as long as it lives.
     */
    private boolean mShownOnAggregatedSquare, mShownOnNormalSquare;

    /**
     * Builds a safety-alert point. The retain is taken on the alert's key/value pairs, not on the
     * alert object, and release() undoes exactly that; the delay is fixed at -1 because safety
     * alerts carry none.
     */
    public AlertDataPoint(SafetyAlert alert, long distanceToEnd, IAppLocaliser appLocaliser)
    {
        mSafetyAlert = alert;
        // Dereferences both the alert and its pair container, so a null for either fails here at
        // construction time.
        mSafetyAlert.mKeyValuePairs.retain();
        mTrafficEvent = null;
        mAudioNoticationStatus = NotificationType.NOT_REQUIRED;
        mEventDelayTime = -1;
        mDistanceToEnd = distanceToEnd;
        mAppLocaliser = appLocaliser;
    }

    /**
     * Builds a traffic-event point; the event object itself is retained here and released in
     * release(), and the caller's delay time is stored as given, whatever its sign.
     */
    public AlertDataPoint(TrafficEvent trafficEvent, int eventDelayTime, long distanceToEnd, IAppLocaliser appLocaliser)
    {
        mSafetyAlert = null;
        mTrafficEvent = trafficEvent;
        mTrafficEvent.retain();
        mAudioNoticationStatus = NotificationType.NOT_REQUIRED;
        mEventDelayTime = eventDelayTime;
        mDistanceToEnd = distanceToEnd;
        mAppLocaliser = appLocaliser;
    }

    /**
     * Reads the flag for the requested square kind, true selecting the aggregated one and false
     * the normal one. The two are tracked separately, so an alert shown only on the normal square
     * still reports false for the aggregated one.
     */
    public boolean hasBeenShownOnSquare(boolean aggregatedSquare)
    {
        if(aggregatedSquare)return mShownOnAggregatedSquare;
        return mShownOnNormalSquare;
    }
    
    public void setShownOnSquare(boolean aggregatedSquare)
    {
        // Only ever sets the chosen flag to true, so calling it twice for the same square changes
        // nothing.
        if(aggregatedSquare)mShownOnAggregatedSquare = true;
        else mShownOnNormalSquare = true;
    }

    /**
     * Stores the status without checking the current one, so any transition is accepted, including
     * going back to REQUIRED after NOTIFIED.
     */
    public void setAudioNotificationStatus(NotificationType status)
    {
        mAudioNoticationStatus = status;
    }

    /**
     * Reports NOT_REQUIRED until a caller has set another status.
     */
    public NotificationType getAudioNotificationStatus()
    {
        return mAudioNoticationStatus;
    }
    
    /**
     * Looks up a localised label for the safety alert's type. It returns null for a traffic-event
     * point, when no localiser was supplied, or when the type has no case below, so callers have
     * to handle null.
     */
    public String getSafetyAlertDescription()

    {
        String returnString = null;
        
        // Both null checks come before the switch, so a traffic-event point, whose mSafetyAlert is
        // null, never reaches mSafetyAlert.mType.
        if (mSafetyAlert != null && mAppLocaliser != null )
        {
            // Each case maps one SafetyAlert type to the string ID of the same name and makes one
            // localiser call. The IDs fall into groups by prefix: ALERT_SQUARE for cameras and
            // road hazards, ALERT_TRAFFIC_SIGN for sign types, then ALERT_TRUCK and ALERT_WEATHER.
            // A null mType would throw at the switch.
            switch( mSafetyAlert.mType )
            {
                case TYPE_RED_LIGHT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_RED_LIGHT);
                    break;
                case TYPE_RED_LIGHT_AND_SPEED:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_RED_LIGHT_AND_SPEED);
                    break;
                case TYPE_SPEED_FIXED:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_FIXED);
                    break;
                case TYPE_SPEED_MOBILE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_MOBILE);
                    break;
                case TYPE_SPEED_KNOWN_MOBILE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_KNOWN_MOBILE);
                    break;
                case TYPE_SPEED_COP_CAR:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_COP_CAR);
                    break;
                case TYPE_SPEED_COP_MOTORCYCLE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_COP_MOTORCYCLE);
                    break;
                case TYPE_SPEED_LIVE_POLICE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_LIVE_POLICE);
                    break;
                case TYPE_SPEED_KNOWN_ENFORCEMENT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_KNOWN_ENFORCEMENT);
                    break;
                case TYPE_SPEED_TRAP_SCHOOL_ZONE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_TRAP_SCHOOL_ZONE);
                    break;
                case TYPE_SPEED_TRAP_CONSTRUCTION:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_TRAP_CONSTRUCTION);
                    break;
                case TYPE_SPEED_AVERAGE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_AVERAGE);
                    break;
                case TYPE_SPEED_CHECK:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_CHECK);
                    break;
                case TYPE_RAILROAD_CROSSING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_RAILROAD_CROSSING);
                    break;
                case TYPE_ACCIDENT_BLACKSPOT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_ACCIDENT_BLACKSPOT);
                    break;
                case TYPE_DANGEROUS_CURVE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_DANGEROUS_CURVE);
                    break;
                case TYPE_SCHOOL_ZONE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SCHOOL_ZONE);
                    break;
                case TYPE_SCHOOL_ZONE_POINT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SCHOOL_ZONE_POINT);
                    break;
                case TYPE_SPEED_BUMP:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_SPEED_BUMP);
                    break;
                case TYPE_EV_CHARGING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_EV_CHARGING);
                    break;
                case TYPE_ROAD_HAZARD:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_ROAD_HAZARD);
                    break;
                    
                case TYPE_CHILDREN_PLAYING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_CHILDREN_PLAYING);
                    break;
                case TYPE_ACCIDENT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_ACCIDENT);
                    break;
                case TYPE_TRAFFIC_JAM:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_TRAFFIC_JAM);
                    break;
                case TYPE_CONSTRUCTION_ZONE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_CONSTRUCTION_ZONE);
                    break;
                case TYPE_BUSH_FIRE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_BUSH_FIRE);
                    break;
                case TYPE_FLOODED_ROAD:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_FLOODED_ROAD);
                    break;
                case TYPE_ICE_HAZARD:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_ICE_HAZARD);
                    break;
                case TYPE_NARROW_BRIDGE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_NARROW_BRIDGE);
                    break;
                case TYPE_ROAD_CLOSED:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_ROAD_CLOSED);
                    break;
                case TYPE_ROAD_KILL:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_ROAD_KILL);
                    break;
                case TYPE_TOLL_BOOTH:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_SQUARE_TOLL_BOOTH);
                    break;

                // Sign types: from here the string IDs use the ALERT_TRAFFIC_SIGN prefix without
                // SQUARE, still one type to its same-named ID.
                case TYPE_TRAFFIC_SIGN_START_OF_NO_OVERTAKING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING);
                    break;
                case TYPE_TRAFFIC_SIGN_END_OF_NO_OVERTAKING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING);
                    break;
                case TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE);
                    break;
                case TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT);
                    break;
                case TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT);
                    break;
                case TYPE_TRAFFIC_SIGN_LANE_MERGE_RIGHT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_RIGHT);
                    break;
                case TYPE_TRAFFIC_SIGN_LANE_MERGE_LEFT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_LEFT);
                    break;
                case TYPE_TRAFFIC_SIGN_LANE_MERGE_CENTRE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_CENTRE);
                    break;
                case TYPE_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED);
                    break;
                case TYPE_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED);
                    break;
                case TYPE_TRAFFIC_SIGN_ROAD_NARROWS:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_ROAD_NARROWS);
                    break;
                case TYPE_TRAFFIC_SIGN_SHARP_CURVE_LEFT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_LEFT);
                    break;
                case TYPE_TRAFFIC_SIGN_SHARP_CURVE_RIGHT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_RIGHT);
                    break;
                case TYPE_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT);
                    break;
                case TYPE_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT);
                    break;
                case TYPE_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS);
                    break;
                case TYPE_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS);
                    break;
                case TYPE_TRAFFIC_SIGN_STEEP_HILL_UPWARDS:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_UPWARDS);
                    break;
                case TYPE_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS);
                    break;
                case TYPE_TRAFFIC_SIGN_STOP_SIGN:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_STOP_SIGN);
                    break;
                case TYPE_TRAFFIC_SIGN_LATERAL_WIND:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_LATERAL_WIND);
                    break;
                case TYPE_TRAFFIC_SIGN_GENERAL_WARNING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_WARNING);
                    break;
                case TYPE_TRAFFIC_SIGN_RISK_OF_GROUNDING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_RISK_OF_GROUNDING);
                    break;
                case TYPE_TRAFFIC_SIGN_GENERAL_CURVE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_CURVE);
                    break;
                case TYPE_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS);
                    break;
                case TYPE_TRAFFIC_SIGN_GENERAL_HILL:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_HILL);
                    break;
                case TYPE_TRAFFIC_SIGN_ANIMAL_CROSSING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_ANIMAL_CROSSING);
                    break;
                case TYPE_TRAFFIC_SIGN_ICY_CONDITIONS:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_ICY_CONDITIONS);
                    break;
                case TYPE_TRAFFIC_SIGN_SLIPPERY_ROAD:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_SLIPPERY_ROAD);
                    break;
                case TYPE_TRAFFIC_SIGN_FALLING_ROCKS:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_FALLING_ROCKS);
                    break;
                case TYPE_TRAFFIC_SIGN_SCHOOL_ZONE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_SCHOOL_ZONE);
                    break;
                case TYPE_TRAFFIC_SIGN_TRAMWAY_CROSSING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_TRAMWAY_CROSSING);
                    break;
                case TYPE_TRAFFIC_SIGN_CONGESTION_HAZARD:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_CONGESTION_HAZARD);
                    break;
                case TYPE_TRAFFIC_SIGN_ACCIDENT_HAZARD:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_ACCIDENT_HAZARD);
                    break;
                case TYPE_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC);
                    break;
                case TYPE_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC);
                    break;
                case TYPE_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT);
                    break;
                case TYPE_TRAFFIC_SIGN_PEDESTRIAN_CROSSING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_PEDESTRIAN_CROSSING);
                    break;
                case TYPE_TRAFFIC_SIGN_YIELD:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_YIELD);
                    break;
                case TYPE_TRAFFIC_SIGN_NO_ENGINE_BRAKE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_NO_ENGINE_BRAKE);
                    break;
                case TYPE_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE);
                    break;
                case TYPE_TRAFFIC_SIGN_NO_IDLING:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_NO_IDLING);
                    break;
                case TYPE_TRAFFIC_SIGN_TRUCK_ROLLOVER:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_TRUCK_ROLLOVER);
                    break;
                case TYPE_TRAFFIC_SIGN_LOW_GEAR:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_LOW_GEAR);
                    break;
                case TYPE_TRAFFIC_SIGN_END_OF_LOW_GEAR:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_LOW_GEAR);
                    break;

                // Truck and weather types. There is no default case, so any type not listed
                // anywhere in this switch leaves returnString at null.
                case TYPE_TRUCK_TOLL_BOOTH:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRUCK_TOLL_BOOTH);
                    break;
                case TYPE_TRUCK_WEIGH_STATION:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_TRUCK_WEIGH_STATION);
                    break;
                case TYPE_WEATHER_FLOOD:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_WEATHER_FLOOD);
                    break;
                case TYPE_WEATHER_TROPICAL:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_WEATHER_TROPICAL);
                    break;
                case TYPE_WEATHER_WINTER:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_WEATHER_WINTER);
                    break;
                case TYPE_WEATHER_MARINE:
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_WEATHER_MARINE);
                    break;
                case TYPE_WEATHER_HIGH_WIND:   
                    returnString = mAppLocaliser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_ALERT_WEATHER_HIGH_WIND);
                    break;
 
                
            }
        }

        return returnString;
    }

    /**
     * Null for a traffic-event point. The returned alert is the same reference this point holds,
     * so its key/value pairs are still governed by this point's retain and release calls.
     */
    public SafetyAlert getSafetyAlert()
    {
        return mSafetyAlert;
    }

    /**
     * Null for a safety-alert point; getDataPointType gives the same answer without the caller
     * needing a null check.
     */
    public TrafficEvent getTrafficEvent()
    {
        return mTrafficEvent;
    }
    
    /**
     * Returns -1 for every safety-alert point and the constructor's value for a traffic event, so
     * a traffic event built with -1 looks the same as a safety alert here.
     */
    public int getDelayTime()
    {
        return mEventDelayTime;
    }
    
    /**
     * Only a TYPE_SPEED_CHECK safety alert yields a limit: for example one whose
     * mSpeedLimit.mSpeed is 60 returns 60, while a fixed speed camera or any traffic event returns
     * 0. The type check comes first, so mSpeedLimit is never read for other types.
     */
    public int getAssociatedSpeedLimit()
    {
        return ( mSafetyAlert != null && mSafetyAlert.mType == SafetyAlert.Type.TYPE_SPEED_CHECK ? mSafetyAlert.mSpeedLimit.mSpeed : 0 );
    }

    /**
     * Two points match only when they are the same kind and their IDs are equal. A safety alert
     * with ID 7 and a traffic event with ID 7 compare false because the first test fails, and &&
     * then skips the ID lookup. A null argument throws NullPointerException on
     * event.mTrafficEvent.
     */
    public boolean isSameEvent(AlertDataPoint event)
    {
        return (mTrafficEvent == null) == (event.mTrafficEvent == null) && getEventID() == event.getEventID();
    }
    
    /**
     * This and the traffic-event accessors below forward to the wrapped event and return null (or
     * 0 for getEffectLength) for a safety-alert point instead of throwing.
     */
    public TrafficEvent.EventType getEventDescription()
    {
        return (mTrafficEvent == null ? null :  mTrafficEvent.getEventType());
    }

    /**
     * The ID comes from whichever object is set; mSafetyAlert is read without a null check,
     * relying on the one-of-two invariant kept by the constructors.
     */
    public long getEventID()
    {
        return (mTrafficEvent == null ? mSafetyAlert.mID : mTrafficEvent.getEventID());
    }

    public GeographicCoord getStartPosition()
    {
        return (mTrafficEvent == null ? null :  mTrafficEvent.getStartPosition());
    }

    /**
     * Also the position that getPosition reports for a traffic-event point.
     */
    public GeographicCoord getCentrePosition()
    {
        return (mTrafficEvent == null ? null :  mTrafficEvent.getCentrePosition());
    }

    public GeographicCoord getEndPosition()
    {
        return (mTrafficEvent == null ? null :  mTrafficEvent.getEndPosition());
    }

    /**
     * Returns 0 for every safety alert, so a zero length alone does not mark the point as a
     * traffic event.
     */
    public long getEffectLength()
    {
        return (mTrafficEvent == null ? 0 : mTrafficEvent.getEffectLength());
    }

    public TrafficEvent.SpeedImpact getSpeedImpact()
    {
        return (mTrafficEvent == null ? null :  mTrafficEvent.getSpeedImpact());
    }

    public String getAffectedRoad()
    {
        return (mTrafficEvent == null ? null :  mTrafficEvent.getAffectedRoad());
    }

    /**
     * Overwrites the previous distance with no range or ordering check; readers get whatever was
     * stored most recently.
     */
    public void setEventDist(long eventDist)
    {
        mEventDistance = eventDist;
    }
    
    public long getEventDistance()
    {
        return mEventDistance;
    }

    public long getDistanceToEnd()
    {
        return mDistanceToEnd;
    }

    // LocalDataPoint interface
    @Override
    public LocalDataPointManager.PointType getDataPointType()
    {
        // The kind is decided by mSafetyAlert alone; by the one-of-two invariant, every point
        // without a safety alert is a traffic event.
        return (mSafetyAlert != null ? LocalDataPointManager.PointType.SAFETY_ALERT : LocalDataPointManager.PointType.TRAFFIC);
    }

    /**
     * A safety alert reports its own mPos; a traffic event reports its centre position, not its
     * start or end, through getCentrePosition.
     */
    @Override
    public GeographicCoord getPosition()
    {
        return (mSafetyAlert != null ? mSafetyAlert.mPos : getCentrePosition());
    }

    /**
     * Unlike isSameEvent, this accepts null or another point type: instanceof is false for both,
     * so the result is false without a cast or a dereference.
     */
    @Override
    public boolean isSameAs(LocalDataPointManager.LocalDataPoint point)
    {
        return (point instanceof AlertDataPoint) ? isSameEvent((AlertDataPoint)point) : false;
    }

    /**
     * Adds one retain to the same object the constructor retained, chosen by which field is set;
     * pair each call with one release() so the counts stay balanced.
     */
    @Override
    public void retain()
    {
        if (mTrafficEvent != null )
        {
            mTrafficEvent.retain();
        }
        if (mSafetyAlert != null )
        {
            mSafetyAlert.mKeyValuePairs.retain();
        }
    }

    /**
     * Mirrors retain(): releases the traffic event itself or, for a safety alert, its key/value
     * pairs, never the alert object. This is the only release path in the class, so the
     * constructor's own retain is also undone through here.
     */
    @Override
    public void release()
    {
        if (mTrafficEvent != null )
        {
            mTrafficEvent.release();
        }
        if( mSafetyAlert != null )
        {
            mSafetyAlert.mKeyValuePairs.release();
        }
    }

    /**
     * Only a traffic event's count is logged; for a safety alert it writes a fixed debug line
     * under the SmartEco tag instead of a count.
     */
    @Override
    public void logRefCount()
    {
        if (mTrafficEvent != null)
        {
            mTrafficEvent.logRefCount();
        }
        else
        {
            Logger.d("SmartEco", "No point in logging the reference count of this alert, the underlying implementation is not reference counted");
        }
    }
}
