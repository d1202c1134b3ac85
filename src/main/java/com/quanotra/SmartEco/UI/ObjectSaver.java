package com.quanotra.SmartEco.UI;

import android.app.Activity;
import android.os.Bundle;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

/**
 * A utility for saving and restoring ReferenceCountable objects which get created when an
 * Activity starts. An ObjectSaver constructor requires an ObjectDrop. The object is handed to
 * the client through onObjectDetermined(), which is not always called in onCreate.
 */
public final class ObjectSaver<T extends ReferenceCountable>
{
    public interface Client<T>
    {
        /**
         * Called when Object is restored or created.
         *
         * @param object The object that was restored or created
         */
        public void onObjectDetermined(T object);

        /**
         * Called when Object creation is needed because restoration of an object failed.
         *
         * @return The object that an Activity should construct if an object cannot be restored.
         */
        public T provideFallbackObject();
    }

    private static final String LOG_TAG = "ObjectSaver";

    private Client<T> mClient;
    private final String mBundleKey;
    private final ObjectDrop<ReferenceCountable> mObjectDrop;

    private T mObject;
    /**
     * -1 means nothing is saved in the drop. 0 is the ID store returns for a null object.
     */
    private long mDropID = -1;

    /**
     *
     * @param objectDrop An ObjectDrop to which this class can save and retrieve objects
     * @param objectSaverBundleKey A key to be used to store and retrieve data from an onSaveInstanceState call
     * @param client Callback to be called when an object is restored or created.
     */
    public ObjectSaver(ObjectDrop<ReferenceCountable> objectDrop, String objectSaverBundleKey, Client<T> client)
    {
        Assert.assertNotNull(objectDrop);
        Assert.assertNotNull(objectSaverBundleKey);
        Assert.assertNotNull(client);

        mObjectDrop = objectDrop;
        mBundleKey = objectSaverBundleKey;
        mClient = client;
    }

    /**
     * To be called from <code>onCreate()</code> in your <code>Activity</code>.
     * @param savedInstanceState The savedInstanceState passed to your <code>onCreate()</code> method
     */
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.d(LOG_TAG, "onCreate called");

        // If restoring fails and the fallback is null, the client is kept, so onEngineReady can
        // ask for the object again.
        mObject = restoreOrCreateObject(savedInstanceState);

        if (mObject != null)
        {
            mClient.onObjectDetermined(mObject);
            // Dropping the client marks the object as handed over, and later onEngineReady calls
            // do nothing.
            mClient = null;
        }
    }

    /**
     * Creates the object if no object has been handed to the client yet.
     * @param activity Pass your Activity as {@code this} as an argument
     */
    public void onEngineReady(Activity activity)
    {
        Logger.d(LOG_TAG, "onEngineReady called");
        if (mClient != null) {
            // No object was determined yet; create one without a bundle
            onCreate(null);
        }
    }

    /**
     * An object will only be forgotten if it was saved earlier in {@code onSaveInstanceState()} <i>
     * and</i> this is the last activity calling {@code onDestroy()} for this object (the activity
     * finished and was not replaced by another instance of the same activity).
     */
    public void onDestroy(Activity activity)
    {
        // True only when the activity is not finishing, so another instance is expected to take
        // over. The saved drop entry is then kept for that instance to retrieve.
        boolean activityReplaced = (activity != null) && (!activity.isFinishing());
        Logger.d(LOG_TAG, "onDestroy called; activity: " + ((activity == null) ? "null" : "not null") + " finishing: " + !activityReplaced);

        if (!activityReplaced)
        {
            forgetIfSaved();
        }

        if (mObject != null)
        {
            // Releases only this saver's reference. A saved object keeps the retain taken by the
            // drop.
            mObject.release();
            mObject = null;
        }
    }

    public void onResume()
    {
        Logger.d(LOG_TAG, "onResume called");
    }

    /**
     * A bundle cannot contain the object itself, so the object is dropped into the object drop
     * and only its drop ID is stored in the bundle. A previously saved object is forgotten first.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.d(LOG_TAG, "onSaveInstanceState called");
        Assert.assertNotNull(outState);

        // onSaveInstanceState can run several times. Forgetting the earlier entry first keeps the
        // drop from piling up stale objects and their retains.
        forgetIfSaved();

        Logger.d(LOG_TAG, " -> saving object");

        // store retains mObject through the drop's RetainerReleaser, if it has one. A null mObject
        // gives drop ID 0.
        mDropID = mObjectDrop.store(mObject);

        Logger.d(LOG_TAG, " -> saved (drop ID: " + mDropID + ")");

        outState.putLong(mBundleKey, mDropID);
    }

    /**
     * @param savedInstanceState The savedInstanceState that is presented as a parameter to an
     * <code>Activity</code>'s <code>onCreate()</code>
     * @return the object resulting from a restore call, or from a creation call if the restoration
     * failed
     */
    private T restoreOrCreateObject(Bundle savedInstanceState)
    {
        T result;
        Wrapper<T> restoredObject = restoreObject(savedInstanceState);

        // A wrapper holding null still counts as restored, so no fallback object is created for
        // it.
        if (restoredObject != null)
        {
            Logger.d(LOG_TAG, " -> restored object");
            result = restoredObject.mWrapped;
        }
        else
        {
            Logger.d(LOG_TAG, " -> creating object");
            result = mClient.provideFallbackObject();
        }
        return result;
    }

    /**
     * When a restore is called, the retrieval type may or may not be correct as the
     * <code>ObjectDrop</code> type is flexible.
     *
     * @param savedInstanceState The bundle
     * @return the restored object cast to the correct type
     */
    private Wrapper<T> restoreObject(Bundle savedInstanceState)
    {
        Wrapper<T> result = null;

        if (savedInstanceState == null)
        {
            Logger.d(LOG_TAG, " -> no bundle; cannot restore");
        }
        else
        {
            // -1 is returned when the key is absent, the same marker mDropID uses.
            long dropID = savedInstanceState.getLong(mBundleKey, -1);

            if (dropID == -1)
            {
                Logger.d(LOG_TAG, " -> have bundle; no bundle key");
            }
            else
            {
                Logger.d(LOG_TAG, " -> have bundle; trying to restore (drop ID: " + dropID + ")");

                // ID 0 means null was saved. Wrapping null marks a successful restore of null,
                // which differs from a failed restore.
                if (dropID == 0)
                {
                    result = new Wrapper<T>(null);
                }
                else
                {
                    // retrieve removes the entry, so the object can be restored only once. The
                    // retain made at store passes to this saver.
                    ReferenceCountable referenceCountable = mObjectDrop.retrieve(dropID);

                    if (referenceCountable == null)
                    {
                        Logger.w(LOG_TAG, " -> have bundle; tried to restore, but nothing in the drop!");
                    }
                    else
                    {
                        try
                        {
                            @SuppressWarnings("unchecked")
                            T actualObject = (T) referenceCountable;

                            result = new Wrapper<T>(actualObject);
                        }
                        catch (ClassCastException exception)
                        {
                            referenceCountable.release();
                            Logger.w(LOG_TAG, " -> have bundle; tried to restore, but wrong type of object in the drop!");
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Will remove an object from the <code>ObjectDrop</code>. If an object is stored, it will be
     * released.
     */
    private void forgetIfSaved()
    {
        if (mDropID != -1)
        {
            Logger.d(LOG_TAG, " -> had an object saved; forgetting it (drop ID: " + mDropID + ")");
            mObjectDrop.forget(mDropID);
            mDropID = -1;
        }
    }

    /**
     * Wraps a restored object, useful for receiving null from {@code restoreObject}
     */
    private static final class Wrapper<T>
    {
        public final T mWrapped;

        public Wrapper(T wrapped)
        {
            mWrapped = wrapped;
        }
    }
}
