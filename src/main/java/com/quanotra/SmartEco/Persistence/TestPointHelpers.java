/*
 * Fills a store with random test data: locations at random points inside a fixed
 * latitude/longitude box, contacts with random names, addresses and phone numbers, and trips built
 * from random waypoints. Contacts and trips draw their addresses and waypoints from a location
 * array filled earlier, so fillLocationArray runs first and that array must be non-empty. Each
 * fill method uses the caller's transaction when one is given and otherwise opens, accepts and
 * ends one transaction per record. Each fill also reports progress to an optional listener and
 * returns early when it asks to abort. The release methods free every non-null handle and then
 * clear the arrays.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Persistence.ProfiledMapSafe.ProfiledBase;

import java.util.Arrays;
import java.util.Random;

public class TestPointHelpers
{

    static final boolean USE_DIVISIBLE_BY_SAFES = false;

    // Approximate min and max coordinates to use in generating locations in
    // and around Los Angeles
    static final double latMin = 33.782572;
    static final double latMax = 34.042703;
    static final double longMin = -118.390045;
    static final double longMax = -118.05198;

	/**
	 * Divisors used to apply "DivisibleBy" safes while adding the location records; none are used.
	 */
	public static int[] getPerfTestDivisors(int totalLocationCount)
	{
		// An empty array makes the divisor loop in fillLocationArray run zero times, so no record
		// is added to a DivisibleBy safe.
		int[] noIntegers = new int[0];
		return noIntegers;
	}

    /**
     * When persistedLocations is null, points are only created: no transaction is opened, nothing
     * is stored and no profiling is done. Otherwise each location is stored, and its slot ends up
     * holding the persisted record's location. The returned handles are freed with
     * releaseLocationArray.
     */
    public static void fillLocationArray(Engine engine, DataStore dataStore, DataStore.Transaction currentTransaction, Random prng, Location[] newLocations, PersistedLocation[] persistedLocations, PointGenerationListener listener)
    {
        if (listener != null)
        {
            listener.locationFillProgress(0, newLocations.length);
        }
        // Divisors are fetched only when persisting, because the loop over them runs only inside
        // the persisting branch, so the null is never iterated.
        int[] perfTestDivisors = persistedLocations == null ? null : getPerfTestDivisors(newLocations.length);
        LocationResolver locationResolver = engine.getLocationResolver();
        if (persistedLocations != null) { ProfiledBase.clearAllProfiles(); }
        for (int i = 0;i < newLocations.length; ++i)
        {
            DataStore.Transaction activeTransaction = currentTransaction;
            // Only open a transaction of our own when locations are persisted
            if ( (currentTransaction == null) && (persistedLocations != null) ) { 
                activeTransaction = dataStore.beginTransaction();
            }
            try
            {
                // Each coordinate is a uniform draw inside the box, with nextDouble in [0,1)
                // scaling the span; for example, 0.5 gives latitude 33.782572 + 0.5 * 0.260131 =
                // 33.9126375.
                GeographicCoord coord = new GeographicCoord(latMin+prng.nextDouble()*(latMax-latMin), longMin+prng.nextDouble()*(longMax-longMin));
                String name = "On-road location "+String.valueOf(i);
                newLocations[i] = locationResolver.createNetworkLocation(coord, name);
                // A point the resolver does not place on a road is recreated at the same
                // coordinate under an "Off-road" name. The first handle is released before its
                // slot is overwritten.
                if (!locationResolver.isOnRoad(newLocations[i], false))
                {
                    // Try using the same co-ordinates
                    name = "Off-road location "+String.valueOf(i);
                    // To off-road points
                    newLocations[i].release();
                    newLocations[i] = locationResolver.createNetworkLocation(coord, name);
                }

                // Persist the location and replace it with the persisted record's location
                if (persistedLocations != null)
                {
                    // Stored as a house-number search result under the final name; the temporary
                    // handle is then released.
                    persistedLocations[i] = dataStore.storeLocation(activeTransaction, newLocations[i], SearchResultType.SEARCH_RESULT_HOUSE_NUMBER, null, null, name);
                    // Release handle from earlier
                    newLocations[i].release();
                    // The slot is nulled between release and refill, so if getLocation throws, the
                    // array holds no already-released handle for releaseLocationArray to free
                    // again.
                    newLocations[i] = null;
                    newLocations[i] = persistedLocations[i].getLocation();

                    for (int divisor : perfTestDivisors)
                    {
                        // A record joins DivisibleBy<n> when its index is a multiple of n; for
                        // example, divisor 3 tags indices 0, 3 and 6, and index 0 matches every
                        // divisor.
                        if ((i % divisor) == 0)
                        {
                            persistedLocations[i].addToSafe(activeTransaction, "DivisibleBy"+String.valueOf(divisor));
                        }
                    }
                }

                // Accepts only a transaction this method opened; a transaction passed in by the
                // caller is left for the caller to accept.
                if ((currentTransaction == null) && (activeTransaction != null)) { activeTransaction.accept(); }
            }
            finally
            {
                // endTransaction sits in finally, so it still runs when an exception skips accept.
                if ((currentTransaction == null) && (activeTransaction != null)) { activeTransaction.endTransaction(); }
            }
            if (persistedLocations != null)
            {
                ProfiledBase.dumpAllProfiles("Adding location "+String.valueOf(i));
            }
            if (listener != null)
            {
                listener.locationFillProgress(i + 1, newLocations.length);
                // Abort is checked only after a record is finished and reported, so every filled
                // slot is complete and later slots are left untouched.
                if (listener.shouldAbortFill())
                {
                    return;
                }
            }
        }
    }

    /**
     * Skips null slots, such as those left by an aborted fill, then nulls every slot so a repeated
     * call frees nothing twice.
     */
    public static void releaseLocationArray(Location[] locations, PersistedLocation[] persistedLocations)
    {
        if (locations != null)
        {
            for (Location l : locations)
            {
                if (l != null)
                {
                    l.release();
                }
            }
            Arrays.fill(locations, null);
        }
        if (persistedLocations != null)
        {
            for (PersistedLocation pl : persistedLocations)
            {
                if (pl != null)
                {
                    pl.release();
                }
            }
            Arrays.fill(persistedLocations, null);
        }
    }

    /**
     * Progress calls pass records done and the total, starting at (0, total) before the first
     * record. shouldAbortFill is polled once after each record.
     */
    public interface PointGenerationListener
    {
        void locationFillProgress(int progress, int total);
        void contactFillProgress(int progress, int total);
        void tripFillProgress(int progress, int total);
        boolean shouldAbortFill();
    }

   /**
    * Addresses point at existing entries of locations rather than new ones, so that array must be
    * non-empty whenever an address is drawn.
    */
   public static void fillContactArray(DataStore dataStore, DataStore.Transaction currentTransaction, Random prng, Location[] locations, PersistedContact[] contacts, PointGenerationListener listener)
   {
       if (listener != null)
       {
           listener.contactFillProgress(0, contacts.length);
       }
       String[] firstNames = { "James","John","Robert","Michael","William","David","Richard","Charles","Joseph","Thomas","Christopher","Daniel","Paul","Mark","Donald","George","Kenneth","Steven","Edward","Brian","Ronald","Anthony","Kevin","Jason","Matthew", "Mary","Patricia","Linda","Barbara","Elizabeth","Jennifer","Maria","Ausan","Margaret","Dorothy","Lisa","Nancy","Karen","Betty","Helen","Sandra","Donna","Carol","Ruth","Sharon","Michelle","Laura","Sarah","Kimberly","Deborah" };
       String[] lastNames = { "Smith", "Johnson", "Williams", "Jones", "Brown", "Davis", "Miller", "Wilson", "Moore", "Taylor", "Anderson", "Thomas", "Jackson", "White", "Harris", "Martin", "Thompson", "Garcia", "Martinez", "Robinson", "Clark", "Rodriguez", "Lewis", "Lee", "Walker" };
       String[] addressTypes = { "Home", "Work", "Work (alt)", "Holiday" };
       String[] phoneTypes = { "Mobile", "Fax" };
       DataStore.Transaction activeTransaction;
       
       ProfiledBase.clearAllProfiles();
       for (int i = 0; i < contacts.length; ++i)
       {
           // Unlike fillLocationArray, this method opens its own transaction whenever the caller
           // passes none, with or without persisting.
           if (currentTransaction == null)
           {
               activeTransaction = dataStore.beginTransaction();
           }
           else
           {
               activeTransaction = currentTransaction;
           }

           try
           {
               // create contact entity
               PersistenceStructuredName name = new PersistenceStructuredName();
               name.mGivenName = firstNames[prng.nextInt(firstNames.length)];
               name.mFamilyName = lastNames[prng.nextInt(lastNames.length)];
               contacts[i] = dataStore.createPersistedContact(activeTransaction, name);
               // Every contact is added to the Contacts safe.
               contacts[i].addToSafe(activeTransaction, "Contacts");

               // create address entities

               int addressCount = prng.nextInt(3); // 0  - 2 addresses
               for (int a = 0; a < addressCount; ++a)
               {
                   // Type and location are drawn independently, so one contact may get the same
                   // type or location twice.
                   contacts[i].assignLocation(activeTransaction, addressTypes[prng.nextInt(addressTypes.length)],
                           locations[prng.nextInt(locations.length)], SearchResultType.SEARCH_RESULT_UNDEFINED, null);
               }

               int phoneCount = prng.nextInt(3); // 0 - 2 phone numbers
               for (int p = 0; p < phoneCount; ++p)
               {
                   StringBuilder contributions = new StringBuilder();
                   // Cases 0 and 2 deliberately fall through to add further number parts
                   switch (prng.nextInt(4))
                   {
                   case 0: {
                       contributions.append("+1-");
                   }
                   case 1: {
                       // nextInt(800)+200 yields 200 to 999, so a three-digit group never starts
                       // with 0 or 1.
                       contributions.append(prng.nextInt(800) + 200);
                       contributions.append("-");
                       contributions.append(prng.nextInt(800) + 200);
                       contributions.append("-");
                   }
                   break;
                   case 2: {
                       contributions.append("(");
                       contributions.append(prng.nextInt(800) + 200);
                       contributions.append(") ");
                   }
                   case 3: {
                       contributions.append(prng.nextInt(800) + 200);
                       contributions.append(" ");
                   }
                   break;
                   }

                   // The four final digits follow whichever prefix was built. Case 0 gives
                   // "+1-AAA-BBB-", case 1 "AAA-BBB-", case 2 "(AAA) BBB " and case 3 "BBB "; for
                   // example, case 2 can yield "(305) 612 4417".
                   contributions.append(prng.nextInt(10));
                   contributions.append(prng.nextInt(10));
                   contributions.append(prng.nextInt(10));
                   contributions.append(prng.nextInt(10));
                   // The index spans both lists: 0 to 3 pick an address label and 4 to 5 pick a
                   // phone label; for example, 5 gives phoneTypes[1].
                   int pType = prng.nextInt(addressTypes.length + phoneTypes.length);

                   String phoneType = pType >= addressTypes.length ? phoneTypes[pType - addressTypes.length] : addressTypes[pType];
                   contacts[i].assignPhoneNumber(activeTransaction, phoneType, contributions.toString());
               }
               if (currentTransaction == null)
               {
                   activeTransaction.accept();
               }
           }
           finally
           {
               // Ends only the transaction opened above; a caller's transaction stays open across
               // all contacts.
               if (currentTransaction == null)
               {
                   activeTransaction.endTransaction();
               }
           }
           // Profiles were cleared before the loop, so each dump covers work done since then.
           ProfiledBase.dumpAllProfiles("Adding contact "+String.valueOf(i));
           if (listener != null)
           {
               listener.contactFillProgress(i + 1, contacts.length);
               if (listener.shouldAbortFill())
               {
                   return;
               }
           }

       }
   }

    /**
     * Same release-then-clear pattern as releaseLocationArray.
     */
    public static void releaseContactArray(PersistedContact[] contacts)
    {
        if (contacts != null)
        {
            for (PersistedContact contact : contacts)
            {
                if (contact != null)
                {
                    contact.release();
                }
            }
            Arrays.fill(contacts, null);
        }
    }

    /**
     * Waypoints are taken from the given locations, so that array must be non-empty, and a trip's
     * waypoints may repeat a location.
     */
    public static void fillTripArray(DataStore dataStore, DataStore.Transaction currentTransaction, Random prng, Location[] locations, PersistedTrip[] trips, PointGenerationListener listener)
    {
        if (listener != null)
        {
            listener.tripFillProgress(0, trips.length);
        }
        DataStore.Transaction activeTransaction;
        ProfiledBase.clearAllProfiles();
            
        for (int i = 0; i < trips.length; ++i)
        {
            if (currentTransaction == null)
            {
                activeTransaction = dataStore.beginTransaction();
            }
            else
            {
                activeTransaction = currentTransaction;
            }
            try
            {

                // create trip entity and waypoints
                int waypointCount = prng.nextInt(4) + 1;
                // One to four waypoints per trip, since nextInt(4) gives 0 to 3 and one is added.
                Location[] waypoints = new Location[waypointCount];
                for (int w = 0; w < waypoints.length; ++w)
                {
                    waypoints[w] = locations[prng.nextInt(locations.length)];
                }

                // Stored as a normal trip named after its index; the array keeps the returned
                // handle for releaseTripArray.
                trips[i] = dataStore.storeTrip(activeTransaction, waypoints, "Random trip "+String.valueOf(i), null, PersistedTrip.TripType.NORMAL_TRIP);
                if (currentTransaction == null)
                {
                    activeTransaction.accept();
                }
            } finally
            {
                if (currentTransaction == null)
                {
                    activeTransaction.endTransaction();
                }
            }
            // Profiling is cleared before the loop and dumped after every trip, whether or not a
            // transaction was passed in.
            ProfiledBase.dumpAllProfiles("Adding trip "+String.valueOf(i));
            if (listener != null)
            {
                listener.tripFillProgress(i + 1, trips.length);
                if (listener.shouldAbortFill())
                {
                    return;
                }
            }
        }
    }
    
    public static void releaseTripArray(PersistedTrip[] trips)
    {
   
    	if (trips != null)
        {
            for (PersistedTrip t : trips)
            {
            	if (t != null)
            	{
                    t.release();
            	}
            }
            Arrays.fill(trips, null);
        }
     }
}
