/*
 * Represents one POI category as a search result: the constructor stores a single POI type ID in a
 * list, and getType reports SEARCH_RESULT_POI_CATEGORY. Every other ISearchResult query returns a
 * fixed answer such as null, 0, false, -1 or an empty string. The reference-counting methods do
 * nothing, so callers can retain and release it like any other result without effect.
 */
package com.quanotra.SmartEco.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.KeywordMatchInfo;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.LinkedList;
import java.util.List;

/**
 * Simple class which can be returned as a result item which represents a search category.
 */
public class KeywordCategorySearchResult implements ISearchResult {
	
	/**
	 * List for storing POI type IDs.
	 */
	private List<Integer> mPOITypeIDs;
	
	/**
	 * Constructor.
	 * @param poiTypeID The POI type ID for the category to be represented by this instance.
	 */
	public KeywordCategorySearchResult(int poiTypeID) {
		// A one-element list is built because getPOITypeIDs exposes IDs as a list, so a category
		// result created with poiTypeID 7 reports [7].
		mPOITypeIDs = new LinkedList<Integer>();
		mPOITypeIDs.add(Integer.valueOf(poiTypeID));
	}
	
	@Override
	public int getNativeID_INameAndAddress() {
		return 0;
	}

	@Override
	public IAddressComponents getAddressComponents() {
		return null;
	}

	@Override
	public String getAddressComponent(INameAndAddress.AddressComponentType componentType) {
		return null;
	}

	@Override
	public List<String> getAddressLines() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public List<Integer> getPOITypeIDs() {
		// Returns the stored list itself, not a copy, so changes a caller makes to it are seen by
		// later calls.
		return mPOITypeIDs;
	}

	@Override
	public boolean isRichPOI() {
		return false;
	}

	@Override
	public int getNativeID_IKeyValuePairs() {
		return 0;
	}

	@Override
	public boolean doesKeyExist(String key) {
		return false;
	}

	@Override
	public long numberOfKeys() {
		return 0;
	}

	@Override
	public String keyForIndex(long index) {
		return null;
	}

	@Override
	public long numberOfValuesForKey(String key) {
		return 0;
	}

	@Override
	public String valueForKeyAtIndex(String key, long index) {
		return null;
	}

	@Override
	public void retain() {}

	@Override
	public void release() {}

	@Override
	public void logRefCount() {}

	@Override
	public boolean getPosition(GeographicCoord pos) {
		return false;
	}

	@Override
	public SearchResultType getType() {
		return SearchResultType.SEARCH_RESULT_POI_CATEGORY;
	}

	@Override
	public Location getLocation() {
		return null;
	}

	@Override
	public int getDistanceFromOrigin() {
		return 0;
	}

	@Override
	public int getDetourDistance() {
		return -1;
	}

	@Override
	public boolean getOriginPosition(GeographicCoord pos) 
	{
		return false;
	}

	@Override
	public String getProviderName() {
		// An empty string rather than null, so a caller comparing the provider name with equals
		// gets false instead of an exception.
		return "";
	}

	@Override
	public long getKeywordMatchRank() {
		return 0;
	}

	@Override
	public KeywordMatchInfo getKeywordMatch(INameAndAddress.AddressComponentType componentType) {
		return null;
	}

}
