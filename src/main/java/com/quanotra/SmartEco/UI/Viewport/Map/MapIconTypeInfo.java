/*
 * Packs one map icon's kind into a category and an integer, so icons of different sources can be
 * compared and hashed the same way. Enum-based constructors store the enum's ordinal, brands store
 * their id and reminders a non-negative index. The typed getters turn the integer back into its
 * enum through values(), and each asserts that the category matches. Equality and hash depend on
 * only the category and the integer.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.LocationIconType;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.Util.Assert;

public final class MapIconTypeInfo
{
    /**
     * Ordinals run from POI as 0 to Reminder as 5 and are mixed into hashCode.
     */
    public enum Type { POI, TrafficEvent, SafetyAlert, Location, Brand, Reminder
    };

    private final Type      mType;

    /**
     * An enum ordinal, a brand id or a reminder index, depending on mType.
     */
    private final int       mIndex;

    public MapIconTypeInfo(POIIconType poiIconType)
    {
        assert(poiIconType != null);
        // The NUM and UNKNOWN markers are excluded, matching the types MapController never passes
        // on from its visibility provider.
        assert(poiIconType != POIIconType.POIIconType_NUM);
        assert(poiIconType != POIIconType.POIIconType_UNKNOWN);
        mType = Type.POI;
        mIndex = poiIconType.ordinal();
    }

    public MapIconTypeInfo(TrafficEvent.EventType trafficEventType)
    {
        assert(trafficEventType != null);
        assert(trafficEventType != TrafficEvent.EventType.EVENT_TYPE_COUNT);
        mType = Type.TrafficEvent;
        mIndex = trafficEventType.ordinal();
    }

    public MapIconTypeInfo(SafetyAlert.Type safetyAlertType)
    {
        assert(safetyAlertType != null);
        assert(safetyAlertType != SafetyAlert.Type.TYPE_COUNT);
        mType = Type.SafetyAlert;
        mIndex = safetyAlertType.ordinal();
    }

    public MapIconTypeInfo(LocationIconType locationIconType)
    {
        assert(locationIconType != null);
        assert(locationIconType != LocationIconType.LocationIconType_Count);
        mType = Type.Location;
        mIndex = locationIconType.ordinal();
    }

    /**
     * Any non-zero int is taken, including negatives; the id is stored as is and returned by
     * getBrandID.
     */
    public MapIconTypeInfo(int brandID)
    {
        assert(brandID != 0);     // Not a good brand id...
        mType = Type.Brand;
        mIndex = brandID;
    }

    // Only reminder icons with a non-negative index are accepted.
    public MapIconTypeInfo(Type type, int index)
    {
        // Any other Type, or a negative index, throws IllegalArgumentException; the other
        // categories are only reachable through their own constructors.
        if ((type == Type.Reminder) && (index >= 0))
        {
            mType = type;
            mIndex = index;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // Return the TypeInfo type
    public Type     getType()
    {
        return mType;
    }

    public POIIconType getPOIIconType()
    {
        assert(mType == Type.POI);
        // Reverses the constructor's ordinal(), so the enum passed in is the one returned.
        return POIIconType.values()[mIndex];
    }

    public TrafficEvent.EventType getTrafficEventType()
    {
        assert(mType == Type.TrafficEvent);
        return TrafficEvent.EventType.values()[mIndex];
    }

    public SafetyAlert.Type getSafetyAlertType()
    {
        assert(mType == Type.SafetyAlert);
        return SafetyAlert.Type.values()[mIndex];
    }

    public LocationIconType getLocationIconType()
    {
        assert(mType == Type.Location);
        return LocationIconType.values()[mIndex];
    }

    public int     getBrandID()
    {
        assert(mType == Type.Brand);
        return mIndex;
    }

    public int     getReminderIndex() {
       Assert.assertTrue(mType == Type.Reminder);
       return mIndex;
    }

    // Is this type info equivalent to the one provided?
    @Override
    public boolean equals(Object object)
    {
        boolean result = object instanceof MapIconTypeInfo;
        if (result)
        {
            if (this == object)
            {
                result = true;
            }
            else
            {
                MapIconTypeInfo other = (MapIconTypeInfo)object;
                // Two infos match only when category and integer both match, so a brand id 3 never
                // equals the POI type with ordinal 3.
                result = mType == other.mType &&
                        mIndex == other.mIndex;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // For example a Brand (ordinal 4) with id 1 hashes to 4 + 16777216 = 16777220. Only the
        // low 8 bits of mIndex survive the shift, so index 256 hashes like index 0 of the same
        // type, which still agrees with equals.
        return mType.ordinal() + (mIndex << 24);
    }

    // Get a human readable string representation of the current object.
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("MapIconTypeInfo [");
        builder.append("type:").append(mType);
        builder.append(", index:").append(mIndex);
        builder.append("]");
        return builder.toString();
    }
}
