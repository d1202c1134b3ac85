/*
 * Shows a fixed set of keyword category entries in place of live search results, overriding the
 * adapter's count and item lookups to read from its own list.
 */
package com.quanotra.SmartEco.Searching;

import android.content.Context;

import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class KeywordCategoryAdapter extends SearchResultAdapter {
    /**
     * Filled once in the constructor and never changed, so the count stays at four.
     */
    private List<ISearchResult> mCategoryList;
    
    public KeywordCategoryAdapter(Context context, 
            IPOITypeManager poiTypeManager,
            IResourceProvider iconProvider,
            int layoutID,
            Map<FieldName, Integer> fieldAndViewIDMappings ){
        super(context, poiTypeManager, iconProvider, layoutID, fieldAndViewIDMappings);
        
        mCategoryList = new LinkedList<ISearchResult>();
        
        // Order of insertion is the order shown in the list.
        mCategoryList.add(new KeywordCategorySearchResult(6850));
        mCategoryList.add(new KeywordCategorySearchResult(6851));
        mCategoryList.add(new KeywordCategorySearchResult(6852));
        mCategoryList.add(new KeywordCategorySearchResult(6853));
    }
    
    @Override
    public int getCount() {
        return mCategoryList.size();
    }

    @Override
    public ISearchResult getItem(int position) {
        return mCategoryList.get(position);
    }
    
    /**
     * The row id is the entry's hashCode, so it depends on how KeywordCategorySearchResult defines
     * hashCode.
     */
    @Override
    public long getItemId(int position) {
        return mCategoryList.get(position).hashCode();
    }
}
