package com.quanotra.SmartEco.UI;

import android.util.SparseArray;

import com.quanotra.SmartEco.Util.Logger;

/**
 * Objects may be dropped into an ObjectDrop and later retrieved. Used to store data in Bundles
 * passed to Activity.onSaveInstanceState; we cannot just serialize the objects and store them
 * directly in the Bundles in some cases (or, at least, it would be difficult), so instead we drop
 * the objects into an ObjectDrop and store the return value of an ObjectDrop.store in the Bundle.
 *
 * The object is returned upon retrieve. Objects may be dropped in one activity and retrieved in
 * another activity if the second activity could retrieve the return value of store. Objects
 * are stored as long as the ObjectDrop is still alive, or until they are retrieved or forgotten.
 */
public final class ObjectDrop<T>
{
    /**
     * Set to true to log the whole contents on every store and retrieve.
     */
    private static final boolean LOG_CONTENTS_ON_STORE = false;

    private static final String TAG = "ObjectDrop";

    private final RetainerReleaser<T> mRetainerReleaser;
    private final SparseArray<T> mDroppedObjects;
    /**
     * Counters start at 1, so a stored object never gets the key 0 that store returns for null.
     */
    private int mLastUsedKey = 0;

    public interface RetainerReleaser<E>
    {
        public void retain(E item);
        public void release(E item);
    }

    /**
     * @param retainerReleaser Calls to {@link RetainerReleaser#retain(Object)} and {@link RetainerReleaser#release(Object)}
     *                         can be used to ensure that objects survive throughout the period
     *                         they are stored in the ObjectDrop.
     */
    public ObjectDrop(RetainerReleaser<T> retainerReleaser)
    {
        mRetainerReleaser = retainerReleaser;
        mDroppedObjects = new SparseArray<T>();
    }

    /**
     * Releases all stored objects and returns this object to its creation state.
     */
    public void destroy()
    {
        if (mRetainerReleaser != null)
        {
            for (int i = 0; i < mDroppedObjects.size(); i++)
            {
                // Every object still held was retained in store, so each gets exactly one matching
                // release.
                mRetainerReleaser.release(mDroppedObjects.valueAt(i));
            }
        }

        mDroppedObjects.clear();
    }

    /**
     * Stores an object. May be retrieved until it is forgotten, or until this object is destroyed.
     *
     * @return A key to retrieve the object in the future. Passing null causes a 0 key to be
     *         returned, which will be equal to a key for every ObjectDrop (null objects are
     *         equal to null objects).
     */
    public long store(T item)
    {
        if (LOG_CONTENTS_ON_STORE)
        {
            logContents();
        }

        long result;

        if (item == null)
        {
            result = 0;
        }
        else
        {
            if (mRetainerReleaser != null)
            {
                mRetainerReleaser.retain(item);
            }
            // Keys only grow and are never reused while this drop lives, so append always adds at
            // the end of the SparseArray's sorted keys.
            mLastUsedKey = mLastUsedKey + 1;
            mDroppedObjects.append(mLastUsedKey, item);

            long keyHigh = mLastUsedKey;
            long keyLow = hashCode();

            // Counter in the upper 32 bits, this drop's hashCode in the lower 32. For example,
            // counter 3 and hashCode 0x1234 give 0x0000000300001234.
            result = (keyHigh << 32) | keyLow;
        }

        return result;
    }

    /**
     * Retrieves an object, and forgets it.
     *
     * @param objectDropKey The key from store.
     * @return The object. Returns null if the object was never stored, the wrong
     *         ObjectDrop was queried, or if the object was forgotten.
     */
    public T retrieve(long objectDropKey)
    {
        T result;

        // The lower 32 bits identify the ObjectDrop that issued the key. A key from another drop
        // yields null.
        int hashCode = (int) (objectDropKey & 0x00000000FFFFFFFF);

        if (hashCode != this.hashCode())
        {
            // this object wasn't stored here.
            result = null;
        }
        else
        {
            // The upper 32 bits are the counter assigned by store.
            int key = (int) (objectDropKey >> 32);
            result = mDroppedObjects.get(key);
            // Removal means each key returns its object at most once. The object is not released
            // here: the caller takes over the retain made in store.
            mDroppedObjects.remove(key);
        }

        if (LOG_CONTENTS_ON_STORE)
        {
            logContents();
        }

        return result;
    }

    /**
     * Forgets an object. If the object is currently stored in this ObjectDrop, it is released.
     */
    public void forget(long key)
    {
        // retrieve removes the entry. Release only if it was still present, keeping one release
        // per retain.
        T item = retrieve(key);

        if (item != null && mRetainerReleaser != null)
        {
            mRetainerReleaser.release(item);
        }
    }

    private void logContents()
    {
        Logger.d(TAG, toString() + " contains " + mDroppedObjects.size() + " objects:");

        for (int i = 0; i < mDroppedObjects.size(); i++)
        {
            int key = mDroppedObjects.keyAt(i);
            T value = mDroppedObjects.valueAt(i);
            Logger.d(TAG, String.format("  %8d -> %s", key, value));
        }
    }

}
