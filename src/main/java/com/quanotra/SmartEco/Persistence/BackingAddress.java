/*
 * Maps six postal address components onto abstract getters and setters that subclasses store in
 * their own way, and copies them to and from address-component containers and binary streams. The
 * private Field enum drives every loop, and each Field's position is used as an index into
 * FIELD_COMPONENT, so both must list the components in the same order. Writes go through a
 * DataStore.Transaction passed in by the caller, while reads take none.
 */
package com.quanotra.SmartEco.Persistence;

import android.text.TextUtils;

import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.SmartEco.Util.Assert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;

abstract class BackingAddress {
    abstract String getHouseNumber();
    abstract void setHouseNumber(DataStore.Transaction transaction, String houseNumber);
    abstract String getStreet();
    abstract void setStreet(DataStore.Transaction transaction, String street);
    abstract String getCity();
    abstract void setCity(DataStore.Transaction transaction, String city);
    abstract String getState();
    abstract void setState(DataStore.Transaction transaction, String state);
    abstract String getZip();
    abstract void setZip(DataStore.Transaction transaction, String zip);
    abstract String getCountry();
    abstract void setCountry(DataStore.Transaction transaction, String country);

    /**
     * The six components this class can hold; the loops below read and write no component outside
     * this set.
     */
    public static final EnumSet<AddressComponentType> MAPPED_COMPONENTS = EnumSet.of(
            AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER,
            AddressComponentType.ADDRESS_COMPONENT_STREET,
            AddressComponentType.ADDRESS_COMPONENT_CITY,
            AddressComponentType.ADDRESS_COMPONENT_ZIP,
            AddressComponentType.ADDRESS_COMPONENT_STATE,
            AddressComponentType.ADDRESS_COMPONENT_COUNTRY);

    /**
     * Declaration order fixes the stream layout and the FIELD_COMPONENT indexing, so reordering it
     * changes what populateDataStream writes and breaks reading data written before.
     */
    private enum Field { HouseNumber, Street, City, Zip, State, Country }
    /**
     * Entry i is the component for Field position i, so index 3 pairs Zip with
     * ADDRESS_COMPONENT_ZIP.
     */
    AddressComponentType[] FIELD_COMPONENT = {
        AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER,
        AddressComponentType.ADDRESS_COMPONENT_STREET,
        AddressComponentType.ADDRESS_COMPONENT_CITY,
        AddressComponentType.ADDRESS_COMPONENT_ZIP,
        AddressComponentType.ADDRESS_COMPONENT_STATE,
        AddressComponentType.ADDRESS_COMPONENT_COUNTRY
    };

    private String getField(Field f) {
        String res = null;
        switch (f) {
        case HouseNumber:
            res = getHouseNumber();
            break;
        case Street:
            res = getStreet();
            break;
        case City:
            res = getCity();
            break;
        case Zip:
            res = getZip();
            break;
        case State:
            res = getState();
            break;
        case Country:
            res = getCountry();
            break;
        default:
            Assert.fail("These should all be mapped in the switch");
            break;
        }
        return res;
    }

    private void setField(DataStore.Transaction t, Field f, String val) {
        switch (f) {
        case HouseNumber:
            setHouseNumber(t, val);
            break;
        case Street:
            setStreet(t, val);
            break;
        case City:
            setCity(t, val);
            break;
        case Zip:
            setZip(t, val);
            break;
        case State:
            setState(t, val);
            break;
        case Country:
            setCountry(t, val);
            break;
        default:
            Assert.fail("These should all be mapped in the switch");
            break;
        }
    }

    /**
     * Compares field by field, with null and empty treated as the same, so a null city matches ""
     * but not "Paris"; the loop stops at the first mismatch.
     */
    boolean compareTo(BackingAddress other) {
        boolean result = true;
        Field[] values = Field.values();
        for (int i=0; result && i<values.length; i++) {
            String thisField = getField(values[i]);
            String otherField = other.getField(values[i]);
            if (thisField == null) {
                thisField = "";
            }
            if (otherField == null) {
                otherField = "";
            }
            if (!TextUtils.equals(thisField, otherField)) {
                result = false;
            }
        }
        return result;
    }

    void populateFromAddressComponents(DataStore.Transaction t, IAddressComponents source) {
        Field[] values = Field.values();
        for (int i=0; i<values.length; i++) {
            // Whatever source returns is stored, null included, so no earlier value of any field
            // survives.
            setField(t, values[i], source.getComponent(FIELD_COMPONENT[i]));
        }
    }

    /**
     * Adds the non-null fields of this backing address to a container.
     * @param container Destination container for address components.
     */
    void populateAddressComponents(MutableAddressComponents container) {
        Field[] values = Field.values();
        for (int i=0; i<values.length; i++) {
            String value = getField(values[i]);
            if (value != null) {
                container.addComponent(FIELD_COMPONENT[i], value);
            }
        }
    }

    /**
     * Reads six entries in Field order, so the stream must have been written by populateDataStream
     * with the same field order.
     */
    void populateFromDataStream(DataStore.Transaction t, DataInputStream in) throws IOException {
        Field[] values = Field.values();
        for (int i=0; i<values.length; i++) {
            String value = readAddressComponent(in);
            setField(t, values[i], value);
        }
    }

    /**
     * Writes all six fields in Field order, so a fully empty address still produces six false
     * flags.
     */
    void populateDataStream(DataOutputStream out) throws IOException {
        Field[] values = Field.values();
        for (int i=0; i<values.length; i++) {
            writeAddressComponent(out, getField(values[i]));
        }
    }

    /**
     * A false flag decodes to null and a true flag is followed by a writeUTF string, which keeps
     * null distinct from "".
     */
    static String readAddressComponent(DataInputStream in) throws IOException {
        String result;
        if (in.readBoolean()) {
            result = in.readUTF();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * writeUTF prefixes a two-byte length, so "Main" writes true, then 0x00 0x04, then four bytes;
     * a string longer than 65535 encoded bytes makes writeUTF throw.
     */
    static void writeAddressComponent(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(value);
        }
    }

}
