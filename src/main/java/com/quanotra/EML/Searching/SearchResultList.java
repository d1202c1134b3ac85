/*
 * Native list of search results read by index. getResultCount gives the size, and getResultItem
 * and getMergedResults fetch an entry. getResultsSegregatedByProviderName splits the list into one
 * SearchResultList per provider name key.
 */
package com.quanotra.EML.Searching;

import java.util.Map;

public final class SearchResultList implements ISearchResultList
{

    private int mNativeID;
    private SearchResultList(final int nativeID) {mNativeID = nativeID;}

    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    public native void release();
    public native void retain();
    public native void logRefCount();
    public native int getResultCount();
    /**
     * The index is an int, the same type that getResultCount returns.
     */
    public native SearchResult getResultItem(final int item);
    public native MergedSearchResult getMergedResults(final int item);
    public native boolean isSameAs(final SearchResultList other);
    public native Map<String, SearchResultList> getResultsSegregatedByProviderName();

    private native void checkRelease();

    private static native void initIDs();

    static {initIDs();}
}
