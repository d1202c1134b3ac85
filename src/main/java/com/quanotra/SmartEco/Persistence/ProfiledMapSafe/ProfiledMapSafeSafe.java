/*
 * Wraps a Mapsafe Safe as a StorageSafe and times each delegated call under a fixed scope index
 * into INDEX_NAMES. Items passed in must be ProfiledMapSafeItem instances, because they are
 * unwrapped to the underlying Mapsafe Item before the call is forwarded. Item lists returned by
 * the safe are converted with wrapItem.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import com.quarerex.mapsafe.api.Item;
import com.quarerex.mapsafe.api.Safe;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;

import java.util.List;

class ProfiledMapSafeSafe extends ProfiledBase implements StorageSafe
{
	// Profiling scope indices into INDEX_NAMES.
	private static final int PROFILESCOPE_ADDITEM = 0;
	private static final int PROFILESCOPE_REMOVEITEM = 1;
	private static final int PROFILESCOPE_GETNAME = 2;
	private static final int PROFILESCOPE_GETITEMS = 3;
	private static final int PROFILESCOPE_GETDESCRIPTION = 4;
	private static final int PROFILESCOPE_SETNAME = 5;

	/**
	 * Positions must match the PROFILESCOPE constants, for example PROFILESCOPE_GETITEMS is 3 and
	 * INDEX_NAMES[3] is "getItems".
	 */
	private static String[] INDEX_NAMES = {"addItem",
		"removeItem",
		"getName",
		"getItems",
		"getDescription",
		"setName"};

	Safe	mWrappedObject;

	ProfiledMapSafeSafe(Safe srcVal)
	{
		super(INDEX_NAMES);
		mWrappedObject = srcVal;
	}

	public boolean addItem(DataStore.Transaction transaction, StorageItem item) 
	{
		// Throws ClassCastException for any other StorageItem implementation. The cast gives
		// access to the wrapped Item that Safe.addItem expects.
		ProfiledMapSafeItem immediate = (ProfiledMapSafeItem) item;

		boolean retVal;

		beginBlock(PROFILESCOPE_ADDITEM);
		retVal = mWrappedObject.addItem(immediate.mWrappedObject);
		endBlock();

		return retVal;	
	}

	public boolean removeItem(DataStore.Transaction transaction, StorageItem item) 
	{
		// Same unwrapping as addItem, so the item must come from this package's wrappers.
		ProfiledMapSafeItem immediate = (ProfiledMapSafeItem) item;
		boolean	retVal;

		beginBlock(PROFILESCOPE_REMOVEITEM);
		retVal = mWrappedObject.removeItem(immediate.mWrappedObject);
		endBlock();

		return retVal;	
	}

	public String getName() 
	{
		String retVal;

		beginBlock(PROFILESCOPE_GETNAME);
		retVal = mWrappedObject.getName();
		endBlock();

		return retVal;	
	}

	public List<StorageItem> getItems(DataStore.Transaction transaction, int limit, int offset) 
	{
		beginBlock(PROFILESCOPE_GETITEMS);
		List<Item> retVal = mWrappedObject.getItems(limit, offset);
		// The scope is closed before wrapItem runs, so only the Safe call is timed, not the list
		// conversion.
		endBlock();

		return wrapItem(retVal);
	}

	public String getDescription() 
	{
		String retVal;

		beginBlock(PROFILESCOPE_GETDESCRIPTION);
		retVal = mWrappedObject.getDescription();
		endBlock();

		return retVal;	
	}

	public void setName(DataStore.Transaction transaction, String name) 
	{
		beginBlock(PROFILESCOPE_SETNAME);
		mWrappedObject.setName(name);
		endBlock();
	}
}
