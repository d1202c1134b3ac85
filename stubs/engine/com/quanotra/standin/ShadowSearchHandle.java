/*
 * Stand-in for the native engine (libEML): SearchHandle. Holds what its search finds, worked out
 * when it runs; scheduleToRun runs it on the engine's search thread (ShadowScheduledSearch).
 */
package com.quanotra.standin;

import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SearchHandle.class)
public class ShadowSearchHandle
{
    /** What a search finds: groups of results that are the same place, in list order. */
    interface Finder
    {
        List<List<SearchResult>> find();
    }

    /** A search's own results, each on its own. */
    interface SingleFinder
    {
        List<SearchResult> find();
    }

    private Finder mFinder;

    static SearchHandle create(Finder finder)
    {
        SearchHandle handle = ShadowEngine.create(SearchHandle.class);
        ((ShadowSearchHandle) Shadow.extract(handle)).mFinder = finder;
        return handle;
    }

    static SearchHandle singles(final SingleFinder finder)
    {
        return create(() -> {
            List<List<SearchResult>> groups = new ArrayList<List<SearchResult>>();
            for (SearchResult result : finder.find())
            {
                groups.add(Collections.singletonList(result));
            }
            return groups;
        });
    }

    static Finder finderOf(SearchHandle handle)
    {
        return ((ShadowSearchHandle) Shadow.extract(handle)).mFinder;
    }

    @Implementation
    protected ScheduledSearch scheduleToRun(ISearchProgressListener.NativeAdapter adapter, boolean waitForResults)
    {
        return ShadowScheduledSearch.start(mFinder, ShadowSearchProgressListenerAdapter.idOf(adapter));
    }
}
