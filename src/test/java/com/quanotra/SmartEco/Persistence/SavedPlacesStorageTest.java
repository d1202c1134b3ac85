/*
 * Checks four pieces that saved places rest on, each against real code: WKT formatting and parsing
 * of coordinates, PersistenceSearchRunner's mapping from a faked local id to the real one, a
 * mapsafe store handling a remove and re-add within one transaction, and ReminderUtils comparing
 * the reminders in the DataStore with those registered in LocationProviderReminderService. The
 * plain Application set in @Config replaces the app's own application class. Each test builds only
 * the engine or store it needs, through AppStart helpers.
 */
package com.quanotra.SmartEco.Persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.melvera.SmartGPS.AppStart;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.GeoReminder.LocationProviderReminderService;
import com.quanotra.SmartEco.GeoReminder.Reminder;
import com.quanotra.SmartEco.GeoReminder.ReminderUtils;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules that saved places rest on: geometries go to the store as WKT and come back the same;
 * an item shown before it is stored has a faked local id until it gets its real one; a safe keeps
 * what the last of a transaction's changes asks; the reminder service is brought in line with the
 * reminders stored in the DataStore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedPlacesStorageTest {
    @Test
    public void wktKeepsPointsAndMultipoints() {
        GeographicCoord oakland = new GeographicCoord(37.8053, -122.2725);
        GeographicCoord alameda = new GeographicCoord(37.7652, -122.2416);

        assertEquals("POINT (-122.2725 37.8053)", WKTFormatting.buildWktPoint(oakland)); // longitude first
        // Round-trip equality relies on GeographicCoord.equals, so the four-decimal values must
        // come back unchanged.
        assertEquals(oakland, WKTFormatting.parseWktPoint(WKTFormatting.buildWktPoint(oakland)));
        GeographicCoord[] both = {oakland, alameda};
        assertArrayEquals(both, WKTFormatting.parseWktMultipoint(WKTFormatting.buildWktMultipoint(both)));
        // Parsing also accepts hand-written text with each point in its own parentheses, in the
        // same longitude-latitude order.
        assertArrayEquals(both, WKTFormatting.parseWktMultipoint("MULTIPOINT ((-122.2725 37.8053), (-122.2416 37.7652))"));
        assertNull(WKTFormatting.parseWktPoint(""));
    }

    @Test
    public void fakedLocalIdBecomesTheRealOneOnceStored() {
        PersistenceSearchRunner runner = new PersistenceSearchRunner();
        // A one-element array lets the lambda read a value the test changes later; while it holds
        // -1, unfakeLocalID returns the faked id itself.
        final long[] realID = {-1};
        long fakedID = runner.registerFakedLocalID(() -> realID[0]);

        assertTrue(PersistenceSearchRunner.isFakedLocalID(fakedID));
        assertEquals(fakedID, runner.unfakeLocalID(fakedID));
        realID[0] = 42;
        assertEquals(42, runner.unfakeLocalID(fakedID));
        // isFakedLocalID tells a real id such as 42 apart from a faked one.
        assertFalse(PersistenceSearchRunner.isFakedLocalID(42));
    }

    @Test
    public void anItemRemovedFromItsSafeAndAddedAgainInOneTransactionStaysInIt() {
        Context context = RuntimeEnvironment.getApplication();
        AppStart.engine(context);
        QuareRexConfig config = new QuareRexConfig();
        // The mapsafe is kept under the app's files dir, and QuareRexResources builds the store
        // from this config.
        config.mMapsafeDir = context.getFilesDir() + "/mapsafe";
        StorageStore store = new QuareRexResources(config, context).getMapsafe();
        store.startTransaction();
        StorageSafe wishList = store.createSafe(null, "Temporary", null);
        StorageItem oakland = store.createItem(null, "Oakland", null);
        wishList.addItem(null, oakland);
        store.commitTransaction();

        // The second transaction removes and re-adds the item; after the commit the last change,
        // the add, holds, leaving one item.
        store.startTransaction();
        wishList.removeItem(null, oakland);
        wishList.addItem(null, oakland);
        store.commitTransaction();
        assertEquals(1, wishList.getItems(null, 0, 0).size());
    }

    @Test
    public void reminderServiceIsToldWhatToAddModifyAndRemove() {
        Context context = RuntimeEnvironment.getApplication();
        Engine engine = AppStart.engine(context);
        DataStore store = AppStart.dataStore(context, engine);
        Reminder milk = new Reminder("Shop", "Milk", 37.80, -122.27, 200, Reminder.ReminderType.ENTRY);
        Reminder letter = new Reminder("Post office", "Letter", 37.81, -122.26, 200, Reminder.ReminderType.ENTRY);
        Reminder parcel = new Reminder("Post office", "Parcel", 37.81, -122.26, 200, Reminder.ReminderType.ENTRY);
        Reminder bank = new Reminder("Bank", "Cash", 37.79, -122.28, 200, Reminder.ReminderType.EXIT);
        LocationProviderReminderService service = Robolectric.buildService(LocationProviderReminderService.class).create().get();
        // Registered in the service but never stored; milk and letter below are stored but never
        // registered.
        service.addReminder(parcel, null, null);
        service.addReminder(bank, null, null);

        for (Reminder stored : new Reminder[] {milk, letter}) {
            DataStore.Transaction transaction = store.beginTransaction();
            try {
                store.storeLocationReminder(transaction, stored, engine.getLocationResolver().createNetworkLocation(
                        new GeographicCoord(stored.getLatitude(), stored.getLongitude()), stored.getName())).release();
                // accept comes before endTransaction, which runs in finally even when storing
                // throws.
                transaction.accept();
            } finally {
                transaction.endTransaction();
            }
        }

        DataStore.Transaction transaction = store.beginTransaction();
        List<Reminder> toRemove = new ArrayList<Reminder>();
        Set<String> toAdd = new HashSet<String>();
        Set<String> toModify = new HashSet<String>();
        try {
            List<PersistedLocationReminder> reminders = ReminderUtils.getLocationReminders(transaction, store);
            // Fills the three collections by comparing the stored reminders with the service's:
            // ids to add and to modify, and Reminder objects to remove.
            ReminderUtils.getRequiredUpdate(reminders, service, toRemove, toAdd, toModify);
            for (PersistedLocationReminder reminder : reminders) {
                // Each persisted reminder is released before the transaction ends.
                reminder.release();
            }
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }

        // milk is stored only, so it is added. letter shares its name, place and type with the
        // registered parcel, so it counts as a modification of that entry rather than an add.
        assertEquals(Collections.singleton(milk.getId()), toAdd);
        assertEquals(Collections.singleton(letter.getId()), toModify);
        // bank is registered but not stored, so it is removed; parcel is not, since letter takes
        // its place.
        assertEquals(Arrays.asList(bank), toRemove);
    }
}
