/*
 * Adapts one stored item and its attributes to the BackingEntity interface, turning typed values
 * into strings and back. Scalar values live as one attribute per name. Each getter and setter
 * finds every attribute with that name, keeps the one with the lexically smallest source id and
 * deletes the rest inside the caller's transaction, so even a read can write. Strings are stored
 * as text, integers as decimal text, dates in a UTC millisecond format and bytes as Base64.
 * Multi-valued and metadata-keyed attributes are loaded into in-memory sets whose edits reach
 * storage only when commitChanges is called with a transaction.
 */
package com.quanotra.SmartEco.Persistence;

import android.util.Base64;

import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

class BackingEntityMapsafe extends BackingEntity {
    /**
     * Tag passed to Logger for errors about null or unparsable stored values.
     */
    public static final String LOG_TAG = BackingEntityMapsafe.class.getSimpleName();
    /**
     * Attribute names are matched as exact strings against stored keys, so renaming one stops
     * existing data from being found under it.
     */
    protected static final String ATTRIBUTE_NAME_DEV_SW_SIZE      = "device_software_size";
    protected static final String ATTRIBUTE_NAME_DEV_FREE_SPACE   = "device_free_space";
    protected static final String ATTRIBUTE_NAME_DEV_MAPS_SIZE    = "device_maps_size";
    protected static final String ATTRIBUTE_NAME_SD_SW_SIZE       = "sd_software_size";
    protected static final String ATTRIBUTE_NAME_SD_FREE_SPACE    = "sd_free_space";
    protected static final String ATTRIBUTE_NAME_SD_MAPS_SIZE     = "sd_maps_size";
    protected static final String ATTRIBUTE_NAME_BASIC_PA_VERSION = "basic_phantom_version";
    protected static final String ATTRIBUTE_NAME_PREM_PA_VERSION  = "premium_phantom_version";
    protected static final String ATTRIBUTE_NAME_SERIAL           = "esn";
    protected static final String ATTRIBUTE_NAME_PNDTOKEN         = "pnd";
    protected static final String ATTRIBUTE_NAME_MODEL            = "model";
    protected static final String ATTRIBUTE_NAME_MAP_DETAIL       = "map";
    protected static final String ATTRIBUTE_NAME_MAP_VER          = "map_version";
    protected static final String ATTRIBUTE_NAME_FIRST_FIX        = "first_fix";
    protected static final String ATTRIBUTE_NAME_SOFTWARE_ID      = "software";


    /**
     * One slot of a metadata set: the stored attribute backing it, if any, plus the current value.
     * A null value marks the slot for deletion at commit.
     */
    private static class AttributeSetEntry {
        StorageAttribute mMapSafeAttribute;
        String           mAttributeValue;
        /**
         * Wraps an attribute loaded from storage, taking a snapshot of its value at load time.
         */
        AttributeSetEntry(StorageAttribute mapSafeAttribute) {
            mMapSafeAttribute = mapSafeAttribute;
            mAttributeValue = mMapSafeAttribute.getValue();
        }
        /**
         * Creates a slot not yet in storage; the backing attribute stays null until commit creates
         * it or addItem copies one over.
         */
        AttributeSetEntry(String attributeValue) {
            mAttributeValue = attributeValue;
        }
    }

    /**
     * Read-only view of a slot as a string pair; getValue reads the slot's current value on each
     * call rather than a copy.
     */
    private static class AttributeSetIteratorEntry implements Map.Entry<String, String> {
        Map.Entry<String, AttributeSetEntry> mBaseEntry;

        AttributeSetIteratorEntry(Map.Entry<String, AttributeSetEntry> baseEntry) {
            // AttributeSetIterator.next checks for null before wrapping, so this only fires for
            // other callers.
            if (baseEntry == null) throw new IllegalStateException();
            mBaseEntry = baseEntry;
        }

        @Override
        public String getKey() {
            return mBaseEntry.getKey();
        }

        @Override
        public String getValue() {
            // Return the entry's value.
            return mBaseEntry.getValue().mAttributeValue;
        }

        @Override
        public String setValue(String object) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Walks the metadata map while hiding slots whose value is null, that is, items removed or
     * cleared but not yet committed. It keeps a one-entry lookahead in mNextVal so hasNext can
     * answer without advancing the underlying iterator.
     */
    private static class AttributeSetIterator implements Iterator<Map.Entry<String, String>> {
        Iterator<Map.Entry<String, AttributeSetEntry>> mBaseIter;
        Map.Entry<String,AttributeSetEntry> mNextVal;

        /**
         * Moves mNextVal to the next slot with a non-null value, or to null when the base iterator
         * runs out. Example: for slots a=null, b="x", c=null the first call stops at b; the next
         * call skips c and ends at null.
         */
        private void scanNextValid() {
            mNextVal = mBaseIter.hasNext() ? mBaseIter.next() : null;
            while (mNextVal != null) {
                if (mNextVal.getValue().mAttributeValue != null) return;
                if (mBaseIter.hasNext()) {
                    mNextVal = mBaseIter.next();
                    continue;
                }
                mNextVal = null;
            }
        }

        AttributeSetIterator(Iterator<Map.Entry<String, AttributeSetEntry>> baseIter) {
            mBaseIter = baseIter;
            // Primes the lookahead so hasNext is correct before the first next.
            scanNextValid();
        }

        @Override
        public boolean hasNext() {
            return mNextVal != null;
        }

        @Override
        public Map.Entry<String, String> next() {
            if (mNextVal == null) throw new NoSuchElementException();
            // The entry is wrapped before advancing because scanNextValid overwrites mNextVal.
            Map.Entry<String, String> retVal = new AttributeSetIteratorEntry(mNextVal);
            scanNextValid();
            return retVal;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Maps metadata strings to values for all attributes of one name on one item. Edits only
     * change the in-memory slots; commitChanges then creates, updates or deletes stored attributes
     * to match.
     */
    private static class MetadataAttributeSet implements IMetadataAttributeSet {
        private StorageItem mMapSafeItem;
        private final Map<String,AttributeSetEntry> mValues;
        private final String mAttributeName;

        public MetadataAttributeSet(DataStore.Transaction transaction,
                                    StorageItem mapSafeItem, String attributeName) {
            mAttributeName = attributeName;
            mMapSafeItem = mapSafeItem;
            mValues = new TreeMap<>();
            // Loading also removes duplicate stored attributes that share a metadata key, within
            // the same transaction.
            List<StorageAttribute> attrList =
                    mMapSafeItem.findAttributesByKey(transaction, attributeName);
            for(StorageAttribute currentAttribute: attrList) {
                String entryKey = currentAttribute.getMetadata();
                AttributeSetEntry prevAttrEntry = mValues.put(entryKey,
                        new AttributeSetEntry(currentAttribute));
                if (prevAttrEntry != null) {
                    // If we have two, choose the one with the lowest object ID.
                    StorageAttribute prevAttr = prevAttrEntry.mMapSafeAttribute;
                    // The newer entry has already been put in. If its source id sorts after the
                    // earlier one, the earlier entry is put back and the newer attribute becomes
                    // the one deleted. Example: ids "a" then "b" keeps "a" and deletes "b"; "b"
                    // then "a" also keeps "a" and deletes "b"; equal ids keep the later one.
                    if (currentAttribute.getSourceId().compareTo(prevAttr.getSourceId()) > 0) {
                        mValues.put(entryKey, prevAttrEntry);
                        prevAttr = currentAttribute;
                    }
                    mMapSafeItem.deleteAttribute(transaction, prevAttr);
                }
            }
        }

        @Override
        public void addItem(String metadata, String attributeValue) {
            AttributeSetEntry newEntry = new AttributeSetEntry(attributeValue);
            // Replacing a slot carries over its backing attribute, so commit updates the stored
            // value in place instead of creating a second attribute under the same metadata.
            AttributeSetEntry prevEntry = mValues.put(metadata, newEntry);
            if (prevEntry != null) {
                newEntry.mMapSafeAttribute = prevEntry.mMapSafeAttribute;
            }
        }

        @Override
        public void removeItem(String metadata) {
            AttributeSetEntry currentEntry = mValues.get(metadata);
            if (currentEntry != null) currentEntry.mAttributeValue = null;
            // If the current attribute is backed by a MapSafe attribute, we can't remove the
            // map safe attribute until commit time. Until then, we simply leave a null value for
            // the value. We will actually delete this attribute when commitChanges is called.
            // currentEntry will be null if the relevant entry was never added.
        }

        @Override
        public void assignFrom(Map<String, String> values) {
            // To begin with, remove all entries that are not in the given set.
            Iterator<AttributeSetEntry> valuesIterator =
                    mValues.values().iterator();
            // Nulling values instead of removing slots keeps their backing attributes known, so
            // commit can delete the ones that are not re-added.
            while (valuesIterator.hasNext()) {
                valuesIterator.next().mAttributeValue = null;
            }
            // Now simply add all of the given entries.
            for(Map.Entry<String,String> currentEntry: values.entrySet()) {
                // addItem reuses each surviving slot's backing attribute, so keys present both
                // before and after are updated rather than deleted and recreated. Example: stored
                // {k1:"a", k2:"b"} assigned {k2:"c"} ends, at commit, with k1's attribute deleted
                // and k2's attribute set to "c".
                addItem(currentEntry.getKey(), currentEntry.getValue());
            }
        }

        /**
         * Each branch leaves mMapSafeAttribute in step with storage: deleted slots drop their
         * attribute and new slots record the one just created.
         */
        @Override
        public void commitChanges(DataStore.Transaction transaction) {
            for(Map.Entry<String, AttributeSetEntry> currentMapEntry:
                    mValues.entrySet()) {

                String metadata = currentMapEntry.getKey();
                AttributeSetEntry currentEntry = currentMapEntry.getValue();
                // There are four possible cases:
                // 1.  mAttributeValue and the mapsafe attribute are both null.
                //     We do nothing.
                // 2.  mAttributeValue is null and mapsafe attribute is non-null.
                //     We delete the mapsafe attribute.
                // 3.  mAttributeValue is non-null and mapsafe attribute
                //     is null.  We create the mapsafe attribute and assign mMapSafeAttribute.
                // 4.  Both are non-null.  We simply make sure the mapsafe value is the same as
                //     the string value.
                if (currentEntry.mAttributeValue == null) {
                    if (currentEntry.mMapSafeAttribute != null) {
                        mMapSafeItem.deleteAttribute(transaction, currentEntry.mMapSafeAttribute);
                        // Clearing the reference turns the slot into the do-nothing case, so a
                        // later commit does not delete the same attribute again.
                        currentEntry.mMapSafeAttribute = null;
                    }
                    continue;
                }

                if (currentEntry.mMapSafeAttribute == null) {
                    // The map key becomes the stored metadata, and this set always writes the text
                    // type.
                    currentEntry.mMapSafeAttribute =
                            mMapSafeItem.createAttribute(
                                    transaction, mAttributeName, metadata,
                                    currentEntry.mAttributeValue,
                                    StorageAttribute.AttributeType.text);
                    continue;
                }

                // Values are compared with equals, so slots whose value is unchanged are not
                // rewritten.
                if (!currentEntry.mAttributeValue.equals(currentEntry.mMapSafeAttribute.getValue())) {
                    currentEntry.mMapSafeAttribute.setValue(
                            transaction, currentEntry.mAttributeValue,
                            StorageAttribute.AttributeType.text);
                }
            }
        }

        /**
         * Yields only live values, in the metadata-key order of the TreeMap.
         */
        @Override
        public Iterator<Map.Entry<String, String>> entrySetIterator() {
            return new AttributeSetIterator(mValues.entrySet().iterator());
        }
    }

    /**
     * Holds the distinct values of one attribute name on one item. mValues maps each value to its
     * stored attribute, or to null when the value is new; mDeletedValues holds stored attributes
     * removed since the last commit. A value is never in both maps: addItem takes it out of
     * mDeletedValues, and removeItem and clear move it out of mValues.
     */
    private static class AttributeSet implements IAttributeSet {
        private StorageItem mMapSafeItem;
        private final Map<String,StorageAttribute> mValues;
        private final Map<String,StorageAttribute> mDeletedValues;
        private final String mAttributeName;

        public AttributeSet(DataStore.Transaction transaction,
                            StorageItem mapSafeItem, String attributeName) {
            mDeletedValues = new TreeMap<>();
            mAttributeName = attributeName;
            mMapSafeItem = mapSafeItem;
            mValues = new TreeMap<>();
            mValues.clear();
            List<StorageAttribute> attrList =
                mMapSafeItem.findAttributesByKey(transaction, attributeName);
            for(StorageAttribute currentAttribute: attrList) {
                // Stored attributes are keyed by their value, so two attributes holding the same
                // value count as duplicates here whatever their metadata.
                String entryKey = currentAttribute.getValue();
                StorageAttribute prevAttr = mValues.put(entryKey, currentAttribute);
                if (prevAttr != null) {
                    // If we have two, choose the one with the lowest object ID.
                    if (currentAttribute.getSourceId().compareTo(prevAttr.getSourceId()) > 0) {
                        mValues.put(entryKey, prevAttr);
                        prevAttr = currentAttribute;
                    }
                    mMapSafeItem.deleteAttribute(transaction, prevAttr);
                }
            }
        }

        @Override
        public void addItem(String attributeValue) {
            // Adding a value that is already present changes nothing, which keeps its backing
            // attribute.
            if (mValues.containsKey(attributeValue)) return;
            // If this item was previously deleted, then it is (by definition) already mapped onto
            // a non-null attribute.
            StorageAttribute attr = mDeletedValues.remove(attributeValue);
            mValues.put(attributeValue, attr);
        }

        @Override
        public void removeItem(String attributeValue) {
            StorageAttribute attr = mValues.remove(attributeValue);
            // A value that was added but never committed has no attribute, so removing it just
            // drops it.
            if(attr != null) {
                mDeletedValues.put(attributeValue, attr);
            }
        }

        /**
         * Counts pending values, including uncommitted additions and excluding removed ones.
         */
        @Override
        public int getSize() {
            return mValues.size();
        }

        @Override
        public void clear() {
            for(Map.Entry<String,StorageAttribute> currentEntry: mValues.entrySet()) {
                StorageAttribute value = currentEntry.getValue();
                // Only backed values need deleting in storage; uncommitted additions are simply
                // discarded.
                if (value != null) mDeletedValues.put(currentEntry.getKey(), value);
            }
            mValues.clear();
        }

        @Override
        public void assignFrom(Set<String> values) {
            // To begin with, remove all entries that are not in the given set.
            // Since we don't want to have to shuffle from one list to another at this
            // step, we'll simply clear the list and re-add members from the 'values' list.
            clear();

            // Now simply add all of the given entries.
            for(String currentValue: values) {
                // Because clear moved every stored value into mDeletedValues, re-adding one here
                // restores its attribute. Example: stored {a,b} assigned {b,c} deletes a and
                // creates c at commit, and leaves b's attribute alone.
                addItem(currentValue);
            }
        }

        @Override
        public void commitChanges(DataStore.Transaction transaction) {
            // Defaults to the text type for attributes created by this commit.
            commitChanges(transaction, false);
        }

        @Override
        public void commitChanges(DataStore.Transaction transaction, boolean asNumber) {
            // Deletes every queued attribute, then empties the queue so a second commit does not
            // delete them again.
            Iterator<StorageAttribute> deletedIterator =
                mDeletedValues.values().iterator();
            while(deletedIterator.hasNext()) {
                StorageAttribute currentAttr = deletedIterator.next();
                // mDeletedValues only receives non-null attributes, from removeItem and clear.
                assert currentAttr != null;
                mMapSafeItem.deleteAttribute(transaction, currentAttr);
            }
            mDeletedValues.clear();

            Iterator<Map.Entry<String,StorageAttribute>> entryIterator =
                mValues.entrySet().iterator();
            while(entryIterator.hasNext()) {
                Map.Entry<String,StorageAttribute> currentEntry = entryIterator.next();

                // Only values still mapped to null are new. Existing attributes are left as they
                // are, since their key is their value and so cannot differ from it.
                if (currentEntry.getValue() == null) {
                    if(asNumber) {
                        // Storing the created attribute in the entry stops a later commit from
                        // creating it again. asNumber only sets the type of new attributes and
                        // does not re-type ones already stored.
                        currentEntry.setValue(mMapSafeItem.createAttribute(
                                transaction, mAttributeName, null, currentEntry.getKey(),
                                StorageAttribute.AttributeType.number));
                    } else {
                        currentEntry.setValue(mMapSafeItem.createAttribute(
                                transaction, mAttributeName, null, currentEntry.getKey(),
                                StorageAttribute.AttributeType.text));
                    }
                }
            }
        }
    }

    /**
     * The stored item that every accessor reads and writes.
     */
    StorageItem mMapSafeItem;
    /**
     * Cached address wrapper, created on the first getAddress call.
     */
    BackingAddressMapSafe mBackingAddress;

    BackingEntityMapsafe(BackingStoreMapsafe backingStore, StorageItem mapSafeItem) {
        super(backingStore);
        mMapSafeItem = mapSafeItem;
    }

    /**
     * Shared timestamp formatter with millisecond precision and no zone suffix in the text; the
     * static block below sets it to UTC before any use. Example: the epoch instant formats as
     * "1970-01-01T00:00:00.000".
     */
    static final SimpleDateFormat mapSafeFomat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
            Locale.US);
    static {
        mapSafeFomat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    /**
     * Further attribute names; like those above, they must match stored keys exactly.
     */
    protected static final String ATTRIBUTE_NAME_UPDATE_TIME     = "updateTime";
    protected static final String ATTRIBUTE_NAME_SEQUENCE_NUMBER = "sequenceNumber";
    protected static final String ATTRIBUTE_NAME_ROUTE_OPT_TYPE  = "routeOptType";
    protected static final String ATTRIBUTE_NAME_TRIP_ENTITY_ID  = "tripEntityID";
    protected static final String ATTRIBUTE_NAME_WAYPOINT_FLAGS  = "waypointFlags";
    protected static final String ATTRIBUTE_NAME_IS_SGPS         = "is_smart_gps";
    protected static final String ATTRIBUTE_NAME_COMPLETED_WAYPOINTS = "completedWaypoints";

    /**
     * Also deletes every other attribute in the list within the transaction. Example: for ids "c",
     * "a", "b" it keeps "c", deletes it when "a" arrives, then deletes "b" as not smaller, and
     * returns "a". Ties keep the earlier attribute. An empty list returns null, so callers check
     * the size first.
     */
    private StorageAttribute selectSingularAttribute(DataStore.Transaction transaction, List<StorageAttribute> attrList) {
        // Keep the attribute whose source id is lexically the smallest and delete the others.
        String            lowestEntityID = null;
        StorageAttribute lowestEntityAttribute = null;
        for(StorageAttribute currentAttr: attrList) {
            if (lowestEntityAttribute != null) {
                String currentEntityID = currentAttr.getSourceId();
                if(currentEntityID.compareTo(lowestEntityID) < 0) {
                    mMapSafeItem.deleteAttribute(transaction, lowestEntityAttribute);
                    lowestEntityAttribute = currentAttr;
                    lowestEntityID = currentEntityID;
                } else {
                    mMapSafeItem.deleteAttribute(transaction, currentAttr);
                }
            } else {
                lowestEntityAttribute = currentAttr;
                lowestEntityID = currentAttr.getSourceId();
            }
        }
        return lowestEntityAttribute;
    }

    /**
     * Shared setter for scalar types already turned into strings. Null deletes every attribute
     * with the name, and a missing attribute is created with null metadata. Otherwise
     * selectSingularAttribute collapses duplicates before the survivor is updated.
     */
    private void setSingularAttribute(
            DataStore.Transaction transaction, String name, String value,
            StorageAttribute.AttributeType attributeType) {
        List<StorageAttribute> attrList = mMapSafeItem.findAttributesByKey(transaction,
                name);

        if (value == null) {
            // Null sets the attribute to be deleted.
            for (StorageAttribute currentAttr : attrList) {
                mMapSafeItem.deleteAttribute(transaction, currentAttr);
            }
        } else {
            if (attrList.size() == 0) {
                mMapSafeItem.createAttribute(transaction, name, null, value, attributeType);
            } else {
                StorageAttribute selectedAttribute = selectSingularAttribute(transaction, attrList);
                if (selectedAttribute.getValue() != value) {
                    selectedAttribute.setValue(transaction, value, attributeType);
                }
            }
        }
    }

    @Override
    void setSingularStringAttribute(DataStore.Transaction transaction,
                                         String name, String value) {
        setSingularAttribute(transaction, name, value, StorageAttribute.AttributeType.text);
    }

    /**
     * Reading also deletes duplicate attributes under the name, so even a read changes storage
     * within the transaction. A stored null is logged and returned as null.
     */
    @Override
    String getSingularStringAttribute(DataStore.Transaction transaction, String name) {
        List<StorageAttribute> attrList = mMapSafeItem.findAttributesByKey(transaction, name);

        String value;
        if(attrList.size() == 0) {
            // If attrList is empty, there are no entity IDs in attrList by which to index.
            // Moreover, since we have found no attributes, the given name has not been set.
            value = null;
        } else {
            StorageAttribute selectedAttribute = selectSingularAttribute(transaction, attrList);
            // A name written by a different typed setter does not pass this type check.
            Assert.assertTrue(selectedAttribute.getAttributeType() == StorageAttribute.AttributeType.text);
            value = selectedAttribute.getValue();
            if (value == null) {
                Logger.e(LOG_TAG, "Retrieved a null string value for key "+name);
            }
        }
        return value;
    }

    @Override
    void setSingularNumberAttribute(DataStore.Transaction transaction,
                                    String name, Integer value) {
        String stringVal = null;
        // The Integer becomes decimal text, so -42 is stored as "-42"; null passes through and
        // deletes the attribute.
        if (value != null) stringVal = value.toString();
        setSingularAttribute(transaction, name, stringVal,
                StorageAttribute.AttributeType.number);
    }

    @Override
    Integer getSingularNumberAttribute(DataStore.Transaction transaction,
                                        String name) {
        List<StorageAttribute> attrList = mMapSafeItem.findAttributesByKey(transaction, name);

        Integer retVal;
        if(attrList.size() == 0) {
            retVal = null;
        } else {
            StorageAttribute selectedAttribute = selectSingularAttribute(transaction, attrList);
            Assert.assertTrue(
                selectedAttribute.getAttributeType() == StorageAttribute.AttributeType.number);
            String value = selectedAttribute.getValue();
            if (value == null) {
                retVal = null;
                Logger.e(LOG_TAG, "Retrieved a null integer value for key "+name);
            } else {
                try {
                    // Integer.decode also accepts hex and octal forms, so "0x1F" gives 31 and
                    // "010" gives 8. Text outside int range, such as "3000000000", throws and
                    // yields null.
                    retVal = Integer.decode(value);
                }
                catch(NumberFormatException nfe) {
                    retVal = null;
                    Logger.e(LOG_TAG, "Unable to parse \""+value+
                            "\" as an integer attribute for key "+name);
                }
            }

        }
        return retVal;
    }

    @Override
    void setSingularDateAttribute(DataStore.Transaction transaction,
                                   String name, Date value) {
        String stringVal = null;
        if (value != null) {
            // Formatting converts to UTC whatever the device's time zone.
            stringVal = mapSafeFomat.format(value);
        }
        setSingularAttribute(transaction, name, stringVal,
                StorageAttribute.AttributeType.timestamp);
    }

    @Override
    Date getSingularDateAttribute(DataStore.Transaction transaction,
                                   String name) {
        List<StorageAttribute> attrList = mMapSafeItem.findAttributesByKey(transaction, name);

        Date retVal;
        if(attrList.size() == 0) {
            retVal = null;
        } else {
            StorageAttribute selectedAttribute = selectSingularAttribute(transaction, attrList);
            Assert.assertTrue(
                selectedAttribute.getAttributeType() == StorageAttribute.AttributeType.timestamp);
            String value = selectedAttribute.getValue();
            if (value == null) {
                retVal = null;
                Logger.e(LOG_TAG, "Retrieved a null date value for key "+name);
            } else {
                try {
                    // Parsed as UTC through the shared formatter; text that does not start with
                    // the expected pattern raises ParseException and yields null.
                    retVal = mapSafeFomat.parse(value);
                }
                catch(ParseException nfe) {
                    retVal = null;
                    Logger.e(LOG_TAG, "Unable to parse \""+value+
                            "\" as a timestamp attribute for key "+name);
                }
            }

        }
        return retVal;
    }

    /**
     * Same flow as setSingularAttribute, but the bytes are encoded first and stored with the
     * binary type.
     */
    @Override
    void setSingularBinaryAttribute(DataStore.Transaction transaction,
                                     String name, byte[] value) {
        List<StorageAttribute> attrList = mMapSafeItem.findAttributesByKey(transaction,
                name);

        if(value == null) {
            for(StorageAttribute currentAttr: attrList) {
                mMapSafeItem.deleteAttribute(transaction, currentAttr);
            }
        } else {
            // NO_WRAP keeps the encoding on one line; for example the bytes 1, 2, 3 become "AQID".
            String valueString = Base64.encodeToString(value, Base64.NO_WRAP);
            if(attrList.size() == 0) {
                mMapSafeItem.createAttribute(
                    transaction, name, null, valueString, StorageAttribute.AttributeType.binary);
            } else {
                StorageAttribute selectedAttribute =
                    selectSingularAttribute(transaction, attrList);
                if (selectedAttribute.getValue() != valueString) {
                    selectedAttribute.setValue(transaction, valueString, StorageAttribute.AttributeType.binary);
                }
            }
        }
    }

    @Override
    byte[] getSingularBinaryAttribute(DataStore.Transaction transaction, String name) {
        List<StorageAttribute> attrList = mMapSafeItem.findAttributesByKey(transaction, name);

        byte[] retVal;
        if(attrList.size() == 0) {
            retVal = null;
        } else {
            StorageAttribute selectedAttribute = selectSingularAttribute(transaction, attrList);
            Assert.assertTrue(
                    selectedAttribute.getAttributeType() ==
                            StorageAttribute.AttributeType.binary);
            String value = selectedAttribute.getValue();
            if (value == null) {
                retVal = null;
                Logger.e(LOG_TAG, "Retrieved a null binary value for key "+name);
            } else {
                try {
                    // DEFAULT decoding accepts the single-line text the setter writes; malformed
                    // Base64 throws IllegalArgumentException and yields null.
                    retVal = Base64.decode(value, Base64.DEFAULT);
                }
                catch(IllegalArgumentException nfe) {
                    retVal = null;
                    Logger.e(LOG_TAG, "Unable to parse \""+value+
                            "\" as a binary attribute for key "+name);
                }
            }
        }
        return retVal;
    }

    /**
     * Each call loads a fresh set from storage, removing duplicate values; edits reach storage
     * only through that set's commitChanges.
     */
    @Override
    IAttributeSet getAttributeSet(DataStore.Transaction transaction, String attributeName) {
        return new AttributeSet(transaction, mMapSafeItem, attributeName);
    }

    /**
     * Same as getAttributeSet but keyed by metadata, with duplicates per metadata key removed on
     * load.
     */
    @Override
    IMetadataAttributeSet getMetadataAttributeSet(DataStore.Transaction transaction,String attributeName) {
        return new MetadataAttributeSet(transaction, mMapSafeItem, attributeName);
    }

    @Override
    String getEntityID() {
        return mMapSafeItem.getSourceId();
    }

    @Override
    long getEntityLocalID() {
        return mMapSafeItem.getLocalId();
    }

    @Override
    String getName() {
        return mMapSafeItem.getName();
    }

    @Override
    void setName(DataStore.Transaction transaction, String name) {
        mMapSafeItem.setName(transaction, name);
    }

    @Override
    String getGeometryWKT() {
        return mMapSafeItem.getGeometry().getWkt();
    }

    @Override
    void setGeometryWKT(DataStore.Transaction transaction, String geometryWKT) {
        mMapSafeItem.getGeometry().setWkt(transaction, geometryWKT);
    }

    @Override
    void setDescription(DataStore.Transaction transaction, String description) {
        mMapSafeItem.setDescription(transaction, description);
    }

    @Override
    String getDescription() {
        return mMapSafeItem.getDescription();
    }

    /**
     * Created lazily and then reused, so every call returns the same wrapper around the address
     * object the item returned on the first call.
     */
    @Override
    BackingAddress getAddress() {
        if (mBackingAddress == null) {
            mBackingAddress = new BackingAddressMapSafe(mMapSafeItem.getAddress());
        }
        return mBackingAddress;
    }

    @Override
    String getObjectType() { return mMapSafeItem.getObjectType(); }

    /**
     * Collects safe names into a TreeSet, so the result is sorted and safes that share a name
     * appear once.
     */
    @Override
    Set<String> getSafes(DataStore.Transaction transaction) {
        List<StorageSafe> safes = mMapSafeItem.getSafes(transaction, 0, 0);
        Set<String> retVal = new TreeSet<String>();
        for(StorageSafe currentSafe: safes) {
            retVal.add(currentSafe.getName());
        }
        return retVal;
    }

    /**
     * Adds the item to every safe the backing store returns for this name, so several safes
     * sharing the name each receive it.
     */
    @Override
    void addToSafe(DataStore.Transaction transaction, String safeName) {
        List<StorageSafe> matchingSafes =
                ((BackingStoreMapsafe)getBackingStore()).getSafesWithName(
                        transaction, safeName, true);
        for (StorageSafe currentSafe : matchingSafes) {
            currentSafe.addItem(transaction, mMapSafeItem);
        }
    }

    /**
     * Removes the item from each safe the store returns for the name.
     */
    @Override
    void removeFromSafe(DataStore.Transaction transaction, String safeName) {
        List<StorageSafe> matchingSafes =
                ((BackingStoreMapsafe)getBackingStore()).getSafesWithName(
                        transaction, safeName, false);
        for(StorageSafe currentSafe: matchingSafes) {
            currentSafe.removeItem(transaction, mMapSafeItem);
        }
    }
    /**
     * Uses the item's own safe list rather than names, so the item leaves every safe it is
     * currently in, even ones that share a name.
     */
    @Override
    void removeFromAllSafes(DataStore.Transaction transaction) {
        List<StorageSafe> safes = mMapSafeItem.getSafes(transaction, 0, 0);
        for(StorageSafe currentSafe: safes) {
            currentSafe.removeItem(transaction, mMapSafeItem);
        }
    }
}
