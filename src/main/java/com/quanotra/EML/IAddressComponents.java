/*
 * Contract for address parts keyed by AddressComponentType: per-type lookup, a count, a full map,
 * and a native id.
 */
package com.quanotra.EML;

import java.util.Map;

public interface IAddressComponents {

    public int getNativeID_IAddressComponents();

    public boolean hasComponent(INameAndAddress.AddressComponentType forType);
    public String getComponent(INameAndAddress.AddressComponentType forType);
    public long size();
    public Map<INameAndAddress.AddressComponentType, String> getComponents();

}
