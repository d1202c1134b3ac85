/*
 * Supplies Mobile01 points from the search back-end, selected by a provider constraint. Fresh
 * results are wrapped as MOBILE01 points, kept only when the visibility provider shows them, and
 * capped at 15 in result order. Points already collected are not filtered again. A visibility
 * change marks the provider's relevant settings as changed.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

public final class Mobile01DataPointProvider extends SearchDataPointProvider {
    private final DataPointVisibilityProvider mDataPointVisibilityProvider;
    
    public Mobile01DataPointProvider(Engine engine, 
    		DoughnutSearchParameters doughnutSearchParameters, 
    		DataPointVisibilityProvider dataPointVisibilityProvider) {
        
    	super(engine, doughnutSearchParameters, true);
        mDataPointVisibilityProvider = dataPointVisibilityProvider;
        dataPointVisibilityProvider.addChangeListener(new DataPointVisibilityProvider.OnChangeListener() {
            
            @Override
            public void onDataPointVisibilityChange() {
                setRelevantSettingsChanged();
            }
        });
    }
    
    @Override
    protected MutableKeyValuePairs createConstraints() {
        MutableKeyValuePairs constraints = MutableKeyValuePairs.create();
        constraints.addValueForKey("Mobile01", "provider");
        return constraints;
    }

    @Override
    protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> dataPoints) {}

    @Override
    protected void postProcessResultList(SearchResultList searchResults, SmartList<SearchDataPoint> collected) {
        final int MAXIMUM_RESULT_COUNT = 15;
        for (int i = 0; i < searchResults.getResultCount(); ++i) {
            SearchDataPoint pnt;
            SearchResult result = searchResults.getResultItem(i);
            // The raw result is released even if building the point throws, and the point itself
            // is released after the visibility check whether or not it was added.
            try {
                pnt = new SearchDataPoint(result, LocalDataPointManager.PointType.MOBILE01);
            }
            finally {
                result.release();
            }
            if (mDataPointVisibilityProvider.isDataPointVisible(pnt)) {
                collected.add(pnt);
            }
            pnt.release();
        }

        // No sort happens first, so the 15 kept are the first 15 visible results in the order the
        // search returned them.
        if (collected.size() > MAXIMUM_RESULT_COUNT) {
            collected.subList(MAXIMUM_RESULT_COUNT, collected.size()).clear();
        }
    }

}
