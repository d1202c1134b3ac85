/*
 * Stand-in for the native SmartData event builders (libCMTSmartData behind libEML's
 * SmartData*EventBuilder), for the builders that the app uses: each keeps the engine it was made
 * for and the attributes set, and recordEvent hands them to that engine's event recorder
 * (ShadowEventRecorder). Nothing is sent anywhere. Without an engine nothing is recorded.
 */
package com.quanotra.standin;

import com.quanotra.EML.Engine;
import com.quanotra.EML.SmartData.SmartDataAttributeTypes;
import com.quanotra.EML.SmartData.SmartDataBreadcrumbEventBuilder;
import com.quanotra.EML.SmartData.SmartDataRoutePresetChangedEventBuilder;
import com.quanotra.EML.SmartData.SmartDataSearchEventBuilder;
import com.quanotra.EML.SmartData.SmartDataSquareInteractionEventBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShadowSmartDataEventBuilders
{
    /** What every builder keeps. */
    static class Builder
    {
        Engine mEngine;
        final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

        void record(String type)
        {
            if (mEngine != null)
            {
                ShadowEventRecorder.of(mEngine.getSmartDataEventRecorder()).record(type, mAttributes);
            }
        }
    }

    @Implements(SmartDataSearchEventBuilder.class)
    public static class Search extends Builder
    {
        @Implementation
        protected void nativeConstructor(Engine engine)
        {
            mEngine = engine;
        }

        @Implementation
        protected void setSearchCategory(List<Integer> categories)
        {
            mAttributes.put("category", String.valueOf(categories));
        }

        @Implementation
        protected void setSearchKeyword(String keyword)
        {
            mAttributes.put("keyword", keyword);
        }

        @Implementation
        protected void setSearchLocationReference(SmartDataAttributeTypes.SearchLocationReferences locationReference)
        {
            mAttributes.put("locationReference", String.valueOf(locationReference));
        }

        @Implementation
        protected void recordEvent()
        {
            record("Search");
        }
    }

    @Implements(SmartDataSquareInteractionEventBuilder.class)
    public static class SquareInteraction extends Builder
    {
        @Implementation
        protected void nativeConstructor(Engine engine)
        {
            mEngine = engine;
        }

        @Implementation
        protected void setBuilderSquareId(String squareId)
        {
            mAttributes.put("squareId", squareId);
        }

        @Implementation
        protected void setBuilderProviderId(String providerId)
        {
            mAttributes.put("providerId", providerId);
        }

        @Implementation
        protected void setBuilderSquareInteraction(SmartDataAttributeTypes.SquareInteractions squareInteraction)
        {
            mAttributes.put("interaction", String.valueOf(squareInteraction));
        }

        @Implementation
        protected void recordEvent()
        {
            record("SquareInteraction");
        }
    }

    @Implements(SmartDataRoutePresetChangedEventBuilder.class)
    public static class RoutePresetChanged extends Builder
    {
        @Implementation
        protected void nativeConstructor(Engine engine)
        {
            mEngine = engine;
        }

        @Implementation
        protected void setBuilderCurrentRoutePreset(SmartDataAttributeTypes.RoutePresets routePreset)
        {
            mAttributes.put("routePreset", String.valueOf(routePreset));
        }

        @Implementation
        protected void recordEvent()
        {
            record("RoutePresetChanged");
        }
    }

    @Implements(SmartDataBreadcrumbEventBuilder.class)
    public static class Breadcrumb extends Builder
    {
        @Implementation
        protected void nativeConstructor(Engine engine)
        {
            mEngine = engine;
        }

        @Implementation
        protected void setBuilderSpeed(double speed)
        {
            mAttributes.put("speed", String.valueOf(speed));
        }

        @Implementation
        protected void setBuilderHeading(double heading)
        {
            mAttributes.put("heading", String.valueOf(heading));
        }

        @Implementation
        protected void setBuilderSpeedLimit(int speedLimit)
        {
            mAttributes.put("speedLimit", String.valueOf(speedLimit));
        }

        @Implementation
        protected void setBuilderRoadType(SmartDataAttributeTypes.RoadTypes roadType)
        {
            mAttributes.put("roadType", String.valueOf(roadType));
        }

        @Implementation
        protected void setBuilderOnRoute(boolean onRoute)
        {
            mAttributes.put("onRoute", String.valueOf(onRoute));
        }

        @Implementation
        protected void recordEvent()
        {
            record("Breadcrumb");
        }
    }
}
