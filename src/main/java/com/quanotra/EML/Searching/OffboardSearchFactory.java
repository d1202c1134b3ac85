package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;

//-------------------------------------------------------------------------------------------------


/**
 * An object for carrying out offboard searches.
 */
public final class OffboardSearchFactory {


    /**
     * Native handle; assigned only by the private constructor.
     */
    private int mNativeID;


    static {
        // Runs at class load, so it precedes every native call here, including the static
        // hasFinished.
        initIDs();
    }

    private static native void initIDs();  /* this is called from Java static setup. */


    /**
     * Private: factories are created only from native code.
     */
    private
    OffboardSearchFactory(int nativeID) {
        mNativeID = nativeID;
    }


    /**
     * @param progress A progress update of a search.
     * @return true if the search has finished.
     */
    public static native boolean hasFinished(SearchProgress progress);
    
    /**
     * Create a keyword search around the position \a mp.
     * @return the new keyword search.
     */
    public native SearchHandle createKeywordSearch(
            String name, 
            GeographicCoord mp, 
            long searchId, 
            SearchResult searchResult,
            boolean neighbouringItemRefs,
            boolean searchOnOffRoadDistance, 
            boolean searchOnHttpBaseStringURL,
            boolean searchOnAlongRouteSource);

    /**
     * Create a POI category search.
     * @return the new search.
     */
    public native SearchHandle createPOICategorySearch(
            String name,
            String keywords, 
            SearchResult searchResult,
            long searchId);
    
    /**
     * Create a reverse geocode search for \a geoCoord.
     * @param geoCoord the position to reverse geocode
     * @return the new search.
     */
    public native SearchHandle createReverseGeocodeSearch(GeographicCoord geoCoord);
    
    /**
     * Create a special keyword search around \a geoCoord.
     * @return the new search.
     */
    public native SearchHandle createSpecialKeywordSearch(
            String name,
            GeographicCoord geoCoord,
            long searchId,
            SearchResult searchResult,
            boolean neighbouringItemRefs);
 


    /**
     * Equality is decided in native code, not by Java reference.
     */
    public native boolean isSameAs(OffboardSearchFactory offboardSearchFactory);


}
