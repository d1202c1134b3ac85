/*
 * Reference-counted multi-value key store read by index: keys by position, then each key's values
 * by position, plus a native id.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public interface IKeyValuePairs extends ReferenceCountable {

    public int getNativeID_IKeyValuePairs();

    long numberOfKeys();
    boolean doesKeyExist(String key);
    String keyForIndex(long index);
    long numberOfValuesForKey(String key);
    String valueForKeyAtIndex(String key, long index );

}
