/*
 * Stand-in for the Mapsafe store behind the native engine (libEML's MapsafeWrapper over
 * libmapsafe): items (name, description, type, address, WKT geometry, attributes) and safes that
 * hold items, kept in memory for the sandbox's life, one store per database path (the caller,
 * QuareRexResources, passes the path as create's last argument). Calls take and return copies, as
 * native code does; strings come back "" rather than null. New items, attributes and safes get
 * UUIDs; an attribute that arrives without an id in createItem or updateItem gets one, written
 * back into the caller's attribute too. An unknown item or safe id gives an item or safe with an
 * empty id and sets the last error. There is no Mapsafe server:
 * identify fails, setAccessParameters is kept, and sync and syncAllInOne answer as offline (last
 * error "CMMS_No_Access_Parameters" until access parameters are set, then "offline").
 */
package com.quanotra.standin;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAddress;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAttribute;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperItem;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperSafe;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(MapsafeWrapper.class)
public class ShadowMapsafeWrapper
{
    /** One database: items and safes by id, and the item ids of each safe. */
    static final class Store
    {
        final Map<String, MapsafeWrapperItem> mItems = new LinkedHashMap<String, MapsafeWrapperItem>();
        final Map<String, MapsafeWrapperSafe> mSafes = new LinkedHashMap<String, MapsafeWrapperSafe>();
        final Map<String, LinkedHashSet<String>> mSafeItems = new HashMap<String, LinkedHashSet<String>>();
    }

    private static final Map<String, Store> smStores = new HashMap<String, Store>();

    private Store mStore;
    private String mLastError = "";
    private boolean mAccessParametersSet;

    @Resetter
    public static void reset()
    {
        synchronized (smStores)
        {
            smStores.clear();
        }
    }

    @Implementation
    protected static MapsafeWrapper create(String baseURL, String authenticationBaseURL, String discoveryBaseURL,
            String authApiKey, String databasePath)
    {
        MapsafeWrapper wrapper = ShadowEngine.create(MapsafeWrapper.class);
        synchronized (smStores)
        {
            Store store = smStores.get(databasePath);
            if (store == null)
            {
                store = new Store();
                smStores.put(databasePath, store);
            }
            ((ShadowMapsafeWrapper) Shadow.extract(wrapper)).mStore = store;
        }
        return wrapper;
    }

    @Implementation
    protected boolean setAccessParameters(String baseURL, String authApiKey)
    {
        mAccessParametersSet = true;
        return ok(true);
    }

    @Implementation
    protected boolean sync()
    {
        return error(mAccessParametersSet ? "offline: no Mapsafe server" : "CMMS_No_Access_Parameters");
    }

    @Implementation
    protected boolean syncAllInOne()
    {
        return sync();
    }

    @Implementation
    protected String getLastError()
    {
        return mLastError;
    }

    @Implementation
    protected List<MapsafeWrapperSafe> getAllSafes()
    {
        synchronized (mStore)
        {
            List<MapsafeWrapperSafe> safes = new ArrayList<MapsafeWrapperSafe>();
            for (MapsafeWrapperSafe safe : mStore.mSafes.values())
            {
                safes.add(copy(safe, safe.mId));
            }
            return safes;
        }
    }

    @Implementation
    protected MapsafeWrapperSafe getSafe(String id)
    {
        synchronized (mStore)
        {
            MapsafeWrapperSafe safe = mStore.mSafes.get(id);
            if (safe == null)
            {
                error("no safe " + id);
                return copy(new MapsafeWrapperSafe(), "");
            }
            ok(true);
            return copy(safe, id);
        }
    }

    @Implementation
    protected String createSafe(MapsafeWrapperSafe safe)
    {
        synchronized (mStore)
        {
            String id = UUID.randomUUID().toString();
            MapsafeWrapperSafe stored = copy(safe, id);
            stored.mCreatedAt = System.currentTimeMillis();
            mStore.mSafes.put(id, stored);
            mStore.mSafeItems.put(id, new LinkedHashSet<String>());
            ok(true);
            return id;
        }
    }

    @Implementation
    protected boolean updateSafe(MapsafeWrapperSafe safe)
    {
        synchronized (mStore)
        {
            if (!mStore.mSafes.containsKey(safe.mId))
            {
                return error("no safe " + safe.mId);
            }
            mStore.mSafes.put(safe.mId, copy(safe, safe.mId));
            return ok(true);
        }
    }

    @Implementation
    protected List<MapsafeWrapperItem> getAllItems()
    {
        synchronized (mStore)
        {
            return copies(mStore.mItems.keySet());
        }
    }

    @Implementation
    protected List<MapsafeWrapperItem> getItemsInSafe(String safeID)
    {
        synchronized (mStore)
        {
            LinkedHashSet<String> itemIDs = mStore.mSafeItems.get(safeID);
            if (itemIDs == null)
            {
                error("no safe " + safeID);
                return new ArrayList<MapsafeWrapperItem>();
            }
            ok(true);
            return copies(itemIDs);
        }
    }

    @Implementation
    protected MapsafeWrapperItem getItem(String id)
    {
        synchronized (mStore)
        {
            MapsafeWrapperItem item = mStore.mItems.get(id);
            if (item == null)
            {
                error("no item " + id);
                return copy(new MapsafeWrapperItem(), "");
            }
            ok(true);
            return copy(item, id);
        }
    }

    @Implementation
    protected String createItem(MapsafeWrapperItem item)
    {
        synchronized (mStore)
        {
            String id = UUID.randomUUID().toString();
            MapsafeWrapperItem stored = copy(giveAttributeIDs(item), id);
            stored.mCreatedAt = System.currentTimeMillis();
            mStore.mItems.put(id, stored);
            ok(true);
            return id;
        }
    }

    @Implementation
    protected boolean updateItem(MapsafeWrapperItem item)
    {
        synchronized (mStore)
        {
            MapsafeWrapperItem old = mStore.mItems.get(item.mId);
            if (old == null)
            {
                return error("no item " + item.mId);
            }
            MapsafeWrapperItem stored = copy(giveAttributeIDs(item), item.mId);
            stored.mCreatedAt = old.mCreatedAt;
            mStore.mItems.put(item.mId, stored);
            return ok(true);
        }
    }

    @Implementation
    protected boolean deleteItem(String id)
    {
        synchronized (mStore)
        {
            if (mStore.mItems.remove(id) == null)
            {
                return error("no item " + id);
            }
            for (LinkedHashSet<String> itemIDs : mStore.mSafeItems.values())
            {
                itemIDs.remove(id);
            }
            return ok(true);
        }
    }

    @Implementation
    protected boolean deleteAttribute(String id)
    {
        synchronized (mStore)
        {
            for (MapsafeWrapperItem item : mStore.mItems.values())
            {
                for (MapsafeWrapperAttribute attribute : item.mAttributes)
                {
                    if (attribute.mId.equals(id))
                    {
                        item.mAttributes.remove(attribute);
                        return ok(true);
                    }
                }
            }
            return error("no attribute " + id);
        }
    }

    @Implementation
    protected boolean addItemToSafe(String itemId, String safeId)
    {
        synchronized (mStore)
        {
            if (!safeAndItemExist(itemId, safeId))
            {
                return false;
            }
            mStore.mSafeItems.get(safeId).add(itemId);
            return ok(true);
        }
    }

    @Implementation
    protected boolean removeItemFromSafe(String itemId, String safeId)
    {
        synchronized (mStore)
        {
            if (!safeAndItemExist(itemId, safeId))
            {
                return false;
            }
            mStore.mSafeItems.get(safeId).remove(itemId);
            return ok(true);
        }
    }

    /** Whether both the safe and the item exist; sets the last error if not. */
    private boolean safeAndItemExist(String itemId, String safeId)
    {
        if (mStore.mSafeItems.containsKey(safeId) && mStore.mItems.containsKey(itemId))
        {
            return true;
        }
        return error("no safe " + safeId + " with item " + itemId);
    }

    private boolean ok(boolean result)
    {
        mLastError = "";
        return result;
    }

    private boolean error(String message)
    {
        mLastError = message;
        return false;
    }

    private List<MapsafeWrapperItem> copies(Iterable<String> ids)
    {
        List<MapsafeWrapperItem> items = new ArrayList<MapsafeWrapperItem>();
        for (String id : ids)
        {
            items.add(copy(mStore.mItems.get(id), id));
        }
        return items;
    }

    private static MapsafeWrapperItem giveAttributeIDs(MapsafeWrapperItem item)
    {
        if (item.mAttributes != null)
        {
            for (MapsafeWrapperAttribute attribute : item.mAttributes)
            {
                if (attribute.mId == null || attribute.mId.isEmpty())
                {
                    attribute.mId = UUID.randomUUID().toString();
                }
            }
        }
        return item;
    }

    private static String s(String value)
    {
        return value == null ? "" : value;
    }

    private static MapsafeWrapperSafe copy(MapsafeWrapperSafe from, String id)
    {
        MapsafeWrapperSafe to = new MapsafeWrapperSafe();
        to.mId = id;
        to.mName = s(from.mName);
        to.mDescription = s(from.mDescription);
        to.mCreatedAt = from.mCreatedAt;
        return to;
    }

    private static MapsafeWrapperItem copy(MapsafeWrapperItem from, String id)
    {
        MapsafeWrapperItem to = new MapsafeWrapperItem();
        to.mId = id;
        to.mName = s(from.mName);
        to.mDescription = s(from.mDescription);
        to.mObjectType = s(from.mObjectType);
        to.mGeometry = s(from.mGeometry);
        to.mAccessGroupName = s(from.mAccessGroupName);
        to.mPermalink = s(from.mPermalink);
        to.mProviderKey = s(from.mProviderKey);
        to.mProviderName = s(from.mProviderName);
        to.mReadOnly = from.mReadOnly;
        to.mCreatedAt = from.mCreatedAt;
        MapsafeWrapperAddress address = (from.mAddress == null) ? new MapsafeWrapperAddress() : from.mAddress;
        to.mAddress = new MapsafeWrapperAddress();
        to.mAddress.mCity = s(address.mCity);
        to.mAddress.mCountry = s(address.mCountry);
        to.mAddress.mDistrict = s(address.mDistrict);
        to.mAddress.mHouse = s(address.mHouse);
        to.mAddress.mRegion = s(address.mRegion);
        to.mAddress.mState = s(address.mState);
        to.mAddress.mStreet = s(address.mStreet);
        to.mAddress.mZip = s(address.mZip);
        to.mAttributes = new ArrayList<MapsafeWrapperAttribute>();
        if (from.mAttributes != null)
        {
            for (MapsafeWrapperAttribute attribute : from.mAttributes)
            {
                MapsafeWrapperAttribute copy = new MapsafeWrapperAttribute();
                copy.mId = s(attribute.mId);
                copy.mKey = s(attribute.mKey);
                copy.mMetadata = s(attribute.mMetadata);
                copy.mValue = s(attribute.mValue);
                copy.mValueType = s(attribute.mValueType);
                to.mAttributes.add(copy);
            }
        }
        return to;
    }
}
