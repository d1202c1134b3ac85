package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and parses the WKT text of entity geometries. Coordinates are written longitude first,
 * as CrossPlatformMapsafeStore writes them, e.g. "POINT (-118.25 34.05)".
 */
class WKTFormatting {
	private static final String POINT_TAG = "POINT";
	private static final String MULTIPOINT_TAG = "MULTIPOINT";

	static String buildWktPoint(GeographicCoord coord) {
		return POINT_TAG + " (" + coord.getLongitude() + " " + coord.getLatitude() + ")";
	}

	/**
	 * An empty array gives "MULTIPOINT EMPTY".
	 */
	static String buildWktMultipoint(GeographicCoord[] coords) {
		if (coords.length == 0)
			return MULTIPOINT_TAG + " EMPTY";
		StringBuilder builder = new StringBuilder(MULTIPOINT_TAG).append(" (");
		for (int i = 0; i < coords.length; ++i) {
			if (i > 0)
				builder.append(", ");
			builder.append(coords[i].getLongitude()).append(' ').append(coords[i].getLatitude());
		}
		return builder.append(')').toString();
	}

	/**
	 * Returns null for anything other than a point with one coordinate pair, e.g. "" for an item
	 * without geometry.
	 */
	static GeographicCoord parseWktPoint(String wkt) {
		GeographicCoord[] coords = parseCoords(wkt, POINT_TAG);
		return (coords == null || coords.length != 1) ? null : coords[0];
	}

	/**
	 * Accepts both "MULTIPOINT (1 2, 3 4)" and "MULTIPOINT ((1 2), (3 4))". Returns null when the
	 * text is not a multipoint.
	 */
	static GeographicCoord[] parseWktMultipoint(String wkt) {
		return parseCoords(wkt, MULTIPOINT_TAG);
	}

	private static GeographicCoord[] parseCoords(String wkt, String tag) {
		String text = wkt.trim();
		if (!text.regionMatches(true, 0, tag, 0, tag.length()))
			return null;
		String body = text.substring(tag.length()).trim();
		if (body.equalsIgnoreCase("EMPTY"))
			return new GeographicCoord[0];
		if (!body.startsWith("(") || !body.endsWith(")"))
			return null;
		List<GeographicCoord> coords = new ArrayList<GeographicCoord>();
		try {
			for (String pair : body.replace('(', ' ').replace(')', ' ').split(",")) {
				String[] values = pair.trim().split("\\s+");
				if (values.length != 2)
					return null;
				coords.add(new GeographicCoord(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return coords.toArray(new GeographicCoord[coords.size()]);
	}
}
