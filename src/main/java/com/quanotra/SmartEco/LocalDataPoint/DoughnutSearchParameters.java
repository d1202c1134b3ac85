/*
 * Holds clamped linear settings that scale the doughnut search radii, viewing angle and
 * along-route detour distances with current speed. The constructor stores each setting's public
 * min, max and coefficient and builds a private interpolator from the same three values. Each calc
 * method reads the engine's most recent position and, when it is valid, feeds its speed (mSpeedMs)
 * into that interpolator; otherwise it returns a fixed fallback.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;

/**
 * Retrieve 'doughnut' and 'along route' search configuration.
 */
public final class DoughnutSearchParameters {
  public final float mInnerRadiusMin;
  public final float mInnerRadiusMax;
  public final float mInnerRadiusCoefficient;
  private final LinearInterpolator mInnerRadius;

  public final float mOuterRadiusMin;
  public final float mOuterRadiusMax;
  public final float mOuterRadiusCoefficient;
  private final LinearInterpolator mOuterRadius;

  public final float mAngleMin;
  public final float mAngleMax;
  public final float mAngleCoefficient;
  private final LinearInterpolator mAngle;


  public final float mStartDetourDistanceMin;
  public final float mStartDetourDistanceMax;
  public final float mStartDetourDistanceCoefficient;
  private final LinearInterpolator mStartDetourDistance;

  public final float mEndDetourDistanceMin;
  public final float mEndDetourDistanceMax;
  public final float mEndDetourDistanceCoefficient;
  private final LinearInterpolator mEndDetourDistance;

  private class LinearInterpolator {
    private final float mMin;
    private final float mMax;
    private final float mKoef;

    public LinearInterpolator(float min, float max, float koef) {
      mMin = min;
      mMax = max;
      mKoef = koef;
    }

    /**
     * Scales speed by the coefficient, then clamps to [min, max]: with min 100, max 1000 and
     * coefficient 10, speed 5 gives 50, raised to 100; speed 40 gives 400; speed 200 gives 2000,
     * capped at 1000.
     */
    float interpolate(float pos) {
      return Math.min(Math.max(mKoef * pos, mMin), mMax);
    }
  }

  public DoughnutSearchParameters(
      float innerMin, float innerMax, float innerKoef,
      float outerMin, float outerMax, float outerKoef,
      float angleMin, float angleMax, float angleKoef,
      float startDetourDistMin, float startDetourDistMax, float startDetourDistKoef,
      float endDetourDistMin, float endDetourDistMax, float endDetourDistKoef) {
    mInnerRadiusMin = innerMin;
    mInnerRadiusMax = innerMax;
    mInnerRadiusCoefficient = innerKoef;
    mInnerRadius = new LinearInterpolator(innerMin, innerMax, innerKoef);

    mOuterRadiusMin = outerMin;
    mOuterRadiusMax = outerMax;
    mOuterRadiusCoefficient = outerKoef;
    mOuterRadius = new LinearInterpolator(outerMin, outerMax, outerKoef);

    mAngleMin = angleMin;
    mAngleMax = angleMax;
    mAngleCoefficient = angleKoef;
    mAngle = new LinearInterpolator(angleMin, angleMax, angleKoef);

    mStartDetourDistanceMin = startDetourDistMin;
    mStartDetourDistanceMax = startDetourDistMax;
    mStartDetourDistanceCoefficient = startDetourDistKoef;
    mStartDetourDistance = new LinearInterpolator(
        startDetourDistMin, startDetourDistMax, startDetourDistKoef);

    mEndDetourDistanceMin = endDetourDistMin;
    mEndDetourDistanceMax = endDetourDistMax;
    mEndDetourDistanceCoefficient = endDetourDistKoef;
    mEndDetourDistance = new LinearInterpolator(
        endDetourDistMin, endDetourDistMax, endDetourDistKoef);
  }

  public float calcDoughnutOuterRadius(Engine engine) {
    return calc(engine, mOuterRadius, mOuterRadius.mMin);
  }

  public float calcDoughnutInnerRadius(Engine engine) {
    return calc(engine, mInnerRadius, mInnerRadius.mMin);
  }

  /**
   * Unlike the radii and detour distances, which fall back to their minimum, the angle falls back
   * to its maximum when no valid position exists.
   */
  public float calcDoughnutViewingAngle(Engine engine) {
    return calc(engine, mAngle, mAngle.mMax);
  }

  /**
   * The along-route minimum and maximum reuse the inner and outer radius settings, so changing
   * those also changes along-route search.
   */
  public float calcAlongRouteMinimumDistance(Engine engine) {
    return calcDoughnutInnerRadius(engine);
  }

  public float calcAlongRouteMaximumDistance(Engine engine) {
    return calcDoughnutOuterRadius(engine);
  }

  public float calcAlongRouteStartDetourDistance(Engine engine) {
    return calc(engine, mStartDetourDistance, mStartDetourDistance.mMin);
  }

  public float calcAlongRouteEndDetourDistance(Engine engine) {
    return calc(engine, mEndDetourDistance, mEndDetourDistance.mMin);
  }

  /**
   * defValue is returned when the most recent position is not valid, so the result then does not
   * depend on speed.
   */
  private float calc(Engine engine, LinearInterpolator interpolator, float defValue) {
    MovingPos pos = engine.getLocationProvider().getMostRecentPos();
    if (pos.isValid()) {
      return interpolator.interpolate(pos.mSpeedMs);
    }
    return defValue;
  }
}
