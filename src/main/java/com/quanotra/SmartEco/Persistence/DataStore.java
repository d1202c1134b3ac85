package com.quanotra.SmartEco.Persistence;

import android.content.Context;

import com.quanotra.AppUtils.POITypes.Android.POITypeMappingManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;
import com.quanotra.SmartEco.ContentTemplate.ContentTemplateResolver;
import com.quanotra.SmartEco.GeoReminder.Reminder;
import com.quanotra.SmartEco.Searching.JavaSearchResultList;
import com.quanotra.SmartEco.Util.DeviceProfile;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * DataStore of the persistence layer.
 * 
 * All operations are delegated to a {@link BackingStore}, either an in-memory store or a Mapsafe
 * backed store.
 * 
 */
public class DataStore {

    /**
     * Defines how the default name of a location is composed.
     * 
     */
    public interface IDefaultLocationNameBuilder {
        /**
         * @param location
         *            the location to build a name for
         * @return The location name
         */
        public String getDefaultLocationName(Location location);
    }

    /**
     * A transaction on the backing store.
     * 
     * <p>
     * Usage:
     * <pre>
     * <code>Transaction transaction = datastore.beginTransaction();</code>
     * <code>...Do work...</code>
     * <code>transaction.accept();</code>
     * <code>transaction.endTransaction();</code>
     * </pre>
     * </p>
     */
    public abstract static class Transaction {
        /**
         * Declares that the Transaction was successful and changes made during the transaction can
         * be persisted
         */
        public abstract void accept();

        /**
         * Closes the transaction
         */
        public abstract void endTransaction();
    }

    /**
     * A query on the persisted entities.
     * 
     * <dl>
     * <dt>SortByName</dt>
     * <dd>The Matches are sorted by the Name of the location, primary by alphabetical order,
     * secondary by the unique EntityID of the Match.</dd>
     * <dt>SortArbitrary</dt>
     * <dd>The Matches are in arbitrary order.</dd>
     * </dl>
     */
    public static class Query {
        /**
         * Decides how mNameExceptions is read: either as the names to drop from an otherwise full
         * result, or as the only names to keep.
         */
        public enum DefaultSearchMode {
            IncludeByDefault, ExcludeByDefault;
        }

        public enum IncludedResultTypes {
            ResultTypeLocation, ResultTypeLocationReminder, ResultTypeTrip, ResultTypeContact;
        }

        public enum SortOrder {
            SortArbitrary, SortByName, SortByLastUsage, SortByLastAddedToWishlistDesc;
        }

        DefaultSearchMode mDefaultSearchMode;

        Set<String> mNameExceptions;

        String mQuery;

        EnumSet<IncludedResultTypes> mIncludedResultTypes;

        int mLimit;

        SortOrder mSortOrder;

        /**
         * Creates a new store query for the wanted naming exception search mode, keywords,
         * allowable result types and limit
         * 
         * @param defaultSearchMode
         *            <code>IncludeByDefault</code> means that by default all results are good but
         *            the nameExceptions are to be excluded. Conversely ExcludeByDefault makes it
         *            so that by default no result is good but nameExceptions are to be included.
         * @param nameExceptions
         *            The names of entities to be treated as exceptions as defined by the
         *            defaultSearchMode parameter
         * @param query
         *            what to search for
         * @param includedResultTypes
         *            which types of results should be included
         * @param limit
         *            the maximum amount of results
         * @param sortOrder
         *            in which order the matches returned from this query should be sorted
         */
        public Query(DefaultSearchMode defaultSearchMode, Set<String> nameExceptions, String query,
                EnumSet<IncludedResultTypes> includedResultTypes, int limit, SortOrder sortOrder) {
            mDefaultSearchMode = defaultSearchMode;
            // Copies the caller's set so later changes to it do not affect this query. The TreeSet
            // keeps names sorted and drops duplicates. A null set stays null, but a null element
            // inside the set throws NullPointerException here.
            mNameExceptions = nameExceptions == null ? null : new TreeSet<String>(nameExceptions);
            mQuery = query;
            // Copied for the same reason as the name exceptions. includedResultTypes must not be
            // null, because clone() is called on it directly.
            mIncludedResultTypes = includedResultTypes.clone();
            mLimit = limit;
            mSortOrder = sortOrder;
        }
    }

    /**
     * Set once by the constructor. Every public operation delegates to it, so a DataStore is
     * either entirely in-memory or entirely Mapsafe-backed.
     */
    private final BackingStore mBackingStore;

    /**
     * The name of the temporarily created wishlist Safe to be used for wishlist synchronization.
     * 
     */
    public static final String WishlistTemporarySafeName = "Temporary"; //$NON-NLS-1$

    /**
     * The name of the persisted Safe of "One Touch" locations.
     * 
     */
    public static final String OneTouchSafeName = "OneTouch"; //$NON-NLS-1$

    /**
     * The name of the safe for recently selected items
     */
    public static final String RecentlySelectedSafeName = "RecentlySelected"; //$NON-NLS-1$

    /**
     * The name of the safe containing saved places.
     */
    public static final String SavedPlacesSafeName = "MyPlaces"; //$NON-NLS-1$

    /**
     * The name of the safe containing contacts.
     */
    public static final String ContactsSafeName = "Contacts";

    /**
     * The name of the safe containing saved location reminders.
     */
    public static final String LocationRemindersSafeName = "LocationReminders";

    /**
     * The name of the safe containing shared routes.
     */
    public static final String SharedRouteSafe = "SharedRoutes";

    /**
     * Wipes the data stored in the cloud.
     * 
     * @param context
     *            Android Context
     * @param quareRexConfig
     *            the cloud configuration
     * @param accessToken
     *            the access token to be used for wiping
     */
    public static void wipeCloudData(Context context, QuareRexConfig quareRexConfig,
            MapsafeAccessToken accessToken) {
        // Static and always routed to the Mapsafe store, independent of which backing store any
        // DataStore instance uses.
        BackingStoreMapsafe.wipeCloudData(context, quareRexConfig, accessToken);
    }

    /**
     * Sorts by name
     * <p>
     * Note: this comparator imposes orderings that are inconsistent with equals.
     * </p>
     * 
     */
    static class EntityNameSorter implements Comparator<PersistenceSearchResult> {
        @Override
        public int compare(PersistenceSearchResult object1, PersistenceSearchResult object2) {
            String object1Name = object1.getName();
            String object2Name = object2.getName();

            // A null name is treated as an empty string, so unnamed entries sort before every
            // named entry.
            if (object1Name == null)
                object1Name = ""; //$NON-NLS-1$

            if (object2Name == null)
                object2Name = ""; //$NON-NLS-1$

            // Names are compared ignoring case first. For example, "apple" sorts before "Banana",
            // although a plain compareTo would put "Banana" first because uppercase letters have
            // lower code points.
            int comparisonResult = object1Name.compareToIgnoreCase(object2Name);

            if (comparisonResult == 0) {
                // Names that differ only in case are then ordered case-sensitively. For example,
                // "ABC" sorts before "abc". Only identical names reach the entity ID comparison
                // below.
                comparisonResult = object1Name.compareTo(object2Name);

                if (comparisonResult == 0)
                    // last comparison by entity id keeps the order deterministic
                    return object1.getBackingEntity().getEntityID()
                            .compareTo(object2.getBackingEntity().getEntityID());
            }

            return comparisonResult;
        }
    }

    /**
     * Sorts by last usage time, most recent first, entries without usage time last
     * <p>
     * Note: this comparator imposes orderings that are inconsistent with equals.
     * </p>
     */
    static class EntityUsageTimeSorter implements Comparator<PersistenceSearchResult> {

        /**
         * Every date read during a sort goes through this transaction. The transaction must
         * therefore still be open while Arrays.sort runs.
         */
        Transaction mTransaction;

        EntityUsageTimeSorter(Transaction transaction) {
            mTransaction = transaction;
        }

        @Override
        public int compare(PersistenceSearchResult object1, PersistenceSearchResult object2) {
            Date object1Date = object1.getLastUsageTime(mTransaction);
            Date object2Date = object2.getLastUsageTime(mTransaction);
            int comparisonResult;

            // An entry without a usage time sorts after any entry that has one. For example,
            // [null, Mon, Tue] becomes [Tue, Mon, null].
            if (object1Date == null && object2Date != null) {
                return 1;
            }

            if (object1Date != null && object2Date == null) {
                return -1;
            }

            // Reads both usage times again through the transaction instead of reusing object1Date
            // and object2Date. The result is negated so that newer dates sort first. Negating is
            // safe because Date.compareTo only returns -1, 0 or 1, so no Integer.MIN_VALUE
            // overflow can occur.
            if (object1Date != null && object2Date != null) {
                // the usage times are read again from the entities here
                comparisonResult = -object1.getLastUsageTime(mTransaction).compareTo(
                        object2.getLastUsageTime(mTransaction));

                if (comparisonResult != 0)
                    return comparisonResult;
            }

            // Reached when both dates are null or both are equal. The entity ID then gives a fixed
            // order among those entries.
            comparisonResult = object1.getBackingEntity().getEntityID()
                    .compareTo(object2.getBackingEntity().getEntityID());

            return comparisonResult;
        }

    }

    /**
     * Sorts by added to Wishlist time
     * <p>
     * Note: this comparator imposes orderings that are inconsistent with equals.
     * </p>
     */
    static class EntityAddedTimeSorter implements Comparator<PersistenceSearchResult> {

        Transaction mTransaction;

        EntityAddedTimeSorter(Transaction transaction) {
            mTransaction = transaction;
        }

        @Override
        public int compare(PersistenceSearchResult object1, PersistenceSearchResult object2) {
            // Negated so that the entry most recently added to the wishlist comes first. Both
            // entries must have an added time, because Date.compareTo throws NullPointerException
            // on a null argument.
            int comparisonResult = -object1.getLastAddedToWishlist(mTransaction).compareTo(
                    object2.getLastAddedToWishlist(mTransaction));

            // The assignment only feeds the return value. Equal added times fall back to the
            // entity ID, so the order is stable across sorts.
            if (comparisonResult == 0)
                return comparisonResult = object1.getBackingEntity().getEntityID()
                        .compareTo(object2.getBackingEntity().getEntityID());

            return comparisonResult;
        }
    }

    public static SearchResultType getDefaultSearchResultType(INameAndAddress location) {
        String searchResultTypeName;
        SearchResultType searchResultType;

        // A null location and a location without a stored type name both map to
        // SEARCH_RESULT_UNDEFINED, so callers always get a non-null type.
        if (location == null) {
            searchResultType = SearchResultType.SEARCH_RESULT_UNDEFINED;
        } else {
            searchResultTypeName = location
                    .getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE);
            searchResultType = (searchResultTypeName == null) ? SearchResultType.SEARCH_RESULT_UNDEFINED
                    : PersistedLocation.stringToSearchResultType(searchResultTypeName);
        }

        return searchResultType;
    }

    /**
     * Returns the recently selected areas matching the given area, or null if the area has no
     * location.
     */
    PersistedSelectedArea[] getMatchingSelectedAreas(Transaction transaction, SearchResult sourceArea) {
        PersistedSelectedArea[] foundAreas = null;
        // Built with no backing entity. It serves only as a template to match stored areas against
        // and is released in the outer finally.
        PersistedLocation persUneditedArea = new PersistedLocation(null, transaction);

        try {
            Location location = sourceArea.getLocation();

            // Returns null, not an empty array, when the area has no location. Callers that
            // iterate the result need this array to be non-null.
            if (location == null) {
                return foundAreas;
            }

            try {
                persUneditedArea.setLoadedData(mBackingStore.mDefaultLocationNameBuilder,
                        location, SearchResultType.SEARCH_RESULT_AREA,
                        sourceArea.getProviderName(), null);
            } finally {
                // Releases the location from getLocation() as soon as loading finishes, even when
                // setLoadedData throws.
                location.release();
            }

            // Each returned area is owned by the caller, which must release it. The methods below
            // do this in finally blocks.
            foundAreas = mBackingStore.getRecentlySelectedAreas(transaction, persUneditedArea);
        } finally {
            persUneditedArea.release();
        }

        return foundAreas;
    }

    /**
     * Creates a DataStore that operates onto an in-memory store
     * 
     * @param locationResolver
     *            {@link LocationResolver} to be used for creation of {@link PersistedLocation}
     * @param defaultLocationNameBuilder
     *            {@link IDefaultLocationNameBuilder} specifies how the name of the location is
     *            composed.
     */
    public DataStore(LocationResolver locationResolver,
            IDefaultLocationNameBuilder defaultLocationNameBuilder) {
        // In-memory store. Nothing is written through Mapsafe.
        mBackingStore = new BackingStoreMemory(locationResolver, defaultLocationNameBuilder);
    }

    /**
     * Creates a DataStore that operates on a Mapsafe backed store.
     * 
     * @param context
     *            Android Context
     * @param cmResources
     *            {@link QuareRexResources} for the backing store
     * @param locationResolver
     *            {@link LocationResolver} to be used for creation of {@link PersistedLocation}
     * @param defaultLocationNameBuilder
     *            {@link IDefaultLocationNameBuilder} specifies how the name of the location is
     *            composed.
     */
    public DataStore(Context context, QuareRexResources cmResources,
            LocationResolver locationResolver, IDefaultLocationNameBuilder defaultLocationNameBuilder) {
        mBackingStore = new BackingStoreMapsafe(context, cmResources, locationResolver,
                defaultLocationNameBuilder);
    }

    /**
     * Dumps the contents of the persistence store.
     */
    public void dump() {
        mBackingStore.dump();
    }

    /**
     * Runs a Query on the specified transaction.
     * 
     * @return ISearchResultList The persisted search results.
     */
    public ISearchResultList runQuery(Transaction transaction, Query query) {
        return mBackingStore.runQuery(transaction, query);
    }

    /**
     * Gets a handle to an {@link PersistedLocation} for a stored location.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param location
     *            to get a PersistedLocation for
     * @param searchResultType
     *            the type of search result
     * @param searchProviderName
     *            the name of the provider storing this in the searchhistory - may be null
     * @param safeName
     *            the safe to add the location to, or null if none
     * @return the {@link PersistedLocation} instance
     */
    public PersistedLocation storeLocation(Transaction transaction, Location location,
            SearchResultType searchResultType, String searchProviderName, String safeName) {
        return storeLocation(transaction, location, searchResultType, searchProviderName, safeName,
                null);
    }

    /**
     * Gets a handle to an {@link PersistedLocation} for a stored location.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param location
     *            to get a PersistedLocation for
     * @param searchResultType
     *            the type of search result
     * @param searchProviderName
     *            the name of the provider storing this in the searchhistory - may be null
     * @param safeName
     *            the safe to add the location to, or null if none
     * @param nameOverride
     *            overrides the default name for the location
     * @return the {@link PersistedLocation} instance
     */
    public PersistedLocation storeLocation(Transaction transaction, Location location,
            SearchResultType searchResultType, String searchProviderName, String safeName,
            String nameOverride) {
        // work on a content template copy of the location
        Location locationWithTemplateType = ContentTemplateResolver.createContentTemplateLocation(
                location, searchProviderName);

        PersistedLocation retVal;

        try {
            // Builds the persisted location from the content-template copy. The copy is released
            // in the finally block, while the caller's location is left untouched.
            retVal = mBackingStore.getPersistedLocation(transaction, locationWithTemplateType,
                    searchResultType, searchProviderName, nameOverride);
        } finally {
            locationWithTemplateType.release();
        }

        // The safe is joined after the location is stored. A null safeName skips this step.
        if (safeName != null) {
            retVal.addToSafe(transaction, safeName);
        }

        return retVal;
    }

    /**
     * Gets the DeviceProfile with the specified name.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param deviceProfileName
     *            the name of the profile to return
     * @param deviceSerialNumber
     *            the serial number of this device
     */
    public DeviceProfile getDeviceProfile(Transaction transaction, String deviceProfileName,
            String deviceSerialNumber) {
        return mBackingStore.getDeviceProfile(transaction, deviceProfileName, deviceSerialNumber);
    }

    /**
     * Updates the DeviceProfile
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param deviceProfile
     *            the deviceprofile
     */
    public void setDeviceProfile(Transaction transaction, DeviceProfile deviceProfile) {
        mBackingStore.setDeviceProfile(transaction, deviceProfile);
    }

    /**
     * Gets a handle to an {@link PersistedLocationReminder} for a stored location reminder, stores
     * it and adds it to the safe {@link #LocationRemindersSafeName}.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param reminder
     *            the reminder content of the reminder
     * @param location
     *            the location of the reminder
     * @return the {@link PersistedLocationReminder} instance
     */
    public PersistedLocationReminder storeLocationReminder(Transaction transaction, Reminder reminder,
            Location location) {
        // The search result type is read from the location's address component and passed to
        // stringToSearchResultType. The provider is the first value under the "provider" key.
        String searchResultType = location
                .getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE);
        String searchResultProvider = location.valueForKeyAtIndex("provider", 0L);

        PersistedLocationReminder retVal = mBackingStore.getPersistedLocationReminder(transaction,
                reminder, location, PersistedLocation.stringToSearchResultType(searchResultType),
                searchResultProvider);

        // Entity data is written before the reminder is added to LocationRemindersSafeName, and
        // every reminder stored here ends up in that safe.
        retVal.storeToBackingEntity(transaction);
        retVal.addToSafe(transaction, LocationRemindersSafeName);

        return retVal;
    }

    /**
     * Gets a persisted trip for the specified values.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param destinations
     *            the trip's destinations
     * @param destinationSearchResultTypes
     *            search result type for each destination
     * @param searchProviderNames
     *            the name of the provider of each destination. The elements may be null
     * @param tripName
     *            a name for the trip or null
     * @param safeName
     *            optional safe add this trip to
     * @param tripType
     *            the trip's type
     * @return the persisted trip
     */
    public PersistedTrip storeTrip(Transaction transaction, Location[] destinations,
            SearchResultType[] destinationSearchResultTypes, String[] searchProviderNames,
            String tripName, String safeName, PersistedTrip.TripType tripType) {
        PersistedTrip retVal = mBackingStore.getPersistedTrip(transaction, destinations,
                destinationSearchResultTypes, searchProviderNames, tripName, tripType);

        if (safeName != null)
            retVal.addToSafe(transaction, safeName);

        return retVal;
    }

    /**
     * Gets a persisted trip for the specified values, using the default search result type of each
     * destination.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param destinations
     *            the trip's destinations as Location objects
     * @param tripName
     *            a name for the trip or null
     * @param safeName
     *            optional safe add this trip to
     * @param tripType
     *            the trip's type
     * @return the persisted trip
     */
    public PersistedTrip storeTrip(Transaction transaction, Location[] destinations,
            String tripName, String safeName, PersistedTrip.TripType tripType) {
        SearchResultType[] searchResultTypes = new SearchResultType[destinations.length];
        String[] searchProviders = new String[destinations.length];

        // Provider names are all null. Each type comes from the destination's own address
        // component, or is SEARCH_RESULT_UNDEFINED when that component is missing.
        for (int destIndex = 0; destIndex < destinations.length; ++destIndex) {
            searchProviders[destIndex] = null;
            searchResultTypes[destIndex] = getDefaultSearchResultType(destinations[destIndex]);
        }

        return storeTrip(transaction, destinations, searchResultTypes, searchProviders, tripName,
                safeName, tripType);
    }

    /**
     * Gets a persisted trip for the specified values.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param destinations
     *            the trip's destinations by reference
     * @param tripName
     *            a name for the trip or null
     * @param safeName
     *            optional safe add this trip to
     * @param tripType
     *            the trip's type
     * @return the persisted trip
     */
    public PersistedTrip storeTrip(Transaction transaction, PersistedLocation[] destinations,
            String tripName, String safeName, PersistedTrip.TripType tripType) {
        PersistedTrip retVal = mBackingStore.getPersistedTrip(transaction, destinations, tripName,
                tripType);

        if (safeName != null)
            retVal.addToSafe(transaction, safeName);

        return retVal;
    }

    /**
     * Removes all items from the specified Safe.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param safeName
     *            the name of the safe
     */
    public void clearSafe(Transaction transaction, String safeName) {
        mBackingStore.clearSafe(transaction, safeName);
    }

    /**
     * Persists the specified content template set.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param dictionary
     *            the content templates to be persisted.
     * @param contentTemplateVersion
     *            the version of the content templates
     */
    public void setStoredContentTemplateSet(Transaction transaction,
            Map<String, String> dictionary, String contentTemplateVersion) {
        mBackingStore.setStoredContentTemplateSet(transaction, dictionary, contentTemplateVersion);
    }

    /**
     * Gets the persisted set of content templates.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param expectedVersion
     *            the content template version
     * @return The persisted content template set
     */
    public PersistedContentTemplateSet getStoredContentTemplateSet(Transaction transaction,
            String expectedVersion) {
        return mBackingStore.getStoredContentTemplateSet(transaction, expectedVersion);
    }

    /**
     * Gets the PersistedActiveRoute instance containing the locally persisted route.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @return the persisted active route
     */
    public PersistedActiveRoute getStoredActiveRoute(Transaction transaction) {
        return mBackingStore.getPersistedActiveRoute(transaction);
    }

    /**
     * Gets the PersistedActiveRoute instance containing a route that has been shared to this user
     * from another user.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @return the persisted shared route
     */
    public PersistedActiveRoute getStoredSharedRoute(Transaction transaction) {
        return mBackingStore.getPersistedSharedRoute(transaction);
    }

    /**
     * Stores a new active route consisting of the specified destinations to persistence.
     * 
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param destinations
     *            destinations of the active route, may be empty or null to clear the route
     * @param completedWaypoints
     *            number of completed waypoints of the specified destinations (i.e. index of current
     *            destination)
     * @param wktPathPoints
     *            WKT-notation of the points of the calculated route.
     * @param presetRouteOptType
     *            the type of route calculation options that is associated with the route
     */
    public void setStoredActiveRoute(Transaction transaction, Location[] destinations,
            int completedWaypoints, String wktPathPoints, RouteUserPreferences.Preset presetRouteOptType) {
        PersistedTrip persistedDestinations = null;

        try {
            // A null or empty array clears the stored active route instead of storing an empty
            // trip.
            if (destinations == null || destinations.length <= 0) {
                mBackingStore.setPersistedActiveRoute(transaction, null);
            } else {
                // The destinations become an unnamed NORMAL_TRIP that is not added to any safe.
                persistedDestinations = storeTrip(transaction, destinations, null, null,
                        PersistedTrip.TripType.NORMAL_TRIP);

                PersistedActiveRoute newStoredActiveRoute = new PersistedActiveRoute(
                        completedWaypoints, persistedDestinations, wktPathPoints,
                        presetRouteOptType, 0L);
                mBackingStore.setPersistedActiveRoute(transaction, newStoredActiveRoute);
            }
        } finally {
            // The local trip handle is released whether or not storing succeeded. Nothing is
            // released when the route was cleared.
            if (persistedDestinations != null) {
                persistedDestinations.release();
            }
        }
    }

    /**
     * Stores a new shared route consisting of the specified destinations to persistence.
     * 
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param destinations
     *            destinations of the shared route, may be empty or null to clear the route
     * @param destinationFlags
     *            flags describing parameters of the destinations of the shared route
     * @param completedWaypoints
     *            number of completed waypoints of the specified destinations (i.e. index of current
     *            destination)
     * @param wktPathPoints
     *            WKT-notation of the points of the calculated route.
     * @param presetRouteOptType
     *            the type of route calculation options that is associated with the route
     * @param sequenceNumber
     *            the sequence number
     * @param updateTime
     *            the update time
     */
    public void setStoredSharedRoute(Transaction transaction, Location[] destinations,
            int[] destinationFlags, int completedWaypoints, String wktPathPoints,
            RouteUserPreferences.Preset presetRouteOptType, int sequenceNumber, long updateTime) {
        PersistedTrip persistedDestinations = null;

        try {
            // Null or empty destinations clear the shared route in SharedRouteSafe.
            if (destinations == null || destinations.length <= 0) {
                mBackingStore.setPersistedSharedRoute(transaction, null, SharedRouteSafe);
            } else {
                persistedDestinations = storeTrip(transaction, destinations, null, null,
                        PersistedTrip.TripType.NORMAL_TRIP);

                PersistedActiveRoute newStoredSharedRoute = new PersistedActiveRoute(
                        completedWaypoints, persistedDestinations, destinationFlags,
                        wktPathPoints, presetRouteOptType, sequenceNumber, updateTime);
                mBackingStore.setPersistedSharedRoute(transaction, newStoredSharedRoute,
                        SharedRouteSafe);
            }
        } finally {
            // Same release rule as for the active route: only a trip created above is released.
            if (persistedDestinations != null) {
                persistedDestinations.release();
            }
        }
    }

    /**
     * Gets a set of locations for synchronizing weather data
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param maxEntriesToReturn
     *            the number of entries to return
     * @return array of synchronization locations
     */
    public PersistedWeatherSyncLocation[] getWeatherSyncLocations(Transaction transaction,
            int maxEntriesToReturn) {
        return mBackingStore.getWeatherSyncLocations(transaction, maxEntriesToReturn);
    }

    /**
     * Returns the PersistedOneTouch instance which contains the locations of all one touches
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @return the persisted one touch instance
     */
    public PersistedOneTouch getOneTouch(Transaction transaction) {
        return mBackingStore.getOneTouch(transaction);
    }

    /**
     * Returns the recently selected areas, sorted by their most recent usage time.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @return the recently selected areas as <code>ISearchResult</code> instances.
     */
    public ISearchResultList getAreaSelectionHistory(Transaction transaction) {
        PersistedSelectedArea[] areas = mBackingStore.getRecentlySelectedAreas(transaction, null);
        // Same ordering as the street history: newest usage first, undated entries last, ties
        // broken by entity ID.
        Arrays.sort(areas, new EntityUsageTimeSorter(transaction));
        return new JavaSearchResultList(areas);
    }

    /**
     * Returns the recently selected streets in an area, sorted by their most recent usage time.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param sourceArea
     *            the <code>ISearchResult</code> instance representing the current area
     * @return the recently selected streets in an area as <code>ISearchResult</code> instances.
     */
    public ISearchResultList getStreetSelectionHistory(Transaction transaction, SearchResult sourceArea) {
        PersistedSelectedArea[] persistedSelectedAreaArray = getMatchingSelectedAreas(transaction, sourceArea);
        if (persistedSelectedAreaArray == null) {
            // The area has no location, so no street history can belong to it.
            return new JavaSearchResultList(new PersistedSelectedStreet[0]);
        }
        PersistedSelectedStreet[] selectedStreets;

        try {
            selectedStreets = mBackingStore.getRecentlySelectedStreets(transaction, persistedSelectedAreaArray, null);
        } finally {
            // Releases the matched areas whether or not the street lookup succeeded. The streets
            // are fetched before the areas are released.
            for (PersistedSelectedArea persistedSelectedArea : persistedSelectedAreaArray) {
                persistedSelectedArea.release();
            }
        }

        // Sorts in place: most recently used first, entries without a usage time last, and ties
        // broken by entity ID.
        Arrays.sort(selectedStreets, new EntityUsageTimeSorter(transaction));
        return new JavaSearchResultList(selectedStreets);
    }

    /**
     * Gets all premium subscriptions currently associated with the account
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @return the list of all premium subscriptions
     */
    public List<PremiumSubscription> getPremiumSubscriptions(Transaction transaction) {
        return mBackingStore.getPremiumSubscriptions(transaction);
    }

    /**
     * Reports the selection of an area with text the user has typed into the search box.
     * 
     * Updates the last usage time of matching history entries, or adds a new entry into the area
     * selection history if none matches.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param searchString
     *            the string that the user has typed to select the area
     * @param selectedArea
     *            the <code>ISearchResult</code> instance representing the selected area
     */
    public void areaSearchResultSelected(Transaction transaction, String searchString,
            SearchResult selectedArea) {
        PersistedSelectedArea[] recentlySelectedAreas = getMatchingSelectedAreas(transaction, selectedArea);
        if (recentlySelectedAreas == null) {
            // The area has no location, so there is nothing to match and nothing to store.
            return;
        }
        boolean found = false;

        try {
            for (PersistedSelectedArea recentlySelectedArea : recentlySelectedAreas) {
                String areaSearchKeyword = recentlySelectedArea.getSearchKeyword();

                // A match is a stored keyword that starts with the typed text. For example, stored
                // "Berlin" matches typed "Ber" but not "Berlins". An empty searchString matches
                // every non-null keyword, and a null searchString throws. Every matching entry is
                // updated, not just the first.
                if (areaSearchKeyword != null && areaSearchKeyword.startsWith(searchString)) {
                    recentlySelectedArea.updateLastUsageTime(transaction);
                    found = true;
                }
            }
        } finally {
            // Every area returned by getMatchingSelectedAreas is released here, including when
            // updateLastUsageTime throws.
            for (PersistedSelectedArea recentlySelectedArea : recentlySelectedAreas) {
                recentlySelectedArea.release();
            }
        }

        // A new history entry is created only when no existing keyword matched. Otherwise the
        // refreshed usage times are the whole update.
        if (!found) {
            BackingEntity selectedAreaEntity = mBackingStore.createEntity(transaction,
                    selectedArea.getName(), "magellan.com:searchhistory:city"); //$NON-NLS-1$
            PersistedSelectedArea selectedCityToStore = new PersistedSelectedArea(
                    selectedAreaEntity, transaction);

            try {
                Location location = selectedArea.getLocation();

                // Without a location nothing is stored. The finally block still releases
                // selectedCityToStore.
                if (location == null) {
                    return;
                }

                try {
                    selectedCityToStore.setLoadedData(mBackingStore.mDefaultLocationNameBuilder,
                            location, searchString, SearchResultType.SEARCH_RESULT_AREA,
                            selectedArea.getProviderName());
                } finally {
                    location.release();
                }

                selectedCityToStore.storeToBackingEntity(transaction);
            } finally {
                selectedCityToStore.release();
            }
        }
    }

    /**
     * Reports the selection of a street with text the user has typed into the search box.
     * 
     * Updates the last usage time of matching history entries, or adds a new entry into the street
     * selection history if none matches.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param searchString
     *            the string that the user has typed to select the street
     * @param selectedStreet
     *            the <code>ISearchResult</code> instance representing the selected street
     * @param sourceArea
     *            the <code>ISearchResult</code> instance representing the current area
     */
    public void streetSearchResultSelected(Transaction transaction, String searchString,
            SearchResult selectedStreet, SearchResult sourceArea) {
        PersistedSelectedArea[] persistedSelectedAreaArray = getMatchingSelectedAreas(transaction, sourceArea);
        if (persistedSelectedAreaArray == null) {
            persistedSelectedAreaArray = new PersistedSelectedArea[0];
        }

        try {
            // Only logs a warning. The lookup below still runs with the empty array, and any new
            // street is linked to no area.
            if (persistedSelectedAreaArray.length == 0) {
                Logger.w("SmartGPS", "Could not find area for street selection history."); //$NON-NLS-1$ //$NON-NLS-2$
            }

            PersistedSelectedStreet[] streets;
            boolean found = false;

            streets = mBackingStore.getRecentlySelectedStreets(transaction,
                    persistedSelectedAreaArray, null);

            try {
                for (PersistedSelectedStreet recentlySelectedStreet : streets) {
                    String streetSearchKeyword = recentlySelectedStreet.getSearchKeyword();

                    // Same prefix rule as for areas. Every street whose stored keyword starts with
                    // searchString has its usage time refreshed.
                    if (streetSearchKeyword != null
                            && recentlySelectedStreet.getSearchKeyword().startsWith(searchString)) {
                        recentlySelectedStreet.updateLastUsageTime(transaction);
                        found = true;
                    }
                }
            } finally {
                // Releases all fetched streets before any new entry is created. The outer finally
                // then releases the areas.
                for (PersistedSelectedStreet recentlySelectedStreet : streets) {
                    recentlySelectedStreet.release();
                }
            }

            if (!found) {
                BackingEntity selectedAreaEntity = mBackingStore.createEntity(transaction,
                        selectedStreet.getName(), "magellan.com:searchhistory:street"); //$NON-NLS-1$
                PersistedSelectedStreet selectedStreetToStore = new PersistedSelectedStreet(
                        selectedAreaEntity, transaction);

                try {
                    Location location = selectedStreet.getLocation();

                    // Without a location the street is not stored. The inner finally releases the
                    // new street, and the outer finally releases the matched areas.
                    if (location == null) {
                        return;
                    }

                    try {
                        selectedStreetToStore.setLoadedData(
                                mBackingStore.mDefaultLocationNameBuilder, location, searchString,
                                SearchResultType.SEARCH_RESULT_STREET,
                                selectedStreet.getProviderName());
                    } finally {
                        location.release();
                    }

                    // Records the matched areas on the new street before storing it, so that the
                    // street can later be found through those areas.
                    selectedStreetToStore.addSelectedAfterAreas(transaction,
                            persistedSelectedAreaArray);
                    selectedStreetToStore.storeToBackingEntity(transaction);
                } finally {
                    selectedStreetToStore.release();
                }
            }
        } finally {
            for (PersistedSelectedArea persistedSelectedArea : persistedSelectedAreaArray) {
                persistedSelectedArea.release();
            }
        }
    }

    /**
     * Creates a new {@link PersistedContact} instance with the specified name.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param name
     *            the contact's name
     * @return the {@link PersistedContact} instance
     */
    public PersistedContact createPersistedContact(Transaction transaction,
            PersistenceStructuredName name) {
        return mBackingStore.createPersistedContact(transaction, name);
    }

    /**
     * Get the keyword search entity for the passed parameters.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param poiCategory
     *            the POI category to search in (may be null)
     * @param poiSubcategory
     *            the POI Subcategory to search in (may be null, only used with a category)
     * @param typeManager
     *            The POITypeMappingManager used to get the names of the categories
     * @param searchTerm
     *            the terms to search for
     * @return a {@link PersistedKeywordSearchParameters} instance representing the keyword search
     */
    public PersistedKeywordSearchParameters getPersistedKeywordSearchParameters(
            Transaction transaction, SearchResult poiCategory, SearchResult poiSubcategory,
            POITypeMappingManager typeManager, String searchTerm) {
        List<Integer> poiCategoryTypeIDs = null;
        String poiCategoryName = null;
        List<Integer> poiSubcategoryTypeIDs = null;
        String poiSubcategoryName = null;

        // The subcategory is used only together with a category. typeManager is only consulted
        // when poiCategory is non-null, so it may be null when there is no category.
        if (poiCategory != null) {
            poiCategoryTypeIDs = poiCategory.getPOITypeIDs();
            poiCategoryName = typeManager.getName(poiCategoryTypeIDs);

            if (poiSubcategory != null) {
                poiSubcategoryTypeIDs = poiSubcategory.getPOITypeIDs();
                poiSubcategoryName = typeManager.getName(poiSubcategoryTypeIDs);
            }
        }

        return mBackingStore.getPersistedKeywordSearchParameters(transaction, poiCategoryTypeIDs,
                poiCategoryName, poiSubcategoryTypeIDs, poiSubcategoryName, searchTerm);
    }

    /**
     * Updates base area.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param geoCoord
     *            the updated base area
     */
    public void updateBaseArea(Transaction transaction, GeographicCoord geoCoord) {
        // Writes the coordinate to the single base-area entity obtained from the backing store.
        BackingEntity baseAreaEntity = mBackingStore.getBaseAreaEntity(transaction);
        baseAreaEntity.setGeoCoord(transaction, geoCoord);
    }

    /**
     * Gets the persisted base area.
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @return the persisted base area
     */
    public GeographicCoord getPersistedBaseArea(Transaction transaction) {
        BackingEntity baseAreaEntity = mBackingStore.getBaseAreaEntity(transaction);
        return baseAreaEntity.getGeoCoord();
    }

    /**
     * Synchronizes the backing store.
     * 
     */
    public void sync() {
        mBackingStore.sync();
    }

    public void cleanup() {
        mBackingStore.cleanup();
    }

    /**
     * Cancels a pending cleanup of the backing store.
     */
    public void cancelCleanup() {
        mBackingStore.cancelCleanup();
    }

    /**
     * Renames all safes from the old name to the new name
     * 
     * @param transaction
     *            the transaction to use for persistence ops
     * @param fromSafeName
     *            the old name of the safe
     * @param toSafeName
     *            the new name of the safe
     */
    public void renameSafes(Transaction transaction, String fromSafeName, String toSafeName) {
        mBackingStore.renameSafes(transaction, fromSafeName, toSafeName);
    }

    /**
     * Begins a Transaction on the backing data store.
     * 
     * @return a new transaction to operate on
     */
    public Transaction beginTransaction() {
        return mBackingStore.beginTransaction();
    }

    // ----------- convenience wrapper functions ----------- //
    // each of these runs in its own transaction.

    /**
     * Runs a Query on the database.
     * 
     * @return ISearchResultList The persisted search results.
     */
    @Deprecated
    public ISearchResultList runQuery(Query query) {
        // accept() runs only if the query returns without throwing. endTransaction() always runs,
        // and the results are handed back after the transaction has ended.
        Transaction transaction = beginTransaction();
        ISearchResultList ret;

        try {
            ret = runQuery(transaction, query);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        return ret;
    }

    @Deprecated
    public void clearSafe(String safeName) {
        // The safe is cleared in its own transaction, which is accepted only when clearSafe does
        // not throw.
        Transaction transaction = beginTransaction();

        try {
            clearSafe(transaction, safeName);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
    }

    @Deprecated
    public PersistedActiveRoute getStoredActiveRoute() {
        Transaction transaction = beginTransaction();
        PersistedActiveRoute ret;

        try {
            ret = getStoredActiveRoute(transaction);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        return ret;
    }

    public PersistedWeatherSyncLocation[] getWeatherSyncLocations(int maxEntriesToReturn) {
        // Same pattern as the other wrappers: one transaction per call, accepted on success and
        // always ended.
        Transaction transaction = beginTransaction();
        PersistedWeatherSyncLocation[] ret;

        try {
            ret = getWeatherSyncLocations(transaction, maxEntriesToReturn);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        return ret;
    }

    @Deprecated
    public PersistedOneTouch getOneTouch() {
        Transaction transaction = beginTransaction();
        PersistedOneTouch ret;

        try {
            ret = getOneTouch(transaction);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        return ret;
    }

    @Deprecated
    public ISearchResultList getAreaSelectionHistory() {
        Transaction transaction = beginTransaction();
        ISearchResultList ret;

        try {
            ret = getAreaSelectionHistory(transaction);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        return ret;
    }

    @Deprecated
    public ISearchResultList getStreetSelectionHistory(SearchResult sourceArea) {
        Transaction transaction = beginTransaction();
        ISearchResultList ret;

        try {
            ret = getStreetSelectionHistory(transaction, sourceArea);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        return ret;
    }

    @Deprecated
    public void areaSearchResultSelected(String searchString, SearchResult selectedArea) {
        // Bundles the lookup, the usage-time update and any new entry into one transaction.
        Transaction transaction = beginTransaction();

        try {
            areaSearchResultSelected(transaction, searchString, selectedArea);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
    }

    @Deprecated
    public void streetSearchResultSelected(String searchString, SearchResult selectedStreet,
            SearchResult sourceArea) {
        // Bundles the area lookup, the street update and any new street into one transaction.
        Transaction transaction = beginTransaction();

        try {
            streetSearchResultSelected(transaction, searchString, selectedStreet, sourceArea);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
    }

    @Deprecated
    public PersistedContact createPersistedContact(PersistenceStructuredName name) {
        Transaction transaction = beginTransaction();
        PersistedContact ret;

        try {
            ret = createPersistedContact(transaction, name);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        return ret;
    }

    @Deprecated
    public PersistedKeywordSearchParameters createPersistedPOISearch(SearchResult poiCategory,
            SearchResult poiSubcategory, POITypeMappingManager typeManager, String searchTerm) {
        Transaction transaction = beginTransaction();
        PersistedKeywordSearchParameters ret;

        try {
            ret = getPersistedKeywordSearchParameters(transaction, poiCategory, poiSubcategory,
                    typeManager, searchTerm);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        return ret;
    }

    @Deprecated
    public void updateBaseArea(GeographicCoord geoCoord) {
        // The base-area update is committed only if setGeoCoord does not throw.
        Transaction transaction = beginTransaction();

        try {
            updateBaseArea(transaction, geoCoord);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
    }

}
