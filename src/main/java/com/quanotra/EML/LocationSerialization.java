/*
 * Native conversion of a Location to bytes, and of a byte range back into an ISearchResult with
 * the help of a LocationResolver.
 */
package com.quanotra.EML;

import com.quanotra.EML.Searching.ISearchResult;

public class LocationSerialization {
    public static native byte[] serialize(Location location);
    public static native ISearchResult deserialize(byte[] serialisedLocation, int offset, int length, LocationResolver locationResolver);
}
