/*
 * Exercises a persistent data store end to end: it generates pseudo-random locations and contacts,
 * stores them, drives engine area and street searches whose chosen results are recorded, then
 * reads back selection history, OneTouch items and query results and logs them. Each public-facing
 * step is a no-argument wrapper that opens a transaction, calls an overload taking that
 * transaction, and ends it in a finally block. SearchRunner turns asynchronous search callbacks
 * into a blocking call through a latch. One seeded generator is shared by every step, so the data
 * depends on the order and number of calls made.
 */
package com.quanotra.SmartEco.Persistence;

import android.content.Context;
import android.provider.Settings;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.AbstractSearchProgressListener;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.Persistence.ProfiledMapSafe.ProfiledBase;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * Simple data store test suite.
 */
public class PersistenceTests
{
	/**
	 * Number of generated locations; runOneTouchTests reads indexes 0 and 1, so this must stay at
	 * two or more.
	 */
	static final int locationCount = 40;
	static final int contactCount = 20;
	/**
	 * Latitude and longitude bounds of the box from which random positions are drawn.
	 */
	static final double latMin = 33.782572;
	static final double latMax = 34.042703;
	static final double longMin = -118.390045;
	static final double longMax = -118.050980;

	Context mContext;
	/**
	 * Seeded with a constant, so repeated runs give the same data; any added or removed nextXxx
	 * call shifts every value drawn after it.
	 */
	Random mPRNG;
	Engine mEngine;
	/**
	 * Replaced in runTests by a newly built store when null.
	 */
	DataStore mDataStore;
	/**
	 * Applied to every search session this class creates.
	 */
	final boolean mIsRestrictedToCountryOfOrigin;

	public PersistenceTests(Context ctxt, Engine engine, DataStore dataStore, boolean isRestrictedToCountryOfOrigin)
	{
		mContext = ctxt;
		mPRNG = new Random(1234);
		mEngine = engine;
		mIsRestrictedToCountryOfOrigin = isRestrictedToCountryOfOrigin;
		mDataStore = dataStore;
	}

	/**
	 * Search listener that keeps the latest results and signals when the search has finished.
	 */
	static class SearchRunner extends AbstractSearchProgressListener {
		/**
		 * Opened once, on completion or error; intermediate progress never opens it.
		 */
		CountDownLatch mRealizationLatch = new CountDownLatch(1);
		/**
		 * Holds one retain on the latest list; each new list replaces the old one, which is
		 * released first, so only the final list stays retained for the caller.
		 */
		SearchResultList mSearchResults;
		/**
		 * Kept so the scheduled search can be released after the wait.
		 */
		ScheduledSearch mItemSearch;

		@Override
		public void onSearchProgress(SearchProgress progress, float distance, SearchResultList resultList) {
			switch(progress) {
			// Completion and error are handled alike, so a failed search still unblocks the
			// waiting thread and returns whatever list it delivered.
			case SearchProgressCompleted:
			case SearchError:
				if(mSearchResults != null)
					mSearchResults.release();
				mSearchResults = resultList;
				mSearchResults.retain();
				mRealizationLatch.countDown();
				break;

			// Intermediate lists also replace the held one, which lets a null list clear it
			// without a retain.
			case SearchProgressContinuing:
				if(mSearchResults != null)
					mSearchResults.release();
				if(resultList != null) {
					mSearchResults = resultList;
					mSearchResults.retain();
				} else {
					mSearchResults = resultList;
				}
				break;
			}
		}
	}

	/**
	 * Blocks the caller until the search completes or fails and returns the final result list,
	 * which carries a retain the caller must release. If the wait is interrupted, the list held at
	 * that moment is returned instead, and it may be null.
	 */
	SearchResultList runAreaSearch(SearchSession session, SearchFactory searchFactory, String searchPattern)
	{
		SearchRunner searchRunner = new SearchRunner();
		SearchHandle areaSearch = searchFactory.createAreaSearch(null, searchPattern, false, 100, session);
		// The runner is registered before the latch is awaited, so the completion callback has a
		// listener to signal.
		searchRunner.mItemSearch = areaSearch.scheduleToRun(searchRunner, true);
		// Only the scheduled search is kept past this point; the handle used to schedule it is
		// released at once.
		areaSearch.release();
		/* Wait for search to complete */
		try {
			searchRunner.mRealizationLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		searchRunner.mItemSearch.release();
		return searchRunner.mSearchResults;
	}

	/**
	 * Same blocking pattern as runAreaSearch, but scoped to the given area result.
	 */
	SearchResultList runStreetSearch(SearchSession session, SearchFactory searchFactory, SearchResult selectedArea, String searchPattern)
	{
		SearchRunner searchRunner = new SearchRunner();
		SearchHandle areaSearch = searchFactory.createStreetSearch(selectedArea, searchPattern, 100, session);
		searchRunner.mItemSearch = areaSearch.scheduleToRun(searchRunner, true);
		areaSearch.release();
		/* Wait for search to complete */
		try {
			searchRunner.mRealizationLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		searchRunner.mItemSearch.release();
		return searchRunner.mSearchResults;
	}

	/**
	 * Logs one line of the form prefix, "Result n: ", then each address component as KEY=value,
	 * joined with "; ".
	 */
	void dumpResult(int resultNum, PersistenceSearchResult result, String linePrefix)
	{
		StringBuilder addrBuilder = new StringBuilder();
		addrBuilder.append(linePrefix);
		addrBuilder.append("Result ");
		addrBuilder.append(resultNum);
		addrBuilder.append(": ");
		IAddressComponents addressComponents = result.getAddressComponents();
		boolean isFirstComponent = true;
		// The first flag puts the separator only between components; an empty component map gives
		// just the header.
		for(Map.Entry<INameAndAddress.AddressComponentType, String> component : addressComponents.getComponents().entrySet()) {
			if(!isFirstComponent)
				addrBuilder.append("; ");
			addrBuilder.append(component.getKey().toString());
			addrBuilder.append("=");
			addrBuilder.append(component.getValue());
			isFirstComponent = false;
		}
		Logger.i("SmartGPS", addrBuilder.toString());
	}

	/**
	 * Logs every item of a list; each fetched item is released here, while the list itself stays
	 * the caller's to release.
	 */
	void dumpResultList(ISearchResultList resultList)
	{
		int resultCount = resultList.getResultCount();
		for(int i = 0; i < resultCount; ++i) {
			PersistenceSearchResult result = (PersistenceSearchResult)resultList.getResultItem(i);
			dumpResult(i, result, "  ");
			result.release();
		}
	}

	/**
	 * Logs the stored street selections for one area, indented one level deeper than the area
	 * entries.
	 */
	void dumpStreetSelectionHistory(DataStore.Transaction transaction, SearchResult selectedArea)
	{
		Logger.i("SmartGPS", "  Street selection history:");
		ISearchResultList selectionHistoryResults = mDataStore.getStreetSelectionHistory(transaction, selectedArea);
		int resultCount = selectionHistoryResults.getResultCount();
		for(int i = 0; i < resultCount; ++i) {
			PersistenceSearchResult result = (PersistenceSearchResult)selectionHistoryResults.getResultItem(i);
			dumpResult(i, result, "    ");
			result.release();
		}
		selectionHistoryResults.release();
	}

	/**
	 * Walks the stored area selections; each is turned back into a live area result so the street
	 * history recorded under it can be listed.
	 */
	void dumpAreaSelectionHistory(DataStore.Transaction transaction)
	{
		SearchFactory searchFactory = mEngine.getSearchFactory();
		SearchSession session = null;
		Logger.i("SmartGPS", "Area selection history:");
		ISearchResultList selectionHistoryResults = mDataStore.getAreaSelectionHistory(transaction);
		int resultCount = selectionHistoryResults.getResultCount();
		for(int i = 0; i < resultCount; ++i) {
			PersistenceSearchResult result = (PersistenceSearchResult)selectionHistoryResults.getResultItem(i);
			dumpResult(i, result, "  ");
			// The session is created lazily from the position of the first entry that has one and
			// is reused for all later entries; entries before that skip the street listing.
			if(session == null) {
				GeographicCoord position = new GeographicCoord(); 
				if(result.getPosition(position)) {
					session = searchFactory.createSearchSessionAddress(position);
					session.setIsRestrictedToCountryOfOrigin(mIsRestrictedToCountryOfOrigin);
				}
			}
			if(session != null) {
				// Assumes every area history item is a PersistedSelectedArea.
				PersistedSelectedArea selectedArea = (PersistedSelectedArea)result;
				SearchResult areaSearchResult = selectedArea.realizeAreaResult(transaction, session, searchFactory);
				dumpStreetSelectionHistory(transaction, areaSearchResult);	
			}
			result.release();
		}
		selectionHistoryResults.release();
		if(session != null)
			session.release();
	}

	/**
	 * Runs the dump inside its own transaction; accept is reached only when the body returns
	 * normally, while endTransaction runs either way.
	 */
	void dumpAreaSelectionHistory()
	{
		DataStore.Transaction transaction = mDataStore.beginTransaction();
		try {
			dumpAreaSelectionHistory(transaction);
			transaction.accept();
		} finally {
			transaction.endTransaction();
		}
	}

	/**
	 * Fills both arrays index by index and adds each stored location to a random subset of three
	 * named safes. For example, a nextDouble of 0.5 for both axes gives the box midpoint, about
	 * 33.9126375, -118.2205125.
	 */
	void fillLocationArray(DataStore.Transaction transaction, Location[] locations, PersistedLocation[] persistedLocations)
	{
		String[] safeNames = {"AddressBook", "Contacts", "Wishlist"};
		LocationResolver locationResolver = mEngine.getLocationResolver();
		for(int locationNum = 0; locationNum < locations.length; ++locationNum) {
			GeographicCoord geoPos = new GeographicCoord(latMin + mPRNG.nextDouble() * (latMax - latMin), longMin + mPRNG.nextDouble() * (longMax - longMin));
			locations[locationNum] = locationResolver.createNetworkLocation(geoPos);
			persistedLocations[locationNum] = mDataStore.storeLocation(transaction, locations[locationNum], SearchResultType.SEARCH_RESULT_UNDEFINED, "", "Generated locations");
			ProfiledBase.dumpAllProfiles("Fill locations : Store location");
			/* Randomly add this to zero or more location safes */
			int safeBits = mPRNG.nextInt(1073741823);
			// Two bits per safe: a safe is chosen when its pair is 00, a chance of one in four.
			// Only the lowest six bits are inspected, e.g. bits 0b001100 add the location to the
			// first and third safes only.
			for(int safeNum = 0; safeNum < safeNames.length; ++safeNum) {
				if((safeBits & 3) == 0) {
					persistedLocations[locationNum].addToSafe(transaction, safeNames[safeNum]);
					ProfiledBase.dumpAllProfiles("Fill locations : Add to safe");
				}
				safeBits >>= 2;
			}
		}
	}

	/**
	 * Transaction wrapper; profiles are dumped after the transaction ends, whether or not it was
	 * accepted.
	 */
	void fillLocationArray(Location[] locations, PersistedLocation[] persistedLocations)
	{
		DataStore.Transaction transaction = mDataStore.beginTransaction();
		try {
			fillLocationArray(transaction, locations, persistedLocations);
			transaction.accept();
		} finally {
			transaction.endTransaction();
			ProfiledBase.dumpAllProfiles("Fill locations : Close transaction");
		}
	}

	/**
	 * Creates one contact per array slot with a random name, zero to two addresses drawn from the
	 * given locations, zero to two phone numbers and even odds of joining the AddressBook safe.
	 * The locations array must already be filled.
	 */
	void fillContactArray(DataStore.Transaction transaction, Location[] locations, PersistedContact[] persistedContacts)
	{
		String[] firstNames = {
				"James", "John", "Robert", "Michael", "William", "David", "Richard", "Charles", "Joseph", "Thomas",
				"Christopher", "Daniel", "Paul", "Mark", "Donald", "George", "Kenneth", "Steven", "Edward", "Brian",
				"Ronald", "Anthony", "Kevin", "Jason", "Matthew",
				"Mary", "Patricia", "Linda", "Barbara", "Elizabeth", "Jennifer", "Maria", "Ausan", "Margaret", "Dorothy",
				"Lisa", "Nancy", "Karen", "Betty", "Helen", "Sandra", "Donna", "Carol", "Ruth", "Sharon", "Michelle", "Laura",
				"Sarah", "Kimberly", "Deborah"};
		String[] lastNames = {
				"Smith", "Johnson", "Williams", "Jones", "Brown", "Davis", "Miller", "Wilson", "Moore", "Taylor",
				"Anderson", "Thomas", "Jackson", "White", "Harris", "Martin", "Thompson", "Garcia", "Martinez",
				"Robinson", "Clark", "Rodriguez", "Lewis", "Lee", "Walker"
		};
		String[] addressTypes = {"home", "work", "work (alt)", "holidy"};
		String[] phoneTypes = {"mobile", "fax"};
		for(int contactNum = 0; contactNum < persistedContacts.length; ++contactNum) {
			PersistenceStructuredName name = new PersistenceStructuredName();
			name.mGivenName = firstNames[mPRNG.nextInt(firstNames.length)];
			name.mFamilyName = lastNames[mPRNG.nextInt(lastNames.length)];
			persistedContacts[contactNum] = mDataStore.createPersistedContact(transaction, name);
			ProfiledBase.dumpAllProfiles("Fill contacts : Create contact");
			// nextInt(3) yields 0, 1 or 2; the same location or address type may be picked more
			// than once for one contact.
			int addressCount = mPRNG.nextInt(3);
			for(int addressNum = 0; addressNum < addressCount; ++addressNum) {
				persistedContacts[contactNum].assignLocation(transaction, addressTypes[mPRNG.nextInt(addressTypes.length)], locations[mPRNG.nextInt(locations.length)], SearchResultType.SEARCH_RESULT_UNDEFINED, "");
				ProfiledBase.dumpAllProfiles("Fill contacts : Assign location");
			}
			int phoneCount = mPRNG.nextInt(3);
			for(int phoneNum = 0; phoneNum < phoneCount; ++phoneNum) {
				StringBuilder phoneNumBuilder = new StringBuilder();
				// Cases 0 and 2 deliberately fall through: 0 gives "+1-NNN-NNN-", 1 "NNN-NNN-", 2
				// "(NNN) NNN " and 3 "NNN ", and each gets four random digits appended. Every NNN
				// lies in 200..999.
				switch(mPRNG.nextInt(4)) {
				case 0:
					phoneNumBuilder.append("+1-");
				case 1:
					phoneNumBuilder.append(mPRNG.nextInt(800) + 200);
					phoneNumBuilder.append("-");
					phoneNumBuilder.append(mPRNG.nextInt(800) + 200);
					phoneNumBuilder.append("-");
					break;
				case 2:
					phoneNumBuilder.append("(");
					phoneNumBuilder.append(mPRNG.nextInt(800) + 200);
					phoneNumBuilder.append(") ");
				case 3:
					phoneNumBuilder.append(mPRNG.nextInt(800) + 200);
					phoneNumBuilder.append(" ");
					break;
				}
				phoneNumBuilder.append(mPRNG.nextInt(10));
				phoneNumBuilder.append(mPRNG.nextInt(10));
				phoneNumBuilder.append(mPRNG.nextInt(10));
				phoneNumBuilder.append(mPRNG.nextInt(10));
				// Draws from the address types and the phone-only types combined: indexes 0 to 3
				// pick an address type, 4 and 5 pick "mobile" or "fax", e.g. 5 minus 4 gives
				// "fax".
				int phoneTypeIdx = mPRNG.nextInt(addressTypes.length + phoneTypes.length);
				String phoneType = phoneTypeIdx >= addressTypes.length ? phoneTypes[phoneTypeIdx - addressTypes.length] : addressTypes[phoneTypeIdx];
				persistedContacts[contactNum].assignPhoneNumber(transaction, phoneType, phoneNumBuilder.toString());
				ProfiledBase.dumpAllProfiles("Fill contacts : Assign phone number");
			}
			if(mPRNG.nextBoolean()) {
				persistedContacts[contactNum].addToSafe(transaction, "AddressBook");
				ProfiledBase.dumpAllProfiles("Fill contacts : Add to safe");
			}
		}
	}

	/**
	 * Transaction wrapper for contact generation.
	 */
	void fillContactArray(Location[] locations, PersistedContact[] persistedContacts)
	{
		DataStore.Transaction transaction = mDataStore.beginTransaction();
		try {
			fillContactArray(transaction, locations, persistedContacts);
			transaction.accept();
		} finally {
			transaction.endTransaction();
			ProfiledBase.dumpAllProfiles("Fill contacts : Close transaction");
		}
	}

	/**
	 * Searches for the location's city, records the first area hit as selected, then tries each
	 * area hit in turn for the location's street and records the first street found. Nothing
	 * happens when the location has no city component.
	 */
	void searchForLocation(DataStore.Transaction transaction, SearchSession session, SearchFactory searchFactory, Location location)
	{
		String cityName = location.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CITY);
		if(cityName != null) {
			Logger.i("PersistenceTest", "Searching for city \"" + cityName + "\".");
			SearchResultList areaSearchResults = runAreaSearch(session, searchFactory, cityName);
			// An empty area result list records no selection, and the street loop below then runs
			// zero times.
			if(areaSearchResults.getResultCount() > 0) {
				SearchResult result = areaSearchResults.getResultItem(0);
				mDataStore.areaSearchResultSelected(transaction, cityName, result);
				ProfiledBase.dumpAllProfiles("Search for location : Area selected");
				result.release();
			}
			String streetName = location.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET);
			// The literal "Unnamed road" counts as having no street name.
			if(streetName != null && !streetName.equals("Unnamed road")) {
				boolean streetFound = false;
				int areaResultCount = areaSearchResults.getResultCount();
				// Each area is recorded as selected before its street search, so the first area is
				// recorded twice when a street search follows.
				for(int areaIdx = 0; areaIdx < areaResultCount; ++areaIdx) {
					SearchResult result = areaSearchResults.getResultItem(areaIdx);
					mDataStore.areaSearchResultSelected(transaction, cityName, result);
					ProfiledBase.dumpAllProfiles("Search for location : Area selected");
					String friendlyName;
					String city = result.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CITY);
					String settlement = result.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT);
					// Builds a log label from city and settlement, whichever are present.
					if(city != null && settlement != null) {
						friendlyName = city + " | " + settlement;
					} else if(city != null) {
						friendlyName = city;
					} else if(settlement != null) {
						friendlyName = settlement;
					} else {
						friendlyName = "(no city name)";
					}
					Logger.i("PersistenceTest", "  Searching for street \"" + streetName + "\" in city \"" + friendlyName + "\".");
					SearchResultList streetSearchResults = runStreetSearch(session, searchFactory, result, streetName);
					if(streetSearchResults.getResultCount() > 0) {
						Logger.i("PersistenceTest", "  Found the street.");
						SearchResult streetResult = streetSearchResults.getResultItem(0);
						streetFound = true;
						mDataStore.streetSearchResultSelected(transaction, streetName, streetResult, result);
						ProfiledBase.dumpAllProfiles("Search for location : Street selected");
						streetResult.release();
					}
					streetSearchResults.release();
					result.release();
					// Stops at the first area whose street search returns anything; later areas
					// are neither selected nor searched.
					if(streetFound)
						break;
				}
			} else {
				Logger.i("PersistenceTest", "  Skipping street search (no street name present).");
			}
			areaSearchResults.release();
		}
	}

	/**
	 * Each search runs in its own transaction, so selections from earlier searches are already
	 * accepted when a later one fails.
	 */
	void searchForLocation(SearchSession session, SearchFactory searchFactory, Location location)
	{
		DataStore.Transaction transaction = mDataStore.beginTransaction();
		try {
			searchForLocation(transaction, session, searchFactory, location);
			transaction.accept();
		} finally {
			transaction.endTransaction();
			ProfiledBase.dumpAllProfiles("Search for location : Close transaction");
		}
	}

	/**
	 * One session from a fixed start, which sits at the latitude midpoint of the generated box and
	 * near its longitude midpoint, serves all searches. Locations are picked at random with
	 * repetition, 120 searches for 40 locations.
	 */
	void runSearchTests(Location[] testLocations)
	{
		GeographicCoord startPos = new GeographicCoord(33.9126375, -118.2210125);
		SearchFactory searchFactory = mEngine.getSearchFactory();
		SearchSession session = searchFactory.createSearchSessionAddress(startPos);
		session.setIsRestrictedToCountryOfOrigin(mIsRestrictedToCountryOfOrigin);
		/* Search for three times as many locations as there are in the list */
		for(int searchNum = 0; searchNum < testLocations.length * 3; ++searchNum) {
			// Each call waits for its searches to finish before the next begins.
			searchForLocation(session, searchFactory, testLocations[mPRNG.nextInt(testLocations.length)]);
		}
		session.release();
	}

	/**
	 * Runs two queries in the caller's transaction, logs every hit and releases each result list.
	 */
	void runQueryTests(DataStore.Transaction transaction)
	{
		Logger.i("SmartGPS", "Searching for locations in the \"AddressBook\" safe ...");
		Set<String> excludedPersistedSafeNames = new TreeSet<String>();
		excludedPersistedSafeNames.add("test");
		EnumSet<DataStore.Query.IncludedResultTypes> includedResultTypes = EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeLocation);
		// Exclude-by-default mode with the excluded safe set {"test"}, location results only, zero
		// for the numeric argument and sorted by name.
		DataStore.Query query = new DataStore.Query(DataStore.Query.DefaultSearchMode.ExcludeByDefault, excludedPersistedSafeNames, null, includedResultTypes, 0, DataStore.Query.SortOrder.SortByName);
		ISearchResultList results = mDataStore.runQuery(transaction, query);
		ProfiledBase.dumpAllProfiles("Run queries : Locations in AddressBook");
		dumpResultList(results);
		results.release();
		// Profiles are cleared after each query's dump, so the second query's dump is not mixed
		// with the first's.
		ProfiledBase.clearAllProfiles();
		Logger.i("SmartGPS", "Searching for contacts outside the \"AddressBook\" safe ...");
		includedResultTypes = EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeContact);
		// Same safe set and sorting as the first query, but include-by-default mode and contact
		// results only.
		query = new DataStore.Query(DataStore.Query.DefaultSearchMode.IncludeByDefault, excludedPersistedSafeNames, null, includedResultTypes, 0, DataStore.Query.SortOrder.SortByName);
		results = mDataStore.runQuery(transaction, query);
		ProfiledBase.dumpAllProfiles("Run queries : Contacts outside AddressBook");
		dumpResultList(results);
		results.release();
		ProfiledBase.clearAllProfiles();
	}

	/**
	 * Transaction wrapper for the queries; it must run on a store that still holds the generated
	 * data.
	 */
	void runQueryTests()
	{
		DataStore.Transaction transaction = mDataStore.beginTransaction();
		try {
			runQueryTests(transaction);
			transaction.accept();
		} finally {
			transaction.endTransaction();
			ProfiledBase.dumpAllProfiles("Run queries : Close transaction");
		}
	}

	/**
	 * Stores one persisted location and one two-stop trip in the OneTouch list, then fetches the
	 * list again and reads every item back. Requires persistedLocations[0] and locations[0] and
	 * [1] to still be unreleased.
	 */
	private void runOneTouchTests(DataStore.Transaction transaction, Location[] locations, PersistedLocation[] persistedLocations)
	{
		/* Retrieve the destination list*/
		PersistedOneTouch oneTouch = mDataStore.getOneTouch(transaction);
		ProfiledBase.dumpAllProfiles("Access OneTouch : Get OneTouch");
		/* Store a single location */
		oneTouch.storeItem(transaction, persistedLocations[0], "First location", new ArrayList<>());
		ProfiledBase.dumpAllProfiles("Access OneTouch : Store location");
		/* Create a trip */
		Location[] tripLocations = {
				locations[0],
				locations[1]};
		SearchResultType[] tripResultTypes = {
				SearchResultType.SEARCH_RESULT_UNDEFINED,
				SearchResultType.SEARCH_RESULT_UNDEFINED};
		String[] tripProviders = {
				null,
				null};
		/* Store the trip */
		PersistedTrip trip = mDataStore.storeTrip(transaction, tripLocations, tripResultTypes, tripProviders, "OneTouch test trip", "Trips", PersistedTrip.TripType.NORMAL_TRIP);
		// The trip is released once it has been stored in the list; the list keeps its own entry.
		ProfiledBase.dumpAllProfiles("Access OneTouch : Getting stored trip");
		/* Add the trip to the destination list */
		oneTouch.storeItem(transaction, trip, "Trip to two locations", new ArrayList<>());
		ProfiledBase.dumpAllProfiles("Access OneTouch : Store trip");
		trip.release();
		/* Retrieve the locations and trips in the destination list */
		oneTouch.release();
		// Fetched again after the release so the read-back goes through a fresh handle rather than
		// the one just written to.
		oneTouch = mDataStore.getOneTouch(transaction);
		ProfiledBase.dumpAllProfiles("Access OneTouch : Get OneTouch");
		int searchResultCount = oneTouch.getItemCount();
		ProfiledBase.dumpAllProfiles("Access OneTouch : Getting item count");
		for(int itemNum = 0; itemNum < searchResultCount; ++itemNum) {
			// Items may come back null, so each is released only when present.
			PersistenceSearchResult result = oneTouch.getItem(itemNum);
			if(result != null)
				result.release();
			ProfiledBase.dumpAllProfiles("Access OneTouch : Getting item " + String.valueOf(itemNum));
		}
		oneTouch.release();
	}

	/**
	 * Transaction wrapper for the OneTouch checks.
	 */
	private void runOneTouchTests(Location[] locations, PersistedLocation[] persistedLocations)
	{
		DataStore.Transaction transaction = mDataStore.beginTransaction();
		try {
			runOneTouchTests(transaction, locations, persistedLocations);
			transaction.accept();
		} finally {
			transaction.endTransaction();
			ProfiledBase.dumpAllProfiles("Access OneTouch : Close transaction");
		}
	}

	/**
	 * Generate random locations and contacts, store and search for them,
	 * then run the OneTouch and query tests.
	 */
	public void runTests(DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder)
	{
		// A store passed to the constructor is used as is; otherwise one is built from this
		// configuration, with both server types set to "None".
		if(mDataStore == null) {
			QuareRexConfig config = new QuareRexConfig();
			config.mApiKey = "YOUR_API_KEY";
			// The user ID built below is derived from this device ID.
			config.mDeviceID = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			config.mHybridDir = "/mnt/sdcard/hybrid/cache";
			config.mCacheSizeMb = "1024";
			config.mMapsafeDir = "/mnt/sdcard/mapsafe/cache";
			config.mHybridServerType = "None";
			config.mMapsafeServerType = "None";
			config.mMapsafeUserId = "user" + config.mDeviceID;

			QuareRexResources cmResources = new QuareRexResources(config, mContext);
			mDataStore = new DataStore(mContext, cmResources, mEngine.getLocationResolver(), defaultLocationNameBuilder);
		}
		// Order matters: contacts reference the generated locations, the searches and history dump
		// rely on stored data, and OneTouch still reads the arrays, so releases wait until after
		// it.
		Location[] testLocations = new Location[locationCount];
		PersistedLocation[] persistedLocations = new PersistedLocation[locationCount];
		PersistedContact[] persistedContacts = new PersistedContact[contactCount];
		fillLocationArray(testLocations, persistedLocations);
		fillContactArray(testLocations, persistedContacts);
		runSearchTests(testLocations);
		dumpAreaSelectionHistory();
		runOneTouchTests(testLocations, persistedLocations);
		/* Release all locations, persisted locations and contacts */
		for(int i = 0; i < testLocations.length; ++i)
			testLocations[i].release();
		for(int i = 0; i < persistedLocations.length; ++i)
			persistedLocations[i].release();
		for(int i = 0; i < persistedContacts.length; ++i)
			persistedContacts[i].release();

		// Runs after the releases; it works only on what the store itself holds.
		runQueryTests();
	}
}
