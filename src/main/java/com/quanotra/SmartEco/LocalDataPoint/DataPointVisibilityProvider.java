/*
 * Interface through which providers ask whether deals and data points, by category list or by
 * point, are shown, and subscribe to visibility changes.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import java.util.List;

public interface DataPointVisibilityProvider {
  interface OnChangeListener {
    void onDataPointVisibilityChange();
  }

  boolean areDealsVisible();

  boolean isDataPointVisible(List<Integer> dbCategory);

  boolean isDataPointVisible(SearchDataPoint point);

  void addChangeListener(OnChangeListener listener);

  void removeChangeListener(OnChangeListener listener);
}
