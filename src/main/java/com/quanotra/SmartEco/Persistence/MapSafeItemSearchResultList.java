/*
 * Holds a list of item search results as local IDs in the mapsafe store. IDs come from an array, a
 * list or a cursor. A cursor is read lazily: rows are copied into mLocalIDs, and into
 * mFirstCharacters when a second column exists, only up to the highest position asked for so far.
 * Each accessor calls loadLocalIDs before it reads the arrays. getResultItem turns an ID into a
 * persisted wrapper through the backing store and the shared transaction. The reference count
 * decides when the cursor is closed and the store and transaction are dropped.
 */
package com.quanotra.SmartEco.Persistence;

import android.database.Cursor;

import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.Searching.JavaMergedSearchResult;
import com.quanotra.SmartEco.Util.Assert;

import java.util.List;
import java.util.Map;

/**
 * Implementation of ISearchResultList backed by local IDs of items in the mapsafe store.
 * 
 */
public class MapSafeItemSearchResultList implements ISearchResultList {

	/**
	 * Cleared by detachTransaction, so getResultItem needs a live store and transaction.
	 */
	private BackingStoreMapsafe         mBackingStore;
	private DataStore.Transaction       mTransaction;
	/**
	 * Sized to the full result count as soon as any init method runs; with a cursor, only the
	 * slots below the cursor position hold loaded IDs.
	 */
	private long []                     mLocalIDs;
	/**
	 * Stays null unless the cursor has more than one column, which is how getFirstCharacters
	 * signals that no names are available.
	 */
	private char []                     mFirstCharacters;
	/**
	 * Non-null only while unread rows remain; its position is the next array slot to fill, and
	 * null means every slot is loaded.
	 */
	private Cursor						mLocalIDCursor;
	private final ReferenceCount        mReferenceCount;

	//------------------------------------------------------------------------------------------
	
	MapSafeItemSearchResultList(BackingStoreMapsafe backingStore,
	                            DataStore.Transaction transaction) {
		mBackingStore = backingStore;
		mTransaction  = transaction;
		mReferenceCount      = new ReferenceCount();
	}
	
	//------------------------------------------------------------------------------------------
	
	private void closeCursor() {
		// Nulling the field marks the list as fully loaded, so later loads and lookups skip the
		// cursor.
		if (mLocalIDCursor != null) {
			mLocalIDCursor.close();
			mLocalIDCursor = null;
		}
	}
	
	//------------------------------------------------------------------------------------------

	private void processCursorPosition(int localIDsPos) {
		// Column 0 is the local ID and column 1 the name; the array index equals the cursor row.
		mLocalIDs[localIDsPos] = mLocalIDCursor.getLong(0);
		
		if (mFirstCharacters != null) {
			final String name = mLocalIDCursor.getString(1);
			// A null or empty name is stored as character 0, so every slot gets a value.
			mFirstCharacters[localIDsPos] = 
				((name == null) || (name.length() == 0)) ?
					((char) 0) : name.charAt(0);
		}
	}
	
	//------------------------------------------------------------------------------------------

	private void loadLocalIDs(int maxLocalIDsPos) {
		if (mLocalIDCursor != null) {
			do {
				final int currentLocalIDsPos = mLocalIDCursor.getPosition();

				// Stops without advancing, so the current row is still unread for the next call.
				// Example: cursor at 1 and maxLocalIDsPos 3 fills slots 1 to 3 and returns with
				// the cursor at 4.
				if (maxLocalIDsPos < currentLocalIDsPos) {
					return;
				}

				processCursorPosition(currentLocalIDsPos);
				
			} while (mLocalIDCursor.moveToNext());
			
			// Reached only when the cursor runs out of rows, so the cursor is released as soon as
			// the last ID is copied.
			closeCursor();
		}
	}
	
	//------------------------------------------------------------------------------------------

	/**
	 * This routine should be used instead of initWithLocalIDs(long []) only if the cursor
	 * offers the capability to return at least the local IDs (the first column) in the
	 * cursor. If the cursor does not have more than the local IDs in the result set,
	 * then the first character characteristic will not be returned in the result set.
	 * 
	 * @param localIDCursor
	 */
	public void initWithLocalIDs(Cursor localIDCursor) {
		// Each instance may be initialised only once, by any one of the three overloads.
		Assert.assertNull(mLocalIDs);
		
		mLocalIDCursor = localIDCursor;
		mLocalIDs      = new long[localIDCursor.getCount()];

		if (localIDCursor.getColumnCount() > 1) {
			mFirstCharacters = new char[localIDCursor.getCount()];
		}
		
		// Moves onto the first row so the cursor position matches slot 0; an empty cursor is
		// closed at once and the list stays empty.
		if (! mLocalIDCursor.moveToNext()) {
			closeCursor();
		}
	}
	
	//------------------------------------------------------------------------------------------

	public void initWithLocalIDs(long [] localIDs) {
		Assert.assertNull(mLocalIDs);
		
		mLocalIDs = localIDs;
	}
	
	//------------------------------------------------------------------------------------------

	public void initWithLocalIDs(List<Long> localIDs) {
		Assert.assertNull(mLocalIDs);

		mLocalIDs = new long[localIDs.size()];
		
		for(int i = 0; i < mLocalIDs.length; ++i) {
			mLocalIDs[i] = localIDs.get(i).longValue();
		}
	}
	
	//------------------------------------------------------------------------------------------

	public void detachTransaction() {
		closeCursor();

		mBackingStore = null;
		mTransaction = null;
	}
	
	//------------------------------------------------------------------------------------------
	
	public long getResultLocalID(int pos) {
		// Pulls cursor rows up to pos before the array is read; a pos outside the count fails on
		// the array access.
		loadLocalIDs(pos);
		return mLocalIDs[pos];
	}

	//------------------------------------------------------------------------------------------

	public void retain() {
		mReferenceCount.retain();
	}

	public void release() {
		// Drops the cursor, store and transaction once the reference count reports that no holders
		// remain.
		if (! mReferenceCount.release()) {
			detachTransaction();
		}
	}
	
	//------------------------------------------------------------------------------------------

	public void logRefCount() {
		mReferenceCount.logRefCount();
	}

	//------------------------------------------------------------------------------------------

	public ISearchResult getResultItem(int pos) {
		loadLocalIDs(pos);

		BackingEntity backingEntity = 
			mBackingStore.getBackingEntityByLocalID(mTransaction, mLocalIDs[pos]);
		
        PersistenceAddressedResult searchResultItem = null;

		if (backingEntity != null) {
			final String objectType = backingEntity.getObjectType();

			// Only these object types produce a result; a missing entity or any other type returns
			// null.
			if (objectType.equals("magellan.com:placemark")) {
				searchResultItem = new PersistedLocation(backingEntity, mTransaction);
			}
			else if (objectType.equals("magellan.com:placemark:reminder")) {
				searchResultItem = new PersistedLocationReminder(backingEntity, mTransaction);
			}
			else if (objectType.equals("magellan.com:route:trip") ||
					 objectType.equals("magellan.com:route:recentTrip")) {
				// Both trip types map to the same wrapper.
				searchResultItem = new PersistedTrip(backingEntity, mTransaction);
			}
			else if (objectType.equals("magellan.com:contact")) {
				searchResultItem = new PersistedContact(backingEntity, mTransaction);
			}
		}
		
		return searchResultItem;
    }

	//------------------------------------------------------------------------------------------

    public int getResultCount() {
        // Correct before any cursor row is read, because the array was sized from the cursor
        // count.
        return mLocalIDs.length;
    }
    
	//------------------------------------------------------------------------------------------

    public IMergedSearchResult getMergedResults(int pos) {
        IMergedSearchResult mergedSearchResult;
        
        // An out-of-range position gives null instead of an exception.
        if ((pos < 0) || (pos >= mLocalIDs.length)) {
        	mergedSearchResult = null;
        }
        else {
            ISearchResult searchResultItem = getResultItem(pos);

            if (searchResultItem == null) {
            	return null;
            }

            mergedSearchResult = new JavaMergedSearchResult(searchResultItem);

            // Releases this method's own reference to the item once it is wrapped in the merged
            // result.
            searchResultItem.release();
        }
        
        return mergedSearchResult;
    }

	//------------------------------------------------------------------------------------------

    public Map<String, SearchResultList> getResultsSegregatedByProviderName() {
    	throw new UnsupportedOperationException();
    }
    
	//------------------------------------------------------------------------------------------

    public int indexOfLocalID(long searchedLocalID) {
    	int localIDsCount;
    	int subPos;
    			
    	if (mLocalIDCursor != null) {
    		// With the cursor still open, only slots below its position are loaded, so the first
    		// scan covers just those.
    		localIDsCount = mLocalIDCursor.getPosition();
    	}
    	else {
    		localIDsCount = mLocalIDs.length;
    	}
    	
    	for(subPos = 0; subPos < localIDsCount; ++subPos) {
    		if (mLocalIDs[subPos] == searchedLocalID) {
    			return subPos;
    		}
		}
    	
		if (mLocalIDCursor != null) {
			do {
				final int currentLocalIDsPos = mLocalIDCursor.getPosition();

				// Continues loading from where earlier calls stopped, checking each newly read
				// row.
				processCursorPosition(currentLocalIDsPos);

				if (mLocalIDs[currentLocalIDsPos] == searchedLocalID) {
					// Returns with the cursor left on the matched row; the next load reads that
					// row again and writes the same value.
					return currentLocalIDsPos;
				}
				
			} while (mLocalIDCursor.moveToNext());
			
			closeCursor();
		}
		
        return -1;
    }
    
	//------------------------------------------------------------------------------------------

    /**
     * Returns all the first characters in the list. Returns null in case the requested
     * data is not available in the list.
     */
	public char[] getFirstCharacters() {
		// Passing the full length as the limit is never exceeded by a position, so every remaining
		// row is read and the cursor is closed.
		loadLocalIDs(mLocalIDs.length);
		return mFirstCharacters;
	}
}
