package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableLong;

import java.util.List;
import java.util.Set;

/** Represents the result of a route calculation for a set of destinations. */
public final class RouteResult implements ReferenceCountable {
  // ---------------------------------------------------------------------------
  private int mNativeID;
  
  private static native void initIDs();
  
  static { initIDs(); }
  
  private native void checkRelease();
  
  /**
   * This is the only constructor and it is private, so Java code cannot create a RouteResult
   * directly.
   */
  private RouteResult(int nativeID) { mNativeID = nativeID; }
  
  /**
   * checkRelease runs before mNativeID is zeroed. Keep this order.
   */
  @Override protected void finalize() { checkRelease(); mNativeID = 0; }
  
  public native boolean isSameAs(RouteResult other);
  @Override public native void retain();
  @Override public native void release();
  @Override public native void logRefCount();
  public native List<Location> getDestinations();
  /** Gets destinations in their original position. */
  public native List<Location> getOrigDestinations(); 
  public native GPSLocation getActualStartLocation();///< Retrieves the GPS location used for calculating the route.
  public native GPSLocation getRequestedStartLocation();///< Retrieves the GPS location from which the route calculation was requested.
  public native double getDownloadProgress(); ///< Inquires the data download progress.
  public native RteCalcTiming getRteCalcTiming(); ///< Retrieves the route calculation timing information.
  public native RteDataSizes getRteDataSizes(); ///< Retrieves the route calculation data sizes information.
  /**
   * totalTime and totalLen are Mutable holders, so the values come back through them. The return
   * is only a boolean.
   */
  public native boolean getTimeAndDistanceToEnd(long fromLegIdx, MutableLong totalTime, MutableLong totalLen);
  public native boolean getTimeAndDistanceToEnd(long fromLegIdx, MutableLong totalTime, MutableLong totalLen, boolean atManeuver);
  /**
   * The delay is the long return value. success is a separate MutableBoolean holder filled by the
   * call.
   */
  public native long getTrafficDelayForLeg(long legIndex, MutableBoolean success); ///< Returns traffic delay affecting a certain leg.
  public native long getTrafficUpdateIndex(); ///< Returns an index for determining whether the traffic has been updated.
  public native Set<RouteExclusion> getExclusions();///< Returns the route exclusions.
  public native RouteUserPreferences getUserPrefs(); ///< Returns the route calculation preferences.
  public native long getInstructionCount(boolean selectedOnly);
  public native long getInstructionCount();
  public native GuidanceInstruction getInstruction(long instructionID);
  public native GuidanceInstruction getInstruction(long instructionID, boolean enabledOnly);
  public native List<DestinationEstimate> calcDestinationEstimates();
  public native RouteDebugStatistics getDebugStatistics(); ///< Debug/diagnostic info about the search. 
  
/** Returns the route statistics. */
  public native RouteStatistics getStatistics();
  public native boolean hasFirstGuidance();
  public native boolean hasPath(); 
  public native boolean hasGuidance();
  /**
   * Destination counts and indices here are long.
   */
  public native long getNumDestinations(); 
  public native Location getDestination(long i); 
  
  public native List<Location> getDestinations(long idx);
  public native List<Location> getOrigDestinations(long idx);
  
  /**
   * Each overload adds one trailing argument. turnArrowAngles is a List<Float> supplied by the
   * caller.
   */
  public native List<GeographicCoord> getPathPolyline(GeographicCoord minBoundingRectEnd);
  public native List<GeographicCoord> getPathPolyline(GeographicCoord minBoundingRectEnd, long maxItemsToShowBeforeOrigin);
  public native List<GeographicCoord> getPathPolyline(GeographicCoord minBoundingRectEnd, long maxItemsToShowBeforeOrigin, long maxPolyLinePoints);
  public native List<GeographicCoord> getPathPolyline(GeographicCoord minBoundingRectEnd, long maxItemsToShowBeforeOrigin, long maxPolyLinePoints, List<Float> turnArrowAngles);
  public native List<GeographicCoord> getPathPoints(GeographicCoord minBoundingRectEnd);
  public native List<GeographicCoord> getPathPoints(GeographicCoord minBoundingRectEnd, long maxItemsToShowBeforeOrigin);
  public native List<GeographicCoord> getPathPoints(GeographicCoord minBoundingRectEnd, long maxItemsToShowBeforeOrigin, List<Float> turnArrowAngles);
 
  /** Returns whether traffic exists along the given leg. */
  public native boolean hasTrafficAlongLeg(long legIndex);
  /**
   * Returns int, whereas getTrafficDelayForLeg returns long. Widen before combining the two.
   */
  public native int getHistTrafficDelayForLeg(long legIdx);
  
  /** Highlights a given maneuver.
  @param flag - Flag to highlight/disable highlighting the maneuver. */
  public native void highlightManeuver(int i);
  public native void highlightManeuver(int i, boolean flag);
  
  /** Returns the warnings of the route calculation. */
  public native Set<Routing.CalcWarning> getWarnings();
}
