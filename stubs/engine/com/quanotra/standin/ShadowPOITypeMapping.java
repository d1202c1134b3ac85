/*
 * Stand-in for the native engine (libEML): POITypeMapping. Names POI types as the
 * POITypeMappingManager that made it does.
 */
package com.quanotra.standin;

import com.quanotra.EML.POITypeMapping;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(POITypeMapping.class)
public class ShadowPOITypeMapping
{
    ShadowPOITypeMappingManager mManager;

    @Implementation
    protected String getName(List<Integer> poiTypeIDs)
    {
        return mManager == null ? "" : mManager.getName(poiTypeIDs);
    }
}
