/*
 * Drives application startup. On creation it either returns at once (view cycling, or an engine
 * that has already loaded) or registers an engine init listener and then picks one of three paths:
 * a full resource bundle download, a background resource update check, or starting
 * NavigatorService directly. When the engine manager reports completion, the distributed route
 * manager is initialised off the UI thread. After that, the search factory, the application's
 * engine and the store are set up before the activity finishes. Init failures lead either to a
 * bundle download, whose result re-registers the listener and starts the service, or to an error
 * screen.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melvera.SmartGPS.ResourceDownload.BundleDownloadActivity;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.ResourceDownload.MapBundleProvider;
import com.melvera.SmartGPS.ResourceDownload.ResourceBundleProvider;
import com.melvera.SmartGPS.ResourceDownload.ResourceUpdateRunnable;
import com.melvera.SmartGPS.Util.ViewCycler;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.OffboardFactoryConfig;
import com.quanotra.EML.Searching.SearchFactoryParams;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Handles engine starting and motivates the user to update the resource and map bundles
 */
public final class EngineLoadActivity extends Activity
{
   private static final String LOG_TAG = "EngineLoadActivity";
   /**
    * Request code for BundleDownloadActivity; onActivityResult handles only this code, and any
    * other code falls through the switch.
    */
   private static final int REQUEST_CODE_BUNDLE_DOWNLOAD = 0;
   /**
    * Lets onDestroy unregister mEngineInitListener. It is set only on the paths that register the
    * listener, so a null value means there is nothing to remove.
    */
   private WeakReference<EngineManager> mEngineManagerRef;

   /** Called when the activity is first created. */
   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      Logger.d(LOG_TAG, "onCreate...");

      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_engineload);

      final Intent intent = getIntent();

      // If the activity was created because of the ViewCycler, immediately return
      if (intent.hasExtra("com.melvera.SmartGPS.Util.ViewCycler"))
      {
         // Only a true flag short-circuits; a false flag falls through to the normal startup path.
         final boolean viewCycle = intent.getExtras().getBoolean("com.melvera.SmartGPS.Util.ViewCycler");
         if (viewCycle)
         {
            // Hands this instance to ViewCycler and returns before any engine or download work, so
            // no listener is registered and mEngineManagerRef stays null.
            ViewCycler.setActivity(this);
            return;
         }
      }

      final MainApplication app = (MainApplication) getApplication();

      // The engine has already loaded, so report RESULT_OK to the caller and close without
      // touching the engine manager.
      if (app.getEngineLoadState() == MainApplication.EngineLoadState.SUCCESS)
      {
         setResult(Activity.RESULT_OK);
         finish();
      }
      else
      {
         final MainApplication mainApp = (MainApplication) getApplication();
         // The application must not hold an engine yet; onEngineReady is where it gets set.
         Assert.assertNull(mainApp.getEngine());

         mainApp.setEngineLoadAttempted();

         final EngineManager engineManager = EngineManager.getEngineManager();

         // Registered before any of the branches below is chosen; onDestroy removes it again
         // through mEngineManagerRef.
         engineManager.registerInitListener(mEngineInitListener);

         mEngineManagerRef = new WeakReference<EngineManager>(engineManager);

         // Is this the first time the app has been run?
         File serversFile = new File(this.getExternalFilesDir(null) + "/servers.xml");
         // A missing servers.xml in the app's external files directory is treated as a first run;
         // false selects the full ResourceBundleProvider download rather than maps only.
         if (!serversFile.exists())
         {
            startDownloadActivity(false);
         }
         else if (checkIfNewApplicationIsInstalled())
         {
            Logger.i(LOG_TAG, "Installed new version of the application, check for new resources");

            // The update check runs on its own thread. If no updates are needed, it saves the
            // current version code and starts the service; if the check fails, the activity
            // finishes.
            Runnable updateRunnable = new ResourceUpdateRunnable(this,
                                                                 REQUEST_CODE_BUNDLE_DOWNLOAD,
                                                                 new ResourceUpdateRunnable.OnCompletedListener()
                                                                    {
                                                                       @Override
                                                                       public void onNoUpdatesRequired()
                                                                       {
                                                                          Logger.d(LOG_TAG, "Completed resource bundle update");
                                                                          // Saving the version code makes
                                                                          // checkIfNewApplicationIsInstalled return false on
                                                                          // later launches until the version code rises again.
                                                                          new BundleVersionChecker(getApplicationContext()).saveApplicationVersionCode();
                                                                          Logger.d(LOG_TAG, "Start NavigatorService...");
                                                                          startService(new Intent(EngineLoadActivity.this,
                                                                                                  NavigatorService.class));
                                                                       }

                                                                       @Override
                                                                       public void onUpdateCheckFailed()
                                                                       {
                                                                          finish();
                                                                       }
                                                                    });

            Thread resourceUpdateThread = new Thread(updateRunnable, "Resource update check");
            resourceUpdateThread.start();
         }
         else
         {
            // Resources are present and the app has not been upgraded, so the service is started
            // straight away.
            Logger.d(LOG_TAG, "Start NavigatorService...");
            startService(new Intent(this, NavigatorService.class));
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      final MainApplication app = (MainApplication) getApplication();
      // Paired with appActivityPaused in onPause so the registry sees matching resume and pause
      // events.
      app.getActivityRegistry().appActivityResumed();
   }

   @Override
   protected void onPause()
   {
      final MainApplication app = (MainApplication) getApplication();
      app.getActivityRegistry().appActivityPaused();

      super.onPause();
   }

   @Override
   protected void onDestroy()
   {
      // The reference is null when onCreate returned early or found the engine already loaded. The
      // referent may also have been cleared, so both checks are needed.
      if (null != mEngineManagerRef)
      {
         final EngineManager engineManager = mEngineManagerRef.get();
         if (null != engineManager)
         {
            engineManager.removeInitListener(mEngineInitListener);
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      switch (requestCode)
      {
         case REQUEST_CODE_BUNDLE_DOWNLOAD:
            // On success, the version code is saved, the engine manager is fetched again to
            // replace the weak reference, the listener is registered and the service is started.
            // Any other result finishes the activity.
            if (RESULT_OK == resultCode)
            {
               new BundleVersionChecker(getApplicationContext()).saveApplicationVersionCode();
               final EngineManager engineManager = EngineManager.getEngineManager();
               mEngineManagerRef = new WeakReference<EngineManager>(engineManager);

               engineManager.registerInitListener(mEngineInitListener);
               startService(new Intent(EngineLoadActivity.this, NavigatorService.class));
            }
            else
            {
               finish();
            }

            break;
      }
   }

   /**
    * An empty override consumes the back key, so the activity stays on screen until startup code
    * calls finish.
    */
   @Override
   public void onBackPressed()
   {
      // Disable back button so it won't leave this activity when startup is in progress
   }

   private final EngineManager.EngineInitListener mEngineInitListener = new EngineManager.EngineInitListener()
   {
      @Override
      public void onEngineInitComplete(final Engine engine)
      {
         final MainApplication mainApp = (MainApplication) getApplication();
         // initDistributedRouteManager runs in doInBackground, off the UI thread; onEngineReady
         // runs in onPostExecute on the UI thread, only after that work has completed.
         AsyncTask<Void, Void, Void> completeInit = new AsyncTask<Void, Void, Void>()
            {
               @Override
               protected Void doInBackground(Void... params)
               {
                  mainApp.initDistributedRouteManager();
                  return null;
               }

               @Override
               protected void onPostExecute(Void result)
               {
                  EngineLoadActivity.this.onEngineReady(engine);
               }
            };

         completeInit.execute();
      }

      @Override
      public void onEngineInitFailed(final Engine.Error error)
      {
         // Can't show dialogs here because this method is called from
         // a client thread but we need to display UI elements that have
         // to be shown by the UI thread.
         runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  // Forwards to the private overload, which starts activities and finishes this
                  // one, so it must run on the UI thread.
                  EngineLoadActivity.this.onEngineInitFailed(error);
               }
            });
      }
   };

   private void onEngineReady(final Engine engine)
   {
      Assert.assertNotNull(engine);

      // The search factory takes its engine from EngineManager, not from the parameter, and is
      // configured before the engine is stored in the application.
      setupSearchFactory(getApplicationContext());

      final MainApplication mainApp = (MainApplication) getApplication();
      mainApp.setEngine(engine);

      // Initialise the store, and start the app.
      mainApp.getStoreInstance().initialise(new BaseStoreInstance.InitialiseHandler()
         {
            @Override
            public void onResult(final boolean success)
            {
               // On success, RESULT_OK is set and, for an offboard engine, the offboard request
               // formats are configured. On failure, an error screen with the generic startup
               // title opens.
               if (success)
               {
                  Logger.d(LOG_TAG, "Engine started.");
                  setResult(Activity.RESULT_OK);

                  if (engine.isOffboard())
                  {
                     setupOffboard(getApplicationContext());
                  }
               }
               else
               {
                  final Intent i = new Intent(EngineLoadActivity.this, ErrorNotificationActivity.class);
                  i.putExtra(ErrorNotificationActivity.INTENT_EXTRA_TITLE, R.string.ID_STARTUP_UNDEFINED_TITLE);
                  Logger.d(LOG_TAG, "StoreInstance initialization failure");
                  startActivity(i);
               }

               // Runs on both outcomes, so the activity always closes once the store has answered.
               EngineLoadActivity.this.finish();
            }
         });
   }

   private void onEngineInitFailed(final Engine.Error error)
   {
      Logger.d(LOG_TAG, "Engine start error: " + error);

      // ERROR_UNKNOWN downloads the full resource bundle again. ERROR_MAP_LOAD downloads only maps
      // if DOWNLOAD_MAPS_SEPARATELY is true, otherwise the full bundle. ERROR_MAP_SECURITY shows
      // the licence title and a user interruption just finishes. Any other error shows the generic
      // title. The two download cases keep this activity open to receive the result.
      switch (error)
      {
         case ERROR_UNKNOWN:
            // Assume we have the wrong resource bundle, display resource download activity
            startDownloadActivity(false);
            break;
         case ERROR_MAP_LOAD:
         {
            // Assume we have the wrong map resource bundle, check if separate map download is required
            startDownloadActivity(getResources().getBoolean(R.bool.DOWNLOAD_MAPS_SEPARATELY));
            break;
         }
         case ERROR_MAP_SECURITY:
         {
            final Intent i = new Intent(EngineLoadActivity.this, ErrorNotificationActivity.class);
            i.putExtra(ErrorNotificationActivity.INTENT_EXTRA_TITLE, R.string.ID_STARTUP_LICENSE_TITLE);
            startActivity(i);
            finish();
            break;
         }
         case ERROR_USERINTERRUPTED:
         {
            finish();
            break;
         }
         default:
         {
            final Intent i = new Intent(EngineLoadActivity.this, ErrorNotificationActivity.class);
            i.putExtra(ErrorNotificationActivity.INTENT_EXTRA_TITLE, R.string.ID_STARTUP_UNDEFINED_TITLE);
            startActivity(i);
            finish();
            break;
         }
      }
   }

   private boolean checkIfNewApplicationIsInstalled()
   {
      boolean isNewBuild = false;

      final BundleVersionChecker versionChecker = new BundleVersionChecker(getApplicationContext());

      // Developer builds never count as a new install, so they skip the resource update check.
      if (!versionChecker.isDeveloperBuild())
      {
         final int currentVersionCode = versionChecker.getCurrentApplicationVersionCode();
         final int oldVersionCode = versionChecker.getSavedApplicationVersionCode();

         Logger.d(LOG_TAG, String.format("App version: %d, old app version: %d", currentVersionCode, oldVersionCode));

         // A saved code of 0 or less gives false whatever the current code is. For example, saved
         // 11 with current 12 gives true, while saved 12 with current 12 gives false.
         isNewBuild = oldVersionCode > 0 && currentVersionCode > oldVersionCode;
      }

      return isNewBuild;
   }

   private static void setupOffboard(final Context context)
   {
      final Resources resources = context.getResources();

      // Format strings are looked up by name in the package named by ID_PACKAGE_NAME, so a build
      // can omit them without a compile error.
      final int keywordRid = resources.getIdentifier("OFFBOARD_KEYWORD_SEARCH_FORMAT", "string",
                                                     context.getString(R.string.ID_PACKAGE_NAME));
      final int categoryRid = resources.getIdentifier("OFFBOARD_CATEGORY_SEARCH_FORMAT", "string",
                                                      context.getString(R.string.ID_PACKAGE_NAME));
      final int geocodeRid = resources.getIdentifier("OFFBOARD_REVERSE_GEOCODE_FORMAT", "string",
                                                     context.getString(R.string.ID_PACKAGE_NAME));
      final int batchGeocodeRid = resources.getIdentifier("OFFBOARD_BATCH_REVERSE_GEOCODE_FORMAT", "string",
                                                      context.getString(R.string.ID_PACKAGE_NAME));

      // getIdentifier returns 0 for an unknown name. Offboard is then left unconfigured if any of
      // these four formats is absent.
      if (keywordRid == 0 || categoryRid == 0 || geocodeRid == 0 || batchGeocodeRid == 0)
      {
         // If the format strings aren't available then we need to bomb out of here!
         return;
      }

      // Initialise the offboard request formats
      final OffboardFactoryConfig offboardConfig = new OffboardFactoryConfig();

      // Each request format is the geocoding server URL with the matching resource string
      // appended.
      final String serverUrl = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.GeocodingServer);
      offboardConfig.mKeywordRequestFormat = serverUrl + context.getString(keywordRid);
      offboardConfig.mPoiCategoryRequestFormat = serverUrl + context.getString(categoryRid);
      offboardConfig.mReverseGeocodeRequestFormat = serverUrl + context.getString(geocodeRid);
      offboardConfig.mBatchReverseGeocodeRequestFormat = serverUrl + context.getString(batchGeocodeRid);

      // Applied to the engine held by EngineManager, which onEngineReady has just stored in the
      // application as well.
      EngineManager.getEngineManager().getEngine().configureOffboard(offboardConfig);
   }

   private void setupSearchFactory(final Context context)
   {
      final Resources resources = context.getResources();
      // Built from the default provider string plus the map-name and provider-name arrays, each
      // wrapped as a list.
      final SearchFactoryParams factoryParams = new SearchFactoryParams(resources.getString(R.string.SEARCH_FACTORY_DEFAULT_PROVIDER),
                                                                        Arrays.asList(resources.getStringArray(R.array.SEARCH_FACTORY_MAP_NAMES)),
                                                                        Arrays.asList(resources.getStringArray(R.array.SEARCH_FACTORY_PROVIDER_NAMES)));

      try
      {
         final Engine engine = EngineManager.getEngineManager().getEngine();
         engine.configureSearchFactory(factoryParams);
      }
      finally
      {
         // Released in finally, so the params are freed even if getEngine or
         // configureSearchFactory throws.
         factoryParams.release();
      }
   }

   private void startDownloadActivity(final boolean downloadMapsSeparately)
   {
      final Intent i = new Intent(EngineLoadActivity.this, BundleDownloadActivity.class);
      final File downloadDirectory = getExternalFilesDir(null);

      if (downloadMapsSeparately)
      {
         // The provider and its title are chosen together. Both branches use the same request
         // code, so the result always reaches the REQUEST_CODE_BUNDLE_DOWNLOAD case.
         i.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER", new MapBundleProvider(this, downloadDirectory));
         i.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID", R.string.ID_STARTUP_MISSING_TITLE);
      }
      else
      {
         i.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER", new ResourceBundleProvider(this, downloadDirectory));
         i.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID", R.string.ID_STARTUP_RESOURCE_MISSING_TITLE);
      }
      startActivityForResult(i, REQUEST_CODE_BUNDLE_DOWNLOAD);
   }
}
