package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;

import java.util.List;
import java.util.Set;

/** Controls route calculation and management.
<br><br>Since multiple routes can be calculated simultaneously, it uses calculation type to select a route. */
public final class RouteDirector implements ReferenceCountable {
  /// Possible calculation state. 
  public enum CalcState {
    CALC_STATE_INITIAL, ///< No calculations have been triggered yet. 
    CALC_STATE_CALCULATING, ///< Routes are still being calculated. 
    CALC_STATE_FINISHED, ///< Calculations have finished. 
    CALC_STATE_CANCELLED ///< Latest calculations have been cancelled. 
  }
  
  // ---------------------------------------------------------------------------
  private int mNativeID;
  
  private static native void initIDs();
  
  static { initIDs(); }
  
  private native void checkRelease();
  
  /**
   * This is the only constructor and it is private, so Java code cannot create a RouteDirector
   * directly.
   */
  private RouteDirector(int nativeID) { mNativeID = nativeID; }
  
  /**
   * checkRelease runs while mNativeID still holds the handle. Zero it only afterwards.
   */
  @Override protected void finalize() { checkRelease(); mNativeID = 0; } 
  
  /** Changes the user preferences used for route calculation.
  @param prefs The route user preferences */
  public native boolean changePreferences(RouteUserPreferencesVector prefs);
  public native boolean changePreferences(RouteUserPreferencesVector prefs, short presetIdx);
  public native void choosePreset(short presetIdx);
  public native void choosePreset(short presetIdx, Routing.CalcType calcType);
  
  /** Expedites the specified preset.
  @param presetIdx Index of the preset.
  @param calcType calculation type of the route. */
  public native void expeditePreset(short presetIdx);
  public native void expeditePreset(short presetIdx, Routing.CalcType calcType);
  
  /** Calculates the routes from a certain destination onwards.
@param destinationIdx Index along the list of destinations.
@param prefs The route user preferences */
  public native boolean fastForwardDests(long destinationIdx);
  public native boolean fastForwardDests(long destinationIdx, RouteUserPreferencesVector prefs);
  public native boolean fastForwardDests(long n, RouteUserPreferencesVector prefs, short presetIdx);

  public native boolean addExclusion(RouteExclusion exclusion);

/** Add a destination to the list of destinations.
@param destination Destination location to add.
@return True if the destination was added. */
  public native boolean addDestination(Location destination);
  /**
   * index is a long, like every destination index in this class.
   */
  public native boolean addDestination(Location loc, long index);

  public native boolean removeDestination(long idx);
  /**
   * delta is a signed long, so its type allows moves in either direction.
   */
  public native boolean moveDestination(long idx, long delta);
  public native boolean replaceDestination(long idx, Location loc);
  public native boolean setDestinations(List<Location> destinations);
  public native List<Location> getDestinations(boolean original);
  public native List<Location> getDestinations(boolean original, Routing.CalcType calcType);
  public native long getNumDestinations();
  public native long getNumDestinations(Routing.CalcType calcType);
  public native Location getDestination(long idx);
  public native Location getDestination(long idx, Routing.CalcType calcType);
  public native RouteUserPreferencesVector getPrefs();
  public native RouteUserPreferencesVector getPrefs(Routing.CalcType calcType);
  public native Set<RouteExclusion> getExclusions();
  public native Set<RouteExclusion> getExclusions(Routing.CalcType calcType);
  public native CalcState getCalcState();
  public native CalcState getCalcState(Routing.CalcType calcType);

  public native boolean addManeuverExclusion(long position);
  public native boolean addManeuverExclusion(long position, short maneuverIdx);
  public native boolean addManeuverExclusion(long position, short maneuverIdx, Routing.CalcType calcType);

  public native void cancelCalculation();
  public native void cancelCalculation(Routing.CalcType calcType);
  public native void cancelAllCalculations();
  
  public native RouteResult getChosenResult();
  public native RouteResult getChosenResult(Routing.CalcType calcType);

  public native boolean optimiseDestinations();
  public native boolean optimiseDestinations(GeographicCoord startPos);
  /**
   * Each optimiseDestinations overload adds one trailing argument to the previous one. fixed and
   * notFixed are lists of Long.
   */
  public native boolean optimiseDestinations(GeographicCoord startPos, List<Long> fixed);
  public native boolean optimiseDestinations(GeographicCoord startPos, List<Long> fixed, List<Long> notFixed);
  
  public native void setWarningStateDismissed(Routing.CalcWarning warning, boolean dismissed);
  public native void setWarningStateDismissed(Routing.CalcWarning warning);
  public native void setWarningStateNotified(Routing.CalcWarning warning, boolean notified);
  public native void setWarningStateNotified(Routing.CalcWarning warning);
  /**
   * Unlike most getters here, these two queries take no calcType.
   */
  public native boolean isWarningStateDismissed(Routing.CalcWarning warning); 
  public native boolean isWarningStateNotified(Routing.CalcWarning warning); 
  
  /**
   * Progress, preset counts and preset indices all come back as short.
   */
  public native short getProgress();
  public native short getProgress(Routing.CalcType calcType);
  public native short getPresetCount();
  public native short getPresetCount(Routing.CalcType calcType);
  public native short getPresetProgress();
  public native short getPresetProgress(short presetIndex);
  public native short getPresetProgress(short presetIndex, Routing.CalcType calcType);
  public native short getExpeditedPresetIdx();
  public native short getExpeditedPresetIdx(Routing.CalcType calcType);
  public native boolean hasValidResults();
  public native boolean hasValidResults(Routing.CalcType calcType);
  public native Routing.CalcError getCalcError();
  public native Routing.CalcError getCalcError(short presetIndex);
  public native Routing.CalcError getCalcError(short presetIndex, Routing.CalcType calcType);
  /**
   * A Set holds each warning at most once.
   */
  public native Set<Routing.CalcWarning> getCalcWarnings(short presetIndex);
  public native Set<Routing.CalcWarning> getCalcWarnings(short presetIndex, Routing.CalcType calcType);
  public native boolean isInPedestrianMode();
  public native boolean isInPedestrianMode(Routing.CalcType calcType);
  public native RouteResult getRegistered();
  public native RouteResult getResult();
  public native RouteResult getResult(short idx);
  public native RouteResult getResult(short preferenceIndex, Routing.CalcType calcType);
  /**
   * The return type is void, so results can only come back through the list passed in. Pass a
   * mutable one.
   */
  public native void getResults(List<RouteResult> results);
  public native void getResults(List<RouteResult> results, Routing.CalcType calcType);
  
  /** Force a recalculation of the route. <br>@return True if recalculation was triggered. */
  public native boolean recalculate();

  /**
   * Same as recalculate(), but starts the route calculation from a particular GPS location
   * @param recalc_start_loc GPS location which would be used as start of the route recalculation.
   * @return True if recalculation was triggered.
  */
  public native boolean recalculate(GPSLocation recalc_start_loc);

  public native void setListener();

  /** Sets the listener notified of route calculation events. */
  public void setListener(IRouteDirectorListener listener) { setListener(listener.getNativeAdapter()); }
  private native void setListener(IRouteDirectorListener.NativeAdapter adapter);

  @Override public native void retain();
  @Override public native void release();
  @Override public native void logRefCount();
  /**
   * Widens Object.clone to public and narrows the return type to RouteDirector.
   */
  @Override public native RouteDirector clone();
  /**
   * equals is not overridden, so it compares Java identity only. isSameAs is the native
   * comparison.
   */
  public native boolean isSameAs(RouteDirector other); 
  // ---------------------------------------------------------------------------
  
}
