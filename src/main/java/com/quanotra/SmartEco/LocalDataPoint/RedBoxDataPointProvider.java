/*
 * Turns the current top-movie list from the engine's movie manager into MovieDataPoints and
 * replaces the published list only when it differs. updateList compares the fetched records in
 * order with the records already wrapped in the list. It then either drops the fetched references
 * or rebuilds the list from them. Background updates, network toggling and destroy have nothing to
 * do here.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.RedBoxManager.RedBoxManager;
import com.quanotra.SmartEco.Util.Assert;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide the RedBox top twenty movies as data points
 */
public class RedBoxDataPointProvider implements LocalDataPointManager.Provider
{
   
    private final Engine mEngine;
    /**
     * Handed to each MovieDataPoint this provider creates.
     */
    private final IAppLocaliser mAppLocaliser;
    
    public RedBoxDataPointProvider(Engine engine, IAppLocaliser appLocaliser)
    {
        mEngine = engine;
        mAppLocaliser = appLocaliser;
    }
    
    @Override
    public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
    {
        RedBoxManager redBoxManager = mEngine.getRedBoxManager();
        List<MutableKeyValuePairs> movies = new ArrayList<MutableKeyValuePairs>();
        boolean nochange = true;
        
        LocalDataPointManager.ListChangeType result;
        
        // Every fetched record is released before this method returns, on both branches.
        redBoxManager.getTopTwenty(movies);
        
        // A count mismatch is a change without further comparison; an empty fetch against an empty
        // list counts as no change.
        if(list.size() != movies.size())
        {
            nochange = false;
        }
        else
        {
            for(int index = 0;index < list.size();index++)
            {
                // Entries are compared position by position, so the same movies in a new order
                // count as a change. A non-movie entry fails the assertion and also forces a
                // rebuild.
                if(list.getNonRetained(index) instanceof MovieDataPoint)
                {
                    MovieDataPoint movie = (MovieDataPoint)list.getNonRetained(index);
                    if(!movie.getMovie().isSameAs(movies.get(index)))
                    {
                        nochange = false;
                    }
                }
                else
                {
                    Assert.fail();
                    nochange = false;
                }
            }
        }
        
        if(nochange)
        {
            for(int index = 0;index < movies.size();index++)
            {
                movies.get(index).release();
            }

            result = LocalDataPointManager.ListChangeType.NO_CHANGE;
        }
        else
        {
            // The old points are discarded before the fetched records are wrapped.
            list.clear();
            
            for(MutableKeyValuePairs movie : movies)
            {
               // The constructor retains the record, so the record outlives the release loop below
               // through this point.
               MovieDataPoint movieDataPoint = new MovieDataPoint(movie, mAppLocaliser);
               
               try
                {
                    list.add(movieDataPoint);
                }
                finally
                {
                    // Gives back the constructor's reference on the point even if add throws.
                    movieDataPoint.release();
                }
            }
            for(int index = 0;index < movies.size();index++)
            {
                movies.get(index).release();
            }
            result = LocalDataPointManager.ListChangeType.LIST_CHANGED;
        }
        
        return result;
    }

    @Override
    public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled)
    {
        return false;
    }

    @Override
    public void stopBackgroundUpdates()
    {
    }

    @Override
    public boolean isSearchProvider()
    {
        return false;
    }

    @Override
    public boolean isAggregate()
    {
        return false;
    }

    @Override
    public void destroy()
    {
    }
}
