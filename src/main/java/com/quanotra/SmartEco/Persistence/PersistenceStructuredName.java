/*
 * Holds the parts of a name as public string fields and can copy them from another instance.
 * getDisplayName returns the stored display name when one is set, or else builds one from the
 * prefix, name parts and suffix. storeToBackingEntity writes the six fields as string attributes
 * on a BackingEntity within a DataStore.Transaction, and loadFromBackingEntity reads the same six
 * keys back into the fields.
 */
package com.quanotra.SmartEco.Persistence;

public class PersistenceStructuredName
{
    /**
     * Store and load each look up a field by these keys, so both must keep using the same key for
     * a field.
     */
    private static final String ATTRIBUTE_NAME_DISPLAY_NAME = "structuredName:displayName";
    private static final String ATTRIBUTE_NAME_FAMMILY_NAME = "structuredName:familyName";
    private static final String ATTRIBUTE_NAME_GIVEN_NAME = "structuredName:givenName";
    private static final String ATTRIBUTE_NAME_MIDDLE_NAME = "structuredName:middleName";
    private static final String ATTRIBUTE_NAME_PREFIX = "structuredName:prefix";
    private static final String ATTRIBUTE_NAME_SUFFIX = "structuredName:suffix";

    public String mDisplayName;
    public String mGivenName;
    public String mMiddleName;
    public String mFamilyName;
    public String mPrefix;
    public String mSuffix;

    public PersistenceStructuredName()
    {
    }

    /**
     * Copies the six field references one by one; src must not be null.
     */
    public PersistenceStructuredName(PersistenceStructuredName src)
    {
        mDisplayName = src.mDisplayName;
        mGivenName = src.mGivenName;
        mMiddleName = src.mMiddleName;
        mFamilyName = src.mFamilyName;
        mPrefix = src.mPrefix;
        mSuffix = src.mSuffix;
    }

    /**
     * A space goes in only when the builder already has text, so the result never starts with a
     * space.
     */
    private static void appendNamePart(StringBuilder nameBuilder, String namePart)
    {
        if (nameBuilder.length() != 0)
        {
            nameBuilder.append(' ');
        }

        nameBuilder.append(namePart);
    }

    /**
     * Returns true only when a non-empty prefix was actually appended.
     */
    private boolean appendNamePrefix(StringBuilder nameBuilder)
    {
        boolean addedPrefix = false;

        if ((mPrefix != null) && (mPrefix.length() > 0))
        {
            appendNamePart(nameBuilder, mPrefix);
            addedPrefix = true;
        }

        return addedPrefix;
    }

    public String getDisplayName()
    {
        String displayName;

        // Any non-null mDisplayName is returned as it is, and the name parts are not consulted.
        if (mDisplayName != null)
        {
            displayName = mDisplayName;
        }
        else
        {
            StringBuilder nameBuilder = new StringBuilder();
            boolean addedPrefix = false;

            boolean usedMiddleName = false;

            if ((mGivenName != null) && (mGivenName.length() > 0))
            {
                // The short-circuit || stops appendNamePrefix once it has returned true, so the
                // prefix is written once, before the first name part appended.
                addedPrefix = addedPrefix || appendNamePrefix(nameBuilder);
                appendNamePart(nameBuilder, mGivenName);
            }
            else if ((mMiddleName != null) && (mMiddleName.length() > 0))
            {
                addedPrefix = addedPrefix || appendNamePrefix(nameBuilder);
                appendNamePart(nameBuilder, mMiddleName);

                usedMiddleName = true;
            }

            if ((mFamilyName != null) && (mFamilyName.length() > 0))
            {
                addedPrefix = addedPrefix || appendNamePrefix(nameBuilder);
                appendNamePart(nameBuilder, mFamilyName);
            }
            else if ((!usedMiddleName) && (mMiddleName != null) && (mMiddleName.length() > 0))
            {
                addedPrefix = addedPrefix || appendNamePrefix(nameBuilder);
                appendNamePart(nameBuilder, mMiddleName);
            }

            // The prefix is only added together with a name part, so a non-empty builder means
            // some name part is present. A suffix on its own produces nothing.
            if ((nameBuilder.length() > 0) && (mSuffix != null) && (mSuffix.length() > 0))
            {
                appendNamePart(nameBuilder, mSuffix);
            }

            // Returns null rather than an empty string when no part was usable.
            displayName = (nameBuilder.length() == 0) ? null : nameBuilder.toString();
        }

        return displayName;
    }

    /**
     * Writes all six fields, including any that are null.
     */
    void storeToBackingEntity(DataStore.Transaction transaction, BackingEntity backingEntity)
    {
        backingEntity.setSingularStringAttribute(transaction, ATTRIBUTE_NAME_DISPLAY_NAME, mDisplayName);
        backingEntity.setSingularStringAttribute(transaction, ATTRIBUTE_NAME_GIVEN_NAME, mGivenName);
        backingEntity.setSingularStringAttribute(transaction, ATTRIBUTE_NAME_MIDDLE_NAME, mMiddleName);
        backingEntity.setSingularStringAttribute(transaction, ATTRIBUTE_NAME_FAMMILY_NAME, mFamilyName);
        backingEntity.setSingularStringAttribute(transaction, ATTRIBUTE_NAME_PREFIX, mPrefix);
        backingEntity.setSingularStringAttribute(transaction, ATTRIBUTE_NAME_SUFFIX, mSuffix);
    }

    /**
     * Replaces every field with the value read for its key.
     */
    void loadFromBackingEntity(DataStore.Transaction transaction, BackingEntity backingEntity)
    {
        mDisplayName = backingEntity.getSingularStringAttribute(transaction, ATTRIBUTE_NAME_DISPLAY_NAME);
        mGivenName = backingEntity.getSingularStringAttribute(transaction, ATTRIBUTE_NAME_GIVEN_NAME);
        mMiddleName = backingEntity.getSingularStringAttribute(transaction, ATTRIBUTE_NAME_MIDDLE_NAME);
        mFamilyName = backingEntity.getSingularStringAttribute(transaction, ATTRIBUTE_NAME_FAMMILY_NAME);
        mPrefix = backingEntity.getSingularStringAttribute(transaction, ATTRIBUTE_NAME_PREFIX);
        mSuffix = backingEntity.getSingularStringAttribute(transaction, ATTRIBUTE_NAME_SUFFIX);
    }
}
