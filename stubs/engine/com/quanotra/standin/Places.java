/*
 * Stand-in for the native engine's search data (libEML's map POIs and the online providers behind
 * QuareRexSearchFactory): the small place list in places.txt beside map-description.properties
 * (system property smartgps.engine.places names another file), and what the search shadows share.
 * Text matches a value when each of its words starts a word of the value, ignoring case (an empty
 * text matches everything); POIs match by name, else by POI type name or provider. Rank: 0 when the
 * name starts with the whole text, 1 for other name matches, 2 for type or provider matches.
 * Distances are great-circle from the search origin; searches reach SEARCH_RADIUS around it. A
 * place's key/value pairs: provider, GUID (online places only), rating and price when given, and
 * its indented pairs in the list (a value that begins with "/" is a path on the stand-in servers).
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class Places
{
    /** The provider name of the map's own POIs and addresses (R.string.SEARCH_FACTORY_DEFAULT_PROVIDER). */
    static final String ONBOARD = "Onboard";
    /** How far around its origin a search reaches, in metres. */
    static final int SEARCH_RADIUS = 50000;
    /** How near two results of the same name must be to be the same place (SearchingDefaults.MAX_MERGE_DISTANCE). */
    static final int MERGE_DISTANCE = 100;

    /** One place of the list. */
    static final class Place
    {
        String mName, mProvider, mHouseNumber, mStreet, mZip, mPhone;
        final List<Integer> mTypeIDs = new ArrayList<Integer>();
        GeographicCoord mPosition;
        final LinkedHashMap<String, List<String>> mPairs = new LinkedHashMap<String, List<String>>();
    }

    /** What a search asks of the POIs: text, where from, which providers, types and constraints. */
    static final class Query
    {
        Engine mEngine;
        GeographicCoord mOrigin;
        String mText = "";
        /** true: the map's POIs only; false: the online providers' only. */
        boolean mOnboard = true;
        List<Integer> mTypeFilter;
        List<String> mProviders;
        IKeyValuePairs mConstraints;
    }

    private static String smCity, smState, smCountry;
    private static GeographicCoord smCentre;
    private static List<Place> smPlaces;

    private Places()
    {
    }

    static synchronized List<Place> all()
    {
        if (smPlaces == null)
        {
            String path = ShadowEngine.dataFile("smartgps.engine.places", "places.txt");
            List<Place> places = new ArrayList<Place>();
            try (BufferedReader in = new BufferedReader(ShadowEngine.reader(path)))
            {
                for (String line = in.readLine(); line != null; line = in.readLine())
                {
                    if (line.trim().isEmpty() || line.startsWith("#"))
                    {
                        continue;
                    }
                    if (Character.isWhitespace(line.charAt(0)))
                    {
                        String pair = line.trim();
                        int equals = pair.indexOf('=');
                        addPair(places.get(places.size() - 1), pair.substring(0, equals), pair.substring(equals + 1));
                        continue;
                    }
                    String[] f = line.split("\\|", -1);
                    if (line.startsWith("area="))
                    {
                        smCity = f[0].substring("area=".length());
                        smState = f[1];
                        smCountry = f[2];
                        smCentre = new GeographicCoord(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
                        continue;
                    }
                    Place place = new Place();
                    place.mName = f[0];
                    for (String id : f[1].trim().split("\\s+"))
                    {
                        place.mTypeIDs.add(Integer.valueOf(id));
                    }
                    place.mProvider = f[2];
                    place.mPosition = new GeographicCoord(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
                    place.mHouseNumber = f[5];
                    place.mStreet = f[6];
                    place.mZip = f[7];
                    place.mPhone = f[8];
                    addPair(place, "provider", place.mProvider);
                    addPair(place, "GUID", ONBOARD.equals(place.mProvider) ? "" : place.mProvider + "-" + places.size());
                    addPair(place, "rating", f[9]);
                    addPair(place, "price", f[10]);
                    places.add(place);
                }
            }
            catch (Exception e)
            {
                throw new IllegalStateException("stand-in place list not readable: " + path, e);
            }
            smPlaces = places;
        }
        return smPlaces;
    }

    /**
     * A place's pairs, each value that begins with "/" (a path on the stand-in servers: a photo, a
     * check-in page) made the resources server's URL as ServerURLProvider gives it now, from the
     * smartgps.server settings, with that path.
     */
    private static Map<String, List<String>> onServers(Map<String, List<String>> pairs)
    {
        String base = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ResourcesServer);
        base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        Map<String, List<String>> resolved = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> pair : pairs.entrySet())
        {
            List<String> values = new ArrayList<String>();
            for (String value : pair.getValue())
            {
                values.add(value.startsWith("/") ? base + value : value);
            }
            resolved.put(pair.getKey(), values);
        }
        return resolved;
    }

    private static void addPair(Place place, String key, String value)
    {
        if (!value.isEmpty())
        {
            place.mPairs.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
    }

    static String city()
    {
        all();
        return smCity;
    }

    /**
     * Code-point start and length of each of the text's words in the value, or null when a word
     * starts no word of the value.
     */
    static List<int[]> match(String text, String value)
    {
        List<int[]> found = new ArrayList<int[]>();
        String lower = value == null ? "" : value.toLowerCase(Locale.US);
        for (String word : (text == null ? "" : text).toLowerCase(Locale.US).trim().split("\\s+"))
        {
            if (word.isEmpty())
            {
                continue;
            }
            int at = lower.indexOf(word);
            while (at > 0 && Character.isLetterOrDigit(lower.charAt(at - 1)))
            {
                at = lower.indexOf(word, at + 1);
            }
            if (at < 0)
            {
                return null;
            }
            found.add(new int[] { lower.codePointCount(0, at), word.codePointCount(0, word.length()) });
        }
        return found;
    }

    static String typeName(Engine engine, List<Integer> typeIDs)
    {
        POITypeMapping mapping = engine == null ? null : ShadowEngine.of(engine).getPOITypeMapping();
        String name = mapping == null ? null : mapping.getName(typeIDs);
        return name == null ? "" : name;
    }

    /** The POIs that the query finds, as results, in list order (not yet by distance). */
    static List<SearchResult> pois(Query q)
    {
        List<SearchResult> results = new ArrayList<SearchResult>();
        for (Place place : all())
        {
            if (ONBOARD.equals(place.mProvider) != q.mOnboard
                    || (q.mTypeFilter != null && !startsWith(place.mTypeIDs, q.mTypeFilter))
                    || (q.mProviders != null && !q.mProviders.isEmpty() && !q.mProviders.contains(place.mProvider))
                    || !meets(place, q.mConstraints))
            {
                continue;
            }
            List<int[]> nameMatch = match(q.mText, place.mName);
            long rank = nameMatch == null ? 2 : place.mName.toLowerCase(Locale.US).startsWith(q.mText.trim().toLowerCase(Locale.US)) ? 0 : 1;
            if (nameMatch == null && match(q.mText, typeName(q.mEngine, place.mTypeIDs)) == null && match(q.mText, place.mProvider) == null)
            {
                continue;
            }
            SearchResult result = result(SearchResultType.SEARCH_RESULT_POI, place, q.mOrigin, place.mPosition);
            ShadowSearchResult shadow = ShadowSearchResult.of(result);
            shadow.mRank = rank;
            if (nameMatch != null)
            {
                shadow.mMatches.put(AddressComponentType.ADDRESS_COMPONENT_NAME, nameMatch);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Constraints (value then key, as MutableKeyValuePairs.addValueForKey takes them): a non-empty
     * value is a regular expression that one of the place's values for that key must contain,
     * ignoring case; places without the key, and empty values, are not filtered by it.
     */
    private static boolean meets(Place place, IKeyValuePairs constraints)
    {
        for (long k = 0; constraints != null && k < constraints.numberOfKeys(); k++)
        {
            String key = constraints.keyForIndex(k);
            String regex = constraints.valueForKeyAtIndex(key, 0);
            List<String> values = place.mPairs.get(key);
            if (values == null || regex == null || regex.isEmpty())
            {
                continue;
            }
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            if (values.stream().noneMatch(value -> pattern.matcher(value).find()))
            {
                return false;
            }
        }
        return true;
    }

    static boolean startsWith(List<Integer> typeIDs, List<Integer> prefix)
    {
        return typeIDs.size() >= prefix.size() && typeIDs.subList(0, prefix.size()).equals(prefix);
    }

    /**
     * A result of the given type for the place: the place's name (POIs only), address, phone, POI
     * types and key/value pairs, at the position given, measured from the origin (null: none).
     */
    static SearchResult result(SearchResultType type, Place place, GeographicCoord origin, GeographicCoord position)
    {
        EnumMap<AddressComponentType, String> c = new EnumMap<AddressComponentType, String>(AddressComponentType.class);
        if (type == SearchResultType.SEARCH_RESULT_POI)
        {
            c.put(AddressComponentType.ADDRESS_COMPONENT_NAME, place.mName);
            c.put(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE, place.mPhone);
            StringBuilder ids = new StringBuilder();
            for (Integer id : place.mTypeIDs)
            {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
            c.put(AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS, ids.toString());
        }
        if (type == SearchResultType.SEARCH_RESULT_POI || type == SearchResultType.SEARCH_RESULT_HOUSE_NUMBER)
        {
            c.put(AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER, place.mHouseNumber);
        }
        if (type != SearchResultType.SEARCH_RESULT_AREA)
        {
            c.put(AddressComponentType.ADDRESS_COMPONENT_STREET, place.mStreet);
            c.put(AddressComponentType.ADDRESS_COMPONENT_ZIP, place.mZip);
        }
        c.put(AddressComponentType.ADDRESS_COMPONENT_CITY, city());
        c.put(AddressComponentType.ADDRESS_COMPONENT_STATE, smState);
        c.put(AddressComponentType.ADDRESS_COMPONENT_COUNTRY, smCountry);
        Map<String, List<String>> pairs = type == SearchResultType.SEARCH_RESULT_POI ? onServers(place.mPairs) : null;
        return ShadowSearchResult.create(type, position, c, pairs, type == SearchResultType.SEARCH_RESULT_POI ? place.mProvider : ONBOARD,
                type == SearchResultType.SEARCH_RESULT_POI ? place.mTypeIDs : new ArrayList<Integer>(), origin);
    }

    /** The town, as an area result at its centre, when the text matches its name. */
    static List<SearchResult> areas(String text, GeographicCoord origin)
    {
        List<SearchResult> results = new ArrayList<SearchResult>();
        List<int[]> match = match(text, city());
        if (match != null && !all().isEmpty())
        {
            SearchResult area = result(SearchResultType.SEARCH_RESULT_AREA, all().get(0), origin, smCentre);
            ShadowSearchResult.of(area).mMatches.put(AddressComponentType.ADDRESS_COMPONENT_CITY, match);
            results.add(area);
        }
        return results;
    }

    /** The results within the radius of their origin, nearest first, at most max (none: all). */
    static List<SearchResult> nearby(List<SearchResult> results, double radius, long max)
    {
        List<SearchResult> near = new ArrayList<SearchResult>();
        for (SearchResult result : results)
        {
            if (result.getDistanceFromOrigin() <= radius)
            {
                near.add(result);
            }
        }
        near.sort((a, b) -> a.getDistanceFromOrigin() - b.getDistanceFromOrigin());
        return cap(near, max);
    }

    static <T> List<T> cap(List<T> list, long max)
    {
        return max > 0 && list.size() > max ? new ArrayList<T>(list.subList(0, (int) max)) : list;
    }

    /**
     * The POIs within the outer radius of the origin that, beyond the inner radius, also lie within
     * half the viewing angle (degrees) either side of the heading; nearest first.
     */
    static List<SearchResult> doughnut(Query q, float heading, float inner, float outer, float angle, long max)
    {
        List<SearchResult> found = new ArrayList<SearchResult>();
        for (SearchResult result : pois(q))
        {
            double bearing = ShadowGeographicDistance.bearing(q.mOrigin, ShadowSearchResult.of(result).position());
            double off = Math.abs(((bearing - heading) % 360 + 540) % 360 - 180);
            if (result.getDistanceFromOrigin() <= inner || angle >= 360 || off <= angle / 2)
            {
                found.add(result);
            }
        }
        return nearby(found, outer, max);
    }

    /**
     * The POIs within maxFromRoute of the route's path (RouteResult.getPathPolyline from the origin)
     * and between minAlong and maxAlong along it from the point nearest the origin, in route order;
     * the detour is twice the distance from the path.
     */
    static List<SearchResult> alongRoute(Query q, RouteResult route, double minAlong, double maxAlong, double maxFromRoute, long max)
    {
        final Map<SearchResult, Double> along = new LinkedHashMap<SearchResult, Double>();
        List<GeographicCoord> path = route == null ? null : route.getPathPolyline(q.mOrigin);
        if (path != null && !path.isEmpty())
        {
            double start = project(path, q.mOrigin)[0];
            for (SearchResult result : pois(q))
            {
                double[] at = project(path, ShadowSearchResult.of(result).position());
                if (at[1] <= maxFromRoute && at[0] - start >= minAlong && at[0] - start <= maxAlong)
                {
                    ShadowSearchResult.of(result).mDetour = (int) Math.round(2 * at[1]);
                    along.put(result, at[0]);
                }
            }
        }
        List<SearchResult> found = new ArrayList<SearchResult>(along.keySet());
        found.sort((a, b) -> Double.compare(along.get(a), along.get(b)));
        return cap(found, max);
    }

    /** {distance along the path to the point's nearest point on it, distance from the path} in metres. */
    private static double[] project(List<GeographicCoord> path, GeographicCoord point)
    {
        double[] best = { 0, Double.MAX_VALUE };
        double done = 0;
        for (int i = 0; i < path.size(); i++)
        {
            double[] a = flat(path.get(i), point), b = flat(path.get(Math.min(i + 1, path.size() - 1)), point);
            double dx = b[0] - a[0], dy = b[1] - a[1], length = Math.hypot(dx, dy);
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / (length * length)));
            double off = Math.hypot(a[0] + t * dx, a[1] + t * dy);
            if (off < best[1])
            {
                best = new double[] { done + t * length, off };
            }
            done += length;
        }
        return best;
    }

    /** East and north metres of a position from a point, on a flat projection around the point. */
    private static double[] flat(GeographicCoord c, GeographicCoord around)
    {
        double metresPerDegree = 111320.0;
        return new double[] { (c.getLongitude() - around.getLongitude()) * metresPerDegree * Math.cos(Math.toRadians(around.getLatitude())),
                (c.getLatitude() - around.getLatitude()) * metresPerDegree };
    }

    /** The POI types one level below the parent's (all top-level types for none) whose names match. */
    static List<SearchResult> categories(Engine engine, SearchResult parent, String text, long max)
    {
        List<Integer> prefix = parent == null ? new ArrayList<Integer>() : parent.getPOITypeIDs();
        LinkedHashMap<List<Integer>, String> types = new LinkedHashMap<List<Integer>, String>();
        for (Place place : all())
        {
            if (place.mTypeIDs.size() > prefix.size() && startsWith(place.mTypeIDs, prefix))
            {
                List<Integer> type = new ArrayList<Integer>(place.mTypeIDs.subList(0, prefix.size() + 1));
                types.put(type, typeName(engine, type));
            }
        }
        List<SearchResult> found = new ArrayList<SearchResult>();
        for (Map.Entry<List<Integer>, String> type : types.entrySet())
        {
            if (match(text, type.getValue()) != null)
            {
                EnumMap<AddressComponentType, String> name = new EnumMap<AddressComponentType, String>(AddressComponentType.class);
                name.put(AddressComponentType.ADDRESS_COMPONENT_NAME, type.getValue());
                found.add(ShadowSearchResult.create(SearchResultType.SEARCH_RESULT_POI_CATEGORY, null, name, null, ONBOARD, type.getKey(), null));
            }
        }
        return cap(found, max);
    }

    /** The town's streets whose names match, each at the middle of its places; nearest first. */
    static List<SearchResult> streets(String text, GeographicCoord origin, long max)
    {
        LinkedHashMap<String, List<Place>> streets = new LinkedHashMap<String, List<Place>>();
        Map<String, List<int[]>> matches = new LinkedHashMap<String, List<int[]>>();
        for (Place place : all())
        {
            List<int[]> match = match(text, place.mStreet);
            if (match != null)
            {
                streets.computeIfAbsent(place.mStreet, s -> new ArrayList<Place>()).add(place);
                matches.putIfAbsent(place.mStreet, match);
            }
        }
        List<SearchResult> found = new ArrayList<SearchResult>();
        for (List<Place> places : streets.values())
        {
            double lat = 0, lon = 0;
            for (Place place : places)
            {
                lat += place.mPosition.getLatitude() / places.size();
                lon += place.mPosition.getLongitude() / places.size();
            }
            SearchResult street = result(SearchResultType.SEARCH_RESULT_STREET, places.get(0), origin, new GeographicCoord(lat, lon));
            ShadowSearchResult.of(street).mMatches.put(AddressComponentType.ADDRESS_COMPONENT_STREET, matches.get(places.get(0).mStreet));
            found.add(street);
        }
        return nearby(found, Double.MAX_VALUE, max);
    }

    /** The house numbers on the street that start with the text, at their places; nearest first. */
    static List<SearchResult> houseNumbers(SearchResult street, String text, GeographicCoord origin, long max)
    {
        LinkedHashMap<String, SearchResult> found = new LinkedHashMap<String, SearchResult>();
        for (Place place : on(street))
        {
            if (place.mHouseNumber.startsWith(text.trim()) && !found.containsKey(place.mHouseNumber))
            {
                SearchResult number = result(SearchResultType.SEARCH_RESULT_HOUSE_NUMBER, place, origin, place.mPosition);
                ShadowSearchResult.of(number).mMatches.put(AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER,
                        match(text, place.mHouseNumber));
                found.put(place.mHouseNumber, number);
            }
        }
        return nearby(new ArrayList<SearchResult>(found.values()), Double.MAX_VALUE, max);
    }

    /**
     * The streets whose names match that cross the street: that have a place within CROSSING of one
     * of its places; the crossing lies midway between the nearest such two.
     */
    static List<SearchResult> intersections(SearchResult street, String text, GeographicCoord origin, long max)
    {
        final double crossing = 300;
        LinkedHashMap<String, SearchResult> found = new LinkedHashMap<String, SearchResult>();
        LinkedHashMap<String, Double> nearest = new LinkedHashMap<String, Double>();
        for (Place mine : on(street))
        {
            for (Place other : all())
            {
                double d = ShadowGeographicDistance.distance(mine.mPosition, other.mPosition);
                if (!other.mStreet.equals(mine.mStreet) && d <= crossing && match(text, other.mStreet) != null
                        && d < nearest.getOrDefault(other.mStreet, Double.MAX_VALUE))
                {
                    GeographicCoord middle = new GeographicCoord((mine.mPosition.getLatitude() + other.mPosition.getLatitude()) / 2,
                            (mine.mPosition.getLongitude() + other.mPosition.getLongitude()) / 2);
                    SearchResult cross = result(SearchResultType.SEARCH_RESULT_INTERSECTION, mine, origin, middle);
                    ShadowSearchResult.of(cross).cross(other.mStreet, match(text, other.mStreet));
                    found.put(other.mStreet, cross);
                    nearest.put(other.mStreet, d);
                }
            }
        }
        return nearby(new ArrayList<SearchResult>(found.values()), Double.MAX_VALUE, max);
    }

    private static List<Place> on(SearchResult street)
    {
        List<Place> places = new ArrayList<Place>();
        String name = street == null ? null : street.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_STREET);
        for (Place place : all())
        {
            if (place.mStreet.equals(name))
            {
                places.add(place);
            }
        }
        return places;
    }

    /**
     * The address of the place nearest the origin (by whole metres, the first of equals) within
     * SEARCH_RADIUS; without an origin the first place's.
     */
    static List<SearchResult> closest(GeographicCoord origin)
    {
        Place nearest = null;
        long best = SEARCH_RADIUS + 1;
        for (Place place : all())
        {
            long distance = origin == null ? -1 : Math.round(ShadowGeographicDistance.distance(origin, place.mPosition));
            if (distance < best)
            {
                nearest = place;
                best = distance;
            }
        }
        List<SearchResult> found = new ArrayList<SearchResult>();
        if (nearest != null)
        {
            found.add(result(SearchResultType.SEARCH_RESULT_HOUSE_NUMBER, nearest, origin, nearest.mPosition));
        }
        return found;
    }

    /**
     * Groups the results that are the same place: the same name, ignoring case, within
     * MERGE_DISTANCE of the group's first; groups in the order of their first results. The result
     * with the most key/value pairs (the richest) leads its group.
     */
    static List<List<SearchResult>> merge(List<SearchResult> results)
    {
        List<List<SearchResult>> groups = new ArrayList<List<SearchResult>>();
        for (SearchResult result : results)
        {
            List<SearchResult> same = null;
            for (List<SearchResult> group : groups)
            {
                SearchResult first = group.get(0);
                GeographicCoord a = ShadowSearchResult.of(first).position(), b = ShadowSearchResult.of(result).position();
                if (same == null && first.getName() != null && first.getName().equalsIgnoreCase(result.getName())
                        && a != null && b != null && ShadowGeographicDistance.distance(a, b) <= MERGE_DISTANCE)
                {
                    same = group;
                }
            }
            if (same == null)
            {
                same = new ArrayList<SearchResult>();
                groups.add(same);
            }
            same.add(result);
        }
        for (List<SearchResult> group : groups)
        {
            group.sort((a, b) -> Long.compare(b.numberOfKeys(), a.numberOfKeys()));
        }
        return groups;
    }
}
