package com.quanotra.SmartEco.GeoReminder;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedLocationReminder;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers between the reminder service, the location reminders kept in the DataStore and the
 * reminder data points.
 */
public class ReminderUtils {
	
	/**
	 * Returns every location reminder of the DataStore's LocationReminders safe. The caller
	 * releases each of them.
	 */
	public static List<PersistedLocationReminder> getLocationReminders(DataStore.Transaction aTransaction, DataStore aDataStore) {
		Set<String> safeNames = new TreeSet<String>();
		safeNames.add(DataStore.LocationRemindersSafeName);
		DataStore.Query query = new DataStore.Query(DataStore.Query.DefaultSearchMode.ExcludeByDefault, safeNames, null,
				EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeLocationReminder), 0,
				DataStore.Query.SortOrder.SortArbitrary);
		
		List<PersistedLocationReminder> result = new LinkedList<PersistedLocationReminder>();
		ISearchResultList resultList = aDataStore.runQuery(aTransaction, query);
		try {
			for (int i = 0; i < resultList.getResultCount(); i++) {
				ISearchResult item = resultList.getResultItem(i);
				if (item instanceof PersistedLocationReminder)
					result.add((PersistedLocationReminder)item);
				else if (item != null)
					item.release();
			}
		} finally {
			resultList.release();
		}
		return result;
	}
	
	/**
	 * Returns the stored location reminder with the given reminder ID, or null. It runs in a
	 * transaction of its own; the caller releases the result.
	 */
	public static PersistedLocationReminder getLocationReminderById(DataStore aDataStore, String aReminderId) {
		PersistedLocationReminder result = null;
		DataStore.Transaction tr = aDataStore.beginTransaction();
		try {
			for (PersistedLocationReminder current : getLocationReminders(tr, aDataStore)) {
				if (result == null && current.getReminder().getId().equals(aReminderId))
					result = current;
				else
					current.release();
			}
			tr.accept();
		} finally {
			tr.endTransaction();
		}
		return result;
	}
	
	/**
	 * Compares the stored reminders with those installed on the service: stored ones that are not
	 * installed go to aToAdd, installed ones whose parameters differ to aToModify (both by ID), and
	 * installed ones that are no longer stored to aToRemove.
	 */
	public static void getRequiredUpdate(List<PersistedLocationReminder> aStoredReminders, IReminderService aService,
			List<Reminder> aToRemove, Set<String> aToAdd, Set<String> aToModify) {
		Set<String> storedIds = new HashSet<String>();
		for (PersistedLocationReminder stored : aStoredReminders) {
			Reminder storedReminder = stored.getReminder();
			storedIds.add(storedReminder.getId());
			Reminder installedReminder = aService.getInstalledReminder(storedReminder.getId());
			if (installedReminder == null)
				aToAdd.add(storedReminder.getId());
			else if (!installedReminder.equals(storedReminder))
				aToModify.add(storedReminder.getId());
		}
		for (Reminder installedReminder : aService.getInstalledReminders()) {
			if (!storedIds.contains(installedReminder.getId()))
				aToRemove.add(installedReminder);
		}
	}
	
	/**
	 * Builds the reminder from the key/value pairs that a reminder data point carries and from
	 * its position.
	 */
	public static Reminder toReminder(ISearchResult aPoint) {
		GeographicCoord position = new GeographicCoord();
		aPoint.getPosition(position);
		return new Reminder(
			aPoint.valueForKeyAtIndex(ContentKeys.KEY_DATA_REMINDER_NAME, 0),
			aPoint.valueForKeyAtIndex(ContentKeys.KEY_DATA_REMINDER_TEXT, 0),
			position.getLatitude(),
			position.getLongitude(),
			Integer.parseInt(aPoint.valueForKeyAtIndex(ContentKeys.KEY_DATA_REMINDER_RADIUS, 0)),
			Reminder.ReminderType.values()[Integer.parseInt(aPoint.valueForKeyAtIndex(ContentKeys.KEY_DATA_REMINDER_TYPE, 0))]);
	}
}
