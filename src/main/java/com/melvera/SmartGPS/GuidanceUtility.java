/*
 * Maps navigation guidance instructions to drawable icons and display text, formats distances, and
 * builds route preferences from stored settings. Each turn icon table holds two drawable IDs
 * indexed by TurnIconGroup ordinal, so getInstructionTurnIcon first picks a table from the
 * instruction type and direction and then picks an entry by icon size. The text helpers fall back
 * to a localized string or to the unrounded value when their input does not fit.
 * getRouteUserPreferences combines string resources and SharedPreferences into a new
 * RouteUserPreferences on every call; the icon tables are the only shared state and are only read.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.UnitFormat;

/**
 * Holds only static members, and no code in this class writes to the icon tables after they are
 * initialized.
 */
public final class GuidanceUtility {
  private final static String LOG_TAG = "GuidanceUtility";

  /**
   * The order matters: SMALL is ordinal 0 and LARGE is ordinal 1, matching the small-then-big
   * layout of every icon table, so reordering these constants swaps the sizes and adding a third
   * one makes lookups throw ArrayIndexOutOfBoundsException.
   */
  public static enum TurnIconGroup {
    SMALL, LARGE
  }

  /* Turn icons indexed by TurnIconGroup ordinal: small, big. */
  private static int[] turnIconsStraight = { R.drawable.adp_guidanceutility_straightsmall_icon,
      R.drawable.adp_guidanceutility_straightbig_icon };
  private static int[] turnIconsCircleleft = { R.drawable.adp_guidanceutility_circleleftsmall_icon,
      R.drawable.adp_guidanceutility_circleleftbig_icon };
  private static int[] turnIconsCircleright = { R.drawable.adp_guidanceutility_circlerightsmall_icon,
      R.drawable.adp_guidanceutility_circlerightbig_icon };
  private static int[] turnIconsExitleft = { R.drawable.adp_guidanceutility_exitleftsmall_icon,
      R.drawable.adp_guidanceutility_exitleftbig_icon };
  private static int[] turnIconsExitoffrdleft = { R.drawable.adp_guidanceutility_exittoforwardleftsmall_icon,
      R.drawable.adp_guidanceutility_exittoforwardleftbig_icon };
  private static int[] turnIconsExitoffrdright = { R.drawable.adp_guidanceutility_exittoforwardrightsmall_icon,
      R.drawable.adp_guidanceutility_exittoforwardrightbig_icon };
  private static int[] turnIconsExitright = { R.drawable.adp_guidanceutility_exitrightsmall_icon,
      R.drawable.adp_guidanceutility_exitrightbig_icon };
  /**
   * All six destination and waypoint tables point at the same circle-center drawables, so left,
   * right and center arrivals look the same; keeping them as separate tables lets each lookup
   * branch below follow the same pattern.
   */
  private static int[] turnIconsFinaldestination = { R.drawable.adp_guidanceutility_circlecentersmall_icon,
      R.drawable.adp_guidanceutility_circlecenterbig_icon };
  private static int[] turnIconsFinaldestinationleft = { R.drawable.adp_guidanceutility_circlecentersmall_icon,
      R.drawable.adp_guidanceutility_circlecenterbig_icon };
  private static int[] turnIconsFinaldestinationright = { R.drawable.adp_guidanceutility_circlecentersmall_icon,
      R.drawable.adp_guidanceutility_circlecenterbig_icon };

  private static int[] turnIconsHardleft = { R.drawable.adp_guidanceutility_hardleftsmall_icon,
      R.drawable.adp_guidanceutility_hardleftbig_icon };
  private static int[] turnIconsHardright = { R.drawable.adp_guidanceutility_hardrightsmall_icon,
      R.drawable.adp_guidanceutility_hardrightbig_icon };
  private static int[] turnIconsIntermediatedestination = { R.drawable.adp_guidanceutility_circlecentersmall_icon,
      R.drawable.adp_guidanceutility_circlecenterbig_icon };
  private static int[] turnIconsIntermediatedestinationleft = { R.drawable.adp_guidanceutility_circlecentersmall_icon,
      R.drawable.adp_guidanceutility_circlecenterbig_icon };
  private static int[] turnIconsIntermediatedestinationright = { R.drawable.adp_guidanceutility_circlecentersmall_icon,
      R.drawable.adp_guidanceutility_circlecenterbig_icon };

  private static int[] turnIconsLeftturn = { R.drawable.adp_guidanceutility_leftturnsmall_icon,
      R.drawable.adp_guidanceutility_leftturnbig_icon };
  private static int[] turnIconsMergeleft = { R.drawable.adp_guidanceutility_mergeleftsmall_icon,
      R.drawable.adp_guidanceutility_mergeleftbig_icon };
  private static int[] turnIconsMergeright = { R.drawable.adp_guidanceutility_mergerightsmall_icon,
      R.drawable.adp_guidanceutility_mergerightbig_icon };
  private static int[] turnIconsProceedrd = { R.drawable.adp_guidanceutility_proceedroadsmall_icon,
      R.drawable.adp_guidanceutility_proceedroadbig_icon };
  private static int[] turnIconsRightturn = { R.drawable.adp_guidanceutility_rightturnsmall_icon,
      R.drawable.adp_guidanceutility_rightturnbig_icon };
  private static int[] turnIconsUturnleft = { R.drawable.adp_guidanceutility_uturnleftsmall_icon,
      R.drawable.adp_guidanceutility_uturnleftbig_icon };
  private static int[] turnIconsUturnright = { R.drawable.adp_guidanceutility_uturnrightsmall_icon,
      R.drawable.adp_guidanceutility_uturnrightbig_icon };
  private static int[] turnIconsVeerleft = { R.drawable.adp_guidanceutility_veerleftsmall_icon,
      R.drawable.adp_guidanceutility_veerleftbig_icon };
  private static int[] turnIconsVeerright = { R.drawable.adp_guidanceutility_veerrightsmall_icon,
      R.drawable.adp_guidanceutility_veerrightbig_icon };

  /**
   * Pulls the type and direction out of the instruction and delegates to the overload below, so
   * both entry points return identical icons for the same instruction.
   */
  public static int getInstructionTurnIcon(GuidanceInstruction instruction, TurnIconGroup turnIconGroup) {
    GuidanceInstruction.Type instructionType = instruction.getType();
    GuidanceInstruction.Direction instructionDirection = instruction.getDirection();
    return getInstructionTurnIcon(instructionType, instructionDirection, turnIconGroup);
  }

  /**
   * Starts from the launcher icon and returns it whenever no branch matches: an unlisted type, or
   * a listed type whose direction has no entry, such as TYPE_TURN with DIRECTION_CENTER. Example:
   * TYPE_HARD_TURN, DIRECTION_RIGHT, LARGE reads turnIconsHardright[1], the big hard-right
   * drawable. turnIconGroup is only dereferenced inside a matching branch.
   */
  public static int getInstructionTurnIcon(GuidanceInstruction.Type instructionType,
      GuidanceInstruction.Direction instructionDirection, TurnIconGroup turnIconGroup) {

    int iconID = R.drawable.adp_global_launcher_icon;

    // STRAIGHT and PROCEED_TO_ROAD are the only types that ignore the direction.
    if (instructionType == GuidanceInstruction.Type.TYPE_STRAIGHT) {
      iconID = turnIconsStraight[turnIconGroup.ordinal()];
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_SLIGHT_TURN) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsVeerleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsVeerright[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_TURN) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsLeftturn[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsRightturn[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_HARD_TURN) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsHardleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsHardright[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_U_TURN) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsUturnleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsUturnright[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_MERGE) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsMergeleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsMergeright[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_EXIT) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsExitleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsExitright[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_ROUNDABOUT) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsCircleleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsCircleright[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_PROCEED_TO_ROAD) {
      iconID = turnIconsProceedrd[turnIconGroup.ordinal()];
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_EXIT_TO_OFFROAD) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsExitoffrdleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsExitoffrdright[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_WAYPOINT) {
      // Waypoint and destination are the only types with a DIRECTION_CENTER case; every other
      // direction-dependent type handles only left and right.
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsIntermediatedestinationleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsIntermediatedestinationright[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_CENTER) {
        iconID = turnIconsIntermediatedestination[turnIconGroup.ordinal()];
      }
    }
    else if (instructionType == GuidanceInstruction.Type.TYPE_DESTINATION) {
      if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
        iconID = turnIconsFinaldestinationleft[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
        iconID = turnIconsFinaldestinationright[turnIconGroup.ordinal()];
      }
      else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_CENTER) {
        iconID = turnIconsFinaldestination[turnIconGroup.ordinal()];
      }
    }
    return iconID;
  }

  /**
   * Get the instruction string.
   * 
   * @param context
   *          context used to look up the fallback string
   * @param instruction
   *          the instruction to retrieve the string from
   * @return the instruction string, or the unnamed road text if it is empty
   */
  public static String getInstructionString(Context context, GuidanceInstruction instruction) {
    // Only an exactly empty string triggers the fallback, so a string made only of spaces is
    // returned unchanged.
    String result = instruction.getInstructionString();
    if (result.isEmpty() == true) {
      result = context.getString(R.string.ID_NAVIGATION_UNNAMED_ROAD);
    }

    return result;
  }

  /*
   * Method to format string for distance value.
   */
  public static String getDistanceText(long value) {
    /* Get the value and measure name. */
    String result = UnitFormat.stringForDistanceValue(value);
    // The unit is derived from the same raw value as the number, so the two strings always
    // describe the same scale.
    final String unit = UnitFormat.stringForDistanceUnit(value);

    /*
     * Only round when it is >= 10km.
     */
    try {
      // Float.valueOf expects a dot decimal separator; if the formatted text cannot be parsed, the
      // exception is swallowed and the formatted text is returned without rounding.
      float v = Float.valueOf(result);
      // Rounds only kilometre values of 10 or more. Example: "12.6" with unit "km" becomes "13",
      // because Math.round on a float returns an int and so drops the decimal; "9.4" km, or "12.6"
      // in any other unit, is returned as formatted.
      if (unit.equals("km") == true && v >= 10) {
        result = String.valueOf(Math.round(v)); // round to nearest
      }
    }
    catch (NumberFormatException e) {

    }
    return result;
  }

  /**
   * Uses the same unit call as getDistanceText, so a label built from both methods for one value
   * stays consistent.
   */
  public static String getDistanceUnit(long value) {
    return UnitFormat.stringForDistanceUnit(value);
  }

  /**
   * Creates route user preferences from shared persistent user preferences.
   * 
   * @param prefs
   *          shared persistent user preferences
   * @param context
   *          context used to read resources
   * @return route user preferences based on shared persistent user preferences
   */
  public static RouteUserPreferences getRouteUserPreferences(final SharedPreferences prefs, final Context context) {
    // A fresh object is built on each call and the caller owns it.
    RouteUserPreferences newPrefs = new RouteUserPreferences();

    /* Add landmark guidance POI brands */
    int id = context.getResources().getIdentifier("ID_LANDMARK_GUIDANCE_POI_BRANDS", "string", context.getPackageName());
    // getIdentifier returns 0 when no resource by that name exists, so the brand list is optional
    // and is simply skipped if it is absent.
    if (id != 0) {
      String[] brands = context.getString(id).split(",");
      for (String brand : brands) {
        Integer value;
        try {
          // Each comma-separated entry is trimmed before parsing; entries that are not integers
          // become null and are skipped without logging.
          value = Integer.valueOf(brand.trim());
        }
        catch (NumberFormatException e) {
          value = null;
        }
        if (value != null) {
          // Brand IDs are stored negated in the same list that later receives enum ordinals, which
          // are zero or positive. Example: the resource "12, 40" adds -12 and -40.
          newPrefs.mLandmarkPOIs.add(Integer.valueOf(-value));
        }
      }
    }

    String[] types = context.getString(R.string.ID_LANDMARK_GUIDANCE_POI_TYPES).split(",");
    for (String type : types) {
      try {
        // valueOf needs the exact constant name, and entries are not trimmed, so " FOO" with a
        // leading space fails. An empty resource string splits into one empty entry, which also
        // fails. Each failure is logged and skipped rather than aborting the rest of the list.
        newPrefs.mLandmarkPOIs.add(RouteUserPreferences.LandmarkGuidancePOIType.valueOf(type).ordinal());
        Logger.d(LOG_TAG, "Added landmark guidance type " + type);
      }
      catch (IllegalArgumentException e) {
        Logger.e(LOG_TAG, "Illegal landmark guidance type " + type);
      }
    }

    // set the preference to allow with warn for ferries
    newPrefs.mRoadTypePrefs[RouteUserPreferences.RoadType.ROAD_TYPE_FERRY.ordinal()] = RouteUserPreferences.PrefType.PREF_TYPE_ALLOW_WARN;

    Resources res = context.getResources();
    // When the preference is unset, toll roads are allowed (default false), while unsealed roads
    // below are avoided by default (default true).
    newPrefs.mRoadTypePrefs[RouteUserPreferences.RoadType.ROAD_TYPE_TOLL.ordinal()] = prefs.getBoolean(
        res.getString(R.string.PREF_KEY_MINIMIZE_TOLLROADS), false) ? RouteUserPreferences.PrefType.PREF_TYPE_TRY_AVOID
        : RouteUserPreferences.PrefType.PREF_TYPE_ALLOW;
    newPrefs.mRoadTypePrefs[RouteUserPreferences.RoadType.ROAD_TYPE_UNSEALED.ordinal()] = prefs.getBoolean(
        res.getString(R.string.PREF_KEY_MINIMIZE_UNSEALED), true) ? RouteUserPreferences.PrefType.PREF_TYPE_TRY_AVOID
        : RouteUserPreferences.PrefType.PREF_TYPE_ALLOW;
    // U-turn avoidance defaults to off when the key is missing.
    newPrefs.mAvoidUTurns = prefs.getBoolean(res.getString(R.string.PREF_KEY_MINIMIZE_UTURNS), false);
    // The preset and the time-of-day restriction flag are fixed values, not read from preferences,
    // so user settings cannot change them here.
    newPrefs.mPreset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
    newPrefs.mUseTodRestrictions = true;

    return newPrefs;
  }
}
