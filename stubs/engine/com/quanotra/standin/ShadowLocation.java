/*
 * Stand-in for the native engine (libEML): Location. Holds what it was made with (position, name,
 * address components, key/value pairs, POI type ids - given, or read from the
 * ADDRESS_COMPONENT_POITYPEIDS component as a comma-separated list) and returns it; distances are
 * great-circle; formatted addresses come from ShadowFormattedAddress.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.IPosition;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(Location.class)
public class ShadowLocation
{
    private GeographicCoord mPosition;
    private float mAltitude;
    private MutableAddressComponents mComponents;
    private MutableKeyValuePairs mPairs;
    private List<Integer> mPOITypeIDs = new ArrayList<Integer>();

    public static ShadowLocation of(Location location)
    {
        return (ShadowLocation) Shadow.extract(location);
    }

    /**
     * A new Location, as the native side makes one. A non-null name becomes its
     * ADDRESS_COMPONENT_NAME component; components and pairs are copied.
     */
    public static Location create(GeographicCoord position, String name, IAddressComponents components,
            IKeyValuePairs pairs)
    {
        int id = ShadowEngine.nextID();
        Location location = ReflectionHelpers.callConstructor(Location.class, ClassParameter.from(int.class, id),
                ClassParameter.from(int.class, id), ClassParameter.from(int.class, id), ClassParameter.from(int.class, id));
        ShadowLocation shadow = of(location);
        shadow.mPosition = position.clone();
        shadow.mComponents = ShadowMutableAddressComponents.copyOf(components);
        shadow.mPairs = ShadowMutableKeyValuePairs.copyOf(pairs);
        if (name != null)
        {
            shadow.mComponents.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        }
        String ids = shadow.mComponents.getComponent(AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS);
        if (ids != null)
        {
            for (String typeID : ids.split("[,\\s]+"))
            {
                if (!typeID.isEmpty())
                {
                    shadow.mPOITypeIDs.add(Integer.valueOf(typeID));
                }
            }
        }
        return location;
    }

    public void setPOITypeIDs(List<Integer> poiTypeIDs)
    {
        mPOITypeIDs = new ArrayList<Integer>(poiTypeIDs);
    }

    public void setAltitude(float altitude)
    {
        mAltitude = altitude;
    }

    @Implementation
    protected GeographicCoord getPosition()
    {
        return mPosition.clone();
    }

    @Implementation
    protected float getAltitude()
    {
        return mAltitude;
    }

    @Implementation
    protected boolean isValid()
    {
        return mPosition != null;
    }

    @Implementation
    protected long distanceTo(IPosition other)
    {
        return Math.round(ShadowGeographicDistance.distance(mPosition, other.getPosition()));
    }

    @Implementation
    protected String getName()
    {
        return mComponents.getComponent(AddressComponentType.ADDRESS_COMPONENT_NAME);
    }

    @Implementation
    protected List<Integer> getPOITypeIDs()
    {
        return new ArrayList<Integer>(mPOITypeIDs);
    }

    /** The fields of the short address without the name. */
    @Implementation
    protected List<String> getAddressLines()
    {
        return ShadowFormattedAddress.fields(mComponents, mPosition, false, true);
    }

    @Implementation
    protected String getAddressComponent(AddressComponentType type)
    {
        return mComponents.getComponent(type);
    }

    @Implementation
    protected IAddressComponents getAddressComponents()
    {
        return ShadowMutableAddressComponents.copyOf(mComponents);
    }

    @Implementation
    protected boolean doesKeyExist(String key)
    {
        return mPairs.doesKeyExist(key);
    }

    @Implementation
    protected long numberOfKeys()
    {
        return mPairs.numberOfKeys();
    }

    @Implementation
    protected String keyForIndex(long index)
    {
        return mPairs.keyForIndex(index);
    }

    @Implementation
    protected long numberOfValuesForKey(String key)
    {
        return mPairs.numberOfValuesForKey(key);
    }

    @Implementation
    protected String valueForKeyAtIndex(String key, long index)
    {
        return mPairs.valueForKeyAtIndex(key, index);
    }

    /** Same place: same position, name and components. */
    @Implementation
    protected boolean isSameAs(Location source)
    {
        ShadowLocation other = of(source);
        return mPosition.equals(other.mPosition)
                && mComponents.getComponents().equals(other.mComponents.getComponents());
    }

    @Implementation
    protected FormattedAddress getFormattedAddress(boolean isShort)
    {
        return ShadowFormattedAddress.create(mComponents, mPosition, true, isShort);
    }

    @Implementation
    protected FormattedAddress getFormattedAddressNoName(boolean isShort)
    {
        return ShadowFormattedAddress.create(mComponents, mPosition, false, isShort);
    }
}
