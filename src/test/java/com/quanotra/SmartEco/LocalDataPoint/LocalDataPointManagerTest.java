/*
 * Drives a real LocalDataPointManager with scripted providers and checks when it calls them and
 * what it tells listeners. Time comes from Robolectric's system clock: nextUpdate moves it on by
 * one second, waits for the worker to make the provider's next updateList call, and then returns
 * once that pass has ended. Providers are called on the worker thread, so their counters and logs
 * are volatile or copy-on-write for the polling test thread. The manager is destroyed after every
 * test.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.Util.NetworkConnectivity.AllowedNetworks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * LocalDataPointManager's rules (job 7): updates at each provider's interval on its worker,
 * listener calls as the change type says, aggregate lists run after the lists that feed them, and
 * network updating as the allowed networks say.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataPointManagerTest
{
    /**
     * JUnit creates a new test instance for each method, so every test gets a fresh manager.
     */
    private final LocalDataPointManager mManager = new LocalDataPointManager(null, RuntimeEnvironment.getApplication());

    /** A provider that answers the given changes in turn, then NO_CHANGE, and logs what it is told. */
    private static class ScriptedProvider implements LocalDataPointManager.Provider
    {
        /**
         * Consumed from the head, one change per updateList call.
         */
        final Queue<ListChangeType> mChanges;
        /**
         * Volatile so the test thread, polling in waitFor, sees the worker's increments;
         * updateList is synchronized, so the increments don't race.
         */
        volatile int mUpdates;
        final List<Boolean> mNetworkUpdating = new CopyOnWriteArrayList<Boolean>();

        ScriptedProvider(ListChangeType... changes) { mChanges = new ArrayDeque<ListChangeType>(Arrays.asList(changes)); }
        public synchronized ListChangeType updateList(LocalDataPointList list)
        {
            mUpdates++;
            return mChanges.isEmpty() ? ListChangeType.NO_CHANGE : mChanges.remove();
        }
        public boolean isSearchProvider() { return false; }
        public boolean isAggregate() { return false; }
        public void stopBackgroundUpdates() { }
        public boolean setNetworkUpdatingEnabled(boolean enabled)
        {
            mNetworkUpdating.add(enabled);
            // Reports a change on the first call, or when the flag differs from the one before it:
            // false alone returns true, a following false returns false, and a true after that
            // returns true.
            return mNetworkUpdating.size() < 2 || enabled != mNetworkUpdating.get(mNetworkUpdating.size() - 2);
        }
        public void destroy() { }
    }

    /** Logs the calls a list's listener gets. */
    private static class Log implements LocalDataPointManager.LocalDataPointListener
    {
        final List<String> mCalls = new CopyOnWriteArrayList<String>();
        public void onChanged(LocalDataPointList newData) { mCalls.add("changed"); }
        public void onDistancesUpdated(LocalDataPointList newData) { mCalls.add("distances"); }
    }

    @After
    public void destroy()
    {
        mManager.destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms and fails after 500 checks, about five seconds.
        for (int i = 0; !condition.getAsBoolean(); i++)
        {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
        }
    }

    /** Waits for the provider's next update, and for the worker's pass (which holds the manager's lock) to end. */
    private void nextUpdate(ScriptedProvider provider) throws InterruptedException
    {
        int updates = provider.mUpdates;
        // One second equals the interval of 1 that these tests give addProvider, so the interval
        // has passed on the clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitFor(() -> provider.mUpdates > updates);
        // The result is unused; the call only waits until the worker's pass has finished.
        mManager.getProvidersToAggregate("");
    }

    @Test
    public void listsUpdateAtTheirIntervalAndListenersHearAsTheChangeSays() throws Exception
    {
        // Updates 1 to 5 in turn: the first NO_CHANGE is still told as "changed",
        // DISTANCES_UPDATED as "distances", the second NO_CHANGE not at all, and LIST_ERROR and
        // CHANGED_NEEDS_AGGREGATE each as "changed".
        ScriptedProvider provider = new ScriptedProvider(ListChangeType.NO_CHANGE, ListChangeType.DISTANCES_UPDATED,
                ListChangeType.NO_CHANGE, ListChangeType.LIST_ERROR, ListChangeType.CHANGED_NEEDS_AGGREGATE);
        Log log = new Log();
        mManager.addListener(log, ListType.TRAFFIC);
        mManager.addProvider(ListType.TRAFFIC, null, null, 1, provider);
        waitFor(() -> provider.mUpdates == 1);
        mManager.getProvidersToAggregate("");
        // The first update is told even without a change; a listener added later hears of it at once.
        assertEquals(Arrays.asList("changed"), log.mCalls);
        Log late = new Log();
        // The list's name "Traffic" reaches the same list as ListType.TRAFFIC.
        mManager.addListener(late, "Traffic");
        assertEquals(Arrays.asList("changed"), late.mCalls);

        // Nothing more until the interval has passed on the clock.
        Thread.sleep(1500);
        // 1.5 s of real time, longer than the one-second interval, brings no second update,
        // because the interval counts on the system clock and only advanceBy moves it.
        assertEquals(1, provider.mUpdates);
        nextUpdate(provider);
        nextUpdate(provider);
        nextUpdate(provider);
        // Removed before the fifth update, so late misses that update's "changed".
        mManager.removeListener(late, ListType.TRAFFIC);
        nextUpdate(provider);
        assertEquals(Arrays.asList("changed", "distances", "changed", "changed"), log.mCalls);
        assertEquals(Arrays.asList("changed", "distances", "changed"), late.mCalls);
    }

    @Test
    public void aggregatesRunAfterTheListsThatFeedThemChange() throws Exception
    {
        // Updates 2 to 5 take the aggregate from 1 to 2, 2, 3 and 4: every change type except
        // NO_CHANGE, DISTANCES_UPDATED included, runs the aggregate once.
        ScriptedProvider yelp = new ScriptedProvider(ListChangeType.LIST_CHANGED, ListChangeType.LIST_CHANGED,
                ListChangeType.NO_CHANGE, ListChangeType.DISTANCES_UPDATED, ListChangeType.CHANGED_NEEDS_AGGREGATE);
        ScriptedProvider aggregate = new ScriptedProvider();
        // The second ListType names the aggregate list that this list feeds.
        mManager.addProvider(ListType.YELP, ListType.AGGREGATEDSEARCH, null, 1, yelp);
        waitFor(() -> yelp.mUpdates == 1);
        // An aggregate added after its source has told its list aggregates it at once.
        mManager.addProvider(ListType.AGGREGATEDSEARCH, null, null, 0, aggregate);
        waitFor(() -> aggregate.mUpdates == 1);
        // Looked up by the aggregate's name, the feeding list comes back under its enum name.
        assertEquals(Collections.singletonList("YELP"), mManager.getProvidersToAggregate("AggregatedSearch"));

        nextUpdate(yelp);
        // Checked right after nextUpdate with no further wait, so the aggregate has run within the
        // same worker pass as its source.
        assertEquals(2, aggregate.mUpdates);
        nextUpdate(yelp);
        assertEquals(2, aggregate.mUpdates);
        nextUpdate(yelp);
        assertEquals(3, aggregate.mUpdates);
        nextUpdate(yelp);
        assertEquals(4, aggregate.mUpdates);
    }

    @Test
    public void networkUpdatingFollowsTheAllowedNetworks() throws Exception
    {
        ScriptedProvider yelp = new ScriptedProvider();
        ScriptedProvider traffic = new ScriptedProvider();
        // A 60-second interval keeps timed updates out of the test, so any further update comes
        // from setAllowedNetworks.
        mManager.addProvider(ListType.YELP, null, null, 60, yelp);
        mManager.addProvider(ListType.TRAFFIC, null, null, 60, traffic);
        waitFor(() -> yelp.mUpdates == 1 && traffic.mUpdates == 1);

        // The sandbox's network is mobile data.
        mManager.setAllowedNetworks(AllowedNetworks.WIFI_ONLY, EnumSet.of(ListType.YELP));
        // On the first call the provider reports a change, and the manager updates the list once
        // more, making 2 updates.
        waitFor(() -> yelp.mUpdates == 2);
        assertEquals(Arrays.asList(false), yelp.mNetworkUpdating);
        mManager.setAllowedNetworks(AllowedNetworks.ANY_NETWORK, EnumSet.of(ListType.YELP));
        waitFor(() -> yelp.mUpdates == 3);
        assertEquals(Arrays.asList(false, true), yelp.mNetworkUpdating);
        // Lists outside the given set are neither told of the networks nor updated again.
        assertTrue(traffic.mNetworkUpdating.isEmpty());
        assertEquals(1, traffic.mUpdates);
    }
}
