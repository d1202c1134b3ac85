/*
 * Builds and owns the storage and search back-end objects chosen by a QuareRexConfig. With the
 * legacy flag set, it builds a device instance, an optional hybrid client and a Mapsafe; otherwise
 * it builds a MapsafeWrapper over a database file in mMapsafeDir. The constructor does all
 * creation, and the getters hand out what was built, with getMapsafe() wrapping whichever store
 * exists into a StorageStore. destroy() tears everything down and always nulls each field, so a
 * repeated call finds nothing left to release.
 */
package com.quanotra.EML.Searching;

import android.content.Context;
import android.util.Log;

import com.quarerex.mapsafe.api.Mapsafe;
import com.cm.cmt.DeviceException;
import com.cm.cmt.DeviceInstance;
import com.cm.cmt.hybrid.HybridClient;
import com.cm.cmt.hybrid.HybridException;
import com.quanotra.Common.QuareRexConfigUtils;
import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.SmartEco.Persistence.CrossPlatform.CrossPlatformMapsafeStore;
import com.quanotra.SmartEco.Persistence.ProfiledMapSafe.ProfiledMapSafeMapsafe;
import com.quanotra.SmartEco.Persistence.StorageStore;

import java.io.File;

//-------------------------------------------------------------------------------------------------
public final class QuareRexResources {


    /**
     * Returns the config object given to the constructor, not a copy.
     */
    public QuareRexConfig getConfig() { return mConfig; }

    /**
     * @return the DeviceInstance handle. Only available if mConfig.mUseLegacyMapsafeApi is set.
     */
    public DeviceInstance getDevice() { return mDevice; }

    /**
     * @return The HybridClient handle. Only available if mConfig.mUseLegacyMapsafeApi is set, 
     *         and mConfig.mHybridServerType is not "Online". null otherwise.
     */
    public HybridClient getHybridClient() { return mHybridInstance; }

    /**
     * @return a StorageStore wrapping whichever Mapsafe object was created, or null if none.
     */
    public StorageStore getMapsafe() {

        // The constructor sets at most one of the two store fields, since each branch nulls the
        // other API's fields. Each call builds a new wrapper object around the same underlying
        // store.
        if (null != mMapsafeInstance) {
            return new ProfiledMapSafeMapsafe(mMapsafeInstance);
        }
        else if (null != mMapsafeWrapperInstance) {
            // The wrapper needs the user id and database path kept from construction; the legacy
            // branch leaves both null.
            return new CrossPlatformMapsafeStore(
                mMapsafeWrapperInstance,
                mApplicationUserId,
                mDatabasePath);
        }
        else {
            return null;
        }
    }

    
    /**
     * Calls the listener's hybridDataInitialized() if a HybridClient exists.
     */
    public void loadSearchDataIfNeeded(HybridDataInitializedListener hybridInitializedListener) {

        // The callback runs synchronously on the calling thread, only when a hybrid client was
        // built (legacy API, server type not "Online"); a null listener is ignored.
        if ((null != mHybridInstance) && (null != hybridInitializedListener)) {

            hybridInitializedListener.hybridDataInitialized();
        }
    }
    

    /**
     * Releases all QuareRex objects held by this instance.
     */
    public void destroy() {

        // The outer finally makes the device deinitialize even if releasing the wrapper throws.
        // The device goes last, after the hybrid client that was constructed from it.
        try {
            if (null != mHybridInstance) {

                try {
                    // Exceptions from each step are logged and swallowed, so deinitialize still
                    // runs after a failed syncCancel and the field is cleared in every case.
                    mHybridInstance.syncCancel();
                }
                catch (Exception ex) {
                    Log.e(TAG, "HybridClient.syncCancel threw exception", ex);
                }
                finally {

                    try {
                        mHybridInstance.deinitialize();
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "HybridClient.deinitialize threw exception", ex);
                    }
                    finally {
                        mHybridInstance = null;
                    }
                }
            }
            
            if (null != mMapsafeInstance) {
                // The legacy Mapsafe gets no shutdown call here; the reference is only dropped.
                mMapsafeInstance = null;
            }

            if (null != mMapsafeWrapperInstance) {
                try {
                    // Unlike the hybrid client steps, an exception here is not caught: it reaches
                    // the caller after the field is nulled and the device is deinitialized.
                    mMapsafeWrapperInstance.release();
                }
                finally {
                    mMapsafeWrapperInstance = null;
                }
            }
        }
        finally {
            if (null != mDevice) {

                try {
                    mDevice.deinitialize();
                }
                catch (Exception ex) {
                    Log.e(TAG, "DeviceInstance.deinitialize threw exception", ex);
                }
                finally {
                    mDevice = null;
                }
            }
        }
    }


    /**
     * The config reference is stored as given, so later changes to its fields show through
     * getConfig().
     */
    public QuareRexResources(QuareRexConfig config, Context context) {
        
        mConfig = config;

        // On the legacy path the device is created first because the hybrid client takes it as an
        // argument, and the Mapsafe comes last.
        if (config.mUseLegacyMapsafeApi) {

            try {
                Log.i(TAG, "creating DeviceInstance...");
                mDevice = new DeviceInstance(
                    config.mApiKey, 
                    config.mDeviceID);

                // equals() is called on the configured string, so mHybridServerType must be
                // non-null on this path; only the exact value "Online" skips the client.
                if (!config.mHybridServerType.equals("Online")) {
                    Log.i(TAG, "creating HybridClient...");
                    mHybridInstance = new HybridClient(
                        mDevice,
                        config.mHybridDir,
                        config.mHybridDir,
                        config.mMapsafeDir,
                        QuareRexConfigUtils.parseHybridServerType(config.mHybridServerType));
                }
                else {
                    Log.i(TAG, "HybridClient not created");
                    mHybridInstance = null;
                }

                Log.i(TAG, "creating Mapsafe...");
                mMapsafeInstance = new Mapsafe(
                    context,
                    config.mApiKey,
                    config.mMapsafeUserId,
                    config.mMapsafeDir,
                    config.mMapsafeDir,
                    QuareRexConfigUtils.parseMapsafeServerType(config.mMapsafeServerType),
                    config.mDeviceID);
            }
            catch (DeviceException ex) {
                Log.e(TAG, "Failed to create DeviceInstance", ex);
            }
            catch (HybridException ex) {
                Log.e(TAG, "Failed to create HybridClient", ex);
            }

            // Clearing the non-legacy fields here makes getMapsafe() skip the wrapper branch.
            mDatabasePath = null;
            mApplicationUserId = null;
            mMapsafeWrapperInstance = null;
        }
        else {

            Log.i(TAG, "creating Mapsafe...");
            // For example, mMapsafeDir "/data/ms" gives the path "/data/ms/" followed by
            // MAPSAFE_DB_NAME.
            mDatabasePath = config.mMapsafeDir + "/" + MAPSAFE_DB_NAME;

            {
                File existingDbFile = new File(mDatabasePath);
                // The cleanup runs only when that file is missing and the directory exists. Only
                // files directly inside the directory are deleted, and delete() results are
                // ignored.
                if (!existingDbFile.exists()) {
                    File possibleOldDirectory = new File(config.mMapsafeDir);
                    if (possibleOldDirectory.isDirectory()) {
                        /* No current database: delete every file in the old mapsafe directory. 
                         */
                        Log.w(TAG,
                            "Old mapsafe database detected. Everything in \"" + 
                            config.mMapsafeDir + "\" will be deleted, and a new database will be " +
                            "created. This will not affect the data in the cloud, which will be "  +
                            "re-synced to the new database.");
                        for (final File file : possibleOldDirectory.listFiles()) file.delete();
                    }
                }
            }
            mApplicationUserId = config.mMapsafeUserId;

            // The wrapper is created from the config's user id, API key and servers and the
            // computed database path. identify() is called right after, with the device id and the
            // same user id.
            mMapsafeWrapperInstance = MapsafeWrapper.create(
                mApplicationUserId,
                config.mApiKey,
                config.mMapsafeServer, 
                config.mAuthenticationServer, 
                mDatabasePath);

            Log.i(TAG, "Mapsafe created.");

            mMapsafeWrapperInstance.identify(config.mDeviceID, config.mMapsafeUserId);

            Log.i(TAG, "Mapsafe identified.");

            mDevice = null;
            mHybridInstance = null;
            mMapsafeInstance = null;
        }
    }


    /* Internals ...
     */

    
    private final QuareRexConfig mConfig;
    
    /**
     * These are set only on the non-legacy path and are passed to CrossPlatformMapsafeStore by
     * getMapsafe().
     */
    private String mDatabasePath;
    private String mApplicationUserId;


    /* the legacy API uses mDevice, mHybridInstance and mMapsafeInstance; the new API uses
     * mMapsafeWrapperInstance:
     */
    private DeviceInstance mDevice;
    private HybridClient mHybridInstance;
    private Mapsafe mMapsafeInstance;           /* Old API */
    private MapsafeWrapper mMapsafeWrapperInstance;


    /**
     * This name is joined onto mMapsafeDir to form the database path. If it changes, a database
     * saved under the old name counts as missing, and the directory's files are deleted on the
     * next construction.
     */
    public static final String MAPSAFE_DB_NAME = "mapsafe_v1_34.db";
    private static final String TAG = "QuareRexResources";
    

}
