/*
 * Exposes one postal address of a stored item as a StorageAddress by reading and writing the
 * fields of a MapsafeWrapperAddress in place. Each setter passes its value through
 * CrossPlatformMapsafeStore.doNotAssignNull before storing it, then marks the parent item dirty
 * under the caller's transaction. The getters return the stored field with no conversion.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.quanotra.EML.PersistentStorage.MapsafeWrapperAddress;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageAddress;

class CrossPlatformMapsafeAddress implements StorageAddress
{
    /**
     * Parent item. Each setter calls its setDirty with the caller's transaction after changing a
     * field, because this object holds no transaction of its own.
     */
    final CrossPlatformMapsafeItem mItem;   // parent
    /**
     * Raw address record. The getters return its fields as stored, and the setters overwrite them
     * directly.
     */
    MapsafeWrapperAddress mAddress; // us

    CrossPlatformMapsafeAddress(CrossPlatformMapsafeItem item, MapsafeWrapperAddress address)
    {
        this.mItem = item;
        this.mAddress = address;
    }

    @Override
    public String getHouse()
    {
        return mAddress.mHouse;
    }

    @Override
    public void setHouse(DataStore.Transaction transaction, String house)
    {
        // The field is updated first and the parent is marked dirty second; every setter below
        // follows the same two steps.
        mAddress.mHouse = CrossPlatformMapsafeStore.doNotAssignNull(house);
        mItem.setDirty(transaction);
    }

    @Override
    public String getStreet()
    {
        return mAddress.mStreet;
    }

    @Override
    public void setStreet(DataStore.Transaction transaction, String street)
    {
        mAddress.mStreet = CrossPlatformMapsafeStore.doNotAssignNull(street);
        mItem.setDirty(transaction);
    }

    @Override
    public String getCity()
    {
        return mAddress.mCity;
    }

    @Override
    public void setCity(DataStore.Transaction transaction, String city)
    {
        mAddress.mCity = CrossPlatformMapsafeStore.doNotAssignNull(city);
        mItem.setDirty(transaction);
    }

    @Override
    public String getState()
    {
        return mAddress.mState;
    }

    @Override
    public void setState(DataStore.Transaction transaction, String state)
    {
        mAddress.mState = CrossPlatformMapsafeStore.doNotAssignNull(state);
        mItem.setDirty(transaction);
    }

    @Override
    public String getZip()
    {
        return mAddress.mZip;
    }

    @Override
    public void setZip(DataStore.Transaction transaction, String zip)
    {
        mAddress.mZip = CrossPlatformMapsafeStore.doNotAssignNull(zip);
        mItem.setDirty(transaction);
    }

    @Override
    public String getCountry()
    {
        return mAddress.mCountry;
    }

    @Override
    public void setCountry(DataStore.Transaction transaction, String country)
    {
        mAddress.mCountry = CrossPlatformMapsafeStore.doNotAssignNull(country);
        mItem.setDirty(transaction);
    }
}
