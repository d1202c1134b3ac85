/*
 * Supplies MenuMania points from the search back-end, selected by a provider constraint. Both the
 * re-filtering of points already collected and the processing of fresh results keep a point only
 * if it is visible, or if deals are visible and it has a special. Fresh results also drop closed
 * places, are cut to the 15 best rated, and are then ordered nearest first. A visibility change
 * marks the provider's relevant settings as changed.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.Comparator;

public class MenuManiaDataPointProvider extends SearchDataPointProvider {
    private final static CompareRating mCompareRating = new CompareRating();
    private final static CompareDistance mCompareDistance = new CompareDistance();
    private final DataPointVisibilityProvider mDataPointVisibilityProvider;

    public MenuManiaDataPointProvider(Engine engine, DoughnutSearchParameters doughnutSearchParameters, DataPointVisibilityProvider dataPointVisibilityProvider) {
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
        constraints.addValueForKey("MenuMania", "provider");
        return constraints;
    }

    @Override
    protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> dataPoints) {
        // The index only advances when nothing was removed, because a removal shifts the next
        // point into slot i.
        for (int i = 0; i < dataPoints.size();) {
            SearchDataPoint pnt = (SearchDataPoint) dataPoints.getNonRetained(i);
            if (!(mDataPointVisibilityProvider.isDataPointVisible(pnt) ||
                    mDataPointVisibilityProvider.areDealsVisible() && pnt.hasSpecial())) {
                dataPoints.removeAndRelease(i);
            }
            else {
                ++i;
            }
        }
    }

    @Override
    protected void postProcessResultList(SearchResultList searchResults, SmartList<SearchDataPoint> collected) {
        final int MAXIMUM_RESULT_COUNT = 15;
        for (int i = 0; i < searchResults.getResultCount(); ++i) {
            SearchDataPoint pnt;
            SearchResult result = searchResults.getResultItem(i);
            // The raw result is released even if building the point throws.
            try {
                pnt = new SearchDataPoint(result, LocalDataPointManager.PointType.MENUMANIA);
            }
            finally {
                result.release();
            }
            if (mDataPointVisibilityProvider.isDataPointVisible(pnt) ||
                    mDataPointVisibilityProvider.areDealsVisible() && pnt.hasSpecial()) {
                
                // A point is dropped when is_closed exists and its first value is anything other
                // than "false" ignoring case, so "true" or an empty value both exclude it.
                if (pnt.doesKeyExist("is_closed") && pnt.valueForKeyAtIndex("is_closed", 0).equalsIgnoreCase("false") == false) {
                    // we don't want to include this dataPoint
                } else {
                    // key does not exist (it is operational) or is_closed is "false"
                    collected.add(pnt);
                }
            }
            // The local reference is released whether or not the point was added.
            pnt.release();
        }
        // Sorting by rating first makes the truncation keep the 15 highest rated; the final sort
        // then orders those by distance, so 20 qualifying points become the 15 best rated, nearest
        // first.
        collected.sort(mCompareRating);
        if (collected.size() > MAXIMUM_RESULT_COUNT) {
            collected.subList(MAXIMUM_RESULT_COUNT, collected.size()).clear();
        }
        collected.sort(mCompareDistance);
    }

    private static class CompareRating implements Comparator<SearchDataPoint> {
        @Override
        public int compare(SearchDataPoint pnt1, SearchDataPoint pnt2) {
            // Signum maps the float difference to -1, 0 or 1; casting a difference of 4.2 - 4.5 =
            // -0.3 straight to int would give 0 and treat the ratings as equal. Subtracting pnt1
            // from pnt2 puts higher ratings first.
            int result = (int) Math.signum(pnt2.getRating() - pnt1.getRating());
            return result;
        }
    };

    private static class CompareDistance implements Comparator<SearchDataPoint> {
        @Override
        public int compare(SearchDataPoint pnt1, SearchDataPoint pnt2) {
            int result = (int) Math.signum(pnt1.getDistance() - pnt2.getDistance());
            return result;
        }
    };
}
