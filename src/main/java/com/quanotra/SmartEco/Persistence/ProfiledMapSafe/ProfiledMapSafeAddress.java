/*
 * Adapts a mapsafe Address to StorageAddress. Each getter and setter delegates to the wrapped
 * object between beginBlock and endBlock, and uses the operation's enum ordinal as the block
 * index. The transaction argument of the setters is not passed to the library.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import com.quarerex.mapsafe.api.Address;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageAddress;

class ProfiledMapSafeAddress extends ProfiledBase
	implements StorageAddress {

	static enum ProfiledOperation {
		getHouse,
		setHouse,
		getStreet,
		setStreet,
		getCity,
		setCity,
		getState,
		setState,
		getZip,
		setZip,
		getCountry,
		setCountry
	};

	/**
	 * Filled in declaration order, so the name at index i belongs to ordinal i. For example,
	 * getHouse is 0 and setCountry is 11 of 12. A new enum constant gets its name slot
	 * automatically.
	 */
	static final String[] mOperationNames = new String[ProfiledOperation.values().length];
	static {
		for (int i=0; i<mOperationNames.length; ++i)
			mOperationNames[i] = ProfiledOperation.values()[i].name();
	}

    /**
     * Lets callers pass the enum and keeps the int index in step with mOperationNames.
     */
    void beginBlock(ProfiledOperation operation) { beginBlock(operation.ordinal()); }

	final Address mWrappedObject;

	ProfiledMapSafeAddress(Address srcVal) {
		super(mOperationNames);
		mWrappedObject = srcVal;
	}

	@Override
	public String getHouse() {
		beginBlock(ProfiledOperation.getHouse);
		// The result is stored before endBlock so that the timed span covers only the library
		// call.
		String retVal = mWrappedObject.getHouse();
		endBlock();
		return retVal;
	}

	@Override
	public void setHouse(DataStore.Transaction transaction, String value) {
		beginBlock(ProfiledOperation.setHouse);
		// The value is forwarded as is, and the transaction is dropped here and in every other
		// setter.
		mWrappedObject.setHouse(value);
		endBlock();
	}

	@Override
	public String getStreet() {
		beginBlock(ProfiledOperation.getStreet);
		String retVal = mWrappedObject.getStreet();
		endBlock();
		return retVal;
	}

	@Override
	public void setStreet(DataStore.Transaction transaction, String value) {
		beginBlock(ProfiledOperation.setStreet);
		mWrappedObject.setStreet(value);
		endBlock();
	}

	@Override
	public String getCity() {
		beginBlock(ProfiledOperation.getCity);
		String retVal = mWrappedObject.getCity();
		endBlock();
		return retVal;
	}

	@Override
	public void setCity(DataStore.Transaction transaction, String value) {
		beginBlock(ProfiledOperation.setCity);
		mWrappedObject.setCity(value);
		endBlock();
	}

	@Override
	public String getState() {
		beginBlock(ProfiledOperation.getState);
		String retVal = mWrappedObject.getState();
		endBlock();
		return retVal;
	}

	@Override
	public void setState(DataStore.Transaction transaction, String value) {
		beginBlock(ProfiledOperation.setState);
		mWrappedObject.setState(value);
		endBlock();
	}

	@Override
	public String getZip() {
		beginBlock(ProfiledOperation.getZip);
		String retVal = mWrappedObject.getZip();
		endBlock();
		return retVal;
	}

	@Override
	public void setZip(DataStore.Transaction transaction, String value) {
		beginBlock(ProfiledOperation.setZip);
		mWrappedObject.setZip(value);
		endBlock();
	}

	@Override
	public String getCountry() {
		beginBlock(ProfiledOperation.getCountry);
		String retVal = mWrappedObject.getCountry();
		endBlock();
		return retVal;
	}

	@Override
	public void setCountry(DataStore.Transaction transaction, String value) {
		beginBlock(ProfiledOperation.setCountry);
		mWrappedObject.setCountry(value);
		endBlock();
	}
}
