/*
 * Adapts a mapsafe Item to StorageItem. Each call is timed around the library call alone, and any
 * returned Attribute, Safe, Geometry or Address, or list of them, is rewrapped afterwards through
 * the base-class helpers. Parameters of the storage types are unwrapped by casting to the matching
 * wrapper. Transactions are accepted but never forwarded.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import com.quarerex.mapsafe.api.Address;
import com.quarerex.mapsafe.api.Attribute;
import com.quarerex.mapsafe.api.Geometry;
import com.quarerex.mapsafe.api.Item;
import com.quarerex.mapsafe.api.Safe;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageAttribute;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;
import com.quanotra.SmartEco.Util.Assert;

import java.util.List;

class ProfiledMapSafeItem extends ProfiledBase
	implements StorageItem {
	Item mWrappedObject;

	/**
	 * Each value is the position of its name in INDEX_NAMES, not the order of the methods below.
	 * For example, PROFILESCOPE_GETLOCALID is 11, which selects "getLocalId". Keep all 16 in step
	 * when adding one.
	 */
	private static final int PROFILESCOPE_FINDATTRIBUTESBYKEY = 0;
	private static final int PROFILESCOPE_DELETEATTRIBUTE = 1;
	private static final int PROFILESCOPE_CREATEATTRIBUTE = 2;
	private static final int PROFILESCOPE_GETSOURCEID = 3;
	private static final int PROFILESCOPE_GETNAME = 4;
	private static final int PROFILESCOPE_SETNAME = 5;
	private static final int PROFILESCOPE_GETOBJECTTYPE = 6;
	private static final int PROFILESCOPE_GETSAFES = 7;
	private static final int PROFILESCOPE_SETOBJECTTYPE = 8;
	private static final int PROFILESCOPE_GETATTRIBUTES = 9;
	private static final int PROFILESCOPE_GETGEOMETRY = 10;
	private static final int PROFILESCOPE_GETLOCALID = 11;
	private static final int PROFILESCOPE_DELETE = 12;
	private static final int PROFILESCOPE_GETDESCRIPTION = 13;
	private static final int PROFILESCOPE_SETDESCRIPTION = 14;
	private static final int PROFILESCOPE_GETADDRESS = 15;
	private static String[] INDEX_NAMES = new String[]{"findAttributesByKey", "deleteAttribute", "createAttribute", "getSourceId", "getName", "setName", "getObjectType", "getSafes", "setObjectType", "getAttributes", "getGeometry", "getLocalId", "delete", "getDescription", "setDescription", "getAddress"};

	ProfiledMapSafeItem(Item srcVal) {
		super(INDEX_NAMES);
		mWrappedObject = srcVal;
	}

	@Override
    public List<StorageAttribute> findAttributesByKey(DataStore.Transaction transaction, String key) {
		beginBlock(PROFILESCOPE_FINDATTRIBUTESBYKEY);
		// Wrapping runs after endBlock. A null list from the library comes back as null.
		List<Attribute> retVal = mWrappedObject.findAttributesByKey(key);
		endBlock();
		return wrapAttribute(retVal);
	}

	@Override
    public boolean deleteAttribute(DataStore.Transaction transaction, StorageAttribute attribute) {
		// Only attributes created by this package can be unwrapped. Any other StorageAttribute
		// throws ClassCastException before timing starts, and a null one fails when its wrapped
		// object is read.
		ProfiledMapSafeAttribute mapsafeAttribute = (ProfiledMapSafeAttribute)attribute;
		beginBlock(PROFILESCOPE_DELETEATTRIBUTE);
		boolean retVal = mWrappedObject.deleteAttribute(mapsafeAttribute.mWrappedObject);
		endBlock();
		return retVal;
	}

	@Override
    public ProfiledMapSafeAttribute createAttribute(DataStore.Transaction transaction, String key, String metadata, String value, StorageAttribute.AttributeType attributeType) {
		beginBlock(PROFILESCOPE_CREATEATTRIBUTE);
		Attribute retVal = mWrappedObject.createAttribute(key, metadata, value, ProfiledMapSafeAttribute.mapAttributeType(attributeType));
		endBlock();
		// The result passes through Assert.assertNotNull before wrapping, because wrapAttribute
		// would otherwise turn a null into a null return without notice.
		Assert.assertNotNull(retVal);
		return wrapAttribute(retVal);
	}

    @Override
    public String getSourceId() {
		beginBlock(PROFILESCOPE_GETSOURCEID);
		String retVal = mWrappedObject.getSourceId();
		endBlock();
		return retVal;
    }

    @Override
    public long getLocalId() {
		beginBlock(PROFILESCOPE_GETLOCALID);
		long retVal = mWrappedObject.getLocalId();
		endBlock();
		return retVal;
    }

    @Override
    public String getName() {
		beginBlock(PROFILESCOPE_GETNAME);
		String retVal = mWrappedObject.getName();
		endBlock();
		return retVal;
    }

	@Override
    public boolean setName(DataStore.Transaction transaction, String name) {
		beginBlock(PROFILESCOPE_SETNAME);
		boolean retVal = mWrappedObject.setName(name);
		endBlock();
		return retVal;
    }

    @Override
    public String getObjectType() {
		beginBlock(PROFILESCOPE_GETOBJECTTYPE);
		String retVal = mWrappedObject.getObjectType();
		endBlock();
		return retVal;
    }

    @Override
    public List<StorageSafe> getSafes(DataStore.Transaction transaction, int limit, int offset) {
		beginBlock(PROFILESCOPE_GETSAFES);
		// limit and offset go to the library unchanged, and each returned Safe gets its own
		// wrapper.
		List<Safe> retVal = mWrappedObject.getSafes(limit, offset);
		endBlock();
		return wrapSafe(retVal);
    }

	@Override
    public boolean setObjectType(DataStore.Transaction transaction, String objectType) {
		beginBlock(PROFILESCOPE_SETOBJECTTYPE);
		boolean retVal = mWrappedObject.setObjectType(objectType);
		endBlock();
		return retVal;
    }

	@Override
    public List<StorageAttribute> getAttributes(DataStore.Transaction transaction, int limit, int offset) {
		beginBlock(PROFILESCOPE_GETATTRIBUTES);
		List<Attribute> retVal = mWrappedObject.getAttributes(limit, offset);
		endBlock();
		return wrapAttribute(retVal);
    }

	@Override
    public ProfiledMapSafeGeometry getGeometry() {
		beginBlock(PROFILESCOPE_GETGEOMETRY);
		Geometry retVal = mWrappedObject.getGeometry();
		endBlock();
		// Each call yields a new wrapper, or null when the item has no geometry. getAddress below
		// behaves the same way.
		return wrapGeometry(retVal);
    }

	@Override
	public boolean delete() {
		beginBlock(PROFILESCOPE_DELETE);
		boolean rv = mWrappedObject.delete();
		endBlock();
		return rv;
	}

	@Override
	public String getDescription() {
		beginBlock(PROFILESCOPE_GETDESCRIPTION);
		String rv = mWrappedObject.getDescription();
		endBlock();
		return rv;
	}

	@Override
	public boolean setDescription(DataStore.Transaction transaction, String description) {
		beginBlock(PROFILESCOPE_SETDESCRIPTION);
		boolean rv = mWrappedObject.setDescription(description);
		endBlock();
		return rv;
	}

	@Override
	public ProfiledMapSafeAddress getAddress() {
		beginBlock(PROFILESCOPE_GETADDRESS);
		Address rv = mWrappedObject.getAddress();
		endBlock();
		return wrapAddress(rv);
	}
}
