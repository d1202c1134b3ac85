/*
 * Stand-in for the native engine (libEML): RouteDirector, and the native side of
 * IRouteDirectorListener.NativeAdapter. Engine.createRouteDirector calculates one RouteResult per
 * preset at once (ShadowRouteResult), from the engine's position; recalculate and fastForwardDests
 * calculate again. Each listener that is set then hears on a calculation thread, preset after
 * preset: start, progress 50, path ready and first guidance (unless the preset failed), progress
 * 100, finished. The chosen preset (the primary index, then choosePreset) is the registered route
 * that guidance follows.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

@Implements(RouteDirector.class)
public class ShadowRouteDirector
{
    /** The native side of a listener: the listener it calls, until destroyed. */
    @Implements(IRouteDirectorListener.NativeAdapter.class)
    public static class ShadowListenerAdapter
    {
        private volatile IRouteDirectorListener mListener;

        @Implementation
        protected int createNativeStub(IRouteDirectorListener callback)
        {
            mListener = callback;
            return 0;
        }

        @Implementation
        protected void destroy()
        {
            mListener = null;
        }
    }

    private Engine mEngine;
    private List<Location> mDestinations;
    private final RouteUserPreferencesVector mPrefs = new RouteUserPreferencesVector();
    private int mFirst;
    private volatile RouteResult[] mResults;
    private short mChosen;
    private volatile IRouteDirectorListener.NativeAdapter mListener;
    private final Set<Routing.CalcWarning> mDismissed = EnumSet.noneOf(Routing.CalcWarning.class);

    public static ShadowRouteDirector of(RouteDirector director)
    {
        return (ShadowRouteDirector) Shadow.extract(director);
    }

    /** null without destinations or preferences. */
    static RouteDirector create(Engine engine, List<Location> destinations, RouteUserPreferencesVector prefs,
            short chosen, IRouteDirectorListener.NativeAdapter listener)
    {
        if (destinations == null || destinations.isEmpty() || prefs == null || prefs.isEmpty())
        {
            return null;
        }
        RouteDirector director = ShadowEngine.create(RouteDirector.class);
        ShadowRouteDirector shadow = of(director);
        shadow.mEngine = engine;
        shadow.mDestinations = new ArrayList<Location>(destinations);
        shadow.mPrefs.addAll(prefs);
        shadow.mChosen = chosen >= 0 && chosen < prefs.size() ? chosen : 0;
        shadow.calculate();
        shadow.setListener(listener);
        return director;
    }

    private void calculate()
    {
        GeographicCoord start = ShadowLocationProvider.positionOf(mEngine);
        RouteResult[] results = new RouteResult[mPrefs.size()];
        for (int i = 0; i < results.length; i++)
        {
            results[i] = ShadowRouteResult.create(start, mDestinations, mFirst, mPrefs.get(i));
        }
        mResults = results;
    }

    private RouteResult result(short preset, Routing.CalcType calcType)
    {
        return calcType == Routing.CalcType.CALC_TYPE_REGISTERED ? getRegistered() : mResults[preset];
    }

    private void report(IRouteDirectorListener.NativeAdapter adapter)
    {
        RouteResult[] results = mResults;
        Routing.CalcType full = Routing.CalcType.CALC_TYPE_FULL;
        for (short i = 0; i < results.length; i++)
        {
            IRouteDirectorListener listener = ((ShadowListenerAdapter) Shadow.extract(adapter)).mListener;
            if (mListener != adapter || listener == null)
            {
                return;
            }
            listener.onRouteCalcStart(full, i);
            listener.onRouteCalcProgress(full, i, (short) 50);
            if (ShadowRouteResult.of(results[i]).isCalculated())
            {
                listener.onPathReady(full, i);
                listener.onFirstGuidanceReady(full, i);
            }
            listener.onRouteCalcProgress(full, i, (short) 100);
            listener.onRouteCalcFinished(full, i);
        }
    }

    @Implementation
    protected void setListener(final IRouteDirectorListener.NativeAdapter adapter)
    {
        mListener = adapter;
        if (adapter != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    report(adapter);
                }
            }, "RouteCalculation").start();
        }
    }

    @Implementation
    protected void setListener()
    {
        mListener = null;
    }

    @Implementation
    protected RouteDirector.CalcState getCalcState()
    {
        return RouteDirector.CalcState.CALC_STATE_FINISHED;
    }

    @Implementation
    protected RouteResult getResult(short preset)
    {
        return mResults[preset];
    }

    /** Makes result (a traffic detour) the registered route. */
    void register(RouteResult result)
    {
        RouteResult[] results = mResults.clone();
        results[mChosen] = result;
        mResults = results;
    }

    @Implementation
    protected RouteResult getRegistered()
    {
        return mResults[mChosen];
    }

    @Implementation
    protected void choosePreset(short preset)
    {
        mChosen = preset;
    }

    @Implementation
    protected RouteUserPreferencesVector getPrefs(Routing.CalcType calcType)
    {
        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        if (calcType == Routing.CalcType.CALC_TYPE_REGISTERED)
        {
            prefs.add(mPrefs.get(mChosen));
        }
        else
        {
            prefs.addAll(mPrefs);
        }
        return prefs;
    }

    /** The destinations not passed over (fastForwardDests); the stand-in reorders none, so original or not. */
    @Implementation
    protected List<Location> getDestinations(boolean original)
    {
        return new ArrayList<Location>(mDestinations.subList(mFirst, mDestinations.size()));
    }

    @Implementation
    protected List<Location> getDestinations(boolean original, Routing.CalcType calcType)
    {
        return getDestinations(original);
    }

    @Implementation
    protected Routing.CalcError getCalcError(short preset)
    {
        return getCalcError(preset, Routing.CalcType.CALC_TYPE_FULL);
    }

    @Implementation
    protected Routing.CalcError getCalcError(short preset, Routing.CalcType calcType)
    {
        return ShadowRouteResult.of(result(preset, calcType)).getError();
    }

    @Implementation
    protected Set<Routing.CalcWarning> getCalcWarnings(short preset)
    {
        return getCalcWarnings(preset, Routing.CalcType.CALC_TYPE_FULL);
    }

    @Implementation
    protected Set<Routing.CalcWarning> getCalcWarnings(short preset, Routing.CalcType calcType)
    {
        return ShadowRouteResult.of(result(preset, calcType)).getCalcWarnings();
    }

    @Implementation
    protected synchronized void setWarningStateDismissed(Routing.CalcWarning warning, boolean dismissed)
    {
        if (dismissed)
        {
            mDismissed.add(warning);
        }
        else
        {
            mDismissed.remove(warning);
        }
    }

    @Implementation
    protected synchronized boolean isWarningStateDismissed(Routing.CalcWarning warning)
    {
        return mDismissed.contains(warning);
    }

    @Implementation
    protected boolean isInPedestrianMode()
    {
        return mPrefs.get(mChosen).isInPedestrianMode();
    }

    /** Routes on to the destinations after the first count. */
    @Implementation
    protected boolean fastForwardDests(long count)
    {
        mFirst = (int) Math.max(0, Math.min(count, mDestinations.size() - 1));
        calculate();
        return true;
    }

    /** Again from the engine's position. */
    @Implementation
    protected boolean recalculate()
    {
        calculate();
        return true;
    }
}
