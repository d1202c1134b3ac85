/*
 * Stand-in for the native engine's SmartData event recorder (libCMTSmartData behind libEML's
 * EventRecorder). Events that the event builders record (ShadowSmartDataEventBuilders) are kept
 * here, in the order recorded; publishEvents sends nothing and they stay.
 */
package com.quanotra.standin;

import com.quanotra.EML.EventRecorder;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(EventRecorder.class)
public class ShadowEventRecorder
{
    /** One recorded event: its type (the builder's name without "SmartData" and "EventBuilder") and attributes. */
    public static final class Event
    {
        public final String mType;
        public final Map<String, String> mAttributes;

        Event(String type, Map<String, String> attributes)
        {
            mType = type;
            mAttributes = new LinkedHashMap<String, String>(attributes);
        }

        @Override
        public String toString()
        {
            return mType + mAttributes;
        }
    }

    private final List<Event> mEvents = new ArrayList<Event>();

    public static ShadowEventRecorder of(EventRecorder recorder)
    {
        return (ShadowEventRecorder) Shadow.extract(recorder);
    }

    synchronized void record(String type, Map<String, String> attributes)
    {
        mEvents.add(new Event(type, attributes));
    }

    public synchronized List<Event> getEvents()
    {
        return new ArrayList<Event>(mEvents);
    }
}
