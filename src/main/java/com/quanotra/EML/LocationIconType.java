/*
 * Icon kinds for map locations, passed to MapViewport.addSpecialIcon. The final Count entry's
 * ordinal, 9, equals the number of kinds before it.
 */
package com.quanotra.EML;

public enum LocationIconType {

    LocationIconType_City,
    LocationIconType_Street,
    LocationIconType_HouseNumber,
    LocationIconType_HouseNumberNonExact,
    LocationIconType_Intersection,
    LocationIconType_Contact,
    LocationIconType_Trip,
    LocationIconType_Phone,
    LocationIconType_Default,
    LocationIconType_Count
}
