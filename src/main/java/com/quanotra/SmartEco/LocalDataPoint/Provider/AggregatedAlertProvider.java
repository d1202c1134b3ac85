/*
 * Merges the alert lists of the source providers set up by the base class into a single list that
 * holds the ten alerts with the smallest event distance, and reports what kind of change the merge
 * produced. The base class's listeners store each source's latest list and raise the shared
 * mUpdateType flag. updateList reads that flag, rebuilds the merged list and compares it with the
 * previous merge kept in mAggregatedAlertsList. It then resets the flag and copies the result into
 * the caller's list. destroy releases the kept list before the base class unregisters the
 * listeners.
 */
package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Collections;
import java.util.Comparator;

/**
 * Aggregates alert data points
 */
public class AggregatedAlertProvider extends AggregatedBaseProvider {

    private static final String LOG_TAG = AggregatedAlertProvider.class.getSimpleName();
    /**
     * Upper bound on alerts kept after sorting. The caller's list and the kept copy are never
     * longer than this.
     */
    private static final int MAX_POINTS_PER_LIST = 10;

    /**
     * Previous merge result, kept between calls only so the next merge can be compared against it.
     * Released in destroy.
     */
    private LocalDataPointList mAggregatedAlertsList = new LocalDataPointList();

    @Override
    public ListChangeType updateList(final LocalDataPointList list) {
        if (mListeners.isEmpty()) {
            Logger.e(LOG_TAG, "Asked for aggregation, however, no source lists exist");
            return ListChangeType.NO_CHANGE;
        }
        if (mUpdateType == UpdateType.None) {
            Logger.e(LOG_TAG, "Asked for aggregation, however, no source lists changed");
            return ListChangeType.NO_CHANGE;
        }

        SmartList<LocalDataPoint> newAggregatedAlertsList = new SmartList<LocalDataPoint>();
        boolean hasError = true;
        // Every source list must share the onRoute status of the first one. The merged list's
        // onRoute flag is copied from that first list.
        boolean onRoute = mListeners.get(0).mList.wasCreatedOnRoute(); // Use onRoute status of first list
        for (ProviderListener listener : mListeners) {
            LocalDataPointManager.LocalDataPointList providerList = listener.mList;

            // A mix of route and non-route lists stops the merge. The partly filled local list is
            // released, and both the kept list and the caller's list stay as they were.
            if (providerList.wasCreatedOnRoute() != onRoute) {
                Logger.i(LOG_TAG, "lists onRoute differs - do not aggregate");
                newAggregatedAlertsList.release();
                return ListChangeType.NO_CHANGE;
            }

            if (!providerList.hasError()) {
                hasError = false;
            }
            // Append all values; the combined list is sorted afterwards
            newAggregatedAlertsList.addAll(providerList);
        }
        // hasError is cleared by any source without an error. With sources A (error) and B (fine),
        // the merge proceeds using the alerts from both.
        if (hasError) { // Only an error when every source list reported one
            newAggregatedAlertsList.release();
            return ListChangeType.LIST_ERROR;
        }

        // Sort by event distance, then keep only the nearest MAX_POINTS_PER_LIST alerts
        Collections.sort(newAggregatedAlertsList.getModifiableRawList(), new Comparator<LocalDataPoint>() {
            @Override
            public int compare(LocalDataPoint lhs, LocalDataPoint rhs) {
                // The distance difference is cast to int, so alerts less than one unit apart
                // compare as equal. For example, 1.5 and 1.2 give (int)0.3 = 0, which leaves their
                // order to the sort's stability.
                return (int) (((AlertDataPoint) lhs).getEventDistance()
                        - ((AlertDataPoint) rhs).getEventDistance());
            }

        });

        // Trims from the end, down to index MAX_POINTS_PER_LIST. With 14 alerts, indices 13 to 10
        // are removed, which leaves the 10 nearest.
        for (int i = newAggregatedAlertsList.size() - 1; i >= MAX_POINTS_PER_LIST; --i) {
            newAggregatedAlertsList.removeAndRelease(i);
        }

        // A full update is flagged when the list size changed, or when an alert differs from the
        // event at the same position in the previous list.
        mUpdateType = UpdateType.None;
        // If the sizes are equal, positions are compared one by one with isSameEvent. A reordering
        // therefore counts as a full update, while moved distances alone do not.
        if (newAggregatedAlertsList.size() == mAggregatedAlertsList.size()) {
            for (int i = 0; i < newAggregatedAlertsList.size(); ++i) {
                AlertDataPoint newAlert = (AlertDataPoint) newAggregatedAlertsList.getNonRetained(i);
                AlertDataPoint oldAlert = (AlertDataPoint) mAggregatedAlertsList.getNonRetained(i);
                if (!newAlert.isSameEvent(oldAlert)) {
                    mUpdateType = UpdateType.FullAggregate;
                    break;
                }
            }
        } else {
            mUpdateType = UpdateType.FullAggregate;
        }

        // The kept copy is replaced only after the comparison, so the next call compares against
        // this result.
        mAggregatedAlertsList.clear();
        mAggregatedAlertsList.addAll(newAggregatedAlertsList);

        list.clear();
        list.addAll(newAggregatedAlertsList);
        list.setOnRoute(onRoute);

        // The local list is released once its contents have been added to both the kept list and
        // the caller's list.
        newAggregatedAlertsList.release();

        if (mUpdateType == UpdateType.FullAggregate) {
            // If any alert has not yet been shown on the square and needs an audio notification,
            // ask for immediate aggregation.
            for (LocalDataPoint dataPoint : mAggregatedAlertsList) {
                AlertDataPoint alert = (AlertDataPoint) dataPoint;
                // A full change escalates to CHANGED_NEEDS_AGGREGATE as soon as one alert is both
                // not yet shown and needs an audio notification.
                if (!alert.hasBeenShownOnSquare(false) &&
                    (alert.getAudioNotificationStatus() != AlertDataPoint.NotificationType.NOT_REQUIRED)) {
                    Logger.v(LOG_TAG, "New results immediately aggregated, count " + list.size());
                    return ListChangeType.CHANGED_NEEDS_AGGREGATE;
                }
            }
        }

        if (mUpdateType == UpdateType.FullAggregate) {
            Logger.v(LOG_TAG, "New results aggregated, count " + list.size());
            return ListChangeType.LIST_CHANGED;
        } else {
            // If nothing structurally changed, a non-empty list is reported as having new
            // distances, and an empty one as no change.
            if (!mAggregatedAlertsList.isEmpty()) {
                return ListChangeType.DISTANCES_UPDATED;
            } else {
                return ListChangeType.NO_CHANGE;
            }
        }
    }

    @Override
    public void destroy() {
        // Released before super.destroy, which unregisters the listeners that feed this provider.
        mAggregatedAlertsList.release();
        super.destroy();
    }

    public AggregatedAlertProvider(String templateType, Engine engine, LocalDataPointManager manager) throws CommonConfig.ConfigurationException {
        super(templateType, engine, manager);
    }
}
