/*
 * Builds one comma-separated address line from an INameAndAddress and derives a short title from
 * its first part. getCombinedLine fills the line and the length of its first part the first time
 * it is called, and caches both. getTitle depends on that length. The nested builder appends
 * non-empty components, adds a delimiter only when text is already present, and records where the
 * first component ends. A scratch name and street are built before the real line so that a name
 * that only repeats the street can be left out.
 */
package com.melvera.SmartGPS.Util;

import com.quanotra.EML.INameAndAddress;

@Deprecated
public class AddressFormatter {

    /**
     * Source of every component string; when null, the combined line is empty and the title
     * becomes the placeholder text.
     */
    private INameAndAddress mNameAndAddress;

    /*
     * String combining results
     * */
    private String mDelimiter;
    /**
     * Null until the first getCombinedLine call, then holds the built line; it is not rebuilt
     * later, even if the source's components change.
     */
    private String mCombinedLine;
    private String mFirstInCombined;
    /**
     * Length of the first component plus any extras joined onto it; set together with
     * mCombinedLine and used as the end index when the title is cut from the line.
     */
    private int mFirstLength;
    private String mCachedTitle;

    public AddressFormatter(INameAndAddress nameAndAddress) {
        mNameAndAddress = nameAndAddress;
        mDelimiter = ", ";
    }

    /**
     * Example: name "Cafe", no number-and-street, house "12", street "Main St", city
     * "Springfield", state "IL", zip "62701" gives "Cafe, 12 Main St, Springfield, IL 62701" with
     * a first length of 4.
     */
    public String getCombinedLine() {
        if (mCombinedLine == null) {
            if (mNameAndAddress != null) {
                AddressStringBuilder lineBuilder = new AddressStringBuilder(mNameAndAddress, mDelimiter);
                // Separate builders produce the name alone and the street alone so they can be
                // compared before anything is written to the real line.
                AddressStringBuilder nameBuilder = new AddressStringBuilder(mNameAndAddress, mDelimiter);
                AddressStringBuilder streetBuilder = new AddressStringBuilder(mNameAndAddress, mDelimiter);

                //Name #1 and street #1 to check for duplications
                nameBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME);

                // Street rules: a combined number-and-street wins; otherwise house number plus
                // street joined by a space ("12 Main St"); with no house number, street plus
                // crossed street joined by " / " ("Main / Oak").
                if (!streetBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET)) {
                    if (streetBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER)) {
                        streetBuilder.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET, " ");
                    } else {
                        streetBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET);

                        streetBuilder.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET, " / ");
                    }
                }

                String name = nameBuilder.getResult();
                String street = streetBuilder.getResult();

                // getResult never returns null, so this is in effect a plain string comparison;
                // when the name reads exactly like the street, the name is dropped so the line
                // does not repeat it. Two empty strings also match, which changes nothing because
                // an empty name adds no text.
                boolean nameDuplicates = (name != null) && (street != null) && (name.equals(street));

                //Name #2
                if (!nameDuplicates) {
                    lineBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME);
                }

                //Street and address #2
                if (!lineBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET)) {
                    if (lineBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER)) {
                        lineBuilder.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET, " ");
                    } else {
                        lineBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET);

                        lineBuilder.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET, " / ");
                    }
                }

                //City name
                lineBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT);
                lineBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CITY);

                //State and Zip
                if (lineBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STATE)) {
                    lineBuilder.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_ZIP, " ");
                } else {
                    lineBuilder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_ZIP);
                }
                mCombinedLine = lineBuilder.getResult();
                // Read only after every append, because extras joined to the first component
                // extend its length.
                mFirstLength = lineBuilder.getFirstLength();
            } else {
                // With no source the line is empty and the first length is 0, so the title cut
                // from it is empty.
                mCombinedLine = new String();
                mFirstLength = 0;
            }

        }
        return mCombinedLine;
    }

    /**
     * Calls getCombinedLine itself, so mFirstLength is set before the substring is taken.
     */
    private String getFirstInCombined() {
        if (mFirstInCombined == null) {
            String str = getCombinedLine();
            mFirstInCombined = str.substring(0, mFirstLength);
        }
        return mFirstInCombined;
    }
    public String getTitle() {
        if (mCachedTitle == null) {
            mCachedTitle = new String();
            if (mNameAndAddress != null) {
                mCachedTitle = getFirstInCombined();
            }
            // An empty first part, e.g. when no component has a value, is replaced by "Unknown
            // location"; the result is cached, so later calls return the same string.
            if (mCachedTitle.length() == 0) {
                mCachedTitle = new String("Unknown location");
            }
        }
        return mCachedTitle;
    }

    /**
     * Appends one address's components to a buffer. It counts regular components and remembers
     * where the first one ended.
     */
    private static class AddressStringBuilder {

        private StringBuilder mBuffer;
        private INameAndAddress mNameAndAddress;

        private int mAddedComponentCount;
        private String mDelimiter;

        private int mFirstLength;

        AddressStringBuilder(INameAndAddress nameAndAddress, String defaultDelimiter) {
            mBuffer = new StringBuilder();
            mNameAndAddress = nameAndAddress;
            mFirstLength = 0;
            mAddedComponentCount = 0;
            mDelimiter = defaultDelimiter;
        }

        /**
         * Returns false and changes nothing when the component is null or empty. Otherwise it
         * prepends the default delimiter only if the buffer already holds text, so the line never
         * starts with ", ".
         */
        boolean appendComponent(INameAndAddress.AddressComponentType componentType) {
            boolean added;
            String component = mNameAndAddress.getAddressComponent(componentType);
            if (component != null && component.length() != 0) {
                if (mBuffer.length() > 0) mBuffer.append(mDelimiter);
                mBuffer.append(component);
                ++mAddedComponentCount;
                // Only the first counted component records its end offset; later ones leave
                // mFirstLength alone.
                switch (mAddedComponentCount) {
                    case 1:
                        mFirstLength = mBuffer.length();
                        break;
                    default:
                        break;
                }
                added = true;
            } else {
                added = false;
            }

            return added;
        }

        /**
         * Like appendComponent but with a caller-chosen joiner, for text that belongs to the
         * previous component rather than forming a new one.
         */
        boolean appendExtraComponent(INameAndAddress.AddressComponentType componentType, String delimiter) {
            boolean added;
            String component = mNameAndAddress.getAddressComponent(componentType);
            if (component != null && component.length() != 0) {
                if (mBuffer.length() > 0) mBuffer.append(delimiter);
                mBuffer.append(component);
                // The count is not incremented here, so an extra that follows exactly one regular
                // component extends the first part: house "12" then street "Main St" gives a first
                // length of 10 for "12 Main St".
                switch (mAddedComponentCount) {
                    case 1:
                        mFirstLength = mBuffer.length();
                        break;
                    default:
                        break;
                }
                added = true;
            } else {
                added = false;
            }

            return added;
        }

        public String getResult() {
            return mBuffer.toString();
        }

        public int getFirstLength() {
            return mFirstLength;
        }
    }
}
