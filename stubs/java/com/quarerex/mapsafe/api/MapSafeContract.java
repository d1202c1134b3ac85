/*
 * Stand-in for MapSafeContract of the legacy Mapsafe SDK (not served by any registry): the content URIs of the cache database's objects and the date
 * formats that searches accept.
 */
package com.quarerex.mapsafe.api;

import android.net.Uri;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MapSafeContract {
	private static final Uri BASE_URI = Uri.parse("content://com.quarerex.mapsafe/user");

	public static final class Items {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "items");
	}

	public static final class Safes {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "safes");
	}

	public static final class Attributes {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "attributes");
	}

	public static final class Tags {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "tags");
	}

	static final Uri SYSTEM_ITEMS_URI = Uri.withAppendedPath(BASE_URI, "systemItems");

	public static final class DateFormats {
		private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

		/** @return the date, or null if no format matches the whole text */
		public static Date parseDate(String text) {
			for (String pattern : PATTERNS) {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setLenient(false);
				ParsePosition position = new ParsePosition(0);
				Date date = format.parse(text, position);
				if (date != null && position.getIndex() == text.length()) {
					return date;
				}
			}
			return null;
		}
	}
}
