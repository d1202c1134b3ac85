/*
 * Stand-in for the native engine (libEML): TrafficEvent. The events are the map description's rows
 * traffic.N (event type without EVENT_TYPE_; affected road; start latitude; start longitude; end
 * latitude; end longitude; delay in seconds), with id N; the effect reaches from start to end.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.TrafficEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(TrafficEvent.class)
public class ShadowTrafficEvent
{
    private long mID;
    private TrafficEvent.EventType mType;
    private String mRoad;
    private GeographicCoord mStart, mEnd;
    private float mDelay;

    public static ShadowTrafficEvent of(TrafficEvent event)
    {
        return (ShadowTrafficEvent) Shadow.extract(event);
    }

    static List<TrafficEvent> all()
    {
        List<TrafficEvent> events = new ArrayList<TrafficEvent>();
        for (String[] row : ShadowEngine.mapRows("traffic"))
        {
            TrafficEvent event = ShadowEngine.create(TrafficEvent.class);
            ShadowTrafficEvent shadow = of(event);
            shadow.mID = events.size() + 1;
            shadow.mType = TrafficEvent.EventType.valueOf("EVENT_TYPE_" + row[0]);
            shadow.mRoad = row[1];
            shadow.mStart = new GeographicCoord(Double.parseDouble(row[2]), Double.parseDouble(row[3]));
            shadow.mEnd = new GeographicCoord(Double.parseDouble(row[4]), Double.parseDouble(row[5]));
            shadow.mDelay = Float.parseFloat(row[6]);
            events.add(event);
        }
        return events;
    }

    public float getDelay()
    {
        return mDelay;
    }

    @Implementation
    protected long getEventID()
    {
        return mID;
    }

    @Implementation
    protected TrafficEvent.EventType getEventType()
    {
        return mType;
    }

    @Implementation
    protected String getAffectedRoad()
    {
        return mRoad;
    }

    @Implementation
    protected GeographicCoord getCentrePosition()
    {
        return new GeographicCoord((mStart.getLatitude() + mEnd.getLatitude()) / 2,
                (mStart.getLongitude() + mEnd.getLongitude()) / 2);
    }

    @Implementation
    protected long getEffectLength()
    {
        return Math.round(ShadowGeographicDistance.distance(mStart, mEnd));
    }
}
