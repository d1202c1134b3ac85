/*
 * Stand-in for the native engine (libEML): ScheduledSearch. A scheduled search runs on the engine's
 * search thread (one thread, searches in turn) and reports to its listener from there: while
 * results lie beyond 1, 5 or 25 km of the origin, those within as SearchProgressContinuing with that
 * radius, then all as SearchProgressCompleted with the farthest distance (SearchError, with no
 * results, when the search fails). Status INITIALISED, RUNNING, then FINISHED; once CANCELLED, or
 * once its listener's adapter is destroyed, the listener hears nothing more.
 */
package com.quanotra.standin;

import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.Util.Logger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(ScheduledSearch.class)
public class ShadowScheduledSearch
{
    private static final String LOG_TAG = "ShadowScheduledSearch";
    private static final int[] RADII = { 1000, 5000, 25000 };
    private static ExecutorService smThread;

    private volatile ScheduledSearch.Status mStatus = ScheduledSearch.Status.INITIALISED;

    @Resetter
    public static synchronized void reset()
    {
        if (smThread != null)
        {
            smThread.shutdownNow();
            smThread = null;
        }
    }

    private static synchronized ExecutorService thread()
    {
        if (smThread == null)
        {
            smThread = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "EML search");
                thread.setDaemon(true);
                return thread;
            });
        }
        return smThread;
    }

    static ScheduledSearch start(final ShadowSearchHandle.Finder finder, final int listenerID)
    {
        ScheduledSearch search = ShadowEngine.create(ScheduledSearch.class);
        final ShadowScheduledSearch shadow = (ShadowScheduledSearch) Shadow.extract(search);
        thread().execute(() -> shadow.run(finder, listenerID));
        return search;
    }

    private void run(ShadowSearchHandle.Finder finder, int listenerID)
    {
        if (mStatus == ScheduledSearch.Status.CANCELLED)
        {
            return;
        }
        mStatus = ScheduledSearch.Status.RUNNING;
        List<List<SearchResult>> found;
        try
        {
            found = finder.find();
        }
        catch (RuntimeException e)
        {
            Logger.e(LOG_TAG, "search failed", e);
            report(listenerID, SearchProgress.SearchError, 0, new ArrayList<List<SearchResult>>());
            mStatus = ScheduledSearch.Status.FINISHED;
            return;
        }
        int farthest = 0;
        for (List<SearchResult> group : found)
        {
            farthest = Math.max(farthest, group.get(0).getDistanceFromOrigin());
        }
        for (int radius : RADII)
        {
            if (farthest > radius)
            {
                List<List<SearchResult>> within = new ArrayList<List<SearchResult>>();
                for (List<SearchResult> group : found)
                {
                    if (group.get(0).getDistanceFromOrigin() <= radius)
                    {
                        within.add(group);
                    }
                }
                report(listenerID, SearchProgress.SearchProgressContinuing, radius, within);
            }
        }
        report(listenerID, SearchProgress.SearchProgressCompleted, farthest, found);
        if (mStatus == ScheduledSearch.Status.RUNNING)
        {
            mStatus = ScheduledSearch.Status.FINISHED;
        }
    }

    private void report(int listenerID, SearchProgress progress, float distance, List<List<SearchResult>> groups)
    {
        ISearchProgressListener listener = ShadowSearchProgressListenerAdapter.listener(listenerID);
        if (mStatus != ScheduledSearch.Status.CANCELLED && listener != null)
        {
            listener.onSearchProgress(progress, distance, ShadowSearchResultList.create(groups));
        }
    }

    @Implementation
    protected void cancel()
    {
        if (mStatus != ScheduledSearch.Status.FINISHED)
        {
            mStatus = ScheduledSearch.Status.CANCELLED;
        }
    }

    @Implementation
    protected ScheduledSearch.Status getStatus()
    {
        return mStatus;
    }
}
