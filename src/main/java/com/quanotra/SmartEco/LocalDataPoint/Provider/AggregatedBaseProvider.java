/*
 * Base for providers that combine the lists of other providers named in the template
 * configuration. The constructor asks the manager which providers to aggregate for the template
 * type, creates a ProviderListener for each one and registers it. destroy unregisters them. Each
 * listener stores the latest list from its provider and raises the shared mUpdateType flag, which
 * subclasses read and reset in their own updateList. The base updateList reports NO_CHANGE.
 */
package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.Provider;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;

/**
 * This class aggregates several lists of other providers.
 */
public class AggregatedBaseProvider implements Provider {

    private static final String LOG_TAG = "AggregatedBaseProvider";

    /**
     * Shared by all listeners. They only raise it, from None to DistanceOnly or FullAggregate, and
     * subclasses set it back to None.
     */
    protected UpdateType mUpdateType = UpdateType.None;

    protected final ArrayList<ProviderListener> mListeners = new ArrayList<ProviderListener>();

    protected final Engine mEngine;
    protected final LocalDataPointManager mManager;

    public enum UpdateType {
        None,
        DistanceOnly,
        FullAggregate
    }

    /**
     * Constructor
     */
    public AggregatedBaseProvider(final String templateType, final Engine engine, final LocalDataPointManager manager) {

        mEngine = engine;
        mManager = manager;
        // Must run before the registration loop, because configure is what fills mListeners.
        configure(templateType);
        for (ProviderListener listener : mListeners) {
            mManager.addListener(listener, listener.mProvider);
        }
    }

    @Override
    public ListChangeType updateList(final LocalDataPointList list) {
        return ListChangeType.NO_CHANGE;
    }

    @Override
    public boolean isSearchProvider() {
        return false;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public void destroy() {
        for (ProviderListener listener : mListeners) {
           mManager.removeListener(listener, listener.mProvider);
        }
    }

    @Override
    public void stopBackgroundUpdates() {
    }

    @Override
    public boolean setNetworkUpdatingEnabled(boolean allow) {
        return false; // not used for aggregated providers
    }

    private void configure(final String templateType) {
        for (String providerName : mManager.getProvidersToAggregate(templateType)) {
            mListeners.add(new ProviderListener(providerName));
            Logger.v(LOG_TAG, templateType + " aggregating data from " + providerName);
        }
        // An empty configuration is only logged. Construction still succeeds, and subclasses then
        // find mListeners empty.
        if (mListeners.size() == 0) {
            Logger.e(LOG_TAG, templateType + " has no providers to aggregate, check template config");
        }
    }

    protected class ProviderListener implements LocalDataPointManager.LocalDataPointListener {

        /**
         * Stays null until this provider's first callback. It holds the list most recently
         * delivered by the manager.
         */
        LocalDataPointList mList;
        String mProvider;

        ProviderListener(String providerToListenTo) {
            mProvider = providerToListenTo;
        }

        @Override
        public void onChanged(final LocalDataPointList newData) {
            // A structural change always wins, overriding any pending distance-only state.
            mUpdateType = UpdateType.FullAggregate;
            mList = newData;
        }

        @Override
        public void onDistancesUpdated(final LocalDataPointList newData) {
            // A pending FullAggregate is never downgraded, so a distance update that arrives after
            // a structural change still causes a full merge.
            if (mUpdateType != UpdateType.FullAggregate) {
                mUpdateType = UpdateType.DistanceOnly;
            }
            mList = newData;
        }

    }
}
