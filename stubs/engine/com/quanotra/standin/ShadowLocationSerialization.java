/*
 * Stand-in for the native engine (libEML): LocationSerialization. A location travels as its
 * position, altitude, address components, POI type ids and key/value pairs (DataOutputStream
 * layout); it comes back as a search result made by SearchResultFactory.createFromLocation (POI
 * when it has POI types, otherwise undefined).
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.LocationSerialization;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultFactory;
import com.quanotra.EML.Searching.SearchResultType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(LocationSerialization.class)
public class ShadowLocationSerialization
{
    @Implementation
    protected static byte[] serialize(Location location)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeDouble(location.getPosition().getLatitude());
            out.writeDouble(location.getPosition().getLongitude());
            out.writeFloat(location.getAltitude());
            Map<AddressComponentType, String> components = location.getAddressComponents().getComponents();
            out.writeInt(components.size());
            for (Map.Entry<AddressComponentType, String> component : components.entrySet())
            {
                out.writeUTF(component.getKey().name());
                out.writeUTF(component.getValue());
            }
            List<Integer> poiTypeIDs = location.getPOITypeIDs();
            out.writeInt(poiTypeIDs.size());
            for (int poiTypeID : poiTypeIDs)
            {
                out.writeInt(poiTypeID);
            }
            out.writeInt((int) location.numberOfKeys());
            for (long k = 0; k < location.numberOfKeys(); k++)
            {
                String key = location.keyForIndex(k);
                out.writeUTF(key);
                out.writeInt((int) location.numberOfValuesForKey(key));
                for (long v = 0; v < location.numberOfValuesForKey(key); v++)
                {
                    out.writeUTF(location.valueForKeyAtIndex(key, v));
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return bytes.toByteArray();
    }

    /** null when the bytes are not a serialized location. */
    @Implementation
    protected static ISearchResult deserialize(byte[] serialisedLocation, int offset, int length, LocationResolver locationResolver)
    {
        Location location = read(serialisedLocation, offset, length);
        if (location == null)
        {
            return null;
        }
        return SearchResultFactory.createFromLocation(location,
                location.getPOITypeIDs().isEmpty() ? SearchResultType.SEARCH_RESULT_UNDEFINED : SearchResultType.SEARCH_RESULT_POI,
                location.getName());
    }

    /** The serialized location, or null when the bytes are not one. */
    static Location read(byte[] serialisedLocation, int offset, int length)
    {
        Location location;
        List<Integer> poiTypeIDs = new ArrayList<Integer>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialisedLocation, offset, length)))
        {
            GeographicCoord position = new GeographicCoord(in.readDouble(), in.readDouble());
            float altitude = in.readFloat();
            MutableAddressComponents components = new MutableAddressComponents();
            for (int i = in.readInt(); i > 0; i--)
            {
                components.addComponent(AddressComponentType.valueOf(in.readUTF()), in.readUTF());
            }
            for (int i = in.readInt(); i > 0; i--)
            {
                poiTypeIDs.add(in.readInt());
            }
            MutableKeyValuePairs pairs = MutableKeyValuePairs.create();
            for (int k = in.readInt(); k > 0; k--)
            {
                String key = in.readUTF();
                for (int v = in.readInt(); v > 0; v--)
                {
                    pairs.addValueForKey(in.readUTF(), key);
                }
            }
            location = ShadowLocation.create(position, null, components, pairs);
            ShadowLocation.of(location).setPOITypeIDs(poiTypeIDs);
            ShadowLocation.of(location).setAltitude(altitude);
        }
        catch (IOException | IllegalArgumentException e)
        {
            return null;
        }
        return location;
    }
}
