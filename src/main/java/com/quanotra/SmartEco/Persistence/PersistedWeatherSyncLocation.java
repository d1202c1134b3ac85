package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;

/** Class representing a persisted weather sync location, consisting of a city name
 *  and a position.
 */
public class PersistedWeatherSyncLocation extends LazyPersistedObject {

    /*
     * Members
     */
    private GeographicCoord mGeoPos;
    /**
     * mName and mGeoPos are written together by setLoadedData and setData, and read together by
     * loadFromBackingEntity.
     */
    private String mName;

    PersistedWeatherSyncLocation(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
        super(backingEntity, boundTransaction);
    }

    /**
     * Sets the loaded name and position without storing them.
     *
     * @param cityName The name to associate.
     * @param pos The position to associate.
     */
    protected void setLoadedData(String cityName, GeographicCoord pos) {
        // The values are only held in memory; nothing is written until storeToBackingEntity runs.
        mName = cityName;
        mGeoPos = pos;
        super.setLoadedData();
    }

    /*
     * Overrides of LazyPersistedObject.
     */
    @Override
    protected void storeToBackingEntity(DataStore.Transaction transaction) {
        getBackingEntity().setGeoCoord(transaction, mGeoPos);
        getBackingEntity().setDescription(transaction, mName);
    }

    @Override
    protected void loadFromBackingEntity(DataStore.Transaction transaction) {
        // The transaction is not used here; the values are read directly from the backing entity.
        mGeoPos = getBackingEntity().getGeoCoord();
        mName = getBackingEntity().getDescription();
    }

    @Override
    protected void deepLoad(DataStore.Transaction transaction) {
        // This object has no nested persisted objects, so a deep load equals a plain load.
        loadFromBackingEntity(transaction);
    }

    /** Gets the stored city name.
     * 
     * @return The stored city name.
     */
    public String getCityName() {
        lazyLoad();
        return mName;
    }

    public GeographicCoord getPosition() {
        lazyLoad();
        // The held instance itself is returned, not a copy.
        return mGeoPos;
    }

    private void setData(DataStore.Transaction transaction, String cityName, GeographicCoord pos, boolean isDefault) {
        mName = cityName;
        mGeoPos = pos;

        // super.setLoadedData() runs before anything is written, in the same order as
        // setLoadedData.
        super.setLoadedData();

        /*
         * Default location flag handling:
         * The ATTRIBUTE_NAME_DEFAULT string attribute is set to "true" if this object
         * is the default location, and cleared otherwise.
         */
        getBackingEntity().setSingularStringAttribute(transaction, ATTRIBUTE_NAME_DEFAULT, isDefault ? "true" : null);

        storeToBackingEntity(transaction);
    }

    /**
     * Associates a new name and position with this {@link PersistedWeatherSyncLocation} object.
     * 
     * @param transaction The transaction to participate.
     * @param cityName The name to associate.
     * @param pos The position to associate.
     */
    public void setData(DataStore.Transaction transaction, String cityName, GeographicCoord pos) {
        setData(transaction, cityName, pos, false);
    }

    /**
     * Associates a new name and position with this {@link PersistedWeatherSyncLocation} object and flags
     * it as default location.
     * @param transaction The transaction to participate.
     * @param cityName The name to associate.
     * @param pos The position to associate.
     */
    public void setDefaultData(DataStore.Transaction transaction, String cityName, GeographicCoord pos) {
        setData(transaction, cityName, pos, true);
    }

    /** Associates a new name and position with this {@link PersistedWeatherSyncLocation} object.
     * 
     * @deprecated Use #setData(DataStore.Transaction, String, GeographicCoord) instead.
     * 
     * @param cityName The name to associate.
     * @param pos The position to associate.
     */
    @Deprecated
    public void setData(String cityName, GeographicCoord pos) {

        DataStore.Transaction transaction = getOperationTransaction();
        try {
            // This path always clears the default flag.
            setData(transaction, cityName, pos, false);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

    /** The name of the entity attribute used to store default location flags.
     */
    public static final String ATTRIBUTE_NAME_DEFAULT = "isDefault";
}
