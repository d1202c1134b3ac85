package com.quanotra.EML;

import java.util.List;

/**
 * Name-and-address view of a place. Location implements it natively, alongside IPosition and
 * IKeyValuePairs.
 */
public interface INameAndAddress {
    // AddressComponentType
    public static enum AddressComponentType {
        ADDRESS_COMPONENT_UNKNOWN,
        ADDRESS_COMPONENT_NUMBER_AND_STREET,
        ADDRESS_COMPONENT_NAME,
        ADDRESS_COMPONENT_NAME_PHONEME,
        ADDRESS_COMPONENT_HOUSE_NUMBER,
        ADDRESS_COMPONENT_CITY,
        ADDRESS_COMPONENT_SETTLEMENT,
        ADDRESS_COMPONENT_CROSSED_STREET,
        ADDRESS_COMPONENT_STREET,
        ADDRESS_COMPONENT_STATE,
        ADDRESS_COMPONENT_COUNTRY,
        ADDRESS_COMPONENT_ZIP,

        ADDRESS_COMPONENT_POITYPEIDS,

        // Location data from the various data providers
        ADDRESS_COMPONENT_GOOGLE_LOCATION,
        ADDRESS_COMPONENT_YELP_LOCATION,
        ADDRESS_COMPONENT_BING_LOCATION,
        ADDRESS_COMPONENT_BESTPARKING_LOCATION,
        ADDRESS_COMPONENT_FOURSQUARE_LOCATION,
        ADDRESS_COMPONENT_MENUMANIA_LOCATION,
        ADDRESS_COMPONENT_TRUELOCAL_LOCATION,

        // The campaign id
        ADDRESS_COMPONENT_NAVTEQ_ADS_CAMPAIGN_ID,

        // Phone number.
        ADDRESS_COMPONENT_TELEPHONE,

        // The name of a contact
        ADDRESS_COMPONENT_CONTACT_NAME,
        // The creation date of a contact
        ADDRESS_COMPONENT_CONTACT_CREATION_DATE,
        // The record ID of a contact
        ADDRESS_COMPONENT_CONTACT_RECORD_ID,
        // The address type of a contact
        ADDRESS_COMPONENT_CONTACT_ADDRESS_TYPE,

        // Type of favourite
        ADDRESS_COMPONENT_FAVOURITE_TYPE,

        // Time of favourite expiry
        ADDRESS_COMPONENT_FAVOURITE_UTC_EXPIRY_DATE,

        ADDRESS_COMPONENT_OPEN_HOURS,

        // Payment type
        ADDRESS_COMPONENT_PAYMENT_TYPES,
        // Capacity of parking location
        ADDRESS_COMPONENT_PARKING_CAPACITY,
        // Parking type
        ADDRESS_COMPONENT_PARKING_TYPE,

        // Search result type
        ADDRESS_COMPONENT_SEARCH_RESULT_TYPE,

        ADDRESS_COMPONENT_RECENT_NAME_OVERRIDE,

        /**
         * Keep this constant last. Its ordinal equals the number of component kinds before it, so
         * new kinds go above it.
         */
        ADDRESS_COMPONENT_COUNT
    }

    public List<String> getAddressLines();
    /**
     * Looks up one component by its kind from the enum above.
     */
    public String getAddressComponent(AddressComponentType addressComponentType);
    public IAddressComponents getAddressComponents();

    public String getName();

    public List<Integer> getPOITypeIDs();

    /**
     * This id belongs to this interface view only. Location keeps a separate id for each
     * interface.
     */
    public int getNativeID_INameAndAddress(); // implementation-specific (do not use)



    public boolean isRichPOI();
}
