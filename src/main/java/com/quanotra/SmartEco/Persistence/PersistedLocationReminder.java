/*
 * Extends a persisted location with reminder data kept as attributes of the backing entity: a
 * radius, a trigger mode stored as the ordinal of Reminder.ReminderType, and the reminder text.
 * setLoadedData copies these from a Reminder and passes the rest to the location part. getReminder
 * rebuilds a Reminder from them and the location's position, reading the reminder attributes first
 * if the text is not loaded. Both storing and loading handle the location part first, then the
 * reminder attributes.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.GeoReminder.Reminder;
import com.quanotra.SmartEco.Persistence.DataStore.IDefaultLocationNameBuilder;
import com.quanotra.SmartEco.Persistence.DataStore.Transaction;

public class PersistedLocationReminder extends PersistedLocation
{
    protected static final String ATTRIBUTE_NAME_RADIUS = "radius";
    protected static final String ATTRIBUTE_NAME_REMINDER_TEXT = "reminderText";
    protected static final String ATTRIBUTE_NAME_MODE = "triggerDirection";
    
    /**
     * Radius used when the backing entity has no radius attribute.
     */
    private static final int DEFAULT_REMINDER_RADIUS = 322;
    
    private int mRadius;
    private int mMode;
    private String mReminderText;
    
    public PersistedLocationReminder(BackingEntity aBackingEntity, Transaction aBoundTransaction)
    {
        super(aBackingEntity, aBoundTransaction);
    }
    
    public void setLoadedData(
        IDefaultLocationNameBuilder aNameBuilder,
        Reminder aReminder, Location aLocation,
        SearchResultType aSearchResultType, String aSearchProvider)
    {
        mRadius = aReminder.getRadius();
        // Stored as an ordinal, so reordering ReminderType changes the meaning of modes that are
        // already stored.
        mMode = aReminder.getType().ordinal();
        mReminderText = aReminder.getText();
        
        super.setLoadedData(aNameBuilder, aLocation, aSearchResultType, aSearchProvider, aReminder.getName());
    }
    
    public Reminder getReminder()
    {
        // A null text counts as not loaded; passing null makes the load open and close its own
        // transaction.
        if (mReminderText == null)
            loadLocationReminderSpecificDataFromBackingEntity(null);
        
        Location loc = getLocation();
        try
        {
            return new Reminder(
                getName(),
                mReminderText,
                loc.getPosition().getLatitude(),
                loc.getPosition().getLongitude(),
                mRadius,
                Reminder.ReminderType.values()[mMode]);
        }
        finally
        {
            // The location obtained above is released after the Reminder is built, including when
            // construction throws.
            if (loc != null)
                loc.release();
        }
    }
    
    @Override
    protected void storeToBackingEntity(Transaction aTransaction)
    {
        super.storeToBackingEntity(aTransaction);
        getBackingEntity().setName(aTransaction, getName());
        getBackingEntity().setSingularNumberAttribute(
                aTransaction, ATTRIBUTE_NAME_RADIUS, mRadius);
        getBackingEntity().setSingularNumberAttribute(
                aTransaction, ATTRIBUTE_NAME_MODE, mMode);
        getBackingEntity().setSingularStringAttribute(
                aTransaction, ATTRIBUTE_NAME_REMINDER_TEXT, mReminderText);
    }

    @Override
    protected void loadFromBackingEntity(Transaction aTransaction)
    {
        super.loadFromBackingEntity(aTransaction);
        loadLocationReminderSpecificDataFromBackingEntity(aTransaction);
    }

    private void loadLocationReminderSpecificDataFromBackingEntity(Transaction aTransaction)
    {
        boolean transactionIsSelfLocal = false;
        
        try
        {
            if (aTransaction == null)
            {
                aTransaction = getOperationTransaction();
                transactionIsSelfLocal = true;
            }

            Integer value = getBackingEntity().getSingularNumberAttribute(
                    aTransaction, ATTRIBUTE_NAME_RADIUS);
            // Missing attributes fall back to defaults: a radius of 322 and the ENTRY mode.
            if (value == null)
                mRadius = DEFAULT_REMINDER_RADIUS;
            else
                mRadius = value.intValue();

            value = getBackingEntity().getSingularNumberAttribute(
                    aTransaction, ATTRIBUTE_NAME_MODE);
            if (value == null)
                mMode = Reminder.ReminderType.ENTRY.ordinal();
            else
                mMode = value.intValue();

            mReminderText = getBackingEntity().getSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_REMINDER_TEXT);
        }
        finally
        {
            // Only a transaction opened in this method is closed here; a transaction passed in by
            // the caller is left open.
            if (transactionIsSelfLocal && (aTransaction != null))
                closeOperationTransaction(aTransaction);
        }
    }
}
