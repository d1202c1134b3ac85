package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;

import java.util.List;

//-------------------------------------------------------------------------------------------------


/**
 * An object for carrying out searches using QuareRex resources.
 */
public final class QuareRexSearchFactory {


    /**
     * Native handle; assigned only by the private constructor.
     */
    private int mNativeID;


    static {
        // Runs once at class load, before any native method of this class can be called.
        initIDs();
    }

    private static native void initIDs();  /* this is called from Java static setup. */


    /**
     * Private: factories are created only from native code.
     */
    private
    QuareRexSearchFactory(int nativeID) {
        mNativeID = nativeID;
    }


    /**
     * Equality is decided in native code, not by Java reference.
     */
    public native boolean isSameAs(QuareRexSearchFactory searchFactory);

    public native List<String> getGasBrands(boolean getNearbyList);
    
    /**
     * Create a search with the supplied parameters.
     * @param searchText The search string.
     * @param kvp Additional search parameters.
     * @return The new search object.
     */
    public native SearchHandle createSearch(
        String searchText,
        IKeyValuePairs kvp, 
        boolean fastSearchWhichMaySacrificeAccuracies);

    /**
     * Create a keyword search around the position \a mp.
     * @return The new search object.
     */
    public native SearchHandle createKeywordSearch(
        GeographicCoord mp, 
        String searchText,
        long searchId,
        IKeyValuePairs searchTerms,
        List<SearchResult> progress,
        boolean fastSearchWhichMaySacrificeAccuracies);

    /**
     * Create a search near the position \a gc.
     * @return The new search object.
     */
    public native SearchHandle createNearbySearch(
        GeographicCoord gc, 
        String name, 
        long searchId, 
        IKeyValuePairs kvp,
        List<SearchResult> result, 
        boolean isWhichMaySelectAlternativeMapLayer);

    /**
     * Create a search within the rectangle \a tile.
     * @return The new search object.
     */
    public native SearchHandle createBoundingBoxSearch(
        GeographicCoord gc, 
        GeographicRect tile, 
        String keywords, 
        long searchId, 
        IKeyValuePairs kvp, 
        List<SearchResult> result, 
        boolean isWhichMaySelectAlternativeMapLayer);

    /**
     * Create a search in the ring between \a innerRadius and \a outerRadius around \a mp.
     * @return The new search object.
     */
    public native SearchHandle createDoughnutSearch(
        MovingPos mp, 
        float innerRadius, 
        float outerRadius, 
        float referenceAltitude, 
        String keywords, 
        long searchId, 
        IKeyValuePairs kvp, 
        List<SearchResult> result, 
        boolean isWhichMaySelectAlternativeMapLayer);

    /**
     * Create a search along the route \a rr.
     * @return The new search object.
     */
    public native SearchHandle createAlongRouteSearch(
        RouteResult rr,
        GeographicCoord gc,
        String keywords,
        long searchId,
        IKeyValuePairs kvp,
        List<SearchResult> result,
        int searchRadius,
        int snapToRoadRadius,
        int leadingCorridorLen,
        int trailingCorridorLen,
        boolean isWhichMaySelectAlternativeMapLayer);

    /**
     * Create a search for POIs of the type given by \a searchResult.
     * @return The new search object.
     */
    public native SearchHandle createPOITypeSearch(
        SearchResult searchResult,
        boolean isWhichMaySelectAlternativeMapLayer);

    /**
     * Create a phantom alert search within \a tile around \a geoCoord.
     * @return The new search object.
     */
    public native SearchHandle createPhantomAlertSearch(GeographicCoord geoCoord,
        GeographicRect tile,
        String keywords,
        long searchId,
        IKeyValuePairs kvp,
        List<SearchResult> result,
        boolean isWhichMaySelectAlternativeMapLayer);

}
