package com.quanotra.SmartEco.Util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Pair;

import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.KeywordMatchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds display text for a search result from its formatted address, bolding the parts that
 * matched the search keywords.
 */
public class SearchResultHighlighter {

    /**
     * The title is the field at the title index. The detail is the remaining fields joined by the
     * address delimiter. No fields gives two empty strings.
     */
    public static Pair<CharSequence, CharSequence> buildHighlightedTitleAndDetail(ISearchResult searchResult) {
        Location location = searchResult.getLocation();
        FormattedAddress formattedAddress;
        // The location is released even if formatting throws. Only the formatted address is used
        // after this.
        try {
            // grab a formatted address
            formattedAddress = location.getFormattedAddress(false);
        } finally {
            // release the location
            location.release();
        }

        List<String> allFields;
        int titleFieldIndex;
        String delimiter;
        List<FormattedAddress.AddressComponentLocation> addressComponentLocations;
        // Everything needed is read before the address is released. Nothing below may touch
        // formattedAddress.
        try {
            // extract a bunch of useful information from the formatted address
            allFields = formattedAddress.getAllFields();
            titleFieldIndex = formattedAddress.getTitleFieldIndex();
            delimiter = formattedAddress.getDelimiter();
            addressComponentLocations = formattedAddress.getAddressComponentLocations();
        } finally {
            // release it
            formattedAddress.release();
        }

        // One spannable per field in the same order, so mFieldIndex indexes both lists.
        List<SpannableString> highlightedFields = new ArrayList<>(allFields.size());
        for (String field : allFields) {
            highlightedFields.add(new SpannableString(field));
        }

        // now that we have a list of all of the address component locations, we
        // can look for the address components that correspond to a keyword match
        // from this search result, and if we find a match, then bold that match
        // portion in the corresponding spannable string
        for (int i = 0; i < addressComponentLocations.size(); i++) {
            FormattedAddress.AddressComponentLocation addressComponentLocation =
                    addressComponentLocations.get(i);
            KeywordMatchInfo keywordMatchInfo =
                    searchResult.getKeywordMatch(addressComponentLocation.mComponentType);
            if (keywordMatchInfo != null) {
                try {
                    for (int j = 0; j < keywordMatchInfo.getCount(); j++) {
                        SpannableString s = highlightedFields.get(addressComponentLocation.mFieldIndex);
                        int start, length;
                        // With an exact match, keyword offsets are relative to the component, so
                        // the component start is added. Otherwise the whole component is bolded.
                        if (addressComponentLocation.mHowPresent == FormattedAddress.AddressComponentLocation.HowPresent.EXACTLY) {
                            start = (int)(addressComponentLocation.mStartIndex + keywordMatchInfo.getStart(j));
                            length = (int)(keywordMatchInfo.getLength(j));
                        } else {
                            start = addressComponentLocation.mStartIndex;
                            length = addressComponentLocation.mLength;
                        }
                        String string = s.toString();
                        try {
                            // Offsets count code points. They are converted to UTF-16 indices so
                            // surrogate pairs stay whole. If a field starts with one emoji, code
                            // point 1 is char 2.
                            int offsetStart = string.offsetByCodePoints(0, start);
                            int offsetEnd = string.offsetByCodePoints(offsetStart, length);
                            s.setSpan(new StyleSpan(Typeface.BOLD), offsetStart, offsetEnd, 0);
                        } catch (IndexOutOfBoundsException e) {
                            Logger.w("SearchResultHighlighter", "Unable to style span field; invalid code point offsets", e);
                        }
                    }
                } finally {
                    // Released even if styling throws.
                    keywordMatchInfo.release();
                }
            }
        }

        // Checked because remove(titleFieldIndex) would throw on an empty list.
        if (allFields.size() < 1) {
            return new Pair<CharSequence, CharSequence>("","");
        } else {
            // remove the title field
            CharSequence title = highlightedFields.remove(titleFieldIndex);

            // now join the rest of the fields with the delimiter
            CharSequence details = TextUtils.join(delimiter, highlightedFields);

            return Pair.<CharSequence, CharSequence>create(title, details);
        }
    }
}
