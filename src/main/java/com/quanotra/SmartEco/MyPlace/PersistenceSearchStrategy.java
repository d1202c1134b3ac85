/*
 * Runs a data store query inside a transaction and turns the returned search result list into
 * MyPlacesPersistenceResults, reporting to an optional listener. Subclasses supply getQuery and
 * the public runQuery. The protected runQuery opens the transaction, runs the query and hands the
 * list to processSearchResultList. That method wraps the list in a preload data source, resolves
 * the highlighted item's index for map-safe lists, notifies the listener and fills the results.
 * The preload sources build PreloadData per result, and the map-safe source caches it through a
 * CacheAccessor.
 */
package com.quanotra.SmartEco.MyPlace;

import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.MyPlace.Models.PreloadData;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.MapSafeItemSearchResultList;
import com.quanotra.SmartEco.Persistence.PersistedContact;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Persistence.PersistedTrip;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Persistence.ProfiledMapSafe.ProfiledBase;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PersistenceSearchStrategy
{
  /**
   * Passed to fillFromSource and set by abortSearch, possibly from another thread. It is never
   * reset, so once aborted the strategy stays aborted.
   */
  private final AtomicBoolean  mAbortSearch;
  private final HighlightedItem.HighlightItemIdentifier mHighlightedItemID;
  
  /**
   * Chooses the fill method by the result's concrete type, and an unrecognised type is logged and
   * yields null. Only PersistenceSearchResult instances get the search result attached and, when
   * an accessor is given, cached.
   */
  private static PreloadData getPreloadDataForSearchResult(int itemIndex, ISearchResult searchResult, PersistenceItemCache.CacheAccessor cacheAccessor, MyPlacesConfiguration.ConfigurationMode configMode)
  {
    PreloadData currentData = new PreloadData();
    if (searchResult instanceof PersistedLocation)
    {
      currentData.fillFromLocation(itemIndex, (PersistedLocation)searchResult, null);
    } else if (searchResult instanceof PersistedContact)
    {
      currentData.fillFromContact(itemIndex, (PersistedContact)searchResult, configMode);
    } else if (searchResult instanceof PersistedTrip)
    {
      currentData.fillFromTrip(itemIndex, (PersistedTrip)searchResult);
    } else
    {
      Logger.e("PageView", "Unrecognized type in search result list: " + searchResult.getClass().toString());
      currentData = null;
    }
    if ((currentData != null) && (searchResult instanceof PersistenceSearchResult))
    {
      PersistenceSearchResult currentPersistenceResult = (PersistenceSearchResult)searchResult;
      currentData.setSearchResult(currentPersistenceResult);
      if (cacheAccessor != null)
      {
        cacheAccessor.storePreloadData(currentData);
      }
    }
    return currentData;
  }
  
  protected PersistenceSearchStrategy(HighlightedItem.HighlightItemIdentifier highlightedItemID)
  {
    mAbortSearch = new AtomicBoolean(false);
    mHighlightedItemID = highlightedItemID;
  }
  
  /**
   * Overridable hook. The base version returns the identifier from construction, and null skips
   * highlight resolution.
   */
  protected HighlightedItem.HighlightItemIdentifier getUpdatedHighlightedItemID()
  {
    return mHighlightedItemID;
  }
  
  private void processSearchResultList(ISearchResultList resultList, PersistenceItemCache.CacheAccessor cacheAccessor, IProgressListener progressListener, MyPlacesConfiguration.ConfigurationMode configMode)
  {
    HighlightedItem.HighlightedItemIndex highlightedItemIndex = null;
    MyPlacesPersistenceResults.IPreloadDataSource preloadDataSource;
    // Only map-safe lists can look up by local ID, so a highlight index is resolved only here.
    // Generic lists always report a null index.
    if ((resultList instanceof MapSafeItemSearchResultList))
    {
      MapSafeItemSearchResultList mapSafeResultList = (MapSafeItemSearchResultList)resultList;
      preloadDataSource = new PreloadDataSourceMapSafe(mapSafeResultList, cacheAccessor, configMode);
      HighlightedItem.HighlightItemIdentifier highlightedItemID = getUpdatedHighlightedItemID();
      if (highlightedItemID != null) {
        highlightedItemIndex = highlightedItemID.getIndex(mapSafeResultList);
      }
    } else
    {
      preloadDataSource = new PreloadDataSourceGeneric(resultList, configMode);
    }
    MyPlacesPersistenceResults results = new MyPlacesPersistenceResults();
    // The listener receives the results after initialisation but before filling, and hears
    // searchCompleted only after fillFromSource returns.
    results.initForFillFromSource(preloadDataSource);
    if (progressListener != null) {
      progressListener.resultListInitialized(results, highlightedItemIndex);
    }
    results.fillFromSource(mAbortSearch);
    if (progressListener != null) {
      progressListener.searchCompleted();
    }
    // Drops this method's reference to the results. A listener that keeps them needs its own
    // retain.
    results.release();
  }
  
  protected final void runQuery(DataStore dataStore, PersistenceItemCache.CacheAccessor cacheAccessor, IProgressListener progressListener, MyPlacesConfiguration.ConfigurationMode configMode)
  {
    // endTransaction runs in the finally block even when the query or processing throws. accept is
    // reached only if both complete normally.
    DataStore.Transaction transaction = dataStore.beginTransaction();
    try
    {
      // Profiles are cleared before the query so the dump reflects only this query.
      ProfiledBase.clearAllProfiles();
      ISearchResultList resultList = dataStore.runQuery(transaction, getQuery());
      try
      {
        ProfiledBase.dumpAllProfiles("PersistenceSearchStrategy runQuery");
        processSearchResultList(resultList, cacheAccessor, progressListener, configMode);
      }
      finally
      {
        // Drops the query's reference. The preload sources retained the list in their
        // constructors, so it stays alive until fetchCompleted.
        resultList.release();
      }
      transaction.accept();
    }
    finally
    {
      transaction.endTransaction();
    }
  }
  
  public void abortSearch()
  {
    mAbortSearch.set(true);
  }
  
  protected abstract DataStore.Query getQuery();
  
  public abstract void runQuery(PersistenceItemCache.CacheAccessor cacheAccessor, PersistenceSearchStrategy.IProgressListener progressListener);
  
  /**
   * Reads items straight from any result list, with no cache and no first-character data.
   */
  private static class PreloadDataSourceGeneric
    implements MyPlacesPersistenceResults.IPreloadDataSource
  {
    private ISearchResultList mResultList;
    private final MyPlacesConfiguration.ConfigurationMode mConfigMode;
    
    PreloadDataSourceGeneric(ISearchResultList resultList, MyPlacesConfiguration.ConfigurationMode configMode)
    {
      mResultList = resultList;
      // The retain here is matched by the release in fetchCompleted.
      mResultList.retain();
      mConfigMode = configMode;
    }
    
    public int getResultCount()
    {
      return mResultList.getResultCount();
    }
    
    public PreloadData getPreloadData(int resultIndex)
    {
      PreloadData data = null;
      // A null item yields null PreloadData. A non-null item is released after conversion even if
      // conversion throws.
      ISearchResult currentResult = mResultList.getResultItem(resultIndex);
      if (currentResult != null) {
        try
        {
          data = PersistenceSearchStrategy.getPreloadDataForSearchResult(resultIndex, currentResult, null, mConfigMode);
        }
        finally
        {
          currentResult.release();
        }
      }
      return data;
    }
    
    public void fetchCompleted()
    {
      mResultList.release();
      mResultList = null;
    }
    
    public char[] getFirstCharacters()
    {
      return null;
    }
  }
  
  private static class PreloadDataSourceMapSafe
    implements MyPlacesPersistenceResults.IPreloadDataSource
  {
    private MapSafeItemSearchResultList mResultList;
    private final PersistenceItemCache.CacheAccessor mCacheAccessor;
    private final MyPlacesConfiguration.ConfigurationMode mConfigMode;
    
    PreloadDataSourceMapSafe(MapSafeItemSearchResultList resultList, PersistenceItemCache.CacheAccessor cacheAccessor, MyPlacesConfiguration.ConfigurationMode configMode)
    {
      mResultList = resultList;
      mResultList.retain();
      mCacheAccessor = cacheAccessor;
      mConfigMode = configMode;
    }
    
    public int getResultCount()
    {
      return mResultList.getResultCount();
    }
    
    public PreloadData getPreloadData(int resultIndex)
    {
      PreloadData retVal = null;
      // The cache is keyed by local ID and checked first. Only a miss loads and converts the item.
      long localID = mResultList.getResultLocalID(resultIndex);
      retVal = mCacheAccessor.fetchPreloadData(localID);
      if (retVal == null)
      {
        ISearchResult currentResult = mResultList.getResultItem(resultIndex);
        if (currentResult != null) {
          try
          {
            retVal = PersistenceSearchStrategy.getPreloadDataForSearchResult(resultIndex, currentResult, mCacheAccessor, mConfigMode);
            mCacheAccessor.storePreloadData(retVal);
          }
          finally
          {
            currentResult.release();
          }
        }
      }
      return retVal;
    }
    
    public void fetchCompleted()
    {
      mResultList.release();
      mResultList = null;
    }
    
    public char[] getFirstCharacters()
    {
      // Must be called before fetchCompleted, which clears mResultList.
      return mResultList.getFirstCharacters();
    }
  }
  
  /**
   * resultListInitialized is called once with the results and the highlight index, which may be
   * null. searchCompleted follows after filling.
   */
  public static abstract interface IProgressListener
  {
    public abstract void resultListInitialized(MyPlacesPersistenceResults results, HighlightedItem.HighlightedItemIndex highlightedItemIndex);
    
    public abstract void searchCompleted();
  }
}
