/*
 * Search provider for gas-price points whose constraints, brand filter and ordering come from a
 * GasSettingsProvider. Fuel-type and enabled-brand changes call setRelevantSettingsChanged. A
 * sort-order change only sets a flag, which the next updateList consumes to re-sort the list it
 * already holds. Each result set is filtered by brand, sorted with GasComparator and cut to 15
 * points.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads and provides data for Gas POI.
 */
public class GasDataPointProvider
    extends SearchDataPointProvider {
  private static final String SORT_PRICE_KEY = "Price";
  private static final String SORT_BRAND_KEY = "Brand";
  private static final String NON_BRANDED_NAME = "Other";
  protected final GasSettingsProvider mGasSettingsProvider;
  /**
   * The listener sets this flag and updateList clears it with getAndSet, so several sort-order
   * changes before the next update produce a single re-sort.
   */
  private final AtomicBoolean mSortOrderHasChanged =
      new AtomicBoolean(false);
  /**
   * Listener for updating GasBuddy when settings are changed.
   */
  private final GasSettingsProvider
      .OnChangeListener mGasSettingsProviderOnChangeListener =
      new GasSettingsProvider
          .OnChangeListener() {
        @Override
        public void onFuelTypeChange() {
          setRelevantSettingsChanged();
        }

        @Override
        public void onSortOrderChange() {
          mSortOrderHasChanged.set(true);
        }

        @Override
        public void onEnabledBrandListChange() {
          // set what changed and request update
          setRelevantSettingsChanged();
        }

        // The disabled brand list is read afresh in postProcessResultList for every result set, so
        // this change triggers nothing by itself.
        @Override
        public void onDisabledBrandListChange() {
          // don't care
        }
      };

  public GasDataPointProvider(
      Engine engine,
      DoughnutSearchParameters doughnutSearchParameters,
      GasSettingsProvider gasSettingsProvider,
      boolean useRouteSearch) {
    super(engine, doughnutSearchParameters, useRouteSearch);
    mGasSettingsProvider = gasSettingsProvider;
    mGasSettingsProvider.addOnChangeListener(
        mGasSettingsProviderOnChangeListener);
  }

  @Override
  public void destroy() {
    mGasSettingsProvider.removeOnChangeListener(
        mGasSettingsProviderOnChangeListener);
    super.destroy();
  }

  @Override
  protected MutableKeyValuePairs createConstraints() {
    MutableKeyValuePairs result = MutableKeyValuePairs.create();
    result.addValueForKey(
        "Gas prices", "provider");

    String fuelType = mGasSettingsProvider.getFuelType();
    if (fuelType != null) {
      // The values 'plus' and 'regular' are renamed to 'midgrade' and 'unleaded' for the
      // constraint. Any other value passes unchanged. A null fuel type adds no fuel_type key.
      if (fuelType.equalsIgnoreCase("plus")) {
        fuelType = "midgrade";
      } else if (fuelType.equalsIgnoreCase("regular")) {
        fuelType = "unleaded";
      }

      result.addValueForKey(fuelType, "fuel_type");
    }

    return result;
  }

  @Override
  public LocalDataPointManager.ListChangeType updateList(
      LocalDataPointManager.LocalDataPointList list) {
    LocalDataPointManager.ListChangeType res = super.updateList(list);

    // The re-sort runs after the base update, so it also orders the points that update produced.
    // It reports LIST_CHANGED even when the base result was NO_CHANGE.
    if (mSortOrderHasChanged.getAndSet(false)) {
      // sort order has been changed, loop through current list and
      // reorder it
      SmartList<SearchDataPoint> castList =
          new SmartList<>();
      try {
        // Points are first copied to a typed list for GasComparator, and list is cleared only
        // after the copy. castList is released in finally even if sorting throws.
        for (LocalDataPointManager.LocalDataPoint pt : list) {
          castList.add((SearchDataPoint) pt);
        }
        list.clear();
        castList.sort(new GasComparator(mGasSettingsProvider));
        list.addAll(castList);
      } finally {
        castList.release();
      }
      res = LocalDataPointManager.ListChangeType.LIST_CHANGED;
    }
    return res;
  }

  @Override
  protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> list) {
    // The current list is emptied rather than filtered by the current settings.
    list.clear();
  }

  @Override
  protected void postProcessResultList(
      SearchResultList in, SmartList<SearchDataPoint> out) {
    String[] checkedBrands = mGasSettingsProvider.getEnabledBrandList();
    String[] uncheckedBrands = mGasSettingsProvider.getDisabledBrandList();
    // 'Other' in the enabled list lets through brands that appear in neither list.
    boolean allowOther = false;
    for (String str : checkedBrands) {
      if (NON_BRANDED_NAME.equalsIgnoreCase(str.trim())) {
        allowOther = true;
        break;
      }
    }
    for (int i = 0; i < in.getResultCount(); ++i) {
      SearchResult res = in.getResultItem(i);
      SearchDataPoint pnt;

      try {
        pnt = new SearchDataPoint(res, LocalDataPointManager.PointType.GASBUDDY);
      } finally {
        res.release();
      }
      String brand = pnt.getBrandName().trim();

      boolean allow = false;
      for (String item : checkedBrands) {
        if (brand.equalsIgnoreCase(item.trim())) {
          allow = true;
          break;
        }
      }
      boolean ignore = false;
      for (String item : uncheckedBrands) {
        if (brand.equalsIgnoreCase(item.trim())) {
          ignore = true;
          break;
        }
      }
      // With enabled {A, Other} and disabled {B}, A is kept, B is dropped and an unlisted C is
      // kept. Without Other, only A passes. A brand in both lists is kept because allow wins.
      if (allow || (!ignore && allowOther)) {
        out.add(pnt);
      }
      pnt.release();
    }
    out.sort(new GasComparator(mGasSettingsProvider));
    if (out.size() > 15) {
      out.subList(15, out.size()).clear();
    }
  }

  /**
   * Sorts the input list
   */
  private final static class GasComparator
      implements Comparator<SearchDataPoint> {
    /**
     * Both flags stay false when the sort order is null or is neither 'Price' nor 'Brand', and
     * compare then orders by distance alone.
     */
    private boolean mPriceFirst;
    private boolean mBrandFirst;
    private HashMap<String, Integer> mBrandWeight =
        new HashMap<String, Integer>();
    /**
     * Weight for brands missing from the map. It equals the weight of 'Other' when that is listed,
     * and is 0 otherwise, which puts unknown brands below every listed brand.
     */
    private int mNonBrandedWeight;

    public GasComparator(
        GasSettingsProvider gasSettingsProvider) {
      if (gasSettingsProvider != null) {
        final String key = gasSettingsProvider.getSortOrder();
        if (key != null) {
          mPriceFirst = key.equalsIgnoreCase(SORT_PRICE_KEY);
          mBrandFirst = key.equalsIgnoreCase(SORT_BRAND_KEY);
        }
        // earlier entries in the enabled list weigh more
        String[] brands = gasSettingsProvider.getEnabledBrandList();
        for (int i = 0; i < brands.length; ++i) {
          String brand = brands[i].trim();
          mBrandWeight.put(brand.toUpperCase(), brands.length - i);
          if (brand.equalsIgnoreCase(NON_BRANDED_NAME)) {
            mNonBrandedWeight = brands.length - i;
          }
        }
      }
    }

    /**
     * Sort by priority parameter
     */
    @Override
    public int compare(SearchDataPoint pnt1, SearchDataPoint pnt2) {
      long dist1 = pnt1.getDistance();
      long dist2 = pnt2.getDistance();

      // Signum keeps the result in -1..1, so a large distance difference is not truncated by the
      // int cast, and nearer points sort first.
      int distRes = (int) Math.signum(dist1 - dist2);
      int res = distRes;
      if (mPriceFirst || mBrandFirst) {
        float price1 = pnt1.getPrice();
        float price2 = pnt2.getPrice();
        String brand1 = pnt1.getBrandName().trim().toUpperCase();
        String brand2 = pnt2.getBrandName().trim().toUpperCase();
        Integer brandKey1 = mBrandWeight.get(brand1);
        if (brandKey1 == null) {
          brandKey1 = mNonBrandedWeight;
        }
        Integer brandKey2 = mBrandWeight.get(brand2);
        if (brandKey2 == null) {
          brandKey2 = mNonBrandedWeight;
        }

        int priceRes = (int) Math.signum(price1 - price2);
        // The brand operands are reversed, so the heavier brand (earlier in the enabled list)
        // sorts first. priceRes puts the cheaper price first.
        int brandRes = (int) Math.signum(brandKey2 - brandKey1);

        // Price order compares cheaper first, then heavier brand, then nearer. Brand order swaps
        // the first two keys, so with equal prices, brand A (weight 3) precedes B (weight 2)
        // whatever their distances.
        if (mPriceFirst) {
          if (priceRes == 0) {
            if (brandRes != 0) {
              res = brandRes;
            } else {
              res = distRes;
            }
          } else {
            res = priceRes;
          }
        } else if (mBrandFirst) {
          if (brandRes == 0) {
            if (priceRes != 0) {
              res = priceRes;
            } else {
              res = distRes;
            }
          } else {
            res = brandRes;
          }
        } else {
          res = 0;
        }
      }
      return res;
    }
  }
}
