/*
 * Gas settings read by the provider (enabled and disabled brand names, fuel type, sort order),
 * plus listener registration with one callback for each of these four settings.
 */
package com.quanotra.SmartEco.LocalDataPoint;

/**
 * API to retrieve gas related settings.
 */
public interface GasSettingsProvider {
  interface OnChangeListener {
    void onFuelTypeChange();

    void onSortOrderChange();

    void onEnabledBrandListChange();

    void onDisabledBrandListChange();
  }

  String[] getEnabledBrandList();

  String[] getDisabledBrandList();

  String getFuelType();

  String getSortOrder();

  void addOnChangeListener(OnChangeListener listener);

  void removeOnChangeListener(OnChangeListener listener);
}
