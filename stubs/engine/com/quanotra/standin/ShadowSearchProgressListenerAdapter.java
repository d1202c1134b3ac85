/*
 * Stand-in for the native engine (libEML): ISearchProgressListener.NativeAdapter. The native stub
 * is an id under which the stand-in keeps the listener until the adapter is destroyed.
 */
package com.quanotra.standin;

import com.quanotra.EML.Searching.ISearchProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ISearchProgressListener.NativeAdapter.class)
public class ShadowSearchProgressListenerAdapter
{
    private static final Map<Integer, ISearchProgressListener> smListeners = new ConcurrentHashMap<Integer, ISearchProgressListener>();

    @Resetter
    public static void reset()
    {
        smListeners.clear();
    }

    @Implementation
    protected static int createNativeStub(ISearchProgressListener listener)
    {
        int id = ShadowEngine.nextID();
        smListeners.put(id, listener);
        return id;
    }

    @Implementation
    protected static void destroyNativeStub(int nativeID)
    {
        smListeners.remove(nativeID);
    }

    static int idOf(ISearchProgressListener.NativeAdapter adapter)
    {
        return ReflectionHelpers.<Integer>getField(adapter, "mNativeID");
    }

    /** The adapter's listener, or null once the adapter is destroyed. */
    static ISearchProgressListener listener(int id)
    {
        return smListeners.get(id);
    }
}
