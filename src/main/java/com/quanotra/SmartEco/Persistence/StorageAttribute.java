/*
 * A keyed, typed value attached to a stored item; setValue replaces the value and its
 * AttributeType together inside a transaction.
 */
package com.quanotra.SmartEco.Persistence;

public interface StorageAttribute {

    public enum AttributeType {
        text, number, timestamp, binary
    }

    String getSourceId();

    String getKey();

    AttributeType getAttributeType();

    String getValue();

    void setValue(DataStore.Transaction transaction, String value, AttributeType type);

    String getMetadata();

}
