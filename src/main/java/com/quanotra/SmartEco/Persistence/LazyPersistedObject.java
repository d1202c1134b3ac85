package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps a backing entity and loads its data lazily while bound to a transaction. Objects order by
 * entity ID.
 */
abstract class LazyPersistedObject implements ReferenceCountable, Comparable<LazyPersistedObject> {
	static AtomicInteger sUniqueNum = new AtomicInteger();
	/**
	 * Distinct for each instance, so two wrappers of the same entity can be told apart in logs.
	 */
	int mUniqueNum = sUniqueNum.getAndIncrement();

	private BackingEntity mBackingEntity;
	private final ReferenceCount mRefCount;


	private BackingStore.BackingTransaction mBoundTransaction;
	// Used with mBoundTransaction to discern the difference between a transaction base and not having loaded yet.
	private boolean mLoadedFromBackingEntity;

	LazyPersistedObject(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
		mBackingEntity = backingEntity;
		mRefCount = new ReferenceCount();
		// The transaction must be a BackingTransaction. The object then registers itself in that
		// transaction's bound objects.
		mBoundTransaction = (BackingStore.BackingTransaction)boundTransaction;

		// It is legal for the backing entity to be null until later.
		mLoadedFromBackingEntity = false;
		mBoundTransaction.mBoundObjects.add(this);
	}

	/**
	 * Detaches this object from its transaction, fully loading it first.
	 */
	public void extractFromTransaction() {
		transactionClosing();
	}

	
	/**
	 * A string that uniquely identifies this object.  This string is not necessarily stable,
	 * but can be used to uniquely identify the object when being logged.
	 */
	public String getUniqueIdForLog() {
		// Requires a backing entity to be set.
		return Long.toString(getBackingEntity().getEntityLocalID()) + "(" + mUniqueNum + ")";
	}

	/**
	 * Sets the backing entity; only allowed while none is set.
	 */
	protected final void setBackingEntity(BackingEntity newBackingEntity) {
		if (mBackingEntity != null) {
			throw new IllegalStateException("Backing entity is already set.");
		}
		mBackingEntity = newBackingEntity;
	}

	protected final BackingEntity getBackingEntity() {
		return mBackingEntity;
	}

	protected final BackingStore getBackingStore() {
		return mBackingEntity.getBackingStore();
	}

	protected static class LazyLocationEntry {
		PersistedLocation mPersistedLocation;
		String mSerializedLocationData;
		boolean mModified;
	}
	
	protected PersistedLocation resolveLazyLocation(LazyLocationEntry lazyLocationEntry, 
			String contactName, String contactLocationType) {
		// The location is dereferenced only once and cached. If dereferencing yields null, the
		// next call tries again.
		if (lazyLocationEntry.mPersistedLocation == null) {
			BackingEntity.LocationReferenceData locationReferenceData = new BackingEntity.LocationReferenceData();
			locationReferenceData.splitSingleLocationString(lazyLocationEntry.mSerializedLocationData);

			DataStore.Transaction transaction = getOperationTransaction();
			try {
				lazyLocationEntry.mPersistedLocation = getBackingStore().dereferenceLocation(
						transaction, locationReferenceData);

				// If the reference data was modified, store it off.
				if (locationReferenceData.mModified) {
					// Update the serialized location data with the contents of the loading.
					lazyLocationEntry.mSerializedLocationData = locationReferenceData.getSingleLocationString();
					// Marks the serialized string as changed so it can be written back.
					lazyLocationEntry.mModified = true;
				}
			} finally {
				// Runs even if dereferencing throws, so a temporary transaction is always ended.
				closeOperationTransaction(transaction);
			}
		}
		
		// The name override is applied on every call, cached or not. For example, a contact name
		// of "Office" with location type "work" gives "Office, work".
		if (lazyLocationEntry.mPersistedLocation != null && contactName != null) {
			// Set an override name, based on the contact info.
			String recentName;
			if (contactLocationType != null) {
				recentName = contactName + ", " + contactLocationType;

			} else {
				recentName = contactName;
			}

			lazyLocationEntry.mPersistedLocation.setRecentNameOverride(recentName);
		}
		
		return lazyLocationEntry.mPersistedLocation;
	}

	protected PersistedLocation resolveLazyLocation(LazyLocationEntry lazyLocationEntry) {
		return resolveLazyLocation(lazyLocationEntry, null, null);
	}
	
	
	/**
	 * Marks the object as loaded so a later lazyLoad does not reload it over data already set.
	 */
	protected void setLoadedData() {
		mLoadedFromBackingEntity = true;
	}
	
	/**
	 * Loads at most once while the flag is set, using the bound transaction.
	 */
	protected final void lazyLoad() {
		if (!mLoadedFromBackingEntity) {
			loadFromBackingEntity(mBoundTransaction);
			mLoadedFromBackingEntity = true;
		}
	}

	protected final void assignBackingEntity(DataStore.Transaction transaction, BackingEntity backingEntity) {
		if (mBackingEntity != null) {
			throw new IllegalStateException("Backing entity is already assigned.");
		}
		
		mBackingEntity = backingEntity;
		// Unlike assumeBackingEntity, this writes the object's current data to the new entity.
		storeToBackingEntity(transaction);
	}
	
	/**
	 * Sets the backing entity without storing any data out.
	 * This call is only allowed if the backing entity is null.
	 */
	protected void assumeBackingEntity(BackingEntity backingEntity) {
		if (mBackingEntity != null) {
			throw new IllegalStateException("Backing entity is already assigned.");
		}

		mBackingEntity = backingEntity;
	}

	
	protected abstract void storeToBackingEntity(DataStore.Transaction transaction);

	protected abstract void deepLoad(DataStore.Transaction operationTransaction);
	
	/**
	 * Loads extra pieces of data off the backing entity.
	 * This is called automatically when lazyLoad() is called if we have never loaded.
	 * (deepLoad() then refers to full recursive loading.)
	 */
	protected abstract void loadFromBackingEntity(DataStore.Transaction operationTransaction);
	
	/**
	 * Does nothing once the object is unbound, so calling it again is harmless. The deep load must
	 * come before unbinding, while the transaction can still read.
	 */
	final void transactionClosing() {
		if (mBoundTransaction != null) {
			// We need to make sure we're fully loaded (since the data may not exist later).
			deepLoad(mBoundTransaction);
			mLoadedFromBackingEntity = true;

			mBoundTransaction = null;
		}
	}
	
	/**
	 * Moves the transaction binding to the given transaction, if this object is still bound.
	 */
	final void moveToTransaction(BackingStore.BackingTransaction newTransaction) {
		// Objects already detached stay detached.
		if (mBoundTransaction != null) {
			newTransaction.mBoundObjects.add(this);
			mBoundTransaction = newTransaction;
		}
	}
	
	final boolean isStillLazy() {
		return (mBoundTransaction != null && !mLoadedFromBackingEntity);
	}
	
	/**
	 * Retrieves a transaction for use during a persisted object method call.
	 * If the object is bound to a transaction, that one is returned;
	 * otherwise a temporary transaction is started.
	 */
	protected final DataStore.Transaction getOperationTransaction() {
		BackingStore.BackingTransaction transaction;
		if (mBoundTransaction == null) {
			// Create a transient transaction.
			Logger.w("Persistence store", "Creating temporary transaction.");
			transaction = mBackingEntity.getBackingStore().beginTransaction();
		} else {
			transaction = mBoundTransaction;
		}
		return transaction;
	}
	
	/**
	 * Closes a transaction that was opened with getOperationTransaction()
	 */
	protected final void closeOperationTransaction(DataStore.Transaction transaction) {
		// Identity comparison. Only a transaction that getOperationTransaction started is accepted
		// and ended here; the bound one is left open.
		if (transaction != mBoundTransaction) {
			// We created a transient transaction; we need to close it off.
			transaction.accept();
			transaction.endTransaction();
		}
	}

	@Override
	public int compareTo(LazyPersistedObject other) {
		// Both objects must have a backing entity. This ordering lets these objects be kept in a
		// TreeSet.
		return mBackingEntity.getEntityID().compareTo(other.mBackingEntity.getEntityID());
	}
	
	public String getUUID() {
		return mBackingEntity.getEntityID();
	}

	public long getLocalUUID() {
		return mBackingEntity.getEntityLocalID();
	}

	@Override
	public final void retain() {
		mRefCount.retain();
	}

	@Override
    public void release() {
		// Once ReferenceCount.release() returns false, fullyReleased is called.
		if(!mRefCount.release()) {
			fullyReleased();
		}
	}

	@Override
	public final void logRefCount() {
		mRefCount.logRefCount();
	}
	
	/**
	 * Called to allow a derived type to perform additional actions at the time the object is fully
	 * released.
	 */
	protected void fullyReleased() {
		// Clears the entity, binding and load state, so setBackingEntity or assumeBackingEntity is
		// accepted again afterwards.
		mBackingEntity = null;
		mBoundTransaction = null;
		mLoadedFromBackingEntity = false;
	}
}
