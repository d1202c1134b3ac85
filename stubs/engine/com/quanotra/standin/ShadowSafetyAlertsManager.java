/*
 * Stand-in for the native engine (libEML): SafetyAlertsManager, SafetyAlertsProvider and the POI
 * and Trapster provider factories. The alerts are the map description's rows alert.N (alert type
 * without TYPE_; latitude; longitude; road name), with id N; a type counts once a provider added to
 * the manager was configured for it. While guidance follows a route, the alerts within 100 m of
 * the route ahead are found at their distance along it; otherwise by straight distance from the
 * engine's position. update() looks 1 km ahead, longDistanceUpdate() 10 km. Queued audio alerts
 * are kept until cancelled (no sound).
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.POIAlertsProviderFactory;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Alerts.SafetyAlertsProvider;
import com.quanotra.EML.Alerts.TrapsterSafetyAlertsProviderFactory;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.NetworkUsageMode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(SafetyAlertsManager.class)
public class ShadowSafetyAlertsManager
{
    private static final int NEAR_METRES = 1000, FAR_METRES = 10000;

    @Implements(SafetyAlertsProvider.class)
    public static class ShadowProvider
    {
        private final Set<SafetyAlert.Type> mTypes = EnumSet.noneOf(SafetyAlert.Type.class);

        @Implementation
        protected synchronized void configureUpdate(SafetyAlert.Type type, boolean enable)
        {
            if (enable)
            {
                mTypes.add(type);
            }
            else
            {
                mTypes.remove(type);
            }
        }
    }

    @Implements(POIAlertsProviderFactory.class)
    public static class ShadowPOIFactory
    {
        @Implementation
        protected SafetyAlertsProvider getSafetyAlertsProvider()
        {
            return ShadowEngine.create(SafetyAlertsProvider.class);
        }
    }

    @Implements(TrapsterSafetyAlertsProviderFactory.class)
    public static class ShadowTrapsterFactory
    {
        @Implementation
        protected SafetyAlertsProvider getSafetyAlertsProvider()
        {
            return ShadowEngine.create(SafetyAlertsProvider.class);
        }
    }

    Engine mEngine;
    private final List<SafetyAlertsProvider> mProviders = new CopyOnWriteArrayList<SafetyAlertsProvider>();
    private NetworkUsageMode mNetworkUsageMode;
    private final Set<Long> mQueuedAudioAlerts = new CopyOnWriteArraySet<Long>();

    public static ShadowSafetyAlertsManager of(SafetyAlertsManager manager)
    {
        return (ShadowSafetyAlertsManager) Shadow.extract(manager);
    }

    // What the manager keeps, for tests.
    public NetworkUsageMode getNetworkUsageMode() { return mNetworkUsageMode; }
    public Set<Long> getQueuedAudioAlerts() { return new HashSet<Long>(mQueuedAudioAlerts); }

    private static SafetyAlert alert(long id, String[] row)
    {
        SafetyAlert alert = ReflectionHelpers.callConstructor(SafetyAlert.class, ClassParameter.from(Void.class, null),
                ClassParameter.from(int.class, ShadowEngine.nextID()));
        alert.mID = id;
        alert.mType = type(row);
        alert.mPos = new GeographicCoord(Double.parseDouble(row[1]), Double.parseDouble(row[2]));
        alert.mRoadName = row[3];
        alert.mSpeedLimit = new SafetyAlert.SpeedLimit();
        alert.mSectionPosition = SafetyAlert.SectionPosition.SECTION_NONE;
        alert.mEnforcementTime = SafetyAlert.EnforcementTime.TIME_ALWAYS;
        alert.mKeyValuePairs = MutableKeyValuePairs.create();
        return alert;
    }

    private static SafetyAlert.Type type(String[] row)
    {
        return SafetyAlert.Type.valueOf("TYPE_" + row[0]);
    }

    private void find(List<SafetyAlertsManager.SafetyAlertAndDistance> alerts, int range)
    {
        Set<SafetyAlert.Type> types = EnumSet.noneOf(SafetyAlert.Type.class);
        for (SafetyAlertsProvider provider : mProviders)
        {
            ShadowProvider shadow = (ShadowProvider) Shadow.extract(provider);
            synchronized (shadow)
            {
                types.addAll(shadow.mTypes);
            }
        }
        ShadowActiveGuidanceManager guidance = ShadowActiveGuidanceManager.of(mEngine.getActiveGuidanceManager());
        GeographicCoord position = ShadowLocationProvider.positionOf(mEngine);
        List<String[]> rows = ShadowEngine.mapRows("alert");
        for (int i = 0; i < rows.size(); i++)
        {
            if (!types.contains(type(rows.get(i))))
            {
                continue;
            }
            SafetyAlert alert = alert(i + 1, rows.get(i));
            double distance = guidance.getRoute() != null ? guidance.distanceAhead(alert.mPos)
                    : position == null ? -1 : ShadowGeographicDistance.distance(position, alert.mPos);
            if (distance >= 0 && distance <= range)
            {
                SafetyAlertsManager.SafetyAlertAndDistance found = new SafetyAlertsManager.SafetyAlertAndDistance();
                found.mSafetyAlert = alert;
                found.mDistance = (int) Math.round(distance);
                alerts.add(found);
            }
        }
    }

    @Implementation
    protected void addProvider(SafetyAlertsProvider provider)
    {
        mProviders.add(provider);
    }

    @Implementation
    protected void setNetworkUsageMode(NetworkUsageMode networkUsageMode)
    {
        mNetworkUsageMode = networkUsageMode;
    }

    @Implementation
    protected void update(List<SafetyAlertsManager.SafetyAlertAndDistance> alerts)
    {
        find(alerts, NEAR_METRES);
    }

    @Implementation
    protected void longDistanceUpdate(List<SafetyAlertsManager.SafetyAlertAndDistance> alerts)
    {
        find(alerts, FAR_METRES);
    }

    /** Audio alerts are queued by id until cancelled (there is no sound). */
    @Implementation
    protected boolean queueAudioAlert(long alert, boolean playOverUI, boolean repeat)
    {
        return mQueuedAudioAlerts.add(alert);
    }

    @Implementation
    protected void cancelQueuedAudioAlert(long alert)
    {
        mQueuedAudioAlerts.remove(alert);
    }
}
