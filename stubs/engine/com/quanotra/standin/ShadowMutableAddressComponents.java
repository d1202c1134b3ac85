/*
 * Stand-in for the native engine (libEML): MutableAddressComponents. Holds the address components
 * added to it, one value per kind, in the order of the kinds.
 */
package com.quanotra.standin;

import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.MutableAddressComponents;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.EnumMap;
import java.util.Map;

@Implements(MutableAddressComponents.class)
public class ShadowMutableAddressComponents
{
    private final EnumMap<AddressComponentType, String> mComponents = new EnumMap<AddressComponentType, String>(AddressComponentType.class);

    /** A new MutableAddressComponents holding a copy of the given components (none for null). */
    public static MutableAddressComponents copyOf(IAddressComponents components)
    {
        MutableAddressComponents copy = new MutableAddressComponents();
        if (components != null)
        {
            Map<AddressComponentType, String> all = components.getComponents();
            if (all != null)
            {
                for (Map.Entry<AddressComponentType, String> entry : all.entrySet())
                {
                    copy.addComponent(entry.getKey(), entry.getValue());
                }
            }
        }
        return copy;
    }

    @Implementation
    protected synchronized boolean empty()
    {
        return mComponents.isEmpty();
    }

    @Implementation
    protected synchronized long size()
    {
        return mComponents.size();
    }

    @Implementation
    protected synchronized boolean hasComponent(AddressComponentType componentType)
    {
        return mComponents.containsKey(componentType);
    }

    @Implementation
    protected synchronized String getComponent(AddressComponentType componentType)
    {
        return mComponents.get(componentType);
    }

    @Implementation
    protected synchronized Map<AddressComponentType, String> getComponents()
    {
        return new EnumMap<AddressComponentType, String>(mComponents);
    }

    @Implementation
    protected synchronized void addComponent(AddressComponentType componentType, String value)
    {
        mComponents.put(componentType, value);
    }

    @Implementation
    protected synchronized void clear()
    {
        mComponents.clear();
    }
}
