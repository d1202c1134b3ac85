/*
 * Combines a list of SearchResult objects into one SearchResultList.
 * SearchFactory.createByDistanceSearchResultsMerger makes these, and its arguments set the merge
 * distances and the ranking flag.
 */
package com.quanotra.EML.Searching;

import java.util.List;

public final class SearchResultsMerger implements ISearchResultsMerger
{
    private int mNativeID;

    private SearchResultsMerger(final int nativeID) {
        mNativeID = nativeID;
    }

    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    public native void release();
    public native void retain();
    public native void logRefCount();
    /**
     * Takes plain SearchResult objects and returns a list whose entries can also be read through
     * getMergedResults.
     */
    public native SearchResultList mergeResults(final List<SearchResult> results);
    public native boolean isSameAs(final SearchResultsMerger other);

    private native void checkRelease();

    private static native void initIDs();

    static {
        initIDs();
    }
}
