/*
 * Base for stored entities, declaring abstract accessors for typed attributes, geometry, safes and
 * address, and building shared behavior on top of them. Coordinates are kept as WKT text and
 * converted to and from GeographicCoord through WKTFormatting, while wishlist and usage times live
 * in date attributes under fixed keys. Identity, ordering and hashing all come from the entity ID,
 * so two instances with the same ID compare equal. Nested types give a text form for location
 * references and declare the attribute-set interfaces that the accessors return.
 */
package com.quanotra.SmartEco.Persistence;

import android.util.Base64;

import com.quanotra.Common.GeographicCoord;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class BackingEntity implements Comparable<BackingEntity> {
    /**
     * Keys under which the wishlist-add time and the last-usage time are stored as date
     * attributes.
     */
    private static final String ADDED_TO_WISHLIST_TIME_ATTRIBUTE = "addedToWishlistTime";
    private static final String LAST_USAGE_TIME = "lastUsageTime";

    private final BackingStore mBackingStore;

    BackingEntity(BackingStore backingStore) {
        mBackingStore = backingStore;
    }

    abstract byte[] getSingularBinaryAttribute(DataStore.Transaction transaction, String key);
    abstract void setSingularBinaryAttribute(DataStore.Transaction transaction, String key, byte[] value);
    abstract Date getSingularDateAttribute(DataStore.Transaction transaction, String key);
    abstract void setSingularDateAttribute(DataStore.Transaction transaction, String key, Date value);
    abstract Integer getSingularNumberAttribute(DataStore.Transaction transaction, String key);
    abstract void setSingularNumberAttribute(DataStore.Transaction transaction, String key, Integer value);
    abstract String getSingularStringAttribute(DataStore.Transaction transaction, String key);
    abstract void setSingularStringAttribute(DataStore.Transaction transaction, String key, String value);
    abstract IAttributeSet getAttributeSet(DataStore.Transaction transaction, String key);
    abstract IMetadataAttributeSet getMetadataAttributeSet(DataStore.Transaction transaction, String key);
    abstract String getEntityID();
    abstract long getEntityLocalID();
    abstract String getObjectType();
    abstract String getName();
    abstract void setName(DataStore.Transaction t, String value);
    abstract String getDescription();
    abstract void setDescription(DataStore.Transaction t, String value);
    abstract String getGeometryWKT();
    abstract void setGeometryWKT(DataStore.Transaction transaction,
                                 String coordinateWKT);
    abstract Set< String > getSafes(DataStore.Transaction transaction);
    abstract void addToSafe(DataStore.Transaction transaction, String safeName);
    abstract void removeFromAllSafes(DataStore.Transaction transaction);
    abstract void removeFromSafe(DataStore.Transaction transaction,
                                 String safeName);
    abstract BackingAddress getAddress();

    BackingStore getBackingStore() {
        return mBackingStore;
    }

    /**
     * Returns null when no geometry is stored; otherwise the WKT is parsed as a single point.
     */
    GeographicCoord getGeoCoord() {
        GeographicCoord ret = null;
        String wkt = getGeometryWKT();
        if (null != wkt) {
            ret = WKTFormatting.parseWktPoint(wkt);
        }
        return ret;
    }

    /**
     * Parses the same geometry field as a multipoint, so it matches values written by setGeoCoords
     * rather than setGeoCoord.
     */
    GeographicCoord[] getGeoCoords() {
        GeographicCoord ret[] = null;
        String wkt = getGeometryWKT();
        if (null != wkt) {
            ret = WKTFormatting.parseWktMultipoint(wkt);
        }
        return ret;
    }

    /**
     * A null coord stores a null WKT, which clears the geometry.
     */
    void setGeoCoord(DataStore.Transaction t, GeographicCoord coord) {
        String wkt = null;
        if (null != coord) {
            wkt = WKTFormatting.buildWktPoint(coord);
        }
        setGeometryWKT(t, wkt);
    }

    void setGeoCoords(DataStore.Transaction t, GeographicCoord coords[]) {
        String wkt = null;
        if (null != coords) {
            wkt = WKTFormatting.buildWktMultipoint(coords);
        }
        setGeometryWKT(t, wkt);
    }

    /**
     * When the attribute is unset this returns the current time, so callers cannot tell an unset
     * value from one written just now.
     */
    Date getLastAddedToWishlist(DataStore.Transaction transaction) {
        Date ret = getSingularDateAttribute(transaction, ADDED_TO_WISHLIST_TIME_ATTRIBUTE);
        if (null == ret) {
            ret = new Date();
        }
        return ret;
    }

    void updateLastAddedTime(DataStore.Transaction transaction) {
        Date time = new Date();
        setSingularDateAttribute(transaction, ADDED_TO_WISHLIST_TIME_ATTRIBUTE, time);
    }

    /**
     * Returns the stored last usage time, or null if it has never been set.
     */
    Date getLastUsageTime(DataStore.Transaction t) {
        return getSingularDateAttribute(t, LAST_USAGE_TIME);
    }

    /**
     * Sets the last usage time to the current time.
     */
    void updateLastUsageTime(DataStore.Transaction t) {
        Date now = new Date();
        setSingularDateAttribute(t, LAST_USAGE_TIME, now);
    }

    /**
     * Ordering and equality both use the entity ID, which keeps compareTo consistent with equals
     * for sorted collections.
     */
    public int compareTo(BackingEntity obj) {
        return getEntityID().compareTo(obj.getEntityID());
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof BackingEntity))
            return false;
        return getEntityID().equals(((BackingEntity)obj).getEntityID());
    }

    public int hashCode() {
        return getEntityID().hashCode();
    }

    /**
     * Pairs an entity ID with opaque serialized bytes, whose text form is the ID, one space, then
     * Base64.
     */
    static class LocationReferenceData {
        byte[] mSerializedData;
        String mEntityID;
        boolean mModified;

        void splitSingleLocationString(String locationString)
            throws IllegalArgumentException {

            // Splits at the first space, so the ID cannot contain one; -1 (no space) and 0 (empty
            // ID) are both rejected. For example, "abc QUJD" gives the ID "abc" and the bytes
            // decoded from "QUJD".
            int delimiter = locationString.indexOf(' ');
            if(delimiter < 1)
                throw new IllegalArgumentException("Invalid location reference string.");

            mEntityID = locationString.substring(0, delimiter);
            mSerializedData = Base64.decode(locationString.substring(delimiter + 1), Base64.DEFAULT);
        }

        String getSingleLocationString() {
            // NO_WRAP keeps the Base64 text on one line, so the string has no line breaks, and
            // splitSingleLocationString can decode it back.
            return mEntityID + " " + Base64.encodeToString(mSerializedData, Base64.NO_WRAP);
        }
    }

    /**
     * Multi-valued string attribute that getAttributeSet returns for a key.
     */
    public interface IAttributeSet {
        public void assignFrom(Set< String > values);
        public void clear();
        public void addItem(String value);
        public void removeItem(String value);
        public void commitChanges(DataStore.Transaction transaction);
        public void commitChanges(DataStore.Transaction transaction,
                                  boolean detachAfter);
        public int getSize();
    }

    /**
     * Key-value attribute that getMetadataAttributeSet returns, read through entrySetIterator.
     */
    public interface IMetadataAttributeSet {
        public void assignFrom(Map< String, String > entries);
        public void addItem(String key, String value);
        public void removeItem(String key);
        public Iterator< Map.Entry< String, String > > entrySetIterator();
        public void commitChanges(DataStore.Transaction transaction);
    }
}
