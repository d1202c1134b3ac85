/*
 * Extends the search result adapter so that three provider-icon fields are shown or hidden on each
 * row, while every other field is bound by the superclass. For an icon field, the merged result is
 * fetched by position, its provider names are checked for a fixed string, and then the result is
 * released.
 */
package com.melvera.SmartGPS.Search;

import android.content.Context;
import android.view.View;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;

public class SearchResultWithProviderIconAdapter extends SearchResultAdapter {

	public SearchResultWithProviderIconAdapter(Context context, IPOITypeManager poiTypeManager, IResourceProvider locationIconProvider, int layout, Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldMaps) {
		super(context, poiTypeManager, locationIconProvider, layout, fieldMaps);
	}

	@Override
	protected void bindView(int position, View v, BaseNameAndAddressAdapter.FieldName field, INameAndAddress nameAndAddress) {
		if (field == BaseNameAndAddressAdapter.FieldName.FIELD_YELP_PROVIDER_ICON || field == BaseNameAndAddressAdapter.FieldName.FIELD_SQUARES_PROVIDER_ICON || field == BaseNameAndAddressAdapter.FieldName.FIELD_MENUMANIA_PROVIDER_ICON) {
			// The result is released in the finally block, even if reading its providers throws.
			IMergedSearchResult mergedResult = getMergedSearchResult(position);
			try {
				switch (field) {
				case FIELD_YELP_PROVIDER_ICON:
					// If "Yelp" is among the providers, the icon is visible; otherwise it is GONE
					// and takes no layout space.
					v.setVisibility((!mergedResult.getProviders().contains("Yelp")) ? View.GONE : View.VISIBLE);
					break;
				case FIELD_SQUARES_PROVIDER_ICON:
					v.setVisibility((!mergedResult.getProviders().contains("Foursquare")) ? View.GONE : View.VISIBLE);
					break;
				case FIELD_MENUMANIA_PROVIDER_ICON:
					v.setVisibility((!mergedResult.getProviders().contains("MenuMania")) ? View.GONE : View.VISIBLE);
					break;
				default:
					break;
				}
			} finally {
				mergedResult.release();
			}
		} else {
			// All other fields use the inherited binding.
			super.bindView(position, v, field, nameAndAddress);
		}
	}
}
