/*
 * Stand-in for the online search (libEML's QuareRex client): QuareRexSearchFactory. Its searches look
 * through the online providers' places in the place list (every provider but Places.ONBOARD), kept
 * by the constraints given (Places.meets) and by the POI type of the first category given: keyword
 * and nearby searches within Places.SEARCH_RADIUS of the position, doughnut searches
 * (Places.doughnut), nearest first; along-route searches (Places.alongRoute, off the route by the
 * larger of the two detour distances), in route order. The searchId argument is the result limit,
 * as the callers pass it.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(QuareRexSearchFactory.class)
public class ShadowQuareRexSearchFactory
{
    private Engine mEngine;

    static QuareRexSearchFactory create(Engine engine)
    {
        QuareRexSearchFactory factory = ShadowEngine.create(QuareRexSearchFactory.class);
        ((ShadowQuareRexSearchFactory) Shadow.extract(factory)).mEngine = engine;
        return factory;
    }

    private Places.Query query(GeographicCoord origin, String text, IKeyValuePairs constraints, List<SearchResult> categories)
    {
        Places.Query q = new Places.Query();
        q.mEngine = mEngine;
        q.mOrigin = origin.clone();
        q.mText = text == null ? "" : text;
        q.mOnboard = false;
        q.mConstraints = ShadowMutableKeyValuePairs.copyOf(constraints);
        for (SearchResult category : categories == null ? new ArrayList<SearchResult>() : categories)
        {
            if (category != null && category.getType() == SearchResultType.SEARCH_RESULT_POI_CATEGORY && q.mTypeFilter == null)
            {
                q.mTypeFilter = category.getPOITypeIDs();
            }
        }
        return q;
    }

    @Implementation
    protected SearchHandle createKeywordSearch(GeographicCoord mp, String searchText, long searchId, IKeyValuePairs searchTerms,
            List<SearchResult> progress, boolean fastSearchWhichMaySacrificeAccuracies)
    {
        final Places.Query q = query(mp, searchText, searchTerms, progress);
        return ShadowSearchHandle.singles(() -> Places.nearby(Places.pois(q), Places.SEARCH_RADIUS, searchId));
    }

    @Implementation
    protected SearchHandle createNearbySearch(GeographicCoord gc, String name, long searchId, IKeyValuePairs kvp,
            List<SearchResult> result, boolean isWhichMaySelectAlternativeMapLayer)
    {
        return createKeywordSearch(gc, name, searchId, kvp, result, isWhichMaySelectAlternativeMapLayer);
    }

    /** referenceAltitude is the viewing angle in degrees, as the callers pass it. */
    @Implementation
    protected SearchHandle createDoughnutSearch(MovingPos mp, float innerRadius, float outerRadius, float referenceAltitude,
            String keywords, long searchId, IKeyValuePairs kvp, List<SearchResult> result, boolean isWhichMaySelectAlternativeMapLayer)
    {
        final Places.Query q = query(mp.mGeographicCoord, keywords, kvp, result);
        final float heading = mp.mHeadingDegrees;
        return ShadowSearchHandle.singles(() -> Places.doughnut(q, heading, innerRadius, outerRadius, referenceAltitude, searchId));
    }

    /** searchRadius and snapToRoadRadius are the nearest and farthest distance along the route. */
    @Implementation
    protected SearchHandle createAlongRouteSearch(RouteResult rr, GeographicCoord gc, String keywords, long searchId, IKeyValuePairs kvp,
            List<SearchResult> result, int searchRadius, int snapToRoadRadius, int leadingCorridorLen, int trailingCorridorLen,
            boolean isWhichMaySelectAlternativeMapLayer)
    {
        final Places.Query q = query(gc, keywords, kvp, result);
        return ShadowSearchHandle.singles(() -> Places.alongRoute(q, rr, searchRadius, snapToRoadRadius,
                Math.max(leadingCorridorLen, trailingCorridorLen), searchId));
    }
}
