/*
 * Wraps a native store controller and a licensing-server client so the app can register a user,
 * pull licences from the server and keep its local product catalogue up to date. The constructor
 * points both at fixed paths: the config XML and read-only database go under the external files
 * directory, and the writable database goes under internal storage. initialise must run before
 * product queries, because findProduct and enumerateProducts return null until the background
 * reinit succeeds. Once it finishes, it pulls licences if the device is registered, starts an
 * hourly rescan on the main-thread handler and fetches a new store config. Server replies arrive
 * through handler objects that update registration or licence data and then free their native
 * adapter, and close tears all of this down.
 */
package com.quanotra.SmartEco.InAppStore;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.quanotra.AppUtils.InAppStore.IStoreControllerListener;
import com.quanotra.AppUtils.InAppStore.LicenseBlob;
import com.quanotra.AppUtils.InAppStore.LicensingClient.ILicensingClientResponseHandler;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientInstance;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddPurchaseResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddUserResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAuthenticateResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerGetLicensesResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerGetStoreConfigResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerLicense;
import com.quanotra.AppUtils.InAppStore.ProdInfoBasic;
import com.quanotra.AppUtils.InAppStore.StoreController;
import com.quanotra.AppUtils.InAppStore.StoreData;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/*
 * Store instance class, containing all the functionality to communicate with the appropriate libraries / servers.
 */
public class BaseStoreInstance implements Closeable
    {
    /* Private data */
    private static final String        TAG                           = BaseStoreInstance.class.getSimpleName();

    /**
     * The config file name is joined to PATH_RESOURCES under the external files directory, and the
     * server's store config is written to that same path.
     */
    private static final String        FILE_STORE_CONFIG             = "StoreConfig.xml";
    /**
     * The read-only database sits in the external files directory, while the writable one (next
     * line) sits in internal storage and is the only one ever deleted.
     */
    private static final String        FILE_DATABASE_RO              = "StoreInfoRO.db";
    private static final String        FILE_DATABASE_RW              = "StoreInfoRW.db";
    private static final String        PATH_RESOURCES                = "resources/";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; this is the delay used both for the first rescan after
     * initialise and for each later re-post of mLicenseRescanTask.
     */
    private static final long          LICENSING_CHECK_PERIOD        = 60 * 60 * 1000;			// Rescan licenses every hour

    /**
     * Boolean preference set by storeAuthenticateData when the device re-registers; the next
     * initialise reads it, deletes the writable database and resets the flag to false.
     */
    private static final String        PREFERENCES_KEY_CLEAR_DATABASE =
                                                                          "com.quanotra.SmartEco.InAppStore.StoreInstance.removeDatabase";

    /**
     * Handed to the StoreController constructor together with the device ID.
     */
    private static final String        BASE_PRODUCT_ID                = "android.app";
    /**
     * Sent as the device class argument of the store config request.
     */
    private static final String        DEVICE_CLASS                   = "Android";

    private final Application          mApplication;

    /**
     * A HashSet, so registering the same listener twice adds it only once, and unregistering
     * removes it entirely.
     */
    private final Set<LicenceUpdateListener> mLicenceUpdateListeners = new HashSet<LicenceUpdateListener>();

    /**
     * Bound to the application's main looper, so posted operations, the licence rescan chain and
     * the initialise kick-off all start on the UI thread.
     */
    protected final Handler            mHandler;
    /**
     * Set only from the reinit result in onPostExecute; it guards the reads of mStoreData in
     * findProduct and enumerateProducts.
     */
    private boolean                    mInitialised;

    private final StoreController      mStoreController;
    /**
     * Stays null until initialise succeeds, so anything that reads it must first check
     * mInitialised.
     */
    private StoreData                  mStoreData;

    protected final LicensingClientInstance mLicensingClientInstance;
    private final String               mDeviceId;
    private final String               mCMApiKey;
    private final String               mLicensingServerPackageName;
    /**
     * Null when the package lookup in the constructor fails; it is then passed on as null to the
     * add-user, authenticate and store-config requests.
     */
    private final String               mApplicationVersion;

    private final RegistrationConfig   mRegistrationConfig;

    private final String               mStoreConfigFile;
    private final String               mDatabaseFile;

    /*
     * Constructor.
     */
    public BaseStoreInstance(Application application, String skuPackageName, String cmApiKey, RegistrationConfig registrationConfig)
        {
        // Everything below needs the application, so it is stored first; the handler is created at
        // once, so posting works even before initialise.
        mApplication = application;
        mHandler = new Handler(mApplication.getMainLooper());

        mRegistrationConfig = registrationConfig;

        // The server URL is resolved once at construction, so later changes to ServerURLProvider
        // do not affect this instance.
        final String licensingServerURL = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.LicensingServer);
        Logger.v(TAG, "Using licensing server: '" + licensingServerURL + "'");

        mLicensingClientInstance = LicensingClientInstance.createInstance();
        mLicensingClientInstance.setServerURL(licensingServerURL);
        // The same device ID is given to the licensing client here and to the StoreController
        // further down, so both sides identify the device the same way.
        mDeviceId = EngineServiceParameters.getInstance().getDeviceID();
        mCMApiKey = cmApiKey;
        mLicensingClientInstance.setDeviceId(mDeviceId);

        mLicensingServerPackageName = skuPackageName;

        String applicationVersion = null;
        try
            {
            // Flag 0 requests basic package info only, and versionName is all that is read from
            // it.
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            applicationVersion = pInfo.versionName;
            }
        catch (PackageManager.NameNotFoundException e)
            {
            Logger.w(TAG, "Failed to get application version");
            }
        mApplicationVersion = applicationVersion;

        final String deviceToken = mRegistrationConfig.getDeviceToken();
        // An empty token means the device is not registered yet, so the client is left without one
        // rather than given an empty value.
        if (!deviceToken.isEmpty())
            mLicensingClientInstance.setDeviceToken(deviceToken);

        mStoreController = new StoreController(BASE_PRODUCT_ID, mDeviceId);

        // The trailing-slash check lets plain string concatenation build paths, for example
        // "/x/files" becomes "/x/files/", and the config path then becomes
        // "/x/files/resources/StoreConfig.xml".
        String externalFilesDir = mApplication.getExternalFilesDir(null).getAbsolutePath();
        if (!externalFilesDir.endsWith("/"))
            externalFilesDir += '/';

        String localFilesDir = mApplication.getFilesDir().getAbsolutePath();
        if (!localFilesDir.endsWith("/"))
            localFilesDir += '/';

        mStoreConfigFile = externalFilesDir + PATH_RESOURCES + FILE_STORE_CONFIG;
        mDatabaseFile = localFilesDir + FILE_DATABASE_RW;

        // All locations are handed to the controller before initialise calls reinit, so reinit
        // reads from the directories set here.
        mStoreController.setXMLFileName(mStoreConfigFile);
        mStoreController.setBasePackageDir(externalFilesDir);
        mStoreController.setWritablePackageDir(externalFilesDir);
        mStoreController.setReadOnlyDatabase(externalFilesDir + FILE_DATABASE_RO);
        mStoreController.setWritableDatabase(mDatabaseFile);
        }

    public void registerLicenceUpdateListener(LicenceUpdateListener licenceUpdateListener)
        {
        mLicenceUpdateListeners.add(licenceUpdateListener);
        }

    public void unregisterLicenceUpdateListener(LicenceUpdateListener licenceUpdateListener)
        {
        mLicenceUpdateListeners.remove(licenceUpdateListener);
        }

    /**
     * Queues the operation on the main looper; it runs later, not inline, even when called from
     * the main thread.
     */
    protected void executeOperation(Runnable operation)
        {
        mHandler.post(operation);
        }

    /*
     * Query if the instance is initialised.
     */
    public boolean isInitialised()
        {
        return this.mInitialised;
        }

    /**
     * Callback for initialise; it receives the same boolean that reinit returned.
     */
    public static interface InitialiseHandler
        {
        void onResult(boolean result);
        }

    /*
     * Initialise the store instance.
     */
    public void initialise(final InitialiseHandler initialiseHandler)
        {
        // The AsyncTask is created and executed from inside a main-thread Runnable, so
        // onPostExecute, which touches shared state and listeners, runs on the UI thread whichever
        // thread called initialise.
        mHandler.post(new Runnable()
            {
                @Override
                public void run()
                    {
                    new AsyncTask<Void, Void, Boolean>()
                        {
                            @Override
                            protected Boolean doInBackground(Void... params)
                                {
                                // A database clear requested by a re-registration happens here,
                                // off the UI thread and before reinit, so the controller reopens
                                // an empty writable database.
                                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
                                if (sharedPrefs.getBoolean(PREFERENCES_KEY_CLEAR_DATABASE, false))
                                    {
                                    new File(mDatabaseFile).delete();
                                    // commit writes the preference synchronously, so the flag is
                                    // false on disk before reinit runs and cannot trigger a second
                                    // delete.
                                    sharedPrefs.edit().putBoolean(PREFERENCES_KEY_CLEAR_DATABASE, false).commit();
                                    }

                                return mStoreController.reinit();
                                }

                            @Override
                            protected void onPostExecute(Boolean result)
                                {
                                // Mark the store as initialised.
                                mInitialised = result;

                                // On failure the listener is not attached and mStoreData stays as
                                // before, so product lookups keep returning null.
                                if (mInitialised)
                                    {
                                    mStoreController.setStoreActionListener(mStoreControllerListener);
                                    mStoreData = mStoreController.getStoreData();
                                    }

                                // The registration check does not depend on the reinit result, so
                                // licences are requested and the rescan timer starts even when
                                // reinit failed.
                                if (isRegistered())
                                    {
                                    updateLicensesFromLicenseServer(null); //Re-enumerate any licensed products
                                    mHandler.postDelayed(mLicenseRescanTask, LICENSING_CHECK_PERIOD);
                                    }

                                // Listeners are told about a licence update on every initialise,
                                // whether or not it succeeded, and before the caller's
                                // initialiseHandler.
                                for (LicenceUpdateListener listener : mLicenceUpdateListeners)
                                    listener.onLicenceUpdate();

                                // Send the result.
                                initialiseHandler.onResult(result);

                                // Runs last, after reinit has already read the config, so a newly
                                // downloaded StoreConfig.xml is not used by the reinit that has
                                // just finished.
                                updateStoreConfigFromServer();
                                }
                        }.execute();
                    }
            });
        }

    private void updateStoreConfigFromServer()
        {
        // The request carries the language code of the current default locale, for example "en",
        // along with the SKU package name, app version and device class; the last argument is an
        // empty string.
        mLicensingClientInstance.sendGetStoreConfigRequest(Locale.getDefault().getLanguage(), mLicensingServerPackageName, mApplicationVersion, DEVICE_CLASS, "", new BaseLicensingClientResponseHandler()
            {
                @Override
                public void onLicensingServerGetStoreConfigResponse(LicensingServerGetStoreConfigResponse licensingServerGetStoreConfigResponse)
                    {
                    if (licensingServerGetStoreConfigResponse.getErrorCode() == LicensingClientErrorCodes.Success)
                        {
                        String config = licensingServerGetStoreConfigResponse.getStoreConfig();
                        // A null or empty config leaves the existing file alone rather than
                        // truncating it.
                        if (config != null && !config.isEmpty())
                            {
                            PrintWriter writer = null;
                            try
                                {
                                // PrintWriter(String) creates or overwrites the file, so the
                                // server copy fully replaces the old config; a failure to open is
                                // logged and skipped.
                                writer = new PrintWriter(mStoreConfigFile);
                                writer.write(licensingServerGetStoreConfigResponse.getStoreConfig());
                                writer.flush();
                                }
                            catch (IOException e)
                                {
                                Logger.w(TAG, "Failed to write StoreConfig.xml", e);
                                }
                            finally
                                {
                                if (writer != null)
                                    {
                                    writer.close();
                                    }
                                }
                            }
                        }
                    else
                        {
                        Logger.w(TAG, "Failed to retrieve StoreConfig.xml from server");
                        }

                    // Called on success and failure alike, so the native adapter for this one-shot
                    // request is freed once the reply is handled.
                    destroy();
                    }

                @Override
                public void onLicensingServerError()
                    {
                    Logger.w(TAG, "Failed to retrieve StoreConfig.xml from server");
                    destroy();
                    }
            });
        }


    /*
     * Destroy the store instance.
     *
     * @see java.io.Closeable#close()
     */
    @Override
    public void close()
        {
        // Passing null removes every pending callback and message, which cancels the queued
        // licence rescan and any operations posted with executeOperation.
        mHandler.removeCallbacksAndMessages(null);
        mStoreController.release();
        // Pending requests are cancelled before the client is released, so no reply is handed to
        // handlers after release.
        mLicensingClientInstance.cancelAllRequests();
        mLicensingClientInstance.release();
        // getNativeAdapter creates the adapter if it does not exist yet, so this call always has
        // an adapter to destroy.
        mStoreControllerListener.getNativeAdapter().destroy();
        }

    /**
     * Runs rescanLicenses synchronously on the calling thread, unlike the timed rescan, which runs
     * in an AsyncTask.
     */
    public void refresh()
        {
        mStoreController.rescanLicenses();
        }

    /**
     * Attached to the controller only after a successful reinit; the controller reaches it through
     * the lazily created native adapter.
     */
    private final IStoreControllerListener mStoreControllerListener = new IStoreControllerListener()
        {
            /*
             * Adapter binding for native code
             */
            IStoreControllerListener.NativeAdapter mNativeAdapter;

            @Override
            public IStoreControllerListener.NativeAdapter getNativeAdapter()
                {
                if (mNativeAdapter == null)
                    mNativeAdapter = new IStoreControllerListener.NativeAdapter(this);
                return mNativeAdapter;
                }

            @Override
            public void onNewStoreAction()
                {
                // Drains the controller's action queue until getNextStoreAction returns null, so a
                // single notification handles every queued action.
                StoreController.StoreAction storeAction = mStoreController.getNextStoreAction();
                while (storeAction != null)
                    {
                    if (storeAction.mActionType == StoreController.StoreActionType.satProduct)
                        {
                        StoreProduct storeProduct = storeAction.mActionData.mProductActionData.mProduct;
                        // Actions for the product whose ID equals the SKU package name are
                        // skipped, so only other products are installed or relicensed here.
                        if (!storeProduct.getProductID().equals(mLicensingServerPackageName))
                            {
                            Logger.i(TAG, "onNewStoreAction - " + storeProduct.getProductID() + " - " + storeAction.mActionData.mProductActionData.mAction);

                            // Only install and licence actions are handled; every other product
                            // action, like data-file actions, is taken off the queue and ignored.
                            switch (storeAction.mActionData.mProductActionData.mAction)
                                {
                                case paInstall:
                                    onInstall(storeProduct);
                                    break;

                                case paLicense:
                                    onLicense(storeProduct);
                                    break;

                                default:
                                    break;
                                }
                            }

                        }
                    else if (storeAction.mActionType == StoreController.StoreActionType.satDataFile)
                        {
                        // Nothing to do for data files
                        }

                    storeAction = mStoreController.getNextStoreAction();
                    }
                }
        };

    /**
     * Check whether the device is registered for the licensing service
     *
     * @return true if the device is registered
     */
    public boolean isRegistered()
        {
        PreferenceManager.getDefaultSharedPreferences(mApplication);
        String magellanId;
        String deviceToken;
        String userToken;
        // The three values are read under a lock on the config object so a concurrent registration
        // update cannot produce a mix of old and new values.
        synchronized (mRegistrationConfig)
            {
            magellanId = mRegistrationConfig.getMagellanID();
            deviceToken = mRegistrationConfig.getDeviceToken();
            userToken = mRegistrationConfig.getUserToken();
            }
        // The identity and device token must be non-empty, but the user token only has to be
        // non-null, so an empty user token still counts as registered.
        return !magellanId.isEmpty() && !deviceToken.isEmpty() && userToken != null;
        }

    /**
     * Return the magellan Identity for this device
     *
     * @return "" if not registered, or the magellan Identity
     */
    public String getMagellanId()
        {
        // Read without the lock used in isRegistered; the value is "" when not registered, as the
        // doc comment says.
        return mRegistrationConfig.getMagellanID();
        }

    protected String getDeviceToken()
        {
        return mRegistrationConfig.getDeviceToken();
        }

    /**
     * When available, return the user token
     *
     * @return User token, may be null if user is not registered
     */
    public String getUserToken()
        {
        return mRegistrationConfig.getUserToken();
        }

    private void storeAuthenticateData(String magellanId, String deviceToken, String userToken)
        {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
        // Checked before the new details are stored, so the clear-database flag is set only when
        // replacing an existing registration, not on the first one.
        if (isRegistered())
            {
            //If already registered, remove existing store data on the next initialisation
            sharedPrefs.edit().putBoolean(PREFERENCES_KEY_CLEAR_DATABASE, true).commit();
            }

        // The user name passed in by the response handlers is stored as the first value, which
        // isRegistered then reads back through getMagellanID.
        mRegistrationConfig.setRegistrationDetails(magellanId, deviceToken, userToken);
        }

    public static interface AuthenticateHandler
        {
        void onAuthenticated(LicensingClientErrorCodes errorCode);
        }

    public static interface UpdateLicensesHandler
        {
        void onLicensesUpdated(LicensingClientErrorCodes errorCode);
        }

    /**
     * Add user to system and if successful register device Token
     */
    public void addUser(String userName, String password, String firstName, String lastName, String countryCode, String languageCode, AuthenticateHandler authenticateHandler)
        {
        final String username = userName;
        // Uses the API key given at construction, whereas addUserPND and authenticatePNDUser take
        // theirs as a parameter.
        mLicensingClientInstance.sendAddUserRequest(userName, password, firstName, lastName, countryCode, languageCode, mLicensingServerPackageName, mApplicationVersion, mCMApiKey, new LicensingClientAddUserHandler(username, authenticateHandler));
        }

    /**
     * Add user Pnd to system and if successful register device Token
     */
    public void addUserPND(String userName, String password, String firstName, String lastName, String countryCode, String languageCode, String modelNumber, String modelName, String cmApiKey, long firstFix,
            AuthenticateHandler authenticateHandler)
        {
        final String username = userName;
        // Unlike addUser, this request sends neither the SKU package name nor the app version.
        mLicensingClientInstance.sendAddUserPNDRequest(userName, password, firstName, lastName, countryCode, languageCode, modelNumber, modelName, cmApiKey, firstFix, new LicensingClientAddUserHandler(username, authenticateHandler));
        }

    /**
     * Authenticate a user ready for licensing
     */
    public void authenticateUser(String userName, String password, AuthenticateHandler authenticateHandler)
        {
        final String username = userName;
        // On success the handler stores the returned tokens and may flag the database for
        // clearing; the caller is told the result either way.
        mLicensingClientInstance.sendAuthenticateRequest(userName, password, mLicensingServerPackageName, mApplicationVersion, mCMApiKey, new LicensingClientAuthenticateHandler(username, authenticateHandler));
        }

    /**
     * Authenticate a Pnd user ready for licensing
     */
    public void authenticatePNDUser(String userName, String password, String modelNumber, String modelName, String cmApiKey, long firstFix, AuthenticateHandler authenticateHandler)
        {
        final String username = userName;
        // Like addUserPND, this sends model details and the first-fix time instead of package name
        // and app version.
        mLicensingClientInstance.sendAuthenticatePNDRequest(userName, password, modelNumber, modelName, cmApiKey, firstFix, new LicensingClientAuthenticateHandler(username, authenticateHandler));
        }

    /**
     * Find a product in the store based on its product ID
     *
     * @param productID - the ID of the product to search for
     * @return NULL if not found or the store is not initialised, otherwise the product.
     */
    public StoreProduct findProduct(String productID)
        {
        // Returns null both before initialisation and for unknown IDs, so callers cannot tell the
        // two cases apart.
        return (this.mInitialised ? this.mStoreData.findProduct(productID) : null);
        }

    /**
     * Get the expiry time of the latest licence out of the products specified by the product IDs
     *
     * @return UTC millisecond of the most distant expiration time
     */
    public long getLastExpiry(String[] productIDs)
        {
        // Starts at 0, so an empty array, or one whose IDs are all unknown, gives 0.
        long result = 0;
        for (String productID : productIDs)
            {
            final StoreProduct prod = findProduct(productID);
            if (prod == null)
                {
                Logger.e(TAG, "Could not find product: " + productID + ". Configuration error.");
                continue;
                }

            // A licensed product with expiry 0 counts as never expiring: for example, expiries
            // {1000, 0 and licensed, 5000} return Long.MAX_VALUE at the second entry, while {1000,
            // 5000} return 5000.
            if (prod.getProdInfoBasic().getExpiryTime() == 0 && prod.getLicenseState().equals(StoreProduct.LicenseState.lsLicensed))
                {
                result = Long.MAX_VALUE;
                break;
                }

            // Unlicensed products still contribute their expiry time, so an expired or unpurchased
            // product can raise the result.
            result = Math.max(result, prod.getProdInfoBasic().getExpiryTime());
            }

        return result;
        }

    public boolean isLicensed(int productListResourceId)
        {
        // The resource must be a string array of product IDs; its items are checked in order by
        // the overload below.
        String[] productIds = mApplication.getResources().getStringArray(productListResourceId);
        return isLicensed(productIds);
        }

    /**
     * Query whether any product from a set of product IDs is licensed
     */
    public boolean isLicensed(String[] productIDs)
        {
        // Returns true at the first licensed product; IDs that cannot be found are logged and
        // skipped, so an empty or all-unknown array gives false.
        for (String productID : productIDs)
            {
            final StoreProduct prod = findProduct(productID);
            if (prod == null)
                {
                Logger.e(TAG, "Could not find product: " + productID + ". Configuration error.");
                continue;
                }

            if (prod.getLicenseState().equals(StoreProduct.LicenseState.lsLicensed))
                {
                return true;
                }
            }

        return false;
        }

    /**
     * Get a list of all products in the store.
     *
     * @return null if store not initialised, other wise a list of available products.
     */
    public List<StoreProduct> enumerateProducts()
        {
        return (this.mInitialised ? this.mStoreData.enumerateProducts() : null);
        }

    private void onInstall(StoreProduct storeProduct)
        {
        // Only a downloaded product moves on; it passes through installing straight to installed,
        // with nothing done in between.
        if (storeProduct.getInstallationState() == StoreProduct.InstallationState.isDownloaded)
            {
            storeProduct.setInstallationState(StoreProduct.InstallationState.isInstalling);
            storeProduct.setInstallationState(StoreProduct.InstallationState.isInstalled);
            }

        }

    private void onLicense(StoreProduct storeProduct)
        {
        // The product argument is not used; a licence action triggers a full rescan of every
        // licence.
        refresh();
        }

    private Runnable mLicenseRescanTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The rescan runs off the UI thread, and the next run is posted only after it
            // finishes, so runs never overlap and the hour counts from the end of each run.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    mStoreController.rescanLicenses();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    mHandler.postDelayed(mLicenseRescanTask, LICENSING_CHECK_PERIOD);
                }
            }.execute();
        }
    };

    /**
     * The handler may be null, as initialise passes; results are then applied without anyone being
     * told.
     */
    public void updateLicensesFromLicenseServer(final UpdateLicensesHandler handler)
        {
        mLicensingClientInstance.sendGetLicensesRequest(new BaseLicensingClientResponseHandler()
            {
                @Override
                public void onLicensingServerGetLicensesResponse(LicensingServerGetLicensesResponse licensingServerGetLicensesResponse)
                    {
                    if (licensingServerGetLicensesResponse.getErrorCode() == LicensingClientErrorCodes.Success)
                        {
                        boolean licenseRescanRequired = false;
                        // Each licence is released in the finally block below even when the
                        // continue for an unknown product skips the rest of the body.
                        for (LicensingServerLicense license : licensingServerGetLicensesResponse.getLicenses())
                            {
                            try
                                {
                                final StoreProduct storeProduct = findProduct(license.getLicenseID());
                                if (storeProduct == null)
                                    {
                                    Logger.w(TAG, "Store product not found - " + license.getLicenseID());
                                    continue;
                                    }

                                Logger.d(TAG, storeProduct.getProductID() + " received license");

                                final ProdInfoBasic prodInfo = storeProduct.getProdInfoBasic();
                                final LicenseBlob licenseBlob = license.getLicenseBlob();
                                try
                                    {
                                    // Licences are stored under the product ID with a "PROD:"
                                    // prefix; only a successful add triggers the rescan and
                                    // listener notification after the loop.
                                    final boolean result = mStoreData.addLicense("PROD:" + storeProduct.getProductID(), licenseBlob);
                                    if (!result)
                                        Logger.e(TAG, "Unable to add license for product: " + storeProduct.getProductID());
                                    else
                                        licenseRescanRequired = true;
                                    }
                                finally
                                    {
                                    // The blob is released whether addLicense succeeds, fails or
                                    // throws.
                                    licenseBlob.release();
                                    }

                                // Expiry is updated only for products whose subscription interval
                                // is above 1, and it only ever moves later: for example,
                                // 1,700,000,000 s becomes 1,700,000,000,000 ms and replaces a
                                // smaller stored value.
                                if (prodInfo.getSubscriptionInterval() > 1)
                                    {
                                    long expiryDate = license.getExpiryTime() * 1000L; // Java time is in milliseconds
                                    if (expiryDate > prodInfo.getExpiryTime())
                                        {
                                        prodInfo.setExpiryTime(expiryDate);
                                        }
                                    }

                                // Unpurchased, purchasing and expired products pass through
                                // purchased to subscribed; extending ones go straight to
                                // subscribed; all other states are left as they are.
                                switch (storeProduct.getInstallationState())
                                    {
                                    case isUnpurchased:
                                    case isPurchasing:
                                    case isExpired:
                                        storeProduct.setInstallationState(StoreProduct.InstallationState.isPurchased);
                                        // fall through
                                    case isExtending:
                                        storeProduct.setInstallationState(StoreProduct.InstallationState.isSubscribed);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            finally
                                {
                                license.release();
                                }
                            }

                        // The rescan and the listener notification happen at most once per
                        // response, after every licence has been added.
                        if (licenseRescanRequired)
                            {
                            mStoreController.rescanLicenses();
                            for (LicenceUpdateListener listener : mLicenceUpdateListeners)
                                listener.onLicenceUpdate();
                            }
                        }

                    // The handler receives the server's error code even when it is not Success, in
                    // which case no licences were applied.
                    if (handler != null)
                        handler.onLicensesUpdated(licensingServerGetLicensesResponse.getErrorCode());
                    destroy();
                    }

                @Override
                public void onLicensingServerError()
                    {
                    Logger.w(TAG, "Failed to get licenses from licensing server");
                    // A transport failure is reported to the handler as NetworkError, the same
                    // code the authentication handlers use.
                    if (handler != null)
                        handler.onLicensesUpdated(LicensingClientErrorCodes.NetworkError);
                    destroy();
                    }
            });
        }

    /**
     * Notified after initialise and whenever a licence fetch added at least one licence.
     */
    public static interface LicenceUpdateListener
        {
        void onLicenceUpdate();
        }

    /**
     * Keeps the user name and caller callback for a single authenticate request; registration data
     * is stored only on Success.
     */
    private class LicensingClientAuthenticateHandler extends BaseLicensingClientResponseHandler
        {
        final String mUserName;
        final AuthenticateHandler mAuthenticateHandler;

        public LicensingClientAuthenticateHandler(String userName, AuthenticateHandler authenticateHandler)
            {
            mUserName = userName;
            mAuthenticateHandler = authenticateHandler;
            }

        @Override
        public void onLicensingServerAuthenticateResponse(LicensingServerAuthenticateResponse licensingServerAuthenticateResponse)
            {
            if (licensingServerAuthenticateResponse.getErrorCode() == LicensingClientErrorCodes.Success)
                {
                // Storing happens before the caller is notified, so isRegistered already reflects
                // the new details inside onAuthenticated.
                storeAuthenticateData(mUserName, licensingServerAuthenticateResponse.getDeviceToken(), licensingServerAuthenticateResponse.getUserToken());
                }

            mAuthenticateHandler.onAuthenticated(licensingServerAuthenticateResponse.getErrorCode());
            destroy();
            }

        @Override
        public void onLicensingServerError()
            {
            mAuthenticateHandler.onAuthenticated(LicensingClientErrorCodes.NetworkError);
            destroy();
            }
        }

    /**
     * Same flow as the authenticate handler, but for add-user responses, so a newly created
     * account is registered at once.
     */
    private class LicensingClientAddUserHandler extends BaseLicensingClientResponseHandler
        {
        final String mUserName;
        final AuthenticateHandler mAuthenticateHandler;

        public LicensingClientAddUserHandler(String userName, AuthenticateHandler authenticateHandler)
            {
            mUserName = userName;
            mAuthenticateHandler = authenticateHandler;
            }

        @Override
        public void onLicensingServerAddUserResponse(LicensingServerAddUserResponse licensingServerAddUserResponse)
            {

            if (licensingServerAddUserResponse.getErrorCode() == LicensingClientErrorCodes.Success)
                {
                storeAuthenticateData(mUserName, licensingServerAddUserResponse.getDeviceToken(), licensingServerAddUserResponse.getUserToken());
                }

            mAuthenticateHandler.onAuthenticated(licensingServerAddUserResponse.getErrorCode());
            destroy();
            }

        @Override
        public void onLicensingServerError()
            {
            mAuthenticateHandler.onAuthenticated(LicensingClientErrorCodes.NetworkError);
            destroy();
            }
        }

    /**
     * The default for every callback is just to free the native adapter, so subclasses override
     * only the replies they expect and other replies still free it.
     */
    public static class BaseLicensingClientResponseHandler implements ILicensingClientResponseHandler
        {
        ILicensingClientResponseHandler.NativeAdapter mNativeAdapter;

        protected BaseLicensingClientResponseHandler()
            {
            }

        @Override
        public ILicensingClientResponseHandler.NativeAdapter getNativeAdapter()
            {
            // Created lazily and cached, so the native side always sees one adapter per handler
            // object.
            if (mNativeAdapter == null)
                mNativeAdapter = new ILicensingClientResponseHandler.NativeAdapter(this);
            return mNativeAdapter;
            }

        /**
         * Safe to call when no adapter was ever created; the field is not cleared, so a later
         * getNativeAdapter call returns the destroyed adapter.
         */
        protected void destroy()
            {
            if (mNativeAdapter != null)
                mNativeAdapter.destroy();
            }

        @Override
        public void onLicensingServerAddUserResponse(LicensingServerAddUserResponse licensingServerAddUserResponse)
            {
            destroy();
            }

        @Override
        public void onLicensingServerAuthenticateResponse(LicensingServerAuthenticateResponse licensingServerAuthenticateResponse)
            {
            destroy();
            }

        @Override
        public void onLicensingServerGetStoreConfigResponse(LicensingServerGetStoreConfigResponse licensingServerGetStoreConfigResponse)
            {
            destroy();
            }

        @Override
        public void onLicensingServerGetLicensesResponse(LicensingServerGetLicensesResponse licensingServerGetLicensesResponse)
            {
            destroy();
            }

        @Override
        public void onLicensingServerAddPurchaseResponse(LicensingServerAddPurchaseResponse licensingServerAddPurchaseResponse)
            {
            destroy();
            }

        @Override
        public void onLicensingServerError()
            {
            destroy();
            }

        }
    }
