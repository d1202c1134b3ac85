/*
 * Holds the six address fields as plain in-memory strings; every setter ignores its transaction
 * argument and assigns directly, so values change at once and are not tied to any DataStore
 * commit.
 */
package com.quanotra.SmartEco.Persistence;

public class BackingAddressMemory extends BackingAddress {
    /**
     * Fields start as null, which BackingAddress treats as an absent component: it is skipped when
     * filling a container and written as a false flag to a stream.
     */
    String mHouseNumber;
    String mStreet;
    String mCity;
    String mZip;
    String mState;
    String mCountry;

    String getHouseNumber() {
        return mHouseNumber;
    }

    void setHouseNumber(DataStore.Transaction t, String value) {
        mHouseNumber = value;
    }

    String getStreet() {
        return mStreet;
    }

    void setStreet(DataStore.Transaction t, String value) {
        mStreet = value;
    }

    String getCity() {
        return mCity;
    }

    void setCity(DataStore.Transaction t, String value) {
        mCity = value;
    }

    String getState() {
        return mState;
    }

    void setState(DataStore.Transaction t, String value) {
        mState = value;
    }

    String getZip() {
        return mZip;
    }

    void setZip(DataStore.Transaction t, String value) {
        mZip = value;
    }

    String getCountry() {
        return mCountry;
    }

    void setCountry(DataStore.Transaction t, String value) {
        mCountry = value;
    }
}
