/*
 * Search provider for points constrained to the Foursquare provider and filtered by a shared
 * visibility provider. A visibility change calls setRelevantSettingsChanged. The current list is
 * pruned by the same visibility rule as new results. New results become points, are kept when
 * visible or when they carry a special while deals are visible, are ranked by special then
 * check-in count, are cut to 15, and are then reordered by special then distance.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.Comparator;

/**
 * Loads and provides data for Foursquare POI.
 */
public final class FoursquareDataPointProvider
    extends SearchDataPointProvider {
  private final DataPointVisibilityProvider mDataPointVisibilityProvider;

  private static final CompareSpecialChecking mCompareSpecialRating =
      new CompareSpecialChecking();

  private static final CompareSpecialDistance mCompareSpecialDistance =
      new CompareSpecialDistance();

  public FoursquareDataPointProvider(
      Engine engine,
      DoughnutSearchParameters doughnutSearchParameters,
      DataPointVisibilityProvider dataPointVisibilityProvider) {
    super(engine, doughnutSearchParameters, true);
    mDataPointVisibilityProvider = dataPointVisibilityProvider;

    dataPointVisibilityProvider
        .addChangeListener(new DataPointVisibilityProvider.OnChangeListener() {
          @Override
          public void onDataPointVisibilityChange() {
            setRelevantSettingsChanged();
          }
        });
  }

  @Override
  protected MutableKeyValuePairs createConstraints() {
    MutableKeyValuePairs result = MutableKeyValuePairs.create();
    result.addValueForKey("Foursquare", "provider");
    return result;
  }

  @Override
  protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> list) {
    // The index advances only when a point is kept, because removeAndRelease shifts the following
    // points down into slot i.
    for (int i = 0; i < list.size(); ) {
      SearchDataPoint pnt = (SearchDataPoint) list.getNonRetained(i);
      if (!mDataPointVisibilityProvider.isDataPointVisible(pnt)) {
        // hidden points stay only when they carry a visible deal
        if (!mDataPointVisibilityProvider.areDealsVisible() || !pnt.hasSpecial()) {
          list.removeAndRelease(i);
          continue;
        }
      }
      ++i;
    }
  }

  @Override
  protected void postProcessResultList(
      SearchResultList in, SmartList<SearchDataPoint> out) {
    for (int i = 0; i < in.getResultCount(); ++i) {
      SearchResult res = in.getResultItem(i);
      SearchDataPoint pnt;
      try {
        pnt = new SearchDataPoint(res, LocalDataPointManager.PointType.FOURSQUARE);
      } finally {
        res.release();
      }
      // A hidden point still passes when it has a special and deals are visible, the same rule
      // that filterCurrentList applies.
      if (mDataPointVisibilityProvider.isDataPointVisible(pnt) ||
          mDataPointVisibilityProvider.areDealsVisible() && pnt.hasSpecial()) {
        out.add(pnt);
      }
      pnt.release();
    }

    // Ranking by check-ins before cutting to 15 keeps the most checked-in points, with specials
    // first. The survivors are then re-sorted by distance.
    out.sort(mCompareSpecialRating);
    if (out.size() > 15) {
      out.subList(15, out.size()).clear();
    }
    out.sort(mCompareSpecialDistance);
  }

  private static class CompareSpecialDistance
      implements Comparator<SearchDataPoint> {
    @Override
    public int compare(SearchDataPoint pnt1, SearchDataPoint pnt2) {
      int result = (int) Math.signum(pnt1.getDistance() - pnt2.getDistance());

      // A point with a special sorts before one without, overriding distance: a special at 900 m
      // precedes a plain point at 100 m.
      if (pnt1.hasSpecial() != pnt2.hasSpecial()) {
        result = pnt2.hasSpecial() ? 1 : -1;
      }
      return result;
    }
  }

  private static class CompareSpecialChecking
      implements Comparator<SearchDataPoint> {
    @Override
    public int compare(SearchDataPoint pnt1, SearchDataPoint pnt2) {
      // The operands are reversed, so higher check-in counts sort first. Signum reduces the
      // difference to -1, 0 or 1.
      int result = (int) Math.signum(pnt2.getCheckinCount() - pnt1.getCheckinCount());

      if (pnt1.hasSpecial() != pnt2.hasSpecial()) {
        result = pnt2.hasSpecial() ? 1 : -1;
      }
      return result;
    }
  }
}
