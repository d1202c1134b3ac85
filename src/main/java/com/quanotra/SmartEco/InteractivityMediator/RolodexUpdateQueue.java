/*
 * Keeps rolodex updates in a list ordered from highest to lowest priority and places new ones with
 * addSorted. Its pluggable duplicate test decides whether the new update is dropped or a later
 * copy is removed. Inserter lets a caller pick that policy, and the three shared detectors match
 * nothing, the same queue identifier, or the same instance. Updates are taken from the head, so
 * the highest priority comes out first.
 */
package com.quanotra.SmartEco.InteractivityMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RolodexUpdateQueue {

    public interface Inserter {
        void insertRunnable(RolodexUpdateRunnable r, List<RolodexUpdateRunnable> queue);
    }

    public interface DupeDetector {
        boolean areSame (RolodexUpdateRunnable a, RolodexUpdateRunnable b);
    }

    public static class DupeDetectorInserter implements Inserter {

        final DupeDetector mDupeDetector;

        public DupeDetectorInserter(DupeDetector d) {
            mDupeDetector = d;
        }

        @Override
        public void insertRunnable(RolodexUpdateRunnable r, List<RolodexUpdateRunnable> queue) {
            addSorted(r, queue, mDupeDetector);
        }

    }

    public static class QueueItemDeduper implements DupeDetector {
        @Override
        public boolean areSame(RolodexUpdateRunnable a, RolodexUpdateRunnable b) {
            return a==b;
        }
    }

    public static class QueueIdDeduper implements DupeDetector {
        @Override
        public boolean areSame(RolodexUpdateRunnable a, RolodexUpdateRunnable b) {
            String idA = a.getQueueIdentifier();
            String idB = b.getQueueIdentifier();
            return idA == idB || (idA != null && idA.equals(idB));
        }
    }

    public static class NoDupes implements DupeDetector {
        private NoDupes() {}

        @Override
        public boolean areSame(RolodexUpdateRunnable a, RolodexUpdateRunnable b) {
            return false;
        }
    }

    public final static NoDupes NO_DUPLICATES = new NoDupes();
    public final static QueueIdDeduper ANY_IN_QUEUE_DUPLICATES = new QueueIdDeduper();
    public final static QueueItemDeduper DEDUPE_SAME_ITEM = new QueueItemDeduper();

    /**
     * Walks the list once and inserts the update just before the first item of strictly lower
     * priority, so equal priorities keep their arrival order; for example, priorities [10,5,1]
     * plus 7 give [10,7,5,1], and plus 5 give [10,5,5,1].
     */
    public static void addSorted(
            RolodexUpdateRunnable r, List<RolodexUpdateRunnable> queue, DupeDetector d) {

        boolean added = false;

        ListIterator<RolodexUpdateRunnable> i = queue.listIterator();

        while (i.hasNext()) {

            RolodexUpdateRunnable x = i.next();

            // A duplicate found before the insertion point means the new update is dropped, even
            // if its priority is higher; one found after it is the stale later copy and is
            // removed. Either way the scan stops, so only the first duplicate is handled.
            if (d.areSame(x, r)) {

                if (added) {

                    // remove the later instance
                    i.remove();
                }

                return;
            }

            if (x.getPriority()<r.getPriority() && !added) {

                // Use the iterator to insert it
                i.previous();
                i.add(r);
                added = true;
            }
        }

        if (added)
            return; // no need to append

        queue.add(r); // append
    }

    final List<RolodexUpdateRunnable> mQueue = new ArrayList<>();

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    public int size() { return mQueue.size(); }

    /**
     * An empty queue reports Integer.MIN_VALUE, which ranks below any real priority.
     */
    public int getNextPriority() {
        return mQueue.isEmpty() ? Integer.MIN_VALUE : mQueue.get(0).getPriority();
    }

    public RolodexUpdateRunnable  removeAndReturnHead() {
        return !mQueue.isEmpty() ? mQueue.remove(0) : null;
    }

}
