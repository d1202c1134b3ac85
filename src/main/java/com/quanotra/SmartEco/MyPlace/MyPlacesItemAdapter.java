/*
 * Adapts a reference-counted MyPlacesPersistenceResults to the list adapter base class, reporting
 * its visible result count and serving each row from the preloaded data at that position. The
 * adapter owns one retained reference to the current results, swapped in through changeResults,
 * which then calls notifyDataSetChanged.
 */
package com.quanotra.SmartEco.MyPlace;

import android.content.Context;
import android.widget.AdapterView;

import com.quanotra.SmartEco.MyPlace.Models.PreloadData;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.BaseSearchResultAdapter;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;

public final class MyPlacesItemAdapter
    extends BaseSearchResultAdapter
{
    /**
     * Holds one retained reference while non-null; null stands for an empty list.
     */
    private MyPlacesPersistenceResults mPersistenceResults;
    
    public MyPlacesItemAdapter(Context context,
                               IPOITypeManager poiTypeManager,
                               IResourceProvider resourceProvider,
                               int nameAndAddressLayout,
                               Map<BaseNameAndAddressAdapter.FieldName, Integer> fields) {
        super(context, poiTypeManager, resourceProvider, nameAndAddressLayout, fields);
    }

    /**
     * Takes the new results before releasing the old ones. Passing null empties the list, because
     * getCount then returns 0.
     */
    public void changeResults(MyPlacesPersistenceResults newResults) {
        // Retaining first matters when newResults is the object already held: releasing first
        // could drop its count to zero and free its data before it is kept again.
        if (newResults != null) {
            newResults.retain();
        }

        if (mPersistenceResults != null) {
            mPersistenceResults.release();
        }
        
        mPersistenceResults = newResults;

        notifyDataSetChanged();
    }
    

    @Override
    public int getCount() {
        if (mPersistenceResults == null) {
            return 0;
        }
        else {
            return mPersistenceResults.getResultCount();            
        }
    }

    @Override
    public PersistenceSearchResult getItem(int position) {
        // A position whose slot the background fill has not loaded yet yields null here.
        PreloadData preloadData = mPersistenceResults.getPreloadData(position);
        return preloadData == null ? null : preloadData.getSearchResult();
    }
    
    @Override
    public long getItemId(int position) {
        PreloadData preloadData = mPersistenceResults.getPreloadData(position);
        // Unloaded rows report INVALID_ROW_ID instead of a local ID.
        return preloadData == null ? AdapterView.INVALID_ROW_ID : preloadData.getSearchResultLocalID();
    }
}
