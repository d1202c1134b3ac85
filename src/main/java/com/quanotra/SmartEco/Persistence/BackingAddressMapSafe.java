/*
 * Adapts a StorageAddress to the BackingAddress contract by forwarding each getter and setter,
 * passing the caller's transaction unchanged to every setter.
 */
package com.quanotra.SmartEco.Persistence;

public class BackingAddressMapSafe extends BackingAddress {
    /**
     * All reads and writes go to this wrapped object; the wrapper keeps no copy of its own.
     */
    final StorageAddress mWrappedObject;

    BackingAddressMapSafe(StorageAddress wrappedObject) {
        mWrappedObject = wrappedObject;
    }

    /**
     * The house number is stored under the wrapped object's house property.
     */
    String getHouseNumber() {
        return mWrappedObject.getHouse();
    }

    void setHouseNumber(DataStore.Transaction t, String houseNumber) {
        mWrappedObject.setHouse(t, houseNumber);
    }

    String getStreet() {
        return mWrappedObject.getStreet();
    }

    void setStreet(DataStore.Transaction t, String street) {
        mWrappedObject.setStreet(t, street);
    }

    String getCity() {
        return mWrappedObject.getCity();
    }

    void setCity(DataStore.Transaction t, String city) {
        mWrappedObject.setCity(t, city);
    }

    String getState() {
        return mWrappedObject.getState();
    }

    void setState(DataStore.Transaction t, String state) {
        mWrappedObject.setState(t, state);
    }

    String getZip() {
        return mWrappedObject.getZip();
    }

    void setZip(DataStore.Transaction t, String zip) {
        mWrappedObject.setZip(t, zip);
    }

    String getCountry() {
        return mWrappedObject.getCountry();
    }

    void setCountry(DataStore.Transaction t, String country) {
        mWrappedObject.setCountry(t, country);
    }
}
