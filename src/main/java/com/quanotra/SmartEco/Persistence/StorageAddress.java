/*
 * Read and write access to the parts of a stored postal address; every setter takes the
 * DataStore.Transaction the change belongs to, while getters need none.
 */
package com.quanotra.SmartEco.Persistence;

public interface StorageAddress {

    String getHouse();

    void setHouse(DataStore.Transaction transaction, String house);

    String getStreet();

    void setStreet(DataStore.Transaction transaction, String street);

    String getCity();

    void setCity(DataStore.Transaction transaction, String city);

    String getZip();

    void setZip(DataStore.Transaction transaction, String zip);

    String getState();

    void setState(DataStore.Transaction transaction, String state);

    String getCountry();

    void setCountry(DataStore.Transaction transaction, String country);

}
