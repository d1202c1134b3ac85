/*
 * An item's stored shape as WKT text, updated inside a transaction.
 */
package com.quanotra.SmartEco.Persistence;

public interface StorageGeometry {
    String getWkt();
    void setWkt(DataStore.Transaction transaction, String wkt);
}
