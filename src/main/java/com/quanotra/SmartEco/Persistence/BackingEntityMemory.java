/*
 * Holds one entity of the in-memory backing store: name, description, geometry WKT, object type, a
 * random UUID entity ID, a counter-based local ID, an address object, and a map from attribute
 * name to a list of AttributeData values. The typed singular setters and getters all go through
 * getSingularAttribute, which trims a name's list down to its last entry whenever it is written.
 * The set views copy a name's list into a sorted working collection when built, take edits on that
 * copy, and rewrite the shared list only in commitChanges. Safe membership is not stored on the
 * entity but in the owning BackingStoreMemory's mSafes map of safe name to entity IDs. Transaction
 * arguments are accepted but not read by any method here.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

//////////////////////////////////////////////////////////////////////////////////////////////////
//! Implements BackingEntity using the backing-stores memory data structures.
//////////////////////////////////////////////////////////////////////////////////////////////////
class BackingEntityMemory extends BackingEntity
{
    /**
     * Sorted by attribute name; a singular attribute's list holds one entry after any write, while
     * a list filled by a set view holds one entry per committed value.
     */
    Map<String, List<AttributeData>> mAttributes;
    /**
     * Stays null until setGeometryWKT is called; the constructor does not set it, nor the
     * description.
     */
    private String mGeometryWKT;
    private final String mEntityID;
    private String mName;
    private String mDescription;
    private final String mObjectType;
    /**
     * Taken from the static counter with getAndIncrement, so instances get 0, 1, 2 and so on in
     * creation order across the whole process.
     */
    private final long mLocalID;
    private final BackingAddressMemory mAddress;

    //Generator for new local IDs
    private static final AtomicInteger mLocalIDSource = new AtomicInteger();

    //Data structure for generic attribute information -- only one kind is needed for memory store
    static class AttributeData
    {
        /**
         * For singular attributes the typed setters leave exactly one of the four value fields
         * non-null; mMetadata is filled only by MetadataAttributeSet commits.
         */
        String mStringValue;
        byte[] mBinaryValue;
        Integer mNumberValue;
        Date mDateValue;
        String mMetadata;
    }

    //Simple implementation for the generic attribute set collection which encompasses several backend methods
    static class AttributeSet implements BackingEntity.IAttributeSet
    {
        /**
         * mAttrList is the same list object held in the entity's mAttributes, while mAttrData is a
         * private working copy that edits change until commitChanges.
         */
        List<AttributeData> mAttrList;
        Set<String> mAttrData;

        AttributeSet(List<AttributeData> attrList)
        {
            mAttrList = attrList;
            mAttrData = new TreeSet<>();
            for(AttributeData currentAttr : attrList )
            {
                // A number is stored by its decimal text, so a value of 7 becomes "7"; the TreeSet
                // drops duplicates and sorts as text, putting "10" before "9".
                mAttrData.add(currentAttr.mNumberValue != null ? currentAttr.mNumberValue.toString() : currentAttr.mStringValue);
            }
        }

        @Override
        public void addItem(String attributeValue)
        {
            mAttrData.add(attributeValue);
        }

        @Override
        public void removeItem(String attributeValue)
        {
            mAttrData.remove(attributeValue);
        }

        @Override
        public int getSize()
        {
            return mAttrData.size();
        }

        @Override
        public void clear()
        {
            // Replaces only the working copy; the entity's list keeps its old entries until
            // commitChanges runs.
            mAttrData = new TreeSet<>();
        }

        @Override
        public void assignFrom(java.util.Set<String> values)
        {
            mAttrData = new TreeSet<>(values);
        }

        @Override
        public void commitChanges(DataStore.Transaction trans)
        {
            // Committing without the flag writes every value back as a string attribute.
            commitChanges(trans, false);
        }

        @Override
        public void commitChanges(DataStore.Transaction trans, boolean asNumber)
        {
            // The shared list is emptied and refilled in the set's sorted order, so the entity
            // sees the new values immediately; with asNumber, a value such as "abc" makes
            // Integer.valueOf throw NumberFormatException partway, leaving only the entries added
            // before it.
            mAttrList.clear();
            for(String currentValue : mAttrData)
            {
                AttributeData newData = new AttributeData();
                // With asNumber, "12" is stored as the Integer 12 and mStringValue stays null.
                if (asNumber)
                    newData.mNumberValue = Integer.valueOf(currentValue);
                else
                    newData.mStringValue = currentValue;
                mAttrList.add(newData);
            }
        }
    }

    //Simple implementation for the metadata attribute set collection which encompasses several backend methods
    static class MetadataAttributeSet implements BackingEntity.IMetadataAttributeSet
    {
        List<AttributeData> mAttrList;
        Map<String,String> mAttrData;

        MetadataAttributeSet(List<AttributeData> attrList)
        {
            mAttrList = attrList;
            mAttrData = new TreeMap<>();
            for(AttributeData currentAttr : attrList )
            {
                // Each entry's metadata becomes the key, so two entries with the same metadata
                // collapse to the later one's string value.
                mAttrData.put(currentAttr.mMetadata, currentAttr.mStringValue);
            }
        }

        @Override
        public void addItem(String metadata, String attributeValue)
        {
            mAttrData.put(metadata, attributeValue);
        }

        @Override
        public void removeItem(String metadata)
        {
            mAttrData.remove(metadata);
        }

        @Override
        public void assignFrom(java.util.Map<String, String> items)
        {
            mAttrData = new TreeMap<>(items);
        }

        @Override
        public void commitChanges(DataStore.Transaction trans)
        {
            // Rewrites the shared list with one entry per key in key order, holding only mMetadata
            // and mStringValue.
            mAttrList.clear();
            for(Map.Entry<String,String> currentEntry : mAttrData.entrySet())
            {
                AttributeData newData = new AttributeData();
                newData.mMetadata = currentEntry.getKey();
                newData.mStringValue = currentEntry.getValue();
                mAttrList.add(newData);
            }
        }

        @Override
        public java.util.Iterator<java.util.Map.Entry<String,String>> entrySetIterator()
        {
            // Iterates the working copy, so uncommitted adds and removals are visible here.
            return mAttrData.entrySet().iterator();
        }
    }

    ////////////////////////////
    //Constructor
    ////////////////////////////
    BackingEntityMemory(BackingStoreMemory backingStore, String name, String objectType)
    {
        // The store passed in must be a BackingStoreMemory, because the safe methods below cast
        // getBackingStore() to that type.
        super(backingStore);

        mName = name;
        mAttributes = new TreeMap<>();
        mEntityID = UUID.randomUUID().toString();
        mObjectType = objectType;
        mLocalID = mLocalIDSource.getAndIncrement();
        mAddress = new BackingAddressMemory();
    }

    ////////////////////////////
    //Private helpers
    ////////////////////////////
    private void removeAttributesWithName(String name)
    {
        // Drops the whole list for the name, discarding a singular value and any set entries
        // alike, so later reads return null.
        mAttributes.remove(name);
    }

    ////////////////////////////
    //Test helpers
    ////////////////////////////
    void dump()
    {
        // Only string and binary fields are inspected, so entries holding just a number or a date
        // print as "(null)".
        Logger.i("BackingStoreDump", "    Name: " + mName);
        Logger.i("BackingStoreDump", "    ObjectType: " + mObjectType);
        Logger.i("BackingStoreDump", "    mGeometryWKT: " + mGeometryWKT);

        for(Map.Entry<String,List<AttributeData>> currentAttribute : mAttributes.entrySet())
        {
            for(AttributeData currentAttrData : currentAttribute.getValue())
            {
                StringBuilder attrLineBuilder = new StringBuilder();
                attrLineBuilder.append("    Attr \"");
                attrLineBuilder.append(currentAttribute.getKey());
                attrLineBuilder.append("\" = ");

                if (currentAttrData.mStringValue != null)
                {
                    attrLineBuilder.append("\"");
                    attrLineBuilder.append(currentAttrData.mStringValue);
                    attrLineBuilder.append("\"");
                }
                else if (currentAttrData.mBinaryValue != null)
                {
                    attrLineBuilder.append("(binary data)");
                }
                else
                {
                    attrLineBuilder.append("(null)");
                }

                if (currentAttrData.mMetadata != null)
                {
                    attrLineBuilder.append(", metadata = \"");
                    attrLineBuilder.append(currentAttrData.mMetadata);
                    attrLineBuilder.append("\"");
                }

                Logger.i("BackingStoreDump", attrLineBuilder.toString());
            }
        }

    }

    ////////////////////////////
    //BackingEntity required methods
    ////////////////////////////
    private AttributeData getSingularAttribute(String name, boolean readOnly)
    {
        // Read-only lookups never create anything and return null for a missing or empty name. A
        // write lookup creates the list if needed and returns the last entry. For example, if the
        // list is [a, b, c], a write returns c and leaves [c], while a read returns c and leaves
        // all three.
        List<AttributeData> attributes = mAttributes.get(name);
        if (attributes == null)
        {
            if (readOnly)
                return null;
            attributes = new ArrayList<>();
            mAttributes.put(name, attributes);
        }

        AttributeData retVal = null;
        int attributeCount = attributes.size();
        if (attributeCount == 0)
        {
            retVal = null;
        }
        else
        {
            //Grab last entry, drop the older ones if needed and we are not read-only
            retVal = attributes.get(attributeCount - 1);
            if (attributeCount > 1 && !readOnly)
            {
                // Clearing the subList view removes that range from the backing list itself, so
                // only the newest entry survives.
                attributes.subList(0, attributeCount - 1).clear();
            }
        }

        // An empty list on a write gets a fresh AttributeData appended, so writers never receive
        // null.
        if (!readOnly && retVal == null)
        {
            retVal = new AttributeData();
            attributes.add(retVal);
        }

        return retVal;
    }

    @Override
    void setSingularStringAttribute(DataStore.Transaction trans, String attrName, String attrData)
    {
        // A null value removes the name entirely rather than storing a null entry, so the matching
        // getter then returns null.
        if (attrData == null)
        {
            removeAttributesWithName(attrName);
        }
        else
        {
            AttributeData attribute = getSingularAttribute(attrName, false);
            // Clearing the other three fields keeps the one-field-set rule that the getters check
            // with Assert.
            attribute.mStringValue = attrData;
            attribute.mBinaryValue = null;
            attribute.mNumberValue = null;
            attribute.mDateValue = null;
        }
    }

    @Override
    String getSingularStringAttribute(DataStore.Transaction trans, String attrName)
    {
        AttributeData attribute = getSingularAttribute(attrName, true);
        if (attribute == null)
        {
            return null;
        }
        else
        {
            // The checks expect exactly the string field set; a name last written by another typed
            // setter or by a set view holds other fields and will not match.
            Assert.assertNotNull(attribute.mStringValue);
            Assert.assertNull(attribute.mBinaryValue);
            Assert.assertNull(attribute.mNumberValue);
            Assert.assertNull(attribute.mDateValue);
            return attribute.mStringValue;
        }
    }

    @Override
    void setSingularNumberAttribute(DataStore.Transaction trans, String attrName, Integer attrData)
    {
        if (attrData == null)
        {
            removeAttributesWithName(attrName);
        }
        else
        {
            // The same trim-and-reuse entry as the string setter, now holding only the number.
            AttributeData attribute = getSingularAttribute(attrName, false);
            attribute.mStringValue = null;
            attribute.mBinaryValue = null;
            attribute.mNumberValue = attrData;
            attribute.mDateValue = null;
        }
    }

    @Override
    Integer getSingularNumberAttribute(DataStore.Transaction trans, String attrName)
    {
        AttributeData attribute = getSingularAttribute(attrName, true);
        if (attribute == null)
        {
            return null;
        }
        else
        {
            // The checks expect the number to be the only field set, as the number setter leaves
            // it.
            Assert.assertNull(attribute.mStringValue);
            Assert.assertNull(attribute.mBinaryValue);
            Assert.assertNotNull(attribute.mNumberValue);
            Assert.assertNull(attribute.mDateValue);
            return attribute.mNumberValue;
        }
    }

    @Override
    void setSingularDateAttribute(DataStore.Transaction trans, String attrName, java.util.Date attrData)
    {
        if (attrData == null)
        {
            removeAttributesWithName(attrName);
        }
        else
        {
            // The Date reference is stored as given, not copied.
            AttributeData attribute = getSingularAttribute(attrName, false);
            attribute.mStringValue = null;
            attribute.mBinaryValue = null;
            attribute.mNumberValue = null;
            attribute.mDateValue = attrData;
        }
    }

    @Override
    java.util.Date getSingularDateAttribute(DataStore.Transaction trans, String attrName)
    {
        AttributeData attribute = getSingularAttribute(attrName, true);
        if (attribute == null)
        {
            return null;
        }
        else
        {
            // The checks expect the date to be the only field set, as the date setter leaves it.
            Assert.assertNull(attribute.mStringValue);
            Assert.assertNull(attribute.mBinaryValue);
            Assert.assertNull(attribute.mNumberValue);
            Assert.assertNotNull(attribute.mDateValue);
            return attribute.mDateValue;
        }
    }

    @Override
    void setSingularBinaryAttribute(DataStore.Transaction trans, String attrName, byte[] attrData)
    {
        if (attrData == null)
        {
            removeAttributesWithName(attrName);
        }
        else
        {
            AttributeData attribute = getSingularAttribute(attrName, false);
            attribute.mStringValue = null;
            // The clone keeps the caller's later changes to its array from altering the stored
            // value; the getter below returns the stored array itself, not a copy.
            attribute.mBinaryValue = attrData.clone();
            attribute.mNumberValue = null;
            attribute.mDateValue = null;
        }
    }

    @Override
    byte[] getSingularBinaryAttribute(DataStore.Transaction trans, String attrName)
    {
        AttributeData attribute = getSingularAttribute(attrName, true);
        if (attribute == null)
        {
            return null;
        }
        else
        {
            // The checks expect the binary field to be the only one set, as the binary setter
            // leaves it.
            Assert.assertNull(attribute.mStringValue);
            Assert.assertNotNull(attribute.mBinaryValue);
            Assert.assertNull(attribute.mNumberValue);
            Assert.assertNull(attribute.mDateValue);
            return attribute.mBinaryValue;
        }
    }

    @Override
    BackingEntity.IAttributeSet getAttributeSet(DataStore.Transaction trans, String name)
    {
        // Creating and registering an empty list up front means a later commitChanges on the
        // returned set writes into a list the entity's map already holds.
        List<AttributeData> attributes = mAttributes.get(name);
        if (attributes == null)
        {
            attributes = new ArrayList<>();
            mAttributes.put(name, attributes);
        }
        return new AttributeSet(attributes);
    }

    @Override
    BackingEntity.IMetadataAttributeSet getMetadataAttributeSet(DataStore.Transaction trans, String name)
    {
        // As with getAttributeSet, the list is registered before wrapping so commits land in the
        // entity's map.
        List<AttributeData> attributes = mAttributes.get(name);
        if (attributes == null)
        {
            attributes = new ArrayList<>();
            mAttributes.put(name, attributes);
        }
        return new MetadataAttributeSet(attributes);
    }

    @Override
    String getEntityID()
    {
        return mEntityID;
    }

    @Override
    long getEntityLocalID()
    {
        return mLocalID;
    }

    @Override
    String getName()
    {
        return mName;
    }

    @Override
    void setName(DataStore.Transaction trans, String name)
    {
        // Set directly with no check, so a null name is stored as null.
        mName = name;
    }

    @Override
    String getGeometryWKT()
    {
        return mGeometryWKT;
    }

    @Override
    void setGeometryWKT(DataStore.Transaction trans, String wkt)
    {
        // The WKT text is stored as given, without parsing.
        mGeometryWKT = wkt;
    }

    @Override
    void setDescription(DataStore.Transaction trans, String description)
    {
        mDescription = description;
    }

    @Override
    String getDescription()
    {
        return mDescription;
    }

    @Override
    String getObjectType()
    {
        return mObjectType;
    }

    @Override
    java.util.Set<String> getSafes(DataStore.Transaction trans)
    {
        TreeSet<String> retVal = new TreeSet<>();

        // Membership is found by scanning every safe for this entity's UUID, so the cost grows
        // with the number of safes; results come back sorted by safe name.
        Map<String,Set<String>> safeList = ((BackingStoreMemory)getBackingStore()).mSafes;
        for(Map.Entry<String,Set<String>> currentSafe : safeList.entrySet())
        {
            if (currentSafe.getValue().contains(mEntityID))
            {
                retVal.add(currentSafe.getKey());
            }
        }

        return retVal;
    }

    @Override
    void addToSafe(DataStore.Transaction trans, String safeName)
    {
        // The set returned by the store is changed in place; adding an ID already present has no
        // effect, since it is a Set.
        Set<String> safe = ((BackingStoreMemory)getBackingStore()).getSafeWithName(safeName);
        safe.add(mEntityID);
    }

    @Override
    void removeFromSafe(DataStore.Transaction trans, String safeName)
    {
        // Removing an ID that is not in the safe leaves the set unchanged.
        Set<String> safe = ((BackingStoreMemory)getBackingStore()).getSafeWithName(safeName);
        safe.remove(mEntityID);
    }

    @Override
    void removeFromAllSafes(DataStore.Transaction trans)
    {
        // Removes this entity's ID from each safe in the store's map, leaving safes that never
        // held it unchanged.
        Map<String,Set<String>> safeList = ((BackingStoreMemory)getBackingStore()).mSafes;
        for(Set<String> currentSafe : safeList.values())
        {
            currentSafe.remove(mEntityID);
        }
    }

    @Override
    BackingAddress getAddress()
    {
        // Returns the same address object created in the constructor on every call.
        return mAddress;
    }
}
