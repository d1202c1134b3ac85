/*
 * Stand-in for the native engine (libEML): FormattedAddress. A location's address as fields joined
 * by ", ": the name (the title, when asked for), house number and street (or number-and-street,
 * with "& crossed street"), city (or settlement), state and zip, and the country unless short.
 * Without any of these the title is the coordinate. Each component's place in the fields is given
 * as an exact AddressComponentLocation.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.FormattedAddress.AddressComponentLocation;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.MutableAddressComponents;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(FormattedAddress.class)
public class ShadowFormattedAddress
{
    private static final String DELIMITER = ", ";

    private final List<String> mFields = new ArrayList<String>();
    private final List<AddressComponentLocation> mLocations = new ArrayList<AddressComponentLocation>();

    static FormattedAddress create(MutableAddressComponents components, GeographicCoord position, boolean withName,
            boolean isShort)
    {
        FormattedAddress address = ShadowEngine.create(FormattedAddress.class);
        ((ShadowFormattedAddress) Shadow.extract(address)).build(components, position, withName, isShort);
        return address;
    }

    static List<String> fields(MutableAddressComponents components, GeographicCoord position, boolean withName,
            boolean isShort)
    {
        ShadowFormattedAddress address = new ShadowFormattedAddress();
        address.build(components, position, withName, isShort);
        return address.mFields;
    }

    private void build(MutableAddressComponents c, GeographicCoord position, boolean withName, boolean isShort)
    {
        AddressComponentType number = c.hasComponent(AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET)
                ? AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET : AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER;
        AddressComponentType street = number == AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER
                ? AddressComponentType.ADDRESS_COMPONENT_STREET : null;
        AddressComponentType city = c.hasComponent(AddressComponentType.ADDRESS_COMPONENT_CITY)
                ? AddressComponentType.ADDRESS_COMPONENT_CITY : AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT;
        field(c, withName ? AddressComponentType.ADDRESS_COMPONENT_NAME : null);
        field(c, number, " ", street, " & ", AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET);
        field(c, city);
        field(c, AddressComponentType.ADDRESS_COMPONENT_STATE, " ", AddressComponentType.ADDRESS_COMPONENT_ZIP);
        field(c, isShort ? null : AddressComponentType.ADDRESS_COMPONENT_COUNTRY);
        if (mFields.isEmpty())
        {
            mFields.add(String.format(Locale.US, "%.5f, %.5f", position.getLatitude(), position.getLongitude()));
        }
    }

    /**
     * Adds one field made of the components given (null: none) that are present; a string given
     * between two components separates them when both are there.
     */
    private void field(MutableAddressComponents c, Object... parts)
    {
        StringBuilder text = new StringBuilder();
        String separator = "";
        List<AddressComponentLocation> located = new ArrayList<AddressComponentLocation>();
        for (Object part : parts)
        {
            String value = part instanceof AddressComponentType ? c.getComponent((AddressComponentType) part) : null;
            if (part instanceof String)
            {
                separator = (String) part;
            }
            else if (value != null && !value.isEmpty())
            {
                if (text.length() > 0)
                {
                    text.append(separator);
                }
                AddressComponentLocation location = new AddressComponentLocation();
                location.mHowPresent = AddressComponentLocation.HowPresent.EXACTLY;
                location.mComponentType = (AddressComponentType) part;
                location.mFieldIndex = mFields.size();
                location.mStartIndex = text.codePointCount(0, text.length());
                location.mLength = value.codePointCount(0, value.length());
                located.add(location);
                text.append(value);
            }
        }
        if (text.length() > 0)
        {
            mFields.add(text.toString());
            mLocations.addAll(located);
        }
    }

    @Implementation
    protected String joinAllFields()
    {
        return String.join(DELIMITER, mFields);
    }

    @Implementation
    protected String joinDetailFields()
    {
        return String.join(DELIMITER, mFields.subList(1, mFields.size()));
    }

    @Implementation
    protected String getTitleField()
    {
        return mFields.get(0);
    }

    @Implementation
    protected int getTitleFieldIndex()
    {
        return 0;
    }

    @Implementation
    protected String getDelimiter()
    {
        return DELIMITER;
    }

    @Implementation
    protected List<String> getAllFields()
    {
        return new ArrayList<String>(mFields);
    }

    @Implementation
    protected List<AddressComponentLocation> getAddressComponentLocations()
    {
        return new ArrayList<AddressComponentLocation>(mLocations);
    }
}
