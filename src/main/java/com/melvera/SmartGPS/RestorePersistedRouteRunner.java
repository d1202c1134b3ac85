package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedActiveRoute;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Utility class that will read any persisted route information from the DataStore
 * and set the active route director if there isn't already one active.
 */
public final class RestorePersistedRouteRunner implements Runnable
{
    private static final String TAG = "RestorePersistedRouteRunner";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Constructs a new instance of <code>RestorePersistedRouteRunner</code>, passing in
     * appropriate objects for the user's route preferences.
     *
     * @param context The application context to use when getting route preference values.
     * @param prefs The shared preferences from which to get route preference values.
     */
    public RestorePersistedRouteRunner(Context context, SharedPreferences prefs)
    {
        mContext = context;
        mPrefs = prefs;
    }

    @Override
    public void run()
    {
        // The class-wide lock stops two runners from both seeing no active route and both
        // installing one.
        synchronized (RestorePersistedRouteRunner.class)
        {
            final Engine engine = EngineManager.getEngineManager().getEngine();
            // Get whatever route director we can from the persisted DB
            final RouteDirector storedRouteDirector = getPersistedRouteDirector(engine);
            if (storedRouteDirector != null)
            {
                try
                {
                    final ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
                    // If no route is active yet, install the persisted route.
                    final RouteDirector director = activeGuidanceManager.getActive();
                    try
                    {
                        // An already active route always wins, and the persisted route is then not
                        // installed.
                        if (director == null)
                        {
                            Logger.i(TAG, "Restore persisted route");
                            activeGuidanceManager.setActive(storedRouteDirector);
                        }
                    }
                    finally
                    {
                        if (director != null)
                        {
                            director.release();
                        }
                    }
                }
                finally
                {
                    // The persisted director is released on every path, including after
                    // setActive().
                    storedRouteDirector.release();
                }
            }
        }
    }

    /**
     * Gets the currently stored route director from the <code>DataStore</code>
     *
     * @param engine the EML engine instance
     * @return a stored route direction, or <code>null</code> if there is no current route in the <code>DataStore</code>
     */
    private RouteDirector getPersistedRouteDirector(Engine engine)
    {
        final DataStore dataStore = EngineManager.getEngineManager().getDataStore();
        // The transaction is always ended, but accept() is reached only if reading and rebuilding
        // the route did not throw.
        final DataStore.Transaction dbTransaction = dataStore.beginTransaction();
        PersistedActiveRoute storedRoute = null;
        RouteDirector newRouteDirector = null;

        try
        {
            storedRoute = dataStore.getStoredActiveRoute(dbTransaction);
            if (storedRoute != null)
            {
                final RouteUserPreferences prefs = GuidanceUtility.getRouteUserPreferences(mPrefs, mContext);
                newRouteDirector = PersistedActiveRoute.getRouteDirector(engine, storedRoute, prefs);
            }
            dbTransaction.accept();
        }
        finally
        {
            dbTransaction.endTransaction();
            // The stored destinations are released on every path, including when an exception is
            // thrown.
            if (storedRoute != null && storedRoute.mDestinations != null)
            {
                storedRoute.mDestinations.release();
            }
        }

        return newRouteDirector;
    }
}
