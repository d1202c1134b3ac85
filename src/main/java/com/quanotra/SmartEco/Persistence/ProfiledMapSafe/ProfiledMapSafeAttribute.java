/*
 * Adapts a mapsafe Attribute to StorageAttribute by timing each delegated call and converting
 * between the two AttributeType enums by constant name.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import com.quarerex.mapsafe.api.Attribute;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageAttribute;

class ProfiledMapSafeAttribute extends ProfiledBase
	implements StorageAttribute {
	/**
	 * Each constant must equal the position of its name in INDEX_NAMES (0 to 5).
	 */
	private static final int PROFILESCOPE_GETVALUE = 0;
	private static final int PROFILESCOPE_SETVALUE = 1;
	private static final int PROFILESCOPE_GETMETADATA = 2;
	private static final int PROFILESCOPE_GETSOURCEID = 3;
	private static final int PROFILESCOPE_GETATTRIBUTETYPE = 4;
	private static final int PROFILESCOPE_GETKEY = 5;
	private static String[] INDEX_NAMES = new String[]{"getValue", "setValue", "getMetadata", "getSourceId", "getAttributeType", "getKey"};

	Attribute mWrappedObject;

	ProfiledMapSafeAttribute(Attribute srcVal) {
		super(INDEX_NAMES);
		mWrappedObject = srcVal;
	}

    @Override
    public String getValue() {
		beginBlock(PROFILESCOPE_GETVALUE);
		String retVal = mWrappedObject.getValue();
		endBlock();
		return retVal;
    }

    /**
     * The two overloads convert by constant name through Enum.valueOf. A name missing from the
     * target enum throws IllegalArgumentException, and a null type fails at type.name().
     */
    static com.quarerex.mapsafe.api.Attribute.AttributeType mapAttributeType(AttributeType type) {
		return Attribute.AttributeType.valueOf(type.name());
	}

    static AttributeType mapAttributeType(com.quarerex.mapsafe.api.Attribute.AttributeType type) {
		return AttributeType.valueOf(type.name());
	}

	@Override
    public void setValue(DataStore.Transaction transaction, String value, AttributeType attributeType) {
		beginBlock(PROFILESCOPE_SETVALUE);
		mWrappedObject.setValue(value, mapAttributeType(attributeType));
		endBlock();
    }

    @Override
    public String getMetadata() {
		beginBlock(PROFILESCOPE_GETMETADATA);
		String retVal = mWrappedObject.getMetadata();
		endBlock();
		return retVal;
    }

    @Override
    public String getSourceId() {
		beginBlock(PROFILESCOPE_GETSOURCEID);
		String retVal = mWrappedObject.getSourceId();
		endBlock();
		return retVal;
    }

    @Override
    public AttributeType getAttributeType() {
		beginBlock(PROFILESCOPE_GETATTRIBUTETYPE);
		Attribute.AttributeType retVal = mWrappedObject.getAttributeType();
		endBlock();
		// The conversion runs after endBlock, so it is outside the timed span.
		return mapAttributeType(retVal);
    }

    @Override
    public String getKey() {
		beginBlock(PROFILESCOPE_GETKEY);
		String retVal = mWrappedObject.getKey();
		endBlock();
		return retVal;
    }

}
