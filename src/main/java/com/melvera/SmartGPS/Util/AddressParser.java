/*
 * Copies the address components of an INameAndAddress into a map when constructed, then formats
 * them into street, area and full-address strings. The getters read only that snapshot and turn
 * missing values into empty strings, so the formatting methods join text without null checks. The
 * full-address method takes flags for zip, settlement and country, plus two joiner strings, and
 * the chosen joiners also decide how the zip is written. Area titles pick city or settlement by
 * preference and add the state.
 */
package com.melvera.SmartGPS.Util;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class AddressParser {
    private static final String TAG = "AddressParser";

    /**
     * The comma constant is the one separator that getAllAddressInfo checks by value, to decide
     * whether the zip gets parentheses.
     */
    public static final String COMMA_SEPARATOR_CHAR = ",";
    public static final String SPACE_SEPARATOR_CHAR = " ";
    public static final String DEFAULT_SEPARATOR_CHAR = "";

    /**
     * Snapshot of the copied components keyed by type; stays null when no source was given, and
     * then each lookup logs an error and returns null.
     */
    private Map<AddressComponentType, String> mComponentValues = null;

    public AddressParser(INameAndAddress addr_info)
    {
        if (addr_info == null) {
            Logger.e(TAG, "No Address Info for parsing.");
        }
        else
        {
            mComponentValues = new HashMap<AddressComponentType, String>();

            // Copies types from ordinal 1 up to, but not including, ADDRESS_COMPONENT_COUNT, so
            // the type at ordinal 0 and the count marker are never stored and look up as null.
            for (int i = 1; i < INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_COUNT.ordinal(); i++)
            {
                INameAndAddress.AddressComponentType component_type = INameAndAddress.AddressComponentType.values()[i];
                String component_value = addr_info.getAddressComponent(component_type);
                mComponentValues.put(component_type, component_value);
            }
        }
    }

    /**
     * This getter and the others like it replace a null lookup with "", so callers can test length
     * or isEmpty directly.
     */
    public String getName() {
        String value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_NAME);
        if (value == null) {
            value = "";
        }
        return value;
    }

    private String getAddressCountry(){
        String value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_COUNTRY);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public String getAddressCity(){
        String value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_CITY);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public String getAddressSettlement(){
        String value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT);
        if (value == null) {
            value = "";
        }
        return value;
    }

    private String getAddressState(){
        String value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_STATE);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Returns the fullest street text available, falling back to the bare street name, or "" if
     * nothing is known.
     */
    public String getAddressStreet(){
        String value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_STREET);
        if (value == null) {
            value = "";
        }

        String house_street_value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET);
        // A non-null number-and-street value is returned as it is, even when empty; the
        // house-number and crossed-street forms are built only when it is null.
        if (house_street_value == null) {
            String house_and_crossed_street_value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER);
            // House "12" with street "Main St" gives "12 Main St"; with no house number, street
            // "Main" and crossed "Oak" give "Main / Oak". An empty street still yields "12 " or "
            // / Oak".
            if (house_and_crossed_street_value == null || house_and_crossed_street_value.isEmpty()) {
                house_and_crossed_street_value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET);
                if (house_and_crossed_street_value != null && !house_and_crossed_street_value.isEmpty()) {
                    house_street_value = String.format("%s / %s", value, house_and_crossed_street_value);
                }
            }
            else {
                house_street_value = String.format("%s %s", house_and_crossed_street_value, value);
            }
        }

        if (house_street_value != null) {
            value = house_street_value;
        }

        return value;
    }

    public String getAddressStreetName(){
        String value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_STREET);
        if (value == null) {
            value = "";
        }

        return value;
    }

    private String getAddressZip(){
        String value = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_ZIP);
        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * Always includes the settlement and uses a single space as the inner joiner.
     */
    public String getAllAddressInfo(boolean withZip, boolean withCountry, String separateChar){
        return getAllAddressInfo(withZip, true, withCountry, separateChar, SPACE_SEPARATOR_CHAR);
    }

    /**
     * Street, settlement and city are each followed by separateChar plus spaceChar; state and
     * country are followed by spaceChar only, and the zip comes last.
     */
    public String getAllAddressInfo(boolean withZip, boolean withSettlement, boolean withCountry, String separateChar, String spaceChar){
        String value_country = getAddressCountry();
        String value_state = getAddressState();
        String value_city = getAddressCity();
        String value_settlement = getAddressSettlement();
        String value_street = getAddressStreet();
        String value_zip = getAddressZip();

        StringBuffer address_buf = new StringBuffer();

        if(value_street.length() > 0){
            address_buf.append(value_street);
            address_buf.append(separateChar + spaceChar);
        }
        if (withSettlement) {
            if(value_settlement.length() > 0){
                address_buf.append(value_settlement);
                address_buf.append(separateChar + spaceChar);
            }
        }
        if(value_city.length() > 0){
            address_buf.append(value_city);
            address_buf.append(separateChar + spaceChar);
        }
        // Example with "," and " ": "12 Main St, " + "Springfield, " + "IL " + "62701" gives "12
        // Main St, Springfield, IL 62701"; without a zip the trailing joiner stays.
        if(value_state.length() > 0){
            address_buf.append(value_state);
            address_buf.append(spaceChar);
        }
        if(withCountry && value_country.length() > 0){
            address_buf.append(value_country);
            address_buf.append(spaceChar);
        }

        if(withZip && value_zip.length() > 0){
            String formatStr = "";

            // An empty spaceChar joins the zip with separateChar (",62701"); otherwise a comma
            // separator leaves it bare and any other separator wraps it, e.g. "" and " " give "...
            // IL (62701)".
            if (spaceChar.isEmpty()) {
                formatStr = separateChar + String.format("%s", value_zip);
            }
            else  {
                if (COMMA_SEPARATOR_CHAR.equals(separateChar)) {
                    formatStr = String.format("%s", value_zip);
                }
                else {
                    formatStr = String.format("(%s)", value_zip);
                }
            }

            address_buf.append(formatStr);
        }

        return address_buf.toString();
    }

    /**
     * City followed by state and zip after a space, e.g. "Springfield IL, 62701"; parts that are
     * empty are skipped along with their spacing.
     */
    public String getAddressCityStateZip(){
        String city = getAddressCity();
        String stateZip = getAddressStateZip();

        StringBuffer addressBuffer = new StringBuffer();

        if (!city.isEmpty()) {
            addressBuffer.append(city);
        }

        if (!stateZip.isEmpty()) {
            if (addressBuffer.length() == 0) {
                addressBuffer.append(stateZip);
            }
            else {
                addressBuffer.append(" " + stateZip);
            }
        }

        return addressBuffer.toString();
    }

    /**
     * State and zip joined by ", " as "IL, 62701", or whichever one of them is present.
     */
    public String getAddressStateZip(){
        String state = getAddressState();
        String zip = getAddressZip();

        StringBuffer addressBuffer = new StringBuffer();

        if (!state.isEmpty()) {
            addressBuffer.append(state);
        }

        if (!zip.isEmpty()) {
            if (addressBuffer.length() == 0) {
                addressBuffer.append(zip);
            }
            else {
                addressBuffer.append(", " + zip);
            }
        }

        return addressBuffer.toString();
    }

    /**
     * Logs an error on every call when the map was never created, so each getter used on a parser
     * built from null logs once per lookup.
     */
    private String getComponentValue(AddressComponentType component_type) {
        String value = null;

        if (mComponentValues == null)
        {
            Logger.e(TAG, "No Address Info for parsing.");
        }
        else
        {
            value = mComponentValues.get(component_type);
        }

        return value;
    }

    /**
     * Returns "" without logging when there is no snapshot; preferCity true tries the city before
     * the settlement, false the reverse.
     */
    public String getAreaTitle(boolean preferCity) {
        String areaTitle = "";
        if(mComponentValues != null) {
            String settlementName = getAddressSettlement();
            String cityName = getAddressCity();
            String preferedAreaName = preferCity?cityName:settlementName;
            String alternateAreaName = preferCity?settlementName:cityName;
            areaTitle = getTitleByPreferredAreaName(preferedAreaName, alternateAreaName);
        }

        return areaTitle;
    }

    private static boolean emptyString(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * If both names are empty the result comes from getAddressCityStateZip; otherwise the first
     * non-empty name is followed by ", " and the state, and the state is added even when empty,
     * giving "Springfield, " in that case.
     */
    private String getTitleByPreferredAreaName(String preferedAreaName, String alternateAreaName) {
        if(     emptyString(preferedAreaName) && emptyString(alternateAreaName) )
            return getAddressCityStateZip();
        else if(emptyString(preferedAreaName) )
            return alternateAreaName + ", " + getAddressState();
        else
            return preferedAreaName + ", " + getAddressState();
    }
}
