/*
 * Picks the map icon type for a search result: area, street, house number and intersection results
 * get fixed icons, POI results get an icon chosen by IPOITypeManager from their POI type ids, and
 * any other type gets the default icon.
 */
package com.quanotra.SmartEco.Util;

import com.quanotra.EML.LocationIconType;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;

import java.util.List;

public class MapIconUtil {
    
    public static MapIconTypeInfo getDefaultMapIconType() {
        return new MapIconTypeInfo(LocationIconType.LocationIconType_Default);
    }

    /**
     * aItem must not be null; its type and POI type ids are passed on unchanged.
     */
    public static MapIconTypeInfo getMapIconType(final ISearchResult aItem, final IPOITypeManager aPOITypeManager) {
        return getMapIconType(aItem.getType(), aItem.getPOITypeIDs(), aPOITypeManager);
    }

    /**
     * The POI manager and id list are read only in the POI branches, so other result types may
     * pass null for them; a null result type fails in the switch.
     */
    public static MapIconTypeInfo getMapIconType(final SearchResultType aSearchResultType, List<Integer> aPOITypeIDs,
            IPOITypeManager aPOITypeManager) {
        MapIconTypeInfo mapIconTypeInfo;
        switch (aSearchResultType) {
        case SEARCH_RESULT_AREA:
            mapIconTypeInfo = new MapIconTypeInfo(LocationIconType.LocationIconType_City);
            break;
        case SEARCH_RESULT_STREET:
            mapIconTypeInfo = new MapIconTypeInfo(LocationIconType.LocationIconType_Street);
            break;
        case SEARCH_RESULT_HOUSE_NUMBER:
            mapIconTypeInfo = new MapIconTypeInfo(LocationIconType.LocationIconType_HouseNumber);
            break;
        case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT:
            mapIconTypeInfo = new MapIconTypeInfo(LocationIconType.LocationIconType_HouseNumberNonExact);
            break;
        case SEARCH_RESULT_INTERSECTION:
            mapIconTypeInfo = new MapIconTypeInfo(LocationIconType.LocationIconType_Intersection);
            break;
        // Both POI result kinds share one branch by falling through.
        case SEARCH_RESULT_POI:
        case SEARCH_RESULT_POI_CATEGORY:
            mapIconTypeInfo = new MapIconTypeInfo(aPOITypeManager.getPOIIconType(aPOITypeIDs));
            break;
        // Any result type not listed above gets the default icon.
        default:
            mapIconTypeInfo = getDefaultMapIconType();
            break;
        }
        return mapIconTypeInfo;
    }
}
