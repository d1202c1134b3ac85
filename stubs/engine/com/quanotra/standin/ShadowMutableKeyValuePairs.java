/*
 * Stand-in for the native engine (libEML): MutableKeyValuePairs. Holds the values added for each
 * key, keys in the order first added. addValueForKey takes the value first and the key second, as
 * every caller passes them (its declared parameter names say otherwise).
 */
package com.quanotra.standin;

import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.MutableKeyValuePairs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@Implements(MutableKeyValuePairs.class)
public class ShadowMutableKeyValuePairs
{
    private final LinkedHashMap<String, List<String>> mValues = new LinkedHashMap<String, List<String>>();

    @Implementation
    protected static MutableKeyValuePairs create()
    {
        int id = ShadowEngine.nextID();
        return ReflectionHelpers.callConstructor(MutableKeyValuePairs.class,
                ClassParameter.from(int.class, id), ClassParameter.from(int.class, id));
    }

    /** A new MutableKeyValuePairs holding a copy of the given pairs (none for null). */
    public static MutableKeyValuePairs copyOf(IKeyValuePairs pairs)
    {
        MutableKeyValuePairs copy = MutableKeyValuePairs.create();
        if (pairs != null)
        {
            for (long k = 0; k < pairs.numberOfKeys(); k++)
            {
                String key = pairs.keyForIndex(k);
                for (long v = 0; v < pairs.numberOfValuesForKey(key); v++)
                {
                    copy.addValueForKey(pairs.valueForKeyAtIndex(key, v), key);
                }
            }
        }
        return copy;
    }

    @Implementation
    protected synchronized void addValueForKey(String value, String key)
    {
        List<String> values = mValues.get(key);
        if (values == null)
        {
            values = new ArrayList<String>();
            mValues.put(key, values);
        }
        values.add(value);
    }

    @Implementation
    protected synchronized boolean doesKeyExist(String key)
    {
        return mValues.containsKey(key);
    }

    @Implementation
    protected synchronized long numberOfKeys()
    {
        return mValues.size();
    }

    @Implementation
    protected synchronized long numberOfValuesForKey(String key)
    {
        List<String> values = mValues.get(key);
        return values == null ? 0 : values.size();
    }

    /** null for a missing key or index. */
    @Implementation
    protected synchronized String valueForKeyAtIndex(String key, long index)
    {
        List<String> values = mValues.get(key);
        return values == null || index < 0 || index >= values.size() ? null : values.get((int) index);
    }

    @Implementation
    protected synchronized String keyForIndex(long index)
    {
        return index < 0 || index >= mValues.size() ? null : new ArrayList<String>(mValues.keySet()).get((int) index);
    }
}
