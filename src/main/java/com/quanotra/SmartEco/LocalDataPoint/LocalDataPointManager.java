package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one list of local data points per list type. Each list is filled by its provider, which a
 * worker thread updates at the provider's interval. Listeners of a list hear of every change, and
 * a list that feeds an aggregate list makes the aggregate run again in the same pass.
 */
public class LocalDataPointManager
{
    private static final String LOG_TAG = "LocalDataPointManager";

    /**
     * The lists kept by the manager. The names are provider names (ContentProviderFactory), and
     * the aggregate lists come last so that a pass updates their sources first.
     */
    public enum ListType
    {
        TRAFFIC,
        SAFETYALERTCLOSE,
        SAFETYALERTFAR,
        TRUCKALERT,
        YELP,
        FOURSQUARE,
        MENUMANIA,
        GAS_PRICES,
        MOTORMOUTH,
        MOBILE01,
        PARKING,
        REDBOX,
        AGGREGATEDALERT,
        AGGREGATEDSEARCH
    }

    /**
     * What a provider's updateList did to its list.
     */
    public enum ListChangeType
    {
        /** Nothing to tell. */
        NO_CHANGE,
        /** Same points, new distances: listeners get onDistancesUpdated. */
        DISTANCES_UPDATED,
        /** New points: listeners get onChanged. */
        LIST_CHANGED,
        /** As LIST_CHANGED, and the aggregate list it feeds runs at once. */
        CHANGED_NEEDS_AGGREGATE,
        /** The list has its error set: listeners get onChanged. */
        LIST_ERROR
    }

    /**
     * The kind of a single data point.
     */
    public enum PointType
    {
        TRAFFIC,
        SAFETY_ALERT,
        YELP,
        FOURSQUARE,
        MENUMANIA,
        GASBUDDY,
        MOBILE01,
        PARKING,
        MOVIE,
        TEMPLATE,
        AGGREGATED_SEARCH
    }

    /**
     * A point in a list.
     */
    public interface LocalDataPoint extends ReferenceCountable
    {
        PointType getDataPointType();

        GeographicCoord getPosition();

        boolean isSameAs(LocalDataPoint other);
    }

    /**
     * A list of points with the state its provider leaves in it: whether the last update failed,
     * whether it was made along the active route, and the route distance of its last distance
     * update.
     */
    public static class LocalDataPointList extends SmartList<LocalDataPoint>
    {
        private boolean mError;
        private boolean mOnRoute;
        private long mLastUpdatedDist;

        public boolean hasError()
        {
            return mError;
        }

        public void setError(boolean error)
        {
            mError = error;
        }

        public boolean wasCreatedOnRoute()
        {
            return mOnRoute;
        }

        public void setOnRoute(boolean onRoute)
        {
            mOnRoute = onRoute;
        }

        public long getLastUpdatedDist()
        {
            return mLastUpdatedDist;
        }

        public void setLastUpdatedDist(long lastUpdatedDist)
        {
            mLastUpdatedDist = lastUpdatedDist;
        }
    }

    /**
     * Fills one list. All calls come from the manager's worker thread, except destroy.
     */
    public interface Provider
    {
        ListChangeType updateList(LocalDataPointList list);

        boolean isSearchProvider();

        boolean isAggregate();

        void stopBackgroundUpdates();

        /**
         * @return true when the setting changed, so the list is updated at once
         */
        boolean setNetworkUpdatingEnabled(boolean enabled);

        void destroy();
    }

    /**
     * Hears of the changes of one list. Calls come from the worker thread, or from the thread
     * that adds the listener when the list already has content.
     */
    public interface LocalDataPointListener
    {
        void onChanged(LocalDataPointList newData);

        void onDistancesUpdated(LocalDataPointList newData);
    }

    private static final class ProviderEntry
    {
        final ListType mType;
        final ListType mAggregateInto;
        final ListType mAlso;
        final long mIntervalMs;
        final Provider mProvider;
        long mNextUpdate;
        boolean mDelivered;
        boolean mAggregatePending;

        ProviderEntry(ListType type, ListType aggregateInto, ListType also, float intervalSeconds, Provider provider)
        {
            mType = type;
            mAggregateInto = aggregateInto;
            mAlso = also;
            mIntervalMs = (long) (intervalSeconds * 1000.0f);
            mProvider = provider;
        }
    }

    private final ConnectivityManager mConnectivityManager;
    private final Map<ListType, LocalDataPointList> mLists = new EnumMap<ListType, LocalDataPointList>(ListType.class);
    private final Map<ListType, List<LocalDataPointListener>> mListeners =
            new EnumMap<ListType, List<LocalDataPointListener>>(ListType.class);
    /** Guarded by mLock, as are mAllowedNetworks and mExiting. The worker holds it for a pass. */
    private final Map<ListType, ProviderEntry> mEntries = new EnumMap<ListType, ProviderEntry>(ListType.class);
    private final Map<ListType, NetworkConnectivity.AllowedNetworks> mAllowedNetworks =
            new EnumMap<ListType, NetworkConnectivity.AllowedNetworks>(ListType.class);
    private final Object mLock = new Object();
    private boolean mExiting;
    private final Thread mWorker;

    /**
     * @param engine
     *            the engine the providers use; the worker thread is initialised for it
     * @param context
     *            for the network state
     */
    public LocalDataPointManager(Engine engine, Context context)
    {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ListType type : ListType.values())
        {
            mLists.put(type, new LocalDataPointList());
            mListeners.put(type, new CopyOnWriteArrayList<LocalDataPointListener>());
        }
        mWorker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runWorker();
            }
        }, LOG_TAG);
        mWorker.setDaemon(true);
        mWorker.start();
    }

    /**
     * Sets the provider of a list.
     *
     * @param list
     *            the list the provider fills
     * @param aggregateInto
     *            the aggregate list this list feeds, or null
     * @param also
     *            a list updated each time this one is, or null
     * @param updateIntervalSeconds
     *            time between updates; 0 for a list updated only through another list
     * @param provider
     *            the provider
     */
    public void addProvider(ListType list, ListType aggregateInto, ListType also, float updateIntervalSeconds, Provider provider)
    {
        synchronized (mLock)
        {
            ProviderEntry entry = new ProviderEntry(list, aggregateInto, also, updateIntervalSeconds, provider);
            entry.mNextUpdate = SystemClock.uptimeMillis();
            // Sources that have told their lists already are aggregated at the next pass.
            for (ProviderEntry source : mEntries.values())
            {
                entry.mAggregatePending |= source.mAggregateInto == list && source.mDelivered;
            }
            mEntries.put(list, entry);
            mLock.notifyAll();
        }
    }

    /**
     * Adds a listener to a list. If the list has been told of before, the listener gets it at once.
     */
    public void addListener(LocalDataPointListener listener, ListType type)
    {
        synchronized (mLock)
        {
            mListeners.get(type).add(listener);
            ProviderEntry entry = mEntries.get(type);
            if (!mExiting && entry != null && entry.mDelivered)
            {
                listener.onChanged(mLists.get(type));
            }
        }
    }

    public void removeListener(LocalDataPointListener listener, ListType type)
    {
        mListeners.get(type).remove(listener);
    }

    /**
     * As addListener(listener, ListType), with the list named by its provider name.
     */
    public void addListener(LocalDataPointListener listener, String providerName)
    {
        ListType type = listTypeFromName(providerName);
        if (type != null)
        {
            addListener(listener, type);
        }
    }

    public void removeListener(LocalDataPointListener listener, String providerName)
    {
        ListType type = listTypeFromName(providerName);
        if (type != null)
        {
            removeListener(listener, type);
        }
    }

    /**
     * @return the provider names of the lists that feed the aggregate list named templateType
     */
    public List<String> getProvidersToAggregate(String templateType)
    {
        List<String> names = new ArrayList<String>();
        synchronized (mLock)
        {
            for (ProviderEntry entry : mEntries.values())
            {
                if (entry.mAggregateInto != null && entry.mAggregateInto.toString().equalsIgnoreCase(templateType))
                {
                    names.add(entry.mType.toString());
                }
            }
        }
        return names;
    }

    /**
     * Sets the networks the providers of the given lists may use. The worker checks the network
     * state against it before each pass and turns their network updating on or off.
     */
    public void setAllowedNetworks(NetworkConnectivity.AllowedNetworks allowedNetworks, EnumSet<ListType> types)
    {
        synchronized (mLock)
        {
            for (ListType type : types)
            {
                mAllowedNetworks.put(type, allowedNetworks);
            }
            mLock.notifyAll();
        }
    }

    /**
     * Stops the worker, then stops and destroys every provider and releases the lists.
     */
    public void destroy()
    {
        synchronized (mLock)
        {
            mExiting = true;
            mLock.notifyAll();
        }
        if (Thread.currentThread() != mWorker)
        {
            try
            {
                mWorker.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        List<ProviderEntry> entries;
        synchronized (mLock)
        {
            entries = new ArrayList<ProviderEntry>(mEntries.values());
            mEntries.clear();
        }
        for (ProviderEntry entry : entries)
        {
            entry.mProvider.stopBackgroundUpdates();
            entry.mProvider.destroy();
        }
        for (LocalDataPointList list : mLists.values())
        {
            list.release();
        }
        for (List<LocalDataPointListener> listeners : mListeners.values())
        {
            listeners.clear();
        }
    }

    private static ListType listTypeFromName(String providerName)
    {
        for (ListType type : ListType.values())
        {
            if (type.toString().equalsIgnoreCase(providerName))
            {
                return type;
            }
        }
        Logger.e(LOG_TAG, "No list for provider " + providerName);
        return null;
    }

    private void runWorker()
    {
        Engine.checkJNIThreadInit();
        synchronized (mLock)
        {
            while (!mExiting)
            {
                long nextUpdate = runPass(SystemClock.uptimeMillis());
                long wait = nextUpdate - SystemClock.uptimeMillis();
                if (wait > 0 || nextUpdate == Long.MAX_VALUE)
                {
                    try
                    {
                        mLock.wait(nextUpdate == Long.MAX_VALUE ? 0 : wait);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Updates the lists that are due, and after them the aggregates they changed.
     *
     * @return the time the next list is due, or Long.MAX_VALUE
     */
    private long runPass(long now)
    {
        for (Map.Entry<ListType, NetworkConnectivity.AllowedNetworks> allowed : mAllowedNetworks.entrySet())
        {
            ProviderEntry entry = mEntries.get(allowed.getKey());
            boolean enabled = NetworkConnectivity.determineConnectivity(allowed.getValue(), mConnectivityManager);
            if (entry != null && entry.mProvider.setNetworkUpdatingEnabled(enabled))
            {
                entry.mNextUpdate = now;
            }
        }

        long nextUpdate = Long.MAX_VALUE;
        for (ProviderEntry entry : mEntries.values())
        {
            if (entry.mIntervalMs > 0)
            {
                if (entry.mNextUpdate <= now)
                {
                    entry.mNextUpdate = now + entry.mIntervalMs;
                    update(entry);
                    if (entry.mAlso != null && mEntries.containsKey(entry.mAlso))
                    {
                        update(mEntries.get(entry.mAlso));
                    }
                }
                nextUpdate = Math.min(nextUpdate, entry.mNextUpdate);
            }
        }

        for (ProviderEntry entry : mEntries.values())
        {
            if (entry.mAggregatePending)
            {
                entry.mAggregatePending = false;
                update(entry);
            }
        }
        return nextUpdate;
    }

    private void update(ProviderEntry entry)
    {
        LocalDataPointList list = mLists.get(entry.mType);
        ListChangeType change = entry.mProvider.updateList(list);
        // The first result is always told, so listeners learn that the list is ready.
        if (!entry.mDelivered && change == ListChangeType.NO_CHANGE)
        {
            change = ListChangeType.LIST_CHANGED;
        }
        if (change == ListChangeType.NO_CHANGE)
        {
            return;
        }
        entry.mDelivered = true;

        for (LocalDataPointListener listener : mListeners.get(entry.mType))
        {
            if (change == ListChangeType.DISTANCES_UPDATED)
            {
                listener.onDistancesUpdated(list);
            }
            else
            {
                listener.onChanged(list);
            }
        }

        ProviderEntry aggregate = entry.mAggregateInto != null ? mEntries.get(entry.mAggregateInto) : null;
        if (aggregate != null)
        {
            if (change == ListChangeType.CHANGED_NEEDS_AGGREGATE)
            {
                aggregate.mAggregatePending = false;
                update(aggregate);
            }
            else
            {
                aggregate.mAggregatePending = true;
            }
        }
    }
}
