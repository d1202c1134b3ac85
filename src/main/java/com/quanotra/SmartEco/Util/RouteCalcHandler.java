/*
 * Calculates routes to one list of destinations, one per route option the view asks for, and keeps
 * an extra entry that mirrors the route already under active guidance. It exposes each route's
 * path, totals, per-destination estimates, warnings and errors, and draws the routes on the view's
 * map. startRoutes, the two exclusion starters and optimiseDestinations obtain a RouteDirector and
 * give each calculated option a RouteCalculationData entry at the director's preset index. They
 * then register a RouteRequestListener; most of its events are reposted to the UI thread, where
 * they fill those entries and call updateExpeditedRoute to move the director on to the next
 * unfinished preset. Entries, destination lists, the director and the listener are shared between
 * the engine's callback thread and the UI thread, and most changes take mCalculationLock.
 * setEngineAndView must run before anything else, because it creates the entries and supplies the
 * map they draw into.
 */
package com.quanotra.SmartEco.Util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCounted;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.DestinationEstimate;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.LegStatistics;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteExclusion;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.SmartData.RecordSmartDataEvent;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.mutable.MutableLong;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RouteCalcHandler extends ReferenceCounted {
  private static final String TAG = "RouteCalcHandler";
  private static final boolean LOG_EXPEDITION = false;
  
  /**
   * Result codes checked in handleWarningResult; only RESULT_NOTIFICATION_CONTINUE records the
   * returned warning as dismissed, and any other code changes nothing.
   */
  public static int RESULT_NOTIFICATION_CONTINUE = 1;
  public static int RESULT_NOTIFICATION_CANCEL = 2;
  
  /**
   * A warning in this set is recorded on every entry at once by getWarningIntent,
   * handleWarningResult and hideShownActiveRouteWarnings. Once it is shown or dismissed for one
   * preset, it counts as shown or dismissed for all of them.
   */
  private static final Set< Routing.CalcWarning > WARNINGS_SHOWS_ONCE_ACROSS_PRESETS = EnumSet.of(
      Routing.CalcWarning.CALC_WARNING_RESTRICTED_INT_DEST,
      Routing.CalcWarning.CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS,
      Routing.CalcWarning.CALC_WARNING_RESTRICTED_FINAL_DEST,
      Routing.CalcWarning.CALC_WARNING_PEDESTRIAN_INT_DEST,
      Routing.CalcWarning.CALC_WARNING_PEDESTRIAN_FINAL_DEST,
      Routing.CalcWarning.CALC_WARNING_OFF_ROAD_FINAL_DEST,
      Routing.CalcWarning.CALC_WARNING_OFF_ROAD_INT_DEST,
      Routing.CalcWarning.CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE );
  
  /**
   * Ordinals index ROUTE_OPT_PRESET_MAPPING, DEFAULT_TYPE_MAPPING, mDisplayedTypeMapping and
   * mPresetMap, so reordering the constants reorders all four tables. Active stands for the guided
   * route, and startRoutes strips it before building presets.
   */
  public enum RouteOptType {
    Active,
    Fastest,
    Shortest,
    LeastFreeways,
    Pedestrian;
    
    @SuppressWarnings( "unchecked" )
    public static EnumSet< RouteOptType > all() {
      return EnumSet.allOf( RouteOptType.class );
    }
    
    @SuppressWarnings( "unchecked" )
    public static EnumSet< RouteOptType > none() {
      return EnumSet.noneOf( RouteOptType.class );
    }
    
    @SuppressWarnings( "unchecked" )
    public static EnumSet< RouteOptType > car() {
      return EnumSet.of( Active, Fastest, Shortest, LeastFreeways );
    }
    
    @SuppressWarnings( "unchecked" )
    public static EnumSet< RouteOptType > ped() {
      return EnumSet.of( Active, Pedestrian );
    }
    
    /**
     * Works on a copy, so the caller's set is left untouched; for example, noActive(ped()) gives a
     * set holding only Pedestrian.
     */
    public static EnumSet< RouteOptType > noActive( EnumSet< RouteOptType >  options ) {
      EnumSet< RouteOptType > outOptions = options.clone();
      outOptions.remove( Active );
      return outOptions;
    }
  };
  
  /**
   * startRoutes indexes this by option ordinal to pick the engine preset. Active's slot holds
   * PRESET_COUNT, but startRoutes removes Active from mCalculatedOpts, so that slot is not read
   * there.
   */
  final static RouteUserPreferences.Preset ROUTE_OPT_PRESET_MAPPING[] = new RouteUserPreferences.Preset[] {
    RouteUserPreferences.Preset.PRESET_COUNT,
    RouteUserPreferences.Preset.PRESET_CAR_FASTEST,
    RouteUserPreferences.Preset.PRESET_CAR_SHORTEST,
    RouteUserPreferences.Preset.PRESET_AVOID_FREEWAYS,
    RouteUserPreferences.Preset.PRESET_PEDESTRIAN
  };
  
  /**
   * Active yields null; the four other options each map to one preset, and getRouteOption reverses
   * the mapping.
   */
  public static RouteUserPreferences.Preset getPreset( RouteOptType option ) {
    RouteUserPreferences.Preset preset = null;
    switch( option ) {
    case Active:
      preset = null;
      break;
    case Fastest:
      preset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
      break;
    case Shortest:
      preset = RouteUserPreferences.Preset.PRESET_CAR_SHORTEST;
      break;
    case LeastFreeways:
      preset = RouteUserPreferences.Preset.PRESET_AVOID_FREEWAYS;
      break;
    case Pedestrian:
      preset = RouteUserPreferences.Preset.PRESET_PEDESTRIAN;
      break;
    }
    
    return preset;
  }
  
  /**
   * Used by initActiveRoute to learn the guided route's option. A preset with no case here, such
   * as PRESET_COUNT, yields null, and a null argument throws NullPointerException from the enum
   * switch.
   */
  public static RouteOptType getRouteOption( RouteUserPreferences.Preset preset ) {
    RouteOptType routeOpt = null;
    switch( preset ) {
    case PRESET_CAR_FASTEST:
      routeOpt = RouteOptType.Fastest;
      break;
    case PRESET_CAR_SHORTEST:
      routeOpt = RouteOptType.Shortest;
      break;
    case PRESET_AVOID_FREEWAYS:
      routeOpt = RouteOptType.LeastFreeways;
      break;
    case PRESET_PEDESTRIAN:
      routeOpt = RouteOptType.Pedestrian;
      break;
    }
    
    return routeOpt;
  }
  
  /**
   * Holds one option's calculation: its result, whether the path and the guidance are ready, its
   * totals and estimates, its map route id, and the warnings already shown or dismissed. An entry
   * either owns its own calculation or, through copyResultsFrom, mirrors another entry, in which
   * case it is re-copied whenever that source entry notifies.
   */
  private class RouteCalculationData { 
    /**
     * Instance initialisers run before this body, so initActiveRoute starts from mValid true and
     * unknown totals, and it may then overwrite mValid. It relies on mActiveGuidanceManager, which
     * setEngineAndView assigns before it creates any entry.
     */
    RouteCalculationData( RouteOptType type ) {
      mRouteType = type;
      
      if( mRouteType == RouteOptType.Active ) {
        initActiveRoute( false );
      }
    }
    
    final RouteOptType mRouteType;
    RouteResult mRouteResult;
    /**
     * The source entry when this entry is a mirror. notifyListenersOfChange re-copies into each
     * entry that points at the notifying one, and choosePresetAndActivate follows this link to
     * decide what to activate.
     */
    RouteCalculationData mResultIsCopyOf;
    boolean mPathComplete;
    boolean mErrorShown;
    GeographicRect mRouteRect;
    boolean mValid;
    boolean mComplete;
    TimeAndDistance mDestinationEstimates[];
    /**
     * Stays at Long.MIN_VALUE until a path or guidance reports a total, so a finished calculation
     * still holding that value is reported by doesCurrentHaveError.
     */
    long mPathDistance;
    long mPathETA;
    /**
     * This entry's position in the director's preset vector and in mCalculatingPreset. The value
     * is -1 when the entry is not part of the running calculation, and the message lookups then
     * query the registered calculation instead.
     */
    short mPresetIdx;
    int mRouteMapId;
    /**
     * Warnings already turned into an intent for this entry. getWarningIntent never offers them
     * again, and clear(true) keeps them across a recalculation.
     */
    final Set< Routing.CalcWarning > mShownWarnings = EnumSet.noneOf( Routing.CalcWarning.class );
    /**
     * Warnings the user continued past; choosePresetAndActivate marks them dismissed on the
     * director before it activates this entry's preset.
     */
    final Set< Routing.CalcWarning > mDismissedWarnings = EnumSet.noneOf(Routing.CalcWarning.class );
    long mNextInstruction;
    {
      // Starting values shared by every entry and restored by clear: valid, not on the map, no
      // preset index, totals unknown, and next instruction 1, which is also the floor that
      // updateActiveRouteResults clamps to.
      mValid = true;
      mRouteMapId = -1;
      mPresetIdx = -1;
      mPathDistance = Long.MIN_VALUE;
      mPathETA = Long.MIN_VALUE;
      mNextInstruction = 1;
    }
    
    /**
     * Gives up this entry's reference to its result and its route on the map, and cuts any mirror
     * link, so an entry that later calculates on its own is no longer overwritten from its old
     * source.
     */
    void clearRouteResult() {
      if( mRouteResult != null ) {
        mRouteResult.release();
        mRouteResult = null;
      }
      
      if( mRouteMapId >= 0 ) {
        if( mView != null ) {
          mView.getMapController().removeRoute( mRouteMapId );
        }
        mRouteMapId = -1;
      }
      
      mResultIsCopyOf = null;
    }
    
    /**
     * Turns this entry into a mirror of other. The result and the route rectangle are shared, the
     * estimates are copied element by element, and totals, flags and the preset index are taken
     * over. The type, map id, error flag and warning sets stay this entry's own, and the old route
     * is first removed from the map by clearRouteResult.
     */
    void copyResultsFrom( RouteCalculationData other ) {
      clearRouteResult();
      
      mResultIsCopyOf = other;
      
      mRouteResult = other.mRouteResult;
      // retain gives this entry its own count on the shared result, so either entry can clear it
      // without freeing it under the other.
      if( mRouteResult != null ) {
        mRouteResult.retain();
      }
      
      mPathComplete = other.mPathComplete;
      
      mRouteRect = other.mRouteRect;
      
      mValid = other.mValid;
      mComplete = other.mComplete;
      
      // A fresh copy is needed because updateActiveRouteResults rewrites the source's estimate
      // objects in place as guidance moves on.
      if( other.mDestinationEstimates != null ) {
        mDestinationEstimates = new TimeAndDistance[ other.mDestinationEstimates.length ];
        for( int i = 0; i < mDestinationEstimates.length; ++i ) {
          mDestinationEstimates[ i ] = new TimeAndDistance( other.mDestinationEstimates[ i ] );
        }
      } else {
        mDestinationEstimates = null;
      }
      
      mPathDistance = other.mPathDistance;
      mPathETA = other.mPathETA;
      
      mPresetIdx = other.mPresetIdx;
      
      mNextInstruction = other.mNextInstruction;
    }
    
    /**
     * Brings the Active entry in line with the guidance manager. If the registered result is no
     * longer the one held, the entry is rebuilt and the map routes are redrawn; otherwise only
     * times, distances and the rectangle are refreshed. The map destinations are resent only on a
     * rebuild or when the destination count changed.
     */
    void updateActiveRoute() {
      synchronized( mCalculationLock ) {
        Assert.assertEquals( RouteOptType.Active, mRouteType );
        
        RouteDirector route = mActiveGuidanceManager.getActive();
        RouteResult newActiveResult = null;
        boolean recreate = false;
        // A missing list counts as -1, so a list appearing or vanishing also counts as a change of
        // count further down.
        int initialDestCount = mActiveRouteDests != null ? mActiveRouteDests.size() : -1;
        try {
          if( route != null ) {
            newActiveResult = route.getRegistered();
            route.release();
            route = null;
            
          } 
          
          // With no result held and none registered there is nothing to show, so the method
          // returns before touching the map; the finally block still releases what was fetched.
          if( mRouteResult == null ) {
            if( newActiveResult != null ) {
              recreate = true;
            }
            
            else {
              return;
            }
          } else if( mRouteResult != null ) {
            if( !mRouteResult.isSameAs( newActiveResult ) ) {
              recreate = true;
            }
          } else {
            recreate = true;
          }
        } finally {
          if( newActiveResult != null ) {
            newActiveResult.release();
          }
          
          if( route != null ) {
            route.release();
          }
        }
        
        if( recreate ) {
          initActiveRoute( true );
          updateMapRoutes();
        } else {
          updateActiveRouteResults( true );
        }
        
        // For example, a count going from 3 to 2 resends the destinations to the map, while 3 to 3
        // without a rebuild does not.
        if( recreate || ( mActiveRouteDests != null ? mActiveRouteDests.size() : -1 ) != initialDestCount ) {
          updateMapDestinations();
        }
        updateMapViewRect();
      }
    }
    
    /**
     * Copies guidance state into the Active entry: the next instruction, whether the path and the
     * guidance are ready, the destinations, totals to the end, per-destination estimates and a
     * rectangle covering what remains. While guidance is inactive, only the instruction index
     * changes. With notify set, a change in readiness is passed to notifyListenersOfChange on the
     * UI thread, which redraws the map only when path readiness changed.
     */
    void updateActiveRouteResults( boolean notify ) {
      mRouteRect = null;
      
      final ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
      mActiveGuidanceManager.getGuidanceInfo( guidanceInfo );
      mNextInstruction = guidanceInfo.getNextInstructionIx();
      // An index of 0 or below is reported as 1, the same starting value that clear uses.
      if( mNextInstruction < 1 ) {
        mNextInstruction = 1;
      }
      
      boolean pathCompleteChanged = false;
      boolean completeChanged = false;
      try {
        if( guidanceInfo.getState() != ActiveGuidanceManager.State.STATE_INACTIVE ) {
          
          boolean pathComplete = mRouteResult != null && mRouteResult.hasPath();
          if( mPathComplete != pathComplete ) {
            pathCompleteChanged = true;
            mPathComplete = pathComplete;
          }
          
          final boolean complete = mRouteResult != null && mRouteResult.hasGuidance();
          if( mComplete != complete ) {
            completeChanged = true;
            mComplete = complete;
          }
          
          // The list is rebuilt on every refresh and the previous one released. It stays null
          // while guidance is inactive, and initActiveRoute reads that as invalid.
          if( mActiveRouteDests != null ) {
            mActiveRouteDests.release();
          }
          mActiveRouteDests = new SmartList< Location >();
          mActiveRouteDests.addAllNonRetained( guidanceInfo.getOrigDestinations( 0 ) );
          
          final MutableLong distance = new MutableLong();
          final MutableLong time = new MutableLong();
          guidanceInfo.getTimeAndDistanceToEnd( time, distance );
          mPathDistance = distance.mValue;
          mPathETA = time.mValue;
          
          // time and distance are reused here: they first held the totals to the end and now hold
          // the figures to the next destination, which seed the running sums for later legs.
          guidanceInfo.getTimeAndDistanceToNextDestination( time, distance );
          
          GPSLocation loc = mEngine.getLocationProvider().getLocation();
          if( mRouteResult != null ) {
            
            // Sized from the destination count, and resized when that count changes.
            if( mDestinationEstimates == null || mDestinationEstimates.length != mActiveRouteDests.size() ) {
              mDestinationEstimates = new TimeAndDistance[ mActiveRouteDests.size() ];
              for( int i = 0; i < mDestinationEstimates.length; ++i ) {
                mDestinationEstimates[ i ] = new TimeAndDistance();
              }
            }
            // Destinations before the next one have already been passed and are marked -1.
            for( long i = 0; i < guidanceInfo.getNextDestinationIx(); ++i ) {
              mDestinationEstimates[ (int)i ].set( -1, -1 );
            }
            mDestinationEstimates[ (int)guidanceInfo.getNextDestinationIx() ].set( time.mValue, distance.mValue );
            
            // The rectangle starts from the path still ahead, measured from the current GPS
            // position over the distance to the next destination.
            final List< GeographicCoord > pathPoints = mRouteResult.getPathPoints( loc.getPosition(), distance.mValue );
            if( !pathPoints.isEmpty() ) {
              mRouteRect = new GeographicRect();
              for( GeographicCoord x : pathPoints ) {
                mRouteRect.expandToIncludeCoord( x );
              }
            }
            
            // Each later leg adds its travel time and length to the running sums. With the next
            // destination at index 1 of 3, figures of 600 and 5000 to reach it, and leg 2 adding
            // 300 and 2000, the estimates become (-1,-1), (600,5000) and (900,7000).
            for( long i = guidanceInfo.getNextDestinationIx() + 1; i < guidanceInfo.getDestinationCount(); ++i ) {
              final LegStatistics stats = mRouteResult.getStatistics().leg.get( (int)i );
              if( mRouteRect == null ) {
                mRouteRect = new GeographicRect();
              }
              mRouteRect.expandToIncludeRect( stats.boundsRect );
              time.mValue += stats.travelTime;
              distance.mValue += stats.length;
              mDestinationEstimates[ (int)i ].set( time.mValue, distance.mValue );
            }
          }
          loc.release();
        }
      } finally {
        guidanceInfo.release();
        
        // Runs in finally, so a change already stored in the flags is still announced if a later
        // step throws; without a view nothing is announced.
        if( notify && ( completeChanged || pathCompleteChanged ) ) {
          final boolean didPathComplete = pathCompleteChanged;
          if( mView != null ) {
            mView.runOnUiThread( new Runnable() {
              @Override
              public void run() {
                notifyListenersOfChange( didPathComplete );
              }
            });
          }
        }
      }
    }
    
    /**
     * Tells the view whether the current preset changed (this entry or one of its mirrors is the
     * current option) or a background preset changed. Mirrors are re-copied first so the view
     * reads fresh figures. With updateRectAndRoutes set, the view rectangle and map routes are
     * recomputed as well; onPathReady asks for this, while guidance-only updates do not.
     */
    void notifyListenersOfChange( boolean updateRectAndRoutes ) {
      boolean curChanged = mRouteType == mCurRouteOpt;
      boolean bgrChanged = !curChanged;
      for( RouteCalculationData d : mPresetInfo ) {
        if( d != null && d.mResultIsCopyOf == this ) {
          d.copyResultsFrom( this );
          if( d.mRouteType == mCurRouteOpt ) {
            curChanged = true;
          } else {
            bgrChanged = true;
          }
        }
      }
      final boolean currentChanged = curChanged;
      final boolean backgroundChanged = bgrChanged;
      
      if( currentChanged && mView != null ) {
        mView.updateCurrentPreset();
      }
      
      if( backgroundChanged && mView != null ) {
        mView.updateBackgroundPreset();
      }
      
      if( updateRectAndRoutes ) {
        updateMapViewRect();
        updateMapRoutes();
      }
    }
    
    /**
     * Rebuilds the Active entry from the guidance manager's active director. It takes the option
     * from the first preference of the registered calculation, or of the full calculation when the
     * registered one has none, then takes the registered result and derives every figure from it.
     * mValid ends true only if updateActiveRouteResults built a destination list.
     */
    void initActiveRoute( boolean notify ) {
      Assert.assertEquals( RouteOptType.Active, mRouteType );
      
      clearActiveRouteData();
      
      RouteDirector activeRouteDirector = mActiveGuidanceManager.getActive();
      if( activeRouteDirector != null ) {
        try {
          RouteUserPreferencesVector prefs = activeRouteDirector.getPrefs( Routing.CalcType.CALC_TYPE_REGISTERED );
          
          if( prefs == null || prefs.isEmpty() ) {
            prefs = activeRouteDirector.getPrefs( Routing.CalcType.CALC_TYPE_FULL );
          }
          
          if( prefs != null && !prefs.isEmpty() ) {
            mActiveRouteType = getRouteOption( prefs.get( 0 ).mPreset );
            // A preset that getRouteOption cannot map is treated as Fastest.
            if( mActiveRouteType == null ) {
              mActiveRouteType = RouteOptType.Fastest;
            }
          }
        } finally {
          // Done in finally, so the result is read and the director released even if reading the
          // preferences throws.
          mRouteResult = activeRouteDirector.getRegistered();
          activeRouteDirector.release();
        }
      }
      
      updateActiveRouteResults( notify );
      
      mValid = mActiveRouteDests != null;
    }
    
    /**
     * Resets the outer fields that belong to the Active entry: the guided route's option returns
     * to Active and its destination list is released.
     */
    void clearActiveRouteData() {
      mActiveRouteType = RouteOptType.Active;
      if( mActiveRouteDests != null ) {
        mActiveRouteDests.release();
        mActiveRouteDests = null;
      }
      
      clearRouteResult();
    }
    
    /**
     * Returns the entry to its starting state except for its type and, when retainWarnings is set,
     * its shown and dismissed warnings. mErrorShown is left alone; startRoutes and the exclusion
     * starters reset it.
     */
    void clear( boolean retainWarnings ) {
      if( mRouteType == RouteOptType.Active ) {
        clearActiveRouteData();
      }
      
      clearRouteResult();
      
      mPathComplete = false;
      
      if( !retainWarnings ) {
        mShownWarnings.clear();
        mDismissedWarnings.clear();
      }
      
      mRouteRect = null;
      
      mValid = true;
      mComplete = false;
      
      mPathDistance = Long.MIN_VALUE;
      mPathETA = Long.MIN_VALUE;
      
      mDestinationEstimates = null;
      
      mPresetIdx = -1;
      
      mNextInstruction = 1;
    }
    
    /**
     * An invalid entry never needs work, so updateExpeditedRoute passes over cancelled or
     * destroyed presets.
     */
    boolean needsPathCompletion() {
      return mValid && !mPathComplete;
    }
    
    boolean needsGuidanceCompletion() {
      return mValid && !mComplete;
    }
    
    /**
     * Only a completed path is drawn, and any earlier route of this entry is removed first, so at
     * most one map route belongs to the entry.
     */
    void addToMap( boolean dimmed ) {
      if( mPathComplete && mRouteResult != null ) {
        if( mRouteMapId >= 0 ) {
          mMapController.removeRoute( mRouteMapId );
        }
        mRouteMapId = mMapController.addRoute( mRouteResult, mDisplayedTypeMapping[ mRouteType.ordinal() ], dimmed );
      }
    }
    
    /**
     * Clears the entry once and marks it invalid; a second call does nothing.
     */
    void destroy() {
      if( mValid ) {
        clear( false );
        mValid = false;
      }
    }

    boolean isValid() {
      return mValid;
    }
  }
  
  /**
   * Guards the entries, destination lists, director and listener across the engine's callback
   * thread and the UI thread. optimiseDestinations takes this lock before the listener's own
   * monitor.
   */
  private final Object mCalculationLock = new Object();
  
  private IRouteCalcView mView;
  private GeographicRect mViewRect;
  private MapController mMapController;
  /**
   * Map style per option ordinal: the guided route is drawn as the main route and the others as
   * alternatives, with Pedestrian sharing AltRoute1 with Fastest. setRouteTypeMapping edits the
   * per-handler copy below, not this table.
   */
  private static final MapController.RouteType DEFAULT_TYPE_MAPPING[] = new MapController.RouteType[] {
    MapController.RouteType.MainRoute,
    MapController.RouteType.AltRoute1,
    MapController.RouteType.AltRoute2,
    MapController.RouteType.AltRoute3,
    MapController.RouteType.AltRoute1
  };
  private final MapController.RouteType mDisplayedTypeMapping[] = DEFAULT_TYPE_MAPPING.clone();
  
  /**
   * Entries for the supported options in enum order, plus a spare last slot. The spare takes a
   * recalculation of the guided route's option while that option's own entry keeps showing the
   * guided route.
   */
  private RouteCalculationData mPresetInfo[];
  /**
   * Maps an option ordinal to its index in mPresetInfo, or -1 when the option is unsupported. With
   * {Active, Fastest, Pedestrian} supported, it holds 0, 1, -1, -1, 2 and mPresetInfo has 4 slots,
   * the last being the spare.
   */
  private final int mPresetMap[];
  
  /**
   * The entries being calculated, indexed by the preset index that the listener callbacks report.
   */
  private RouteCalculationData mCalculatingPreset[];
  
  /**
   * Option of the route under guidance, or Active when there is none or it is unknown.
   */
  private RouteOptType mActiveRouteType;
  private SmartList< Location > mActiveRouteDests;
  /**
   * Options started by the last startRoutes or exclusion, never including Active;
   * requiresRecalculation compares the view's request against this set.
   */
  private final EnumSet< RouteOptType > mCalculatedOpts;
  
  private final SmartList< Location > mDestinations;
  
  private RouteDirector mRouteDirector;
  private final Set< RouteOptType > mSupportedTypes;
  
  private Engine mEngine;
  private ActiveGuidanceManager mActiveGuidanceManager;
  
  private long mRouteStartTime;
  
  private boolean mShowActiveRouteDests;
  private RouteOptType mCurRouteOpt;
  
  /**
   * initialType must be one of supportedTypes, and may be null only when there are no supported
   * types. Entries stay null until setEngineAndView, so the getters that read the current entry
   * must not be called before then.
   */
  public RouteCalcHandler( RouteOptType initialType,
                           boolean showActiveRouteDests,
                           Set< RouteOptType > supportedTypes ) {
    Logger.i( TAG, "Creating RouteCalcHandler" );

    mAllowActiveRouteShadow = true;
    mCalculatedOpts = RouteOptType.none();
    mDestinations = new SmartList<Location>();
    mShowActiveRouteDests = showActiveRouteDests;
    mSupportedTypes = supportedTypes;
    
    if( initialType == null ) {
      Assert.assertTrue( supportedTypes.isEmpty() );
    } else {
      Assert.assertTrue( supportedTypes.contains( initialType ) );
    }
    
    mCurRouteOpt = initialType;
    
    mPresetInfo = new RouteCalculationData[ supportedTypes.size() + 1 ];
    mPresetMap = new int[ RouteOptType.values().length ];
    Arrays.fill( mPresetMap, -1 );
  }
  
  /**
   * For each warning of the guided route's registered calculation that the user dismissed, marks
   * it as shown: on the current option's entry, or on every entry when it is a show-once warning.
   * A preset shadowing the guided route therefore does not raise it again.
   */
  private void hideShownActiveRouteWarnings() {
    final RouteDirector routeDirector = mActiveGuidanceManager.getActive();
    if( routeDirector != null ) {
      try {
        final Set< Routing.CalcWarning > warnings = routeDirector.getCalcWarnings( (short)0, Routing.CalcType.CALC_TYPE_REGISTERED );
        for( Routing.CalcWarning w : warnings ) {
          if( routeDirector.isWarningStateDismissed( w ) ) {
            for( RouteCalculationData d : mPresetInfo ) {
              if( d != null &&
                  ( ( d.mRouteType == mCurRouteOpt ) ||
                    WARNINGS_SHOWS_ONCE_ACROSS_PRESETS.contains( w ) ) ) {
                d.mShownWarnings.add( w );
              }
            }
          }
        }
      } finally {
        routeDirector.release();
      }
    }
  }
  
  /**
   * Entries are created only when the engine changes, each supported option taking the next slot
   * in enum order; the view and map controller are replaced on every call. initMapView draws only
   * when the view rectangle is unset.
   */
  public void setEngineAndView( Engine engine, IRouteCalcView view ) {
    Assert.assertNotNull( engine );
    Assert.assertNotNull( view );
    
    synchronized( mCalculationLock ) {
      if( mEngine != engine ) {
        mEngine = engine;
        mActiveGuidanceManager = engine.getActiveGuidanceManager();
        
        int arrayIdx = 0;
        for( RouteOptType t : RouteOptType.values() ) {
          if( mSupportedTypes.contains( t ) ) {
            mPresetMap[ t.ordinal() ] = arrayIdx;
            mPresetInfo[ arrayIdx ] = new RouteCalculationData( t );
            ++arrayIdx;
          }
        }
      }
      mView = view;
      mMapController = mView.getMapController();
    }
    
    initMapView();
  }

  /**
   * Returns the list shown on the map with an extra retain, which the caller must release. The
   * result is null when active-route destinations are shown and there is no active route.
   */
  public SmartList< Location > getShownDestinations() {
    SmartList< Location > shownDests;
    if( mShowActiveRouteDests ) {
      shownDests = mActiveRouteDests;
    } else {
      shownDests = mDestinations;
    }
    
    if( shownDests != null ) {
      shownDests.retain();
    }
    return shownDests;
  }
  
  /**
   * Same ownership as getShownDestinations: either a retained reference or null.
   */
  public SmartList< Location > getActiveRouteDestinations() {
    if( mActiveRouteDests != null ) {
      mActiveRouteDests.retain();
    }
    return mActiveRouteDests;
  }
  
  public RouteOptType getActiveRouteOpt() {
    return mActiveRouteType;
  }
  
  public void setShowActiveRouteDests( boolean showActiveRouteDests ) {
    if( showActiveRouteDests != mShowActiveRouteDests ) {
      mShowActiveRouteDests = showActiveRouteDests;
      
      updateMapDestinations();
    }
  }
  
  public void updateActiveRoute() {
    final RouteCalculationData active = getPresetData( RouteOptType.Active ); 
    if( active != null ) {
      active.updateActiveRoute();
    }
  }
  
  /**
   * Takes effect at the next addToMap, for example through the next updateMapRoutes.
   */
  public void setRouteTypeMapping( RouteOptType type, MapController.RouteType displaytype ) {
    mDisplayedTypeMapping[ type.ordinal() ] = displaytype;
  }
  
  /**
   * Returns null for an unsupported option, and for every option before setEngineAndView has
   * created the entries.
   */
  private RouteCalculationData getPresetData( RouteOptType type ) {
    int arrayIdx = mPresetMap[ type.ordinal() ];
    return ( arrayIdx >= 0 ) ? mPresetInfo[ arrayIdx ] : null;
  }
  
  public RouteDirector getRouteDirector() {
    return mRouteDirector;
  }
  
  public RouteOptType getCurrentOpt() {
    return mCurRouteOpt;
  }
  
  public boolean isValid( RouteOptType type ) {
    RouteCalculationData d = getPresetData( type );
    return d != null ? d.isValid() : false;
  }
  
  public boolean isCurrentCalculatingPath() {
    final RouteCalculationData d = getPresetData( mCurRouteOpt );
    return d != null && d.isValid() && !d.mPathComplete;
  }
  
  /**
   * Destroys the listener first, so callbacks already posted to the UI thread find it inactive.
   * Each entry is then destroyed and the map's destinations cleared, and finally the director's
   * listener is reset and the director released.
   */
  @Override
  protected void fullyReleased() {

    synchronized( mCalculationLock ) {
    Logger.i( TAG, "Destroying RouteCalcHandler" );
    
    InteractivityMediator.getInstance().setImportantEMLTask( false );
    
    if( mRouteListener != null ) {
      mRouteListener.destroy();
      mRouteListener = null;
    }
    
    for( RouteCalculationData d : mPresetInfo ) {
      if( d != null ) {
        d.destroy();
      }
    }
    
    if( mMapController != null ) {
      mMapController.setDestinations( null );
    }
    
    if( mRouteDirector != null ) {
      Logger.i( TAG, "No longer route listener" );
      mRouteDirector.setListener();
      mRouteDirector.release();
      mRouteDirector = null;
    }
    
    mDestinations.release();
    
    }
  }
  
  /**
   * Destroying the entry makes it count as finished, so updateExpeditedRoute moves on to another
   * preset; the current option must be supported.
   */
  public void cancelCurrentPreset() {
    getPresetData( mCurRouteOpt ).destroy();
    
    updateExpeditedRoute();
  }
  
  /**
   * Destroys the old listener before installing the new one, so events the old one already posted
   * are ignored instead of being applied to this calculation.
   */
  private void registerAsRouteListener() {
    synchronized( mCalculationLock ) {
    Assert.assertNotNull( mRouteDirector );
    
    if( mRouteListener != null ) {
      mRouteListener.destroy();
    }
    
    mRouteListener = new RouteRequestListener();
    mRouteDirector.setListener( mRouteListener );
    }
  }
  
  /**
   * Stops the running calculation and resets every entry except Active (Active too when
   * includingActive is set), keeping the warning history. It also empties the destinations, ends
   * any detour and allows shadowing again.
   */
  public void cancelAllRoutes( boolean includingActive ) {
    // Read before the reset: a detour rectangle overrides the normal view bounds, so only removing
    // one requires the rectangle to be recomputed afterwards.
    boolean clearedDetour = mDetourDifferenceRect != null ? true : false;
    
    synchronized( mCalculationLock ) {
      
      Logger.i( TAG, "Cancelling all routes " + ( includingActive ? "including" : "not including" ) + " active" + " : " + android.os.Process.myTid() );
      
      InteractivityMediator.getInstance().setImportantEMLTask( false );
      
      mDetourOriginalPathPoints = null;
      mDetourRouteStart = null;
      mDetourDifferenceRect = null;
      
      mAllowActiveRouteShadow = true;
      
      if( mRouteListener != null ) {
        mRouteListener.destroy();
        mRouteListener = null;
      }
      
      if( mRouteDirector != null ) {
        Logger.i( TAG, "No longer route listener" );
        mRouteDirector.setListener();
        mRouteDirector.release();
        mRouteDirector = null;
      }
      
      for( RouteCalculationData d : mPresetInfo ) {
        if( d != null && ( includingActive || d.mRouteType != RouteOptType.Active ) ) {
          d.clear( true );
        }
      }
      
      mDestinations.clear();
      
      // The spare entry has already been cleared by the loop, since its option comes from
      // mCalculatedOpts, which never holds Active; emptying the slot ends the shadowing.
      mPresetInfo[ mPresetInfo.length - 1 ] = null;
    }
    
    if( clearedDetour ) {
      updateMapViewRect();
    }
  }

  /**
   * Activates the current option's calculation in the guidance manager; the preset argument is
   * only logged. When the current entry is a mirror, its source decides: a mirror of the Active
   * entry, or an invalid entry, activates nothing and leaves guidance as it was. Either way, the
   * handler then releases its director and clears every non-active entry.
   */
  public void choosePresetAndActivate( RouteOptType preset ) {
    synchronized( mCalculationLock ) {
      Logger.i( TAG, "Choosing route type " + preset );
      
      if( mRouteListener != null ) {
        mRouteListener.destroy();
        mRouteListener = null;
      }
      
      RouteCalculationData currentPreset = getPresetData( mCurRouteOpt );
      if( currentPreset.mResultIsCopyOf != null ) {
        currentPreset = currentPreset.mResultIsCopyOf;
      }
      if( currentPreset.mRouteType != RouteOptType.Active && currentPreset.isValid() ) {
        Logger.i( TAG, " chosen type maps to " + preset );
        
        if( mRouteDirector == null ) {
          Logger.e( TAG, "Trying to choose a route when we've not got one calculated");
        }

        else {
          // Warnings the user continued past are marked dismissed on the director before its
          // preset is chosen.
          for( Routing.CalcWarning w : currentPreset.mDismissedWarnings ) {
            mRouteDirector.setWarningStateDismissed( w, true );
          }
          mRouteDirector.choosePreset( currentPreset.mPresetIdx );
          mActiveGuidanceManager.setActive( mRouteDirector );
          
        }
      }
      
      if( mRouteDirector != null ) {
        mRouteDirector.release();
        mRouteDirector = null;
      }
      
      cancelAllRoutes( false );
    }
  }
  
  /**
   * Records a SmartData event, redraws so that the new current route is undimmed, and reorders
   * which preset the director works on first.
   */
  public void setRouteOpt( RouteOptType routeOpt ) {
    if( mCurRouteOpt != routeOpt ) {
      mCurRouteOpt = routeOpt;
      
      RecordSmartDataEvent.recordRoutePresetChangedEvent( mEngine, routeOpt );
      
      updateMapRoutes();
      
      updateExpeditedRoute();
    }
  }
  
  /**
   * Removes the routes of every entry, the spare included. It then adds the visible background
   * presets dimmed and the current one undimmed; addToMap skips any entry that has no completed
   * path.
   */
  public void updateMapRoutes() {
    for( RouteCalculationData d : mPresetInfo ) {
      if( d != null && d.mRouteMapId >= 0 ) {
        mMapController.removeRoute( d.mRouteMapId );
        d.mRouteMapId = -1;
      }
    }
    
    if( mView != null ) {
      EnumSet< RouteOptType > preSet = mView.getVisiblePresets();
      // Stops short of the spare slot, so a shadow calculation is never drawn as a background
      // route.
      for( int i = 0; i < mPresetInfo.length - 1; ++i ) {
        final RouteCalculationData d = mPresetInfo[ i ];
        if( d != null && d.mRouteType != mCurRouteOpt && preSet.contains( d.mRouteType ) ) {
          d.addToMap( true );
        }
      }
      
      if( preSet.contains( mCurRouteOpt ) ) {
        getPresetData( mCurRouteOpt ).addToMap( false );
      }

      InteractivityMediator. getInstance().requestImmediateFrame();
    }
  }
  
  /**
   * Compares lists in order. Two null lists match, while null and non-null do not; otherwise each
   * pair at the same position must be zero distance apart. Two empty lists match, but [A,B] does
   * not match [B,A].
   */
  private static boolean destinationsAreSame( SmartList< Location > listA,
      SmartList< Location > listB ) {
    boolean same = true;
    if( listA == null ) {
      if( listB != null ) {
        same = false;
      }
    } else if( listB == null ) {
      same = false;
    } else if( listA.size() != listB.size() ) {
      same = false;
    } else if( listA.size() != 0 ) {
      final Iterator< Location > iteratorA = listA.iterator();
      final Iterator< Location > iteratorB = listB.iterator();
      same = true;
      while( iteratorB.hasNext() ) {
        Location locationB = iteratorB.next();
        Location locationA = iteratorA.next();
        if( locationA.distanceTo( locationB ) > 0L ) {
          same = false;
          break;
        }
      }
    } else {
      same = true;
    }
    return same;
  }
  
  /**
   * A restart is needed when the options the view requests (ignoring Active) differ from the last
   * started set, or when the destinations differ in count or at any position.
   */
  private boolean requiresRecalculation( SmartList< Location > destinations ) {
    boolean doCalc = false;
    
    final EnumSet< RouteOptType > optsToCalculate = RouteOptType.none();
    optsToCalculate.addAll( mView.getCalculatedPresets() );
    optsToCalculate.remove( RouteOptType.Active );
    
    if( !optsToCalculate.equals( mCalculatedOpts ) ) {
      Logger.i( TAG, "requiresRecalculation - Different calculated set  : " + android.os.Process.myTid() );
      doCalc = true;
    }
    
    else if( !destinationsAreSame( destinations, mDestinations ) ) {
      Logger.i( TAG, "requiresRecalculation - Different destinations  : " + android.os.Process.myTid() );
      doCalc = true;
    }
    
    return doCalc;
  }
  
  /**
   * Returns whether a restart was attempted, not whether it succeeded.
   */
  public boolean restartRoutesIfRequired( SmartList< Location > destinations, SharedPreferences settings ) {
    boolean restarted = false;
    
    if( requiresRecalculation( destinations ) ) {
      startRoutes( destinations, settings );
      restarted = true;
    }
    
    return restarted;
  }
  
  /**
   * The destinations are copied first because startRoutes clears mDestinations before refilling it
   * from the argument; if mDestinations itself were passed in, nothing would be left to route to.
   */
  public boolean forceRecalculation( SmartList< Location > destinations, SharedPreferences settings ) {
    final SmartList< Location > backedUpDestinations = new SmartList< Location >();
    backedUpDestinations.addAll( destinations );
    
    mAllowActiveRouteShadow = false;
    boolean retVal = startRoutes( backedUpDestinations, settings );
    
    backedUpDestinations.clear();
    backedUpDestinations.release();
    return retVal;
  }
  
  /**
   * Gates startRoutes' reuse of the guided route's result for its own option. cancelAllRoutes sets
   * it to true, and forceRecalculation, optimisation and both exclusion starters set it to false.
   */
  private boolean mAllowActiveRouteShadow;
  
  /**
   * Cancels the previous calculation, stores the destinations and starts one director preset per
   * requested option. It returns false with nothing started when there are no destinations or no
   * option besides Active, and also when the engine creates no director.
   */
  public boolean startRoutes( SmartList< Location > destinations, SharedPreferences settings ) {
    synchronized( mCalculationLock ) {
    cancelAllRoutes( false );

    mDestinations.addAll( destinations );
    updateMapDestinations();
    
    updateMapViewRect();
    
    mCalculatingPreset = null;
    
    if( mDestinations.size() == 0 ) {
      return false;
    }
    
    final RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
    
    short presetIdx = 0;
    
    mCalculatedOpts.clear();
    mCalculatedOpts.addAll( mView.getCalculatedPresets() );
    mCalculatedOpts.remove( RouteOptType.Active );
    
    if( mCalculatedOpts.isEmpty() ) {
      return false;
    }
    
    boolean hideWarnings = false;
    // Shadowing: when the destinations match the guided route's exactly and its option is
    // requested, that option's entry is filled from the Active entry so it shows at once. Warnings
    // the user dismissed on the guided route are then hidden from it.
    if( mAllowActiveRouteShadow && destinationsAreSame( mActiveRouteDests, mDestinations ) && 
        mCalculatedOpts.contains( mActiveRouteType ) ) {
      hideWarnings = true;
      Logger.i( TAG, "Shadowing active route for one type : " + android.os.Process.myTid() );
      updateActiveRoute();
      getPresetData( mActiveRouteType ).copyResultsFrom( getPresetData( RouteOptType.Active ) );
    }
    
    mCalculatingPreset = new RouteCalculationData[ mCalculatedOpts.size() ];
    for( RouteOptType presetType : mCalculatedOpts ) {
      RouteCalculationData preset = getPresetData( presetType );
      // A complete entry can only be the shadowed one, because cancelAllRoutes has reset the
      // others. Its calculation goes to a new spare entry, so the copied result stays on screen
      // while the recalculation runs. If the guided route's guidance was not complete, the entry
      // is simply recalculated in place.
      if( preset.mComplete ) {
        Assert.assertTrue( mAllowActiveRouteShadow && mActiveRouteType == preset.mRouteType );
        mPresetInfo[ mPresetInfo.length - 1 ] = new RouteCalculationData( mActiveRouteType );
        preset = mPresetInfo[ mPresetInfo.length - 1 ];
      }
      preset.mErrorShown = false;
      // Indices follow the EnumSet's ordinal order, which is also the order of prefs: with
      // {Fastest, Pedestrian} requested, Fastest is 0 and Pedestrian is 1.
      preset.mPresetIdx = presetIdx;
      mCalculatingPreset[ preset.mPresetIdx ] = preset;
      
      final RouteUserPreferences newPrefs = mView.getDefaultRoutePreferences( settings );
      // Each preset starts from the view's default preferences for the stored settings, with only
      // the engine preset replaced.
      newPrefs.mPreset = ROUTE_OPT_PRESET_MAPPING[ preset.mRouteType.ordinal() ];
      
      prefs.add( newPrefs );
      
      presetIdx++;
    }

    if( hideWarnings ) {
      hideShownActiveRouteWarnings();
    }
    
    mRouteStartTime = SystemClock.uptimeMillis();
    
    // The current option's preset goes first. When the current entry is not being calculated its
    // index is -1, so preset 0 goes first instead and the work is not flagged as important to the
    // InteractivityMediator.
    short expedited = getPresetData( mCurRouteOpt ).mPresetIdx;
    if( expedited < 0 ) {
      expedited = 0;
    } else {
      InteractivityMediator.getInstance().setImportantEMLTask( true );
    }
    
    Logger.i( TAG, "Creating " + mCalculatedOpts.size() + " routes to " + mDestinations.size() + " destinations, expedited " + expedited + " : " + android.os.Process.myTid() );
    
    for( Location l : mDestinations ) {
      Logger.i( TAG, "Going to: " + l.getPosition().getLatitude() + ", " + l.getPosition().getLongitude() );
    }
    
    mRouteDirector = mEngine.createRouteDirector( mDestinations.getRawList(), prefs, expedited, null );
    
    if( mRouteDirector == null ) {
      Logger.e( TAG, "Failed to create route" );
    } else {
      registerAsRouteListener();
    }
    
    return mRouteDirector != null;
    
    }
  }
  
  private void updateMapDestinations() {
    if( mShowActiveRouteDests ) {
      mMapController.setDestinations( mActiveRouteDests );
    } else {
      mMapController.setDestinations( mDestinations );
    }
  }
  
  /**
   * Draws everything only when mViewRect is unset, which is on first attachment or after clear().
   */
  private void initMapView() {
    if( mViewRect == null ) {
      updateMapViewRect();
      updateMapDestinations();
      updateMapRoutes();
    }
  }
  
  public GeographicRect getViewRect() {
    return mViewRect;
  }
  
  
  /**
   * Detour state set by grabDetourRouteStart: where the detour calculation started, the guided
   * route's path from that point, and the bounds of where new paths differ from it.
   * updateMapViewRect frames those bounds in place of its usual ones.
   */
  GeographicRect mDetourDifferenceRect;
  GeographicCoord mDetourRouteStart;
  List< GeographicCoord > mDetourOriginalPathPoints;
  
  /**
   * Frames the detour difference alone when one exists. Otherwise it covers the GPS position, the
   * shown active-route destinations, the requested destinations and the route rectangles of the
   * presets the view lists. The view is notified only when one of the four bounds changed.
   */
  public void updateMapViewRect() {
    

    if( mView != null ) {
      GeographicRect viewRect = new GeographicRect();
      if( mDetourDifferenceRect != null ) {
        viewRect = mDetourDifferenceRect;
      } else {
        LocationProvider loc_provider = mEngine.getLocationProvider();
       
        if( loc_provider != null ) { 
          GPSLocation cur_gps_location = loc_provider.getLocation();
          viewRect.expandToIncludeCoord( cur_gps_location.getPosition() );
          cur_gps_location.release();
        }
        
        if( mShowActiveRouteDests && mActiveRouteDests != null ) {
          for( Location l : mActiveRouteDests ) {
            viewRect.expandToIncludeCoord( l.getPosition() );
          }
        }
        
        if( mDestinations != null ) {
          for( Location l : mDestinations ) {
            viewRect.expandToIncludeCoord( l.getPosition() );
          }
        }
        
        final EnumSet< RouteOptType > preSet = mView.getRectPresets();
        for( RouteCalculationData d : mPresetInfo ) {
          if( d != null && d.mRouteRect != null && preSet.contains( d.mRouteType ) ) {
            viewRect.expandToIncludeRect( d.mRouteRect );
          }
        }
      }
      
      if( mViewRect == null ||
          mViewRect.getLatMax() != viewRect.getLatMax() ||
          mViewRect.getLatMin() != viewRect.getLatMin() ||
          mViewRect.getLongMax() != viewRect.getLongMax() ||
          mViewRect.getLongMin() != viewRect.getLongMin() )
      {
        mViewRect = viewRect;
        mView.notifyRouteCalcRectChange( mViewRect );
        
      }
    }
    
    
  }
  
  /**
   * Implemented by the screen that hosts the calculation. It supplies the map, the UI thread, the
   * warning and error intents, the options to calculate, draw and frame, and the default
   * preferences, and it receives change notifications.
   */
  public interface IRouteCalcView {
    void updateBackgroundPreset();
    void updateCurrentPreset();
    
    void notifyRouteCalcRectChange( GeographicRect rect );
    
    MapController getMapController();
    
    Intent getCalcWarningIntent( Activity activity, Routing.CalcWarning warning );
    Routing.CalcWarning getCalcWarningFromIntent( Intent data );
    Intent getCalcErrorIntent( Activity activity, Routing.CalcError error );
    
    void runOnUiThread( Runnable runnable );
    
    EnumSet< RouteOptType > getRectPresets();
    EnumSet< RouteOptType > getVisiblePresets();
    EnumSet< RouteOptType > getCalculatedPresets();
    
    RouteUserPreferences getDefaultRoutePreferences( SharedPreferences settings );
    
    IRouteCacheDownloadProgressUpdater getCacheDownloadProgressUpdater();
  }
  
  /**
   * Returns at most one message for the current option, checking for an error before any warning,
   * or null. When the current entry mirrors the guided route and its option is the guided route's,
   * the active director's registered calculation is checked before the handler's own director.
   * Each warning returned is recorded as shown, so repeated calls yield the next one. It locks
   * this object, not mCalculationLock.
   */
  public synchronized Intent getPendingMessageIntent( Activity sourceActivity ) {
    Intent rv;
    RouteCalculationData data = getPresetData( mCurRouteOpt );
    
    if( data.mResultIsCopyOf != null && mCurRouteOpt == mActiveRouteType ) {
      final RouteDirector routeDirector = mActiveGuidanceManager.getActive();
      try {
        rv = getCalcErrorIntent( routeDirector, true, data, sourceActivity );
        
        if( rv == null ) {
          rv = getWarningIntent( routeDirector, true, data, sourceActivity );
        }
        
        if( rv != null ) {
          return rv;
        }
      } finally {
        if( routeDirector != null ) {
          routeDirector.release();
        }
      }
    }
    
    rv = getCalcErrorIntent( mRouteDirector, false, data, sourceActivity );
    if( rv == null ) {
      rv = getWarningIntent( mRouteDirector, false, data, sourceActivity );
    }
    
    return rv;
  }
  
  /**
   * An error is offered once per entry: mErrorShown then blocks further errors and all warnings
   * for that entry until a new calculation resets it. A negative preset index makes it query the
   * registered calculation at index 0.
   */
  private Intent getCalcErrorIntent( final RouteDirector routeDirector, final boolean isActiveRoute, final RouteCalculationData data, final Activity sourceActivity ) {
    Intent intent = null;
    if( !data.mErrorShown ) {
      if( routeDirector != null ) {
        
        Routing.CalcError errorInfo;
        if( data.mPresetIdx < 0  ) {
          errorInfo = routeDirector.getCalcError( (short)0, Routing.CalcType.CALC_TYPE_REGISTERED );
        } else {
          errorInfo = routeDirector.getCalcError( data.mPresetIdx );
        }
        
        if( errorInfo != Routing.CalcError.CALC_ERROR_NOT_SET && mView != null ) {
          Logger.d( TAG, "Returning an error intent " + errorInfo.name() );
          
          intent = mView.getCalcErrorIntent( sourceActivity, errorInfo );
          
          data.mErrorShown = true;
        }
      }
    }
    return intent;
  }
  
  /**
   * Offers the first warning, in the set's iteration order, that is of one of the listed kinds and
   * not yet shown for this entry; other kinds are never offered. The warning is recorded as shown
   * before the view is asked for an intent, so without a view it is used up and null is returned.
   */
  private Intent getWarningIntent( final RouteDirector routeDirector, final boolean isActiveRoute, final RouteCalculationData data, final Activity sourceActivity ) {
    if( !data.mErrorShown ) {
      
      if( routeDirector != null ) {
        
        Routing.CalcWarning warnInfo = null;
        
        final Set< Routing.CalcWarning > newWarnings;
        if( isActiveRoute || data.mPresetIdx < 0 ) {
          newWarnings = routeDirector.getCalcWarnings( (short)0, Routing.CalcType.CALC_TYPE_REGISTERED );
        } else {
          newWarnings = routeDirector.getCalcWarnings( data.mPresetIdx );
        }
        newWarnings.removeAll( data.mShownWarnings );
        
        for( Routing.CalcWarning f : newWarnings ) {
          switch( f  ) {
          case CALC_WARNING_RESTRICTED_INT_DEST:
          case CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS:
          case CALC_WARNING_RESTRICTED_FINAL_DEST:
          case CALC_WARNING_PEDESTRIAN_INT_DEST:
          case CALC_WARNING_PEDESTRIAN_FINAL_DEST:
          case CALC_WARNING_OFF_ROAD_FINAL_DEST:
          case CALC_WARNING_OFF_ROAD_INT_DEST:
          case CALC_WARNING_GUIDANCE_CONTAINS_U_TURN:
          case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL:
          case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE:
          case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_FERRY:
          case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_UNSEALED:
            warnInfo = f;
            break;
            
          default:
            break;
          }
          
          if( warnInfo != null ) {
            break;
          }
        }
      
      if( warnInfo != null ) {
        
        // Show-once warnings are recorded on every entry, so switching to another option does not
        // raise them again.
        if( WARNINGS_SHOWS_ONCE_ACROSS_PRESETS.contains( warnInfo ) ) {
          for( RouteCalculationData d : mPresetInfo ) {
            if( d != null ) {
              d.mShownWarnings.add( warnInfo );
            }
          }
        } else {
          data.mShownWarnings.add( warnInfo );
        }
        
        if( mView == null ) {
          return null;
        }
        else {
          Intent calcWarningIntent = mView.getCalcWarningIntent( sourceActivity, warnInfo );
          Logger.i( TAG, "Warning passed " + warnInfo);
          return calcWarningIntent;
        }
      } 
      }
    } return null;
  }
      
  /**
   * Only a continue result records the warning carried back in the intent as dismissed: on every
   * entry for show-once warnings, otherwise on the current option's entry.
   */
  public void handleWarningResult( int resultCode, Intent data ) {
    if( resultCode == RESULT_NOTIFICATION_CONTINUE ) {
      if( mView != null ) {
        final Routing.CalcWarning warnInfo = mView.getCalcWarningFromIntent( data );
        if( warnInfo != null ) {
          if( WARNINGS_SHOWS_ONCE_ACROSS_PRESETS.contains( warnInfo ) ) {
            for( RouteCalculationData d : mPresetInfo ) {
              if( d != null ) {
                d.mDismissedWarnings.add( warnInfo );
              }
            }
          } else {
            final RouteCalculationData presetData = getPresetData( mCurRouteOpt );
            presetData.mDismissedWarnings.add( warnInfo );
          }
        }
      }
    }
  }
  
  /**
   * While the current option lacks its path, that preset is expedited and flagged important.
   * Otherwise the next preset is picked in this order: other presets' paths, the spare's path, the
   * current option's guidance, other presets' guidance, then the spare's guidance. Nothing happens
   * without a director.
   */
  private void updateExpeditedRoute() {
    
    if( mRouteDirector != null ) {
      RouteCalculationData currentRoute = getPresetData( mCurRouteOpt );
      // The spare is checked on its own because it carries the guided route's option. When that is
      // also the current option, the loops below skip it, since they pass over entries of the
      // current option.
      RouteCalculationData shadowed = mPresetInfo[ mPresetInfo.length - 1 ];
      
      if( !currentRoute.needsPathCompletion() ) {
        InteractivityMediator.getInstance().setImportantEMLTask( false );
        
        // check for other calculating routes

        for( RouteCalculationData d : mCalculatingPreset ) {
          if( d.mRouteType != mCurRouteOpt && d.needsPathCompletion() ) {
            expeditePreset( d.mPresetIdx );
            return;
          }
        }
        
        if( shadowed != null && shadowed.needsPathCompletion() ) {
          expeditePreset( shadowed.mPresetIdx );
          return;
        }

        if( currentRoute.needsGuidanceCompletion() ) {
          expeditePreset( currentRoute.mPresetIdx );
          return;
        }
        
        // check for other calculating routes
        
        for( RouteCalculationData d : mCalculatingPreset ) {
          if( d.mRouteType != mCurRouteOpt && d.needsGuidanceCompletion() ) {
            expeditePreset( d.mPresetIdx );
            return;
          }
        }
        
        if( shadowed != null && shadowed.needsGuidanceCompletion() ) {
          expeditePreset( shadowed.mPresetIdx );
          return;
        }
        
        Logger.i( TAG, "Completed all route calculations" );
      } else {
        InteractivityMediator.getInstance().setImportantEMLTask( true );
        expeditePreset( currentRoute.mPresetIdx );
      }
    }
  }
  
  private void expeditePreset( final short presetIdx ) {
    mRouteDirector.expeditePreset(presetIdx);
  }

  /**
   * Start and progress events are handled on the calling thread. Path, first-guidance and finish
   * events are posted to the UI thread and checked again there under the listener's monitor, so
   * events arriving after destroy are dropped.
   */
  class RouteRequestListener implements IRouteDirectorListener {
    
    private NativeAdapter mNativeListener;
    
    {
      mNativeListener = new NativeAdapter( this );
    }

    /**
     * Returns true once the listener is destroyed, and for every calculation type other than the
     * full one.
     */
    public boolean ignoreRouteMessage( Routing.CalcType calcType ) {
      boolean ignore = true;
      if( mNativeListener != null ) {
        if( calcType != Routing.CalcType.CALC_TYPE_FULL ) {
          Logger.i( TAG, "Ignoring route calc message for " + calcType + " : " + android.os.Process.myTid() );
        } else {
          ignore = false;
        }
      }
      
      return ignore;
    }

    /**
     * Resets the entry at presetIndex, keeping its warnings, and takes the director's result for
     * it; later events fill in the figures.
     */
    @Override
    synchronized public void onRouteCalcStart(Routing.CalcType calcType, short presetIndex) {
      if( !ignoreRouteMessage( calcType ) ) {
      
      Logger.i( TAG, "onRouteCalcStart: " + presetIndex + " : " + android.os.Process.myTid() );
      final RouteCalculationData data = mCalculatingPreset[ presetIndex ];
      data.clear( true );
      data.mPresetIdx = presetIndex;
      data.mRouteResult = mRouteDirector.getResult( presetIndex );
      }
    }
    
    @Override
    synchronized public void onRouteCalcProgress(Routing.CalcType calcType, short index, short percent) {
      if( !ignoreRouteMessage( calcType ) ) {
      
      Logger.i( TAG, "onRouteCalcProgress: " + percent + ", preset " + index + " : " + android.os.Process.myTid() );
      }
    }
    
    /**
     * When the path is ready without error, fills the entry's rectangle, totals and estimates,
     * marks the path complete, recomputes the detour difference when detouring, redraws and moves
     * the director on. A path that ends in error leaves the entry with its path incomplete and its
     * totals unknown.
     */
    @Override
    public void onPathReady(final Routing.CalcType calcType, final short presetIdx) {
      Logger.i( TAG, "onPathReady: " + presetIdx + " : " + android.os.Process.myTid() );
      
      if( mView != null ) {
        mView.runOnUiThread( new Runnable() {
          @Override
          public void run() {
            final long elapsedTime;
            // Holding the monitor keeps destroy from running between the ignore check and the
            // updates.
            synchronized( RouteRequestListener.this ) {
              
            if( ignoreRouteMessage( calcType ) ) {
              return;
            }
            
            Logger.d( TAG, "onPathReady UI run: " + presetIdx + " : " + android.os.Process.myTid() );
            
            elapsedTime = SystemClock.uptimeMillis() - mRouteStartTime;
            Logger.i( TAG, "Took " + elapsedTime + " ms to calculate path " + presetIdx );
            if( mRouteDirector.getCalcError( presetIdx ) == Routing.CalcError.CALC_ERROR_NOT_SET ) {
              RouteCalculationData data = mCalculatingPreset[ presetIdx ];
              
              final LegStatistics stats = data.mRouteResult.getStatistics().total;
              data.mRouteRect = stats.boundsRect;
              data.mPathDistance = stats.length;
              data.mPathETA = stats.travelTime;
              
              data.mPathComplete = true;
              
              if( RouteCalcHandler.this.isDetouring() ) {
                calcDetourDifferenceRect();
              }
              
              // The estimates array is replaced rather than updated, with one element per
              // destination in order.
              final List< DestinationEstimate > estimates = data.mRouteResult.calcDestinationEstimates();
              data.mDestinationEstimates = new TimeAndDistance[ estimates.size() ];
              int i = 0;
              for( DestinationEstimate de : estimates ) {
                data.mDestinationEstimates[ i++ ] = new TimeAndDistance( de.mTimeToDestination, de.mDistanceToDestination );
              }
              
              data.notifyListenersOfChange( true );
              
              updateExpeditedRoute();
            }
          }
          }
        } );
      }
    }
    /**
     * Refreshes the view's presets without recomputing the map routes or the rectangle.
     */
    @Override
    synchronized public void onFirstGuidanceReady(final Routing.CalcType calcType, final short presetIdx) {
      Logger.d( TAG, "onFirstGuidanceReady: " + presetIdx + " : " + android.os.Process.myTid() );
      
      if( mView != null ) {
        mView.runOnUiThread( new Runnable() {
          @Override
          public void run() {
            synchronized( RouteRequestListener.this ) {

            if( ignoreRouteMessage( calcType ) ) {
              return;
            }
            
            Logger.d( TAG, "onFirstGuidanceReady UI run: " + presetIdx + " : " + android.os.Process.myTid() );
            
            final long elapsedTime = SystemClock.uptimeMillis() - mRouteStartTime;
            Logger.i( TAG, "Took " + elapsedTime + " ms to complete first instructions " + presetIdx );
            RouteCalculationData data = mCalculatingPreset[ presetIdx ];
            data.notifyListenersOfChange( false );
            }
          }
        } );
      }
    }
    
    /**
     * Hands the finished result to the view's cache download updater, if there is one, and marks
     * the entry complete whether or not it failed. A failed entry keeps mPathDistance at
     * Long.MIN_VALUE, so doesCurrentHaveError reports it.
     */
    @Override
    public void onRouteCalcFinished(final Routing.CalcType calcType, final short presetIdx) {
      Logger.d( TAG, "onRouteCalcFinished: " + presetIdx + " : " + android.os.Process.myTid() );
      if( mView != null ) {
        mView.runOnUiThread( new Runnable() {
          @Override
          public void run() {
            synchronized( RouteRequestListener.this ) {
              if( ignoreRouteMessage( calcType ) ) {
                return;
              }
              
              Logger.d( TAG, "onRouteCalcFinished UI run: " + presetIdx + " : " + android.os.Process.myTid() );
              
              final IRouteCacheDownloadProgressUpdater progressUpdater
                = mView.getCacheDownloadProgressUpdater();
              if( progressUpdater != null ) {
                final RouteCalculationData data = mCalculatingPreset[ presetIdx ];
                progressUpdater.setRouteResult( data.mRouteType, data.mRouteResult );
                progressUpdater.start();
              }
              
              try {
                if( mRouteDirector.getCalcError(presetIdx) == Routing.CalcError.CALC_ERROR_NOT_SET ) {
                  final long elapsedTime = SystemClock.uptimeMillis() - mRouteStartTime;
                  Logger.i( TAG, "Took " + elapsedTime + " ms to complete guidance " + presetIdx );
                }
              } finally {
                
                // Done in finally, so the entry is marked complete and expediting moves on even if
                // querying the error throws.
                final RouteCalculationData data = mCalculatingPreset[ presetIdx ];
                data.mComplete = true;
                data.notifyListenersOfChange( false );
                updateExpeditedRoute();
              }
            }
          }
        } );
      }
    }

    @Override
    synchronized public NativeAdapter getNativeAdapter() {
      return mNativeListener;
    }
    
    /**
     * ignoreRouteMessage checks for the null adapter. Because this method is synchronized, it
     * waits for any UI callback that currently holds the monitor.
     */
    synchronized public void destroy() {
      
      mNativeListener.destroy();
      mNativeListener = null;
    }
  }
  
  private RouteRequestListener mRouteListener;
  
  public long getCurrentDistance() {
    return getPresetData( mCurRouteOpt ).mPathDistance;
  }
  
  public long getCurrentETA() {
    return getPresetData( mCurRouteOpt ).mPathETA;
  }
  
  public long getCurrentNextInstruction() {
    return getPresetData( mCurRouteOpt ).mNextInstruction;
  }
  
  public boolean isCurrentComplete() {
    return getPresetData( mCurRouteOpt ).mComplete;
  }
  
  /**
   * Only a finished calculation that never got a total distance counts; the Active entry's
   * distance comes from guidance instead.
   */
  public boolean doesCurrentHaveError() {
    final RouteCalculationData rcd = getPresetData( mCurRouteOpt );
    return rcd.mComplete && rcd.mPathDistance < 0;
  }
  
  /**
   * Returns -1 for an unsupported option, and Long.MIN_VALUE while that option's total is unknown.
   */
  public long getDistanceForType( RouteOptType type ) {
    final RouteCalculationData data = getPresetData( type );
    return data != null ? data.mPathDistance : -1;
  }
  
  public long getETAForType( RouteOptType type ) {
    final RouteCalculationData data = getPresetData( type );
    return data != null ? data.mPathETA : -1;
  }
  
  /**
   * Time and distance to one destination; -1 in both fields marks a destination already passed on
   * the guided route.
   */
  public static class TimeAndDistance {
    long mTime;
    long mDistance;
    
    TimeAndDistance() {
      
    }
    
    TimeAndDistance( long time, long distance ) {
      set( time, distance );
    }
    
    TimeAndDistance( TimeAndDistance other ) {
      mTime = other.mTime;
      mDistance = other.mDistance;
    }
    
    void set( long time, long distance ) {
      mTime = time;
      mDistance = distance;
    }
    
    public long getTime() {
      return mTime;
    }
    
    public long getDistance() {
      return mDistance;
    }
  }
  
  /**
   * Returns the entry's own array, not a copy, or null. For the Active entry its elements are
   * rewritten in place as guidance progresses.
   */
  public TimeAndDistance[] getDistancesAndTimes( RouteOptType type ) {
    final RouteCalculationData routeCalcData = getPresetData( type );
    
    return routeCalcData != null ? routeCalcData.mDestinationEstimates : null;
  }
  
  public interface IRouteCacheDownloadProgressUpdater {
    public void setRouteResult( RouteOptType routeType, RouteResult result );
    public void start();
  }
  
  /**
   * Takes the calculation lock and then the listener's monitor, so no UI callback is partway
   * through an update while the director reorders the destinations.
   */
  public boolean optimiseDestinations() {
    synchronized( mCalculationLock ) {
    if( mRouteListener != null ) {
      synchronized( mRouteListener ) {
        return tryOptimiseDestinations();
      }
    } else {
      return tryOptimiseDestinations();
    }
    }
  }
  
  /**
   * On success, the reordered calculation takes over: the spare is folded in and the director's
   * new destination order replaces mDestinations. A new listener then drops the old listener's
   * queued events, and the map and presets are redrawn. A director must exist.
   */
  private boolean tryOptimiseDestinations() {
    boolean result = true;
    Logger.i( TAG, "Optimising destinations : " + android.os.Process.myTid() );
    
    if( mRouteDirector.optimiseDestinations() ) {
      mRouteStartTime = SystemClock.uptimeMillis();
      Logger.i( TAG, "Optimising destinations success : " + android.os.Process.myTid() );

      mAllowActiveRouteShadow = false;
      
      // Folds the spare shadow entry into the preset of the active route's type and drops the
      // slot. copyResultsFrom retains the result, so destroying the spare entry afterwards leaves
      // the preset's reference intact; the preset's link to the spare entry is cut, so choosing
      // it activates its own result.
      if( mPresetInfo[ mPresetInfo.length - 1 ] != null ) {
        getPresetData( mActiveRouteType ).copyResultsFrom( mPresetInfo[ mPresetInfo.length - 1 ] );
        getPresetData( mActiveRouteType ).mResultIsCopyOf = null;
        mPresetInfo[ mPresetInfo.length - 1 ].destroy();
        mPresetInfo[ mPresetInfo.length - 1 ] = null;
      }

      mDestinations.clear();
      mDestinations.addAllNonRetained( mRouteDirector.getDestinations( true  ) );
      
      registerAsRouteListener();
      updateExpeditedRoute();
      updateMapDestinations();
      updateMapRoutes();
      updateMapViewRect();
      
      if( mView != null ) {
        mView.updateBackgroundPreset();
        mView.updateCurrentPreset();
      }
    } else {
      Logger.i( TAG, "Optimising destinations failed" );
      result = false;
    }
    
    return result;
  }
  
  /**
   * Records the current GPS position and the guided route's path from that point, and clears the
   * difference rectangle until a detour path arrives. The Active entry must hold a result, which
   * both exclusion starters check first.
   */
  private void grabDetourRouteStart() {
    GPSLocation loc = mEngine.getLocationProvider().getLocation();
    mDetourRouteStart = loc.getPosition();
    loc.release();
    mDetourOriginalPathPoints = getPresetData( RouteOptType.Active ).mRouteResult.getPathPoints( mDetourRouteStart );
    mDetourDifferenceRect = null;
  }
  
  public boolean isDetouring() {
    return mDetourRouteStart != null;
  }
  
  /**
   * Bounds where b leaves a: it walks forward and back from the ends while the points match,
   * widens each differing span by a point and includes both spans. For a = P,Q,R,S,T and b =
   * P,Q,X,S,T both walks stop at index 2, the spans become 1 to 3 and, because subList excludes
   * its end, Q,R and Q,X are covered. Identical lists, or one list extending the other, give an
   * empty rectangle; neither list may be empty.
   */
  static GeographicRect calcDifference( List< GeographicCoord > a, List< GeographicCoord > b ) {
    if( !a.get( 0 ).equals( b.get( 0 ) ) ) {
      Logger.w( TAG, "calculating the difference between paths that start at different places" );
    }
    
    if( !a.get( a.size() - 1 ).equals( b.get( b.size() - 1 ) ) ) {
      Logger.w( TAG, "calculating the difference between paths that end at different places" );
    }
    
    final ListIterator< GeographicCoord > aIFwd = a.listIterator();
    final ListIterator< GeographicCoord > bIFwd = b.listIterator();
    
    boolean diverges = false;
    while( aIFwd.hasNext() && bIFwd.hasNext() ) {
      if( !aIFwd.next().equals( bIFwd.next() ) ) {
        diverges = true;
        break;
      }
    }
    
    GeographicRect r = new GeographicRect();
    
    if( !diverges ) {
      Logger.e( TAG, "Trying to find the difference between identical path points lists" );
    } else {
      
      final ListIterator< GeographicCoord > aIBwd = a.listIterator( a.size() );
      final ListIterator< GeographicCoord > bIBwd = b.listIterator( b.size() );
      
      // walk back from the ends while both paths still match
      while( aIBwd.hasPrevious() && bIBwd.hasPrevious() && aIBwd.previous().equals( bIBwd.previous() ) );
      
      // After the forward walk, previousIndex is the first differing point; after the backward
      // walk, nextIndex is the last differing point.
      int firstIA = aIFwd.previousIndex();
      int lastIA = aIBwd.nextIndex();
      
      // Each span is widened by one point on each side and clamped to the list's bounds.
      firstIA = firstIA > 0 ? firstIA - 1 : 0;
      lastIA = lastIA < a.size() - 1 ? lastIA + 1 : a.size() - 1;
      
      int firstIB = bIFwd.previousIndex();
      int lastIB = bIBwd.nextIndex();
      
      firstIB = firstIB > 0 ? firstIB - 1 : 0;
      lastIB = lastIB < b.size() - 1 ? lastIB + 1 : b.size() - 1;
      
      Logger.i( TAG, "List-A difference from index " + firstIA + " to " + lastIA + " of " + a.size() );
      if( firstIA < lastIA ) {
        for( GeographicCoord p : a.subList( firstIA, lastIA ) ) {
          r.expandToIncludeCoord( p );
        }
      }
      
      Logger.i( TAG, "List-B difference from index " + firstIB + " to " + lastIB + " of " + b.size() );
      if( firstIB < lastIB ) {
        for( GeographicCoord p : b.subList( firstIB, lastIB ) ) {
          r.expandToIncludeCoord( p );
        }
      }
    }
    
    return r;
  }
  
  /**
   * Unites the difference rectangles of every valid calculating entry whose path is ready. The
   * result is reset to null when GeographicRect reports the union invalid, so updateMapViewRect
   * falls back to its usual bounds.
   */
  private void calcDetourDifferenceRect() {
    mDetourDifferenceRect = new GeographicRect();
    for( RouteCalculationData d : mCalculatingPreset ) {
      if( d.isValid() && d.mPathComplete ) {
        mDetourDifferenceRect.expandToIncludeRect( calcDifference( mDetourOriginalPathPoints, d.mRouteResult.getPathPoints( mDetourRouteStart ) ) );
      }
    }
    
    if( !mDetourDifferenceRect.isValid() ) {
      mDetourDifferenceRect = null;
    }
  }
  
  /**
   * Recalculates the guided route as a detour with an exclusion the guidance manager builds from
   * distance. The active director is cloned, the detour start captured, and only the guided
   * route's option is calculated, at preset index 0 in that option's entry. It returns false, with
   * everything cancelled, when there is no active result or the clone rejects the exclusion.
   */
  public boolean startCalculatingExclusion( long distance ) {
    synchronized( mCalculationLock ) {
    
    boolean started = false;
    
    Logger.i( TAG, "starting an exclusion for " + distance + "m : " + android.os.Process.myTid() );
    updateActiveRoute();
    
    if( getPresetData( RouteOptType.Active ).mRouteResult == null ) {
      Logger.i( TAG, "exclusion not added - active route invalid" );
      cancelAllRoutes( false );
    } else {
      
      // Cancelling must come before grabDetourRouteStart, because cancelAllRoutes wipes the detour
      // state.
      if( mRouteDirector != null ) {
        cancelAllRoutes( false );
      }
      
      final RouteDirector activeRouteDirector = mActiveGuidanceManager.getActive();
      mRouteDirector = activeRouteDirector.clone();
      activeRouteDirector.release();
      
      grabDetourRouteStart();
      
      mDestinations.clear();
      mDestinations.addAllNonRetained( mRouteDirector.getDestinations( true  ) );
      updateMapDestinations();
      
      mAllowActiveRouteShadow = false;
      
      final RouteExclusion exclusion = mActiveGuidanceManager.calculateDistanceExclusion( distance );
      try {

        mCalculatedOpts.clear();
        mCalculatedOpts.add( mActiveRouteType );
        
        mCalculatingPreset = new RouteCalculationData[ 1 ];
        RouteCalculationData preset = getPresetData( mActiveRouteType );
        preset.mErrorShown = false;
        preset.mPresetIdx = 0;
        mCalculatingPreset[ preset.mPresetIdx ] = preset;
        
        if( mRouteDirector.addExclusion( exclusion ) ) {
          mRouteStartTime = SystemClock.uptimeMillis();
          Logger.i( TAG, "exclusion added : " + android.os.Process.myTid() );
          
          registerAsRouteListener();
          
          if( mView != null ) {
            mView.updateBackgroundPreset();
            mView.updateCurrentPreset();
          }
          
          
          updateMapRoutes();
          updateMapViewRect();
          
          updateExpeditedRoute();
          
          started = true;
        } else {
          Logger.i( TAG, "exclusion not added" );
          cancelAllRoutes( false );
        }
        
      } finally {
        exclusion.release();
      }
    }
    
    return started;
    
    }
  }
  
  /**
   * Follows the same steps as startCalculatingExclusion, except that the clone excludes the
   * maneuver at maneuverIndex, so no exclusion object needs releasing.
   */
  public boolean startCalculatingManeuverExclusion( long maneuverIndex ) {
    synchronized( mCalculationLock ) {
    
    boolean started = false;
    
    Logger.i( TAG, "starting a exclusion for maneuver " + maneuverIndex + " : " + android.os.Process.myTid() );
    updateActiveRoute();
    
    if( getPresetData( RouteOptType.Active ).mRouteResult == null ) {
      Logger.i( TAG, "exclusion not added - active route invalid" );
      cancelAllRoutes( false );
    } else {
      
      if( mRouteDirector != null ) {
        cancelAllRoutes( false );
      }
      
      final RouteDirector activeRouteDirector = mActiveGuidanceManager.getActive();
      mRouteDirector = activeRouteDirector.clone();
      activeRouteDirector.release();
      
      grabDetourRouteStart();
      
      mDestinations.clear();
      mDestinations.addAllNonRetained( mRouteDirector.getDestinations( true  ) );
      updateMapDestinations();
      
      mAllowActiveRouteShadow = false;

      mCalculatedOpts.clear();
      mCalculatedOpts.add( mActiveRouteType );
      
      mCalculatingPreset = new RouteCalculationData[ 1 ];
      RouteCalculationData preset = getPresetData( mActiveRouteType );
      preset.mErrorShown = false;
      preset.mPresetIdx = 0;
      mCalculatingPreset[ preset.mPresetIdx ] = preset;
      
      if( mRouteDirector.addManeuverExclusion( maneuverIndex ) ) {
        mRouteStartTime = SystemClock.uptimeMillis();
        Logger.i( TAG, "exclusion added : " + android.os.Process.myTid() );
        
        registerAsRouteListener();
        
        if( mView != null ) {
          mView.updateBackgroundPreset();
          mView.updateCurrentPreset();
        }
        
        
        updateMapRoutes();
        updateMapViewRect();
        
        updateExpeditedRoute();
        
        started = true;
      } else {
        Logger.i( TAG, "exclusion not added" );
        cancelAllRoutes( false );
      }
    }
    
    return started;
    
    }
  }
  
  
  /**
   * Returns true while the handler holds a director, that is from a successful start until it is
   * cancelled or a preset is chosen.
   */
  public boolean startedOK() {
    return mRouteDirector != null;
  }
  
  /**
   * Returns the entry's result without an extra retain, unlike the destination getters.
   */
  public RouteResult getResult( RouteOptType routeOpt ) {
    final RouteCalculationData data = getPresetData( routeOpt );
    return data == null ? null : data.mRouteResult;
  }
  
  public IRouteCalcView getRouteCalcView() {
    return mView;
  }
  
  /**
   * Detaches the view and map controller. Route ids are forgotten rather than removed, and the
   * unset view rectangle makes the next setEngineAndView redraw everything.
   */
  public void clear() {
    synchronized( mCalculationLock ) {
      
    mView = null;
    mMapController = null;
    mViewRect = null;
    
    for( RouteCalculationData d : mPresetInfo ) {
      if( d != null ) {
        
        d.mRouteMapId = -1;
      }
    }
    
    }
  }
}
