/*
 * Maps navigation and search data to Android drawable IDs, string resource IDs and display strings
 * for the UI layer, through the IResourceProvider interface. The constructor stores a
 * POITypeManager and a Context and registers the object in a static field, and getInstance hands
 * that object back to callers that were not given it directly. POI lookups first check the list of
 * type IDs for the best-parking ID. Otherwise they ask the POITypeManager for an icon category and
 * turn it into a drawable through one of three parallel tables: small, big square and arrival. Gas
 * brand logos come from a static map of lowercase brand names that is filled once when the class
 * loads, and alert icons come from a traffic event when the data point has one, or else from its
 * safety alert.
 */
package com.melvera.SmartGPS;

import android.content.Context;

import com.melvera.SmartGPS.TurnList.TurnPictorial;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.HashMap;
import java.util.List;

/**
 * Each lookup is a switch from an enum or a key to a compiled R constant, so this class holds no
 * mutable state of its own beyond the static registration and the gas lookup map. Callers get
 * plain int IDs or Strings and must resolve drawables or text themselves. Unmatched cases either
 * fall back to a default resource or return -1, depending on the method.
 */
public class ResourceProvider implements IResourceProvider {
    /**
     * Returns an instance of this class.
     *
     * @return Instance of this class.
     */
    public static ResourceProvider getInstance() {
        // Returns null until the constructor has run once. After that it always returns the first
        // instance built, because the constructor refuses to register a second one.
        return mResourceProvider;
    }
    
    /**
     * Must be called exactly once per process. A second call throws a RuntimeException, so the
     * static reference stays pointed at the first object. The context is kept for resource and
     * string lookups in getTurnInstructionString and getUnitsSettingKey, and the manager is used
     * for every POI icon lookup.
     */
    public ResourceProvider(final POITypeManager poiTypeManager, final Context context) {
        // The fields are assigned before the duplicate check. A rejected second instance therefore
        // still carries its arguments, but it is never published through getInstance because the
        // throw happens before the static assignment.
        mContext = context;
        mPOITypeManager = poiTypeManager;
        // The guard keys on the static field alone, so any earlier successful construction, from
        // any caller, makes every later one throw.
        if (mResourceProvider != null) {
            throw new RuntimeException("ResourceProvider should only be initialised once");
        }
        
        // Publishing happens last, so getInstance only ever sees an object whose final fields are
        // already set.
        mResourceProvider = this;
    }

    /**
     * Used to reach the application resources: Resources for destination names and the string
     * table for the units preference key.
     */
    private final Context mContext;
    /**
     * Supplies the icon category for a list of POI type IDs. It is consulted by getPOIIcon,
     * getSquareIcon and getArrivalIcon, but only after the best-parking ID has been ruled out.
     */
    private final POITypeManager mPOITypeManager;

    /**
     * Holds the single registered instance and doubles as the "already initialised" flag that the
     * constructor checks.
     */
    private static ResourceProvider mResourceProvider = null;

    /**
     * Get an icon id.
     *
     * @param poiTypeIDs List of poi types.
     * @param searchResultType Result type of the search.
     * @return The drawable id of the icon.
     */
    @Override
    public int getIcon(final List<Integer> poiTypeIDs, final SearchResultType searchResultType) {
        // The small default icon is preset, so any result type without a case below, such as one
        // reaching the empty default branch, returns it unchanged.
        int icon = R.drawable.adp_resourceprovider_defaultsmall_icon;

        // Switching on an enum throws a NullPointerException if searchResultType is null, so
        // callers must always pass a value.
        switch (searchResultType) {
            // Address-style result types (area, street, exact or non-exact house number,
            // intersection) get fixed icons and never look at poiTypeIDs, so the list may be empty
            // for these cases.
            case SEARCH_RESULT_AREA: {
                icon = R.drawable.adp_resourceprovider_city_icon;
                break; }
            case SEARCH_RESULT_STREET: {
                icon = R.drawable.adp_resourceprovider_street_icon;
                break; }
            case SEARCH_RESULT_HOUSE_NUMBER: {
                icon = R.drawable.adp_resourceprovider_housenumber_icon;
                break; }
            case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT: {
                icon = R.drawable.adp_resourceprovider_housenumbernonexact_icon;
                break; }
            case SEARCH_RESULT_INTERSECTION: {
                icon = R.drawable.adp_resourceprovider_intersection_icon;
                break; }
            // A single POI and a POI category share one path: both pick their icon from the type
            // ID list rather than from the result type. For example, SEARCH_RESULT_POI_CATEGORY
            // with a list holding the best-parking ID yields the small best-parking icon.
            case SEARCH_RESULT_POI:
            case SEARCH_RESULT_POI_CATEGORY: {
                icon = getPOIIcon(poiTypeIDs);
                break; }
            // Leaves the small default icon preset above.
            default:
                // Use default
                break;
        }

        // The value is always a drawable ID, never -1, because every path either assigns a
        // resource or keeps the default.
        return icon;
    }

    /**
     * Resolves the small icon for a POI type list. The best-parking ID wins over whatever category
     * the manager would report, and any category without a case falls to the small default. The
     * list must be non-null, since contains is called on it directly.
     */
    private int getPOIIcon(final List<Integer> poiTypeIDs) {
        // Left unassigned on purpose: both the if branch and every switch arm, including default,
        // assign it, so the compiler's definite-assignment check guards against a missing branch.
        int icon;

        // contains boxes the int constant to an Integer and compares by equals, so a list of
        // Integer IDs matches -10020 wherever it appears. A mixed list such as [-10020, 7] still
        // returns best parking, because this check runs before the manager is asked.
        if (poiTypeIDs.contains(POI_TYPE_ID_BEST_PARKING)) {
            icon = R.drawable.adp_resourceprovider_bestparkingsmall_icon;
        } else {
            // The category comes entirely from POITypeManager. This method only translates it, so
            // changing how a list maps to a category belongs in the manager, not here.
            switch (mPOITypeManager.getPOIIconType(poiTypeIDs)) {
                // This table, the one in getSquareIcon and the one in getArrivalIcon list the same
                // categories in the same order. A new category needs an arm in all three, or it
                // silently shows the default icon in whichever table was missed.
                case POIIconType_AIRPORT: {
                    icon = R.drawable.adp_resourceprovider_airportsmall_icon;
                    break; }
                case POIIconType_AMUSEMENT_PARK: {
                    icon = R.drawable.adp_resourceprovider_amusement_parksmall_icon;
                    break; }
                case POIIconType_ATM: {
                    icon = R.drawable.adp_resourceprovider_atmsmall_icon;
                    break; }
                case POIIconType_AUTOMOTIVE: {
                    icon = R.drawable.adp_resourceprovider_automotivesmall_icon;
                    break; }
                case POIIconType_BANK: {
                    icon = R.drawable.adp_resourceprovider_banksmall_icon;
                    break; }
                case POIIconType_BEACH: {
                    icon = R.drawable.adp_resourceprovider_beachsmall_icon;
                    break; }
                case POIIconType_BUSINESS: {
                    icon = R.drawable.adp_resourceprovider_businesssmall_icon;
                    break; }
                case POIIconType_CAMPING_GROUND: {
                    icon = R.drawable.adp_resourceprovider_camping_groundsmall_icon;
                    break; }
                case POIIconType_CAR_DEALER: {
                    icon = R.drawable.adp_resourceprovider_car_dealersmall_icon;
                    break; }
                case POIIconType_CAR_RENTAL: {
                    icon = R.drawable.adp_resourceprovider_car_rentalsmall_icon;
                    break; }
                case POIIconType_CASINO: {
                    icon = R.drawable.adp_resourceprovider_casinosmall_icon;
                    break; }
                case POIIconType_CINEMA: {
                    icon = R.drawable.adp_resourceprovider_cinemasmall_icon;
                    break; }
                case POIIconType_CITY_CENTER: {
                    icon = R.drawable.adp_resourceprovider_city_centersmall_icon;
                    break; }
                case POIIconType_COFFEE_SHOP: {
                    icon = R.drawable.adp_resourceprovider_coffee_shopsmall_icon;
                    break; }
                case POIIconType_COURT: {
                    icon = R.drawable.adp_resourceprovider_courtsmall_icon;
                    break; }
                case POIIconType_CULTURAL_CENTER: {
                    icon = R.drawable.adp_resourceprovider_cultural_centersmall_icon;
                    break; }
                case POIIconType_DOCTOR: {
                    icon = R.drawable.adp_resourceprovider_doctorsmall_icon;
                    break; }
                case POIIconType_EDUCATION: {
                    icon = R.drawable.adp_resourceprovider_educationsmall_icon;
                    break; }
                case POIIconType_EMBASSY: {
                    icon = R.drawable.adp_resourceprovider_embassysmall_icon;
                    break; }
                case POIIconType_ENTERTAINMENT: {
                    icon = R.drawable.adp_resourceprovider_entertainmentsmall_icon;
                    break; }
                case POIIconType_FERRY: {
                    icon = R.drawable.adp_resourceprovider_ferrysmall_icon;
                    break; }
                case POIIconType_GOLF_COURSE: {
                    icon = R.drawable.adp_resourceprovider_golf_coursesmall_icon;
                    break; }
                case POIIconType_GOVERNMENT: {
                    icon = R.drawable.adp_resourceprovider_governmentsmall_icon;
                    break; }
                case POIIconType_GROCERY_STORE: {
                    icon = R.drawable.adp_resourceprovider_grocery_storesmall_icon;
                    break; }
                case POIIconType_HOME_IMPROVEMENT: {
                    icon = R.drawable.adp_resourceprovider_home_improvementsmall_icon;
                    break; }
                case POIIconType_HOSPITAL: {
                    icon = R.drawable.adp_resourceprovider_hospitalsmall_icon;
                    break; }
                case POIIconType_HOTEL: {
                    icon = R.drawable.adp_resourceprovider_hotelsmall_icon;
                    break; }
                case POIIconType_LEISURE_CENTER: {
                    icon = R.drawable.adp_resourceprovider_leisure_centersmall_icon;
                    break; }
                case POIIconType_LIBRARY: {
                    icon = R.drawable.adp_resourceprovider_librarysmall_icon;
                    break; }
                case POIIconType_MARINE: {
                    icon = R.drawable.adp_resourceprovider_marinesmall_icon;
                    break; }
                case POIIconType_MEDICAL: {
                    icon = R.drawable.adp_resourceprovider_medicalsmall_icon;
                    break; }
                case POIIconType_MONUMENT: {
                    icon = R.drawable.adp_resourceprovider_monumentsmall_icon;
                    break; }
                case POIIconType_MUSEUM: {
                    icon = R.drawable.adp_resourceprovider_museumsmall_icon;
                    break; }
                case POIIconType_NIGHTLIFE: {
                    icon = R.drawable.adp_resourceprovider_nightlifesmall_icon;
                    break; }
                case POIIconType_PARK: {
                    icon = R.drawable.adp_resourceprovider_parksmall_icon;
                    break; }
                // Ordinary parking has its own category icon, separate from the best-parking icon
                // chosen above from the raw ID list.
                case POIIconType_PARKING: {
                    icon = R.drawable.adp_resourceprovider_parkingsmall_icon;
                    break; }
                case POIIconType_PETROL_STATION: {
                    icon = R.drawable.adp_resourceprovider_petrol_stationsmall_icon;
                    break; }
                case POIIconType_PHARMACY: {
                    icon = R.drawable.adp_resourceprovider_pharmacysmall_icon;
                    break; }
                case POIIconType_POLICE: {
                    icon = R.drawable.adp_resourceprovider_policesmall_icon;
                    break; }
                case POIIconType_POLICE_AND_FIRE: {
                    icon = R.drawable.adp_resourceprovider_police_and_firesmall_icon;
                    break; }
                case POIIconType_POST: {
                    icon = R.drawable.adp_resourceprovider_postsmall_icon;
                    break; }
                case POIIconType_PUBLIC_BUILDING: {
                    icon = R.drawable.adp_resourceprovider_public_buildingsmall_icon;
                    break; }
                case POIIconType_REGISTRATION: {
                    icon = R.drawable.adp_resourceprovider_registrationsmall_icon;
                    break; }
                case POIIconType_RELIGION: {
                    icon = R.drawable.adp_resourceprovider_religionsmall_icon;
                    break; }
                case POIIconType_REST_AREA: {
                    icon = R.drawable.adp_resourceprovider_rest_areasmall_icon;
                    break; }
                case POIIconType_RESTAURANT: {
                    icon = R.drawable.adp_resourceprovider_restaurantsmall_icon;
                    break; }
                case POIIconType_SALON: {
                    icon = R.drawable.adp_resourceprovider_salonsmall_icon;
                    break; }
                case POIIconType_SCHOOL: {
                    icon = R.drawable.adp_resourceprovider_schoolsmall_icon;
                    break; }
                case POIIconType_SERVICE: {
                    icon = R.drawable.adp_resourceprovider_servicesmall_icon;
                    break; }
                case POIIconType_SHOP: {
                    icon = R.drawable.adp_resourceprovider_shopsmall_icon;
                    break; }
                case POIIconType_SHOPPING_CENTER: {
                    icon = R.drawable.adp_resourceprovider_shopping_centersmall_icon;
                    break; }
                case POIIconType_SPORTS: {
                    icon = R.drawable.adp_resourceprovider_sportssmall_icon;
                    break; }
                case POIIconType_SPORTS_CENTER: {
                    icon = R.drawable.adp_resourceprovider_sports_centersmall_icon;
                    break; }
                case POIIconType_STADIUM: {
                    icon = R.drawable.adp_resourceprovider_stadiumsmall_icon;
                    break; }
                case POIIconType_SWIMMING_POOL: {
                    icon = R.drawable.adp_resourceprovider_swimming_poolsmall_icon;
                    break; }
                case POIIconType_TOLL_STATION: {
                    icon = R.drawable.adp_resourceprovider_toll_stationsmall_icon;
                    break; }
                case POIIconType_TOURIST: {
                    icon = R.drawable.adp_resourceprovider_touristsmall_icon;
                    break; }
                // The resource name here is "train" rather than "train_station", unlike most arms,
                // so searching for the category name will not find the drawable.
                case POIIconType_TRAIN_STATION: {
                    icon = R.drawable.adp_resourceprovider_trainsmall_icon;
                    break; }
                case POIIconType_TRANSPORT: {
                    icon = R.drawable.adp_resourceprovider_transportsmall_icon;
                    break; }
                case POIIconType_VET: {
                    icon = R.drawable.adp_resourceprovider_vetsmall_icon;
                    break; }
                case POIIconType_WELFARE: {
                    icon = R.drawable.adp_resourceprovider_welfaresmall_icon;
                    break; }
                case POIIconType_WIFI: {
                    icon = R.drawable.adp_resourceprovider_wifismall_icon;
                    break; }
                case POIIconType_WINERY: {
                    icon = R.drawable.adp_resourceprovider_winerysmall_icon;
                    break; }
                case POIIconType_ZOO: {
                    icon = R.drawable.adp_resourceprovider_zoosmall_icon;
                    break; }
                // Catches categories with no arm here, giving the small default icon that getIcon
                // also uses.
                default: {
                    icon = R.drawable.adp_resourceprovider_defaultsmall_icon;
                    break;}
            }
        }

        // Always a valid drawable ID; this helper never returns -1.
        return icon;
    }

    /**
     * Get a big square icon id for the POI type.
     * @return The drawable id of the icon.
     */
    @Override
    public int getSquareIcon(final List<Integer> poiTypeIDs) {
        // Big-icon counterpart of getPOIIcon, with the same order of checks and the same
        // categories. Unlike getIcon it takes no result type, so callers must already know they
        // hold a POI; an empty list skips best parking and depends on what the manager returns for
        // it.
        int icon;

        // Same best-parking precedence as the small table: the ID's presence anywhere in the list
        // overrides the manager's category.
        if (poiTypeIDs.contains(POI_TYPE_ID_BEST_PARKING)) {
            icon = R.drawable.adp_resourceprovider_bestparkingbig_icon;
        } else {
            // Each call asks the manager again; nothing is cached between the small, big and
            // arrival lookups.
            switch (mPOITypeManager.getPOIIconType(poiTypeIDs)) {
            // Arms correspond one-to-one with getPOIIcon, swapping "small" for "big" in each
            // drawable name.
            case POIIconType_AIRPORT: {
                icon = R.drawable.adp_resourceprovider_airportbig_icon;
                break; }
            case POIIconType_AMUSEMENT_PARK: {
                icon = R.drawable.adp_resourceprovider_amusement_parkbig_icon;
                break; }
            case POIIconType_ATM: {
                icon = R.drawable.adp_resourceprovider_atmbig_icon;
                break; }
            case POIIconType_AUTOMOTIVE: {
                icon = R.drawable.adp_resourceprovider_automotivebig_icon;
                break; }
            case POIIconType_BANK: {
                icon = R.drawable.adp_resourceprovider_bankbig_icon;
                break; }
            case POIIconType_BEACH: {
                icon = R.drawable.adp_resourceprovider_beachbig_icon;
                break; }
            case POIIconType_BUSINESS: {
                icon = R.drawable.adp_resourceprovider_businessbig_icon;
                break; }
            case POIIconType_CAMPING_GROUND: {
                icon = R.drawable.adp_resourceprovider_camping_groundbig_icon;
                break; }
            case POIIconType_CAR_DEALER: {
                icon = R.drawable.adp_resourceprovider_car_dealerbig_icon;
                break; }
            case POIIconType_CAR_RENTAL: {
                icon = R.drawable.adp_resourceprovider_car_rentalbig_icon;
                break; }
            case POIIconType_CASINO: {
                icon = R.drawable.adp_resourceprovider_casinobig_icon;
                break; }
            case POIIconType_CINEMA: {
                icon = R.drawable.adp_resourceprovider_cinemabig_icon;
                break; }
            case POIIconType_CITY_CENTER: {
                icon = R.drawable.adp_resourceprovider_city_centerbig_icon;
                break; }
            case POIIconType_COFFEE_SHOP: {
                icon = R.drawable.adp_resourceprovider_coffee_shopbig_icon;
                break; }
            case POIIconType_COURT: {
                icon = R.drawable.adp_resourceprovider_courtbig_icon;
                break; }
            case POIIconType_CULTURAL_CENTER: {
                icon = R.drawable.adp_resourceprovider_cultural_centerbig_icon;
                break; }
            case POIIconType_DOCTOR: {
                icon = R.drawable.adp_resourceprovider_doctorbig_icon;
                break; }
            case POIIconType_EDUCATION: {
                icon = R.drawable.adp_resourceprovider_educationbig_icon;
                break; }
            case POIIconType_EMBASSY: {
                icon = R.drawable.adp_resourceprovider_embassybig_icon;
                break; }
            case POIIconType_ENTERTAINMENT: {
                icon = R.drawable.adp_resourceprovider_entertainmentbig_icon;
                break; }
            case POIIconType_FERRY: {
                icon = R.drawable.adp_resourceprovider_ferrybig_icon;
                break; }
            case POIIconType_GOLF_COURSE: {
                icon = R.drawable.adp_resourceprovider_golf_coursebig_icon;
                break; }
            case POIIconType_GOVERNMENT: {
                icon = R.drawable.adp_resourceprovider_governmentbig_icon;
                break; }
            case POIIconType_GROCERY_STORE: {
                icon = R.drawable.adp_resourceprovider_grocery_storebig_icon;
                break; }
            case POIIconType_HOME_IMPROVEMENT: {
                icon = R.drawable.adp_resourceprovider_home_improvementbig_icon;
                break; }
            case POIIconType_HOSPITAL: {
                icon = R.drawable.adp_resourceprovider_hospitalbig_icon;
                break; }
            case POIIconType_HOTEL: {
                icon = R.drawable.adp_resourceprovider_hotelbig_icon;
                break; }
            case POIIconType_LEISURE_CENTER: {
                icon = R.drawable.adp_resourceprovider_leisure_centerbig_icon;
                break; }
            case POIIconType_LIBRARY: {
                icon = R.drawable.adp_resourceprovider_librarybig_icon;
                break; }
            case POIIconType_MARINE: {
                icon = R.drawable.adp_resourceprovider_marinebig_icon;
                break; }
            case POIIconType_MEDICAL: {
                icon = R.drawable.adp_resourceprovider_medicalbig_icon;
                break; }
            case POIIconType_MONUMENT: {
                icon = R.drawable.adp_resourceprovider_monumentbig_icon;
                break; }
            case POIIconType_MUSEUM: {
                icon = R.drawable.adp_resourceprovider_museumbig_icon;
                break; }
            case POIIconType_NIGHTLIFE: {
                icon = R.drawable.adp_resourceprovider_nightlifebig_icon;
                break; }
            case POIIconType_PARK: {
                icon = R.drawable.adp_resourceprovider_parkbig_icon;
                break; }
            case POIIconType_PARKING: {
                icon = R.drawable.adp_resourceprovider_parkingbig_icon;
                break; }
            case POIIconType_PETROL_STATION: {
                icon = R.drawable.adp_resourceprovider_petrol_stationbig_icon;
                break; }
            case POIIconType_PHARMACY: {
                icon = R.drawable.adp_resourceprovider_pharmacybig_icon;
                break; }
            case POIIconType_POLICE: {
                icon = R.drawable.adp_resourceprovider_policebig_icon;
                break; }
            case POIIconType_POLICE_AND_FIRE: {
                icon = R.drawable.adp_resourceprovider_police_and_firebig_icon;
                break; }
            case POIIconType_POST: {
                icon = R.drawable.adp_resourceprovider_postbig_icon;
                break; }
            case POIIconType_PUBLIC_BUILDING: {
                icon = R.drawable.adp_resourceprovider_public_buildingbig_icon;
                break; }
            case POIIconType_REGISTRATION: {
                icon = R.drawable.adp_resourceprovider_registrationbig_icon;
                break; }
            case POIIconType_RELIGION: {
                icon = R.drawable.adp_resourceprovider_religionbig_icon;
                break; }
            case POIIconType_REST_AREA: {
                icon = R.drawable.adp_resourceprovider_rest_areabig_icon;
                break; }
            case POIIconType_RESTAURANT: {
                icon = R.drawable.adp_resourceprovider_restaurantbig_icon;
                break; }
            case POIIconType_SALON: {
                icon = R.drawable.adp_resourceprovider_salonbig_icon;
                break; }
            case POIIconType_SCHOOL: {
                icon = R.drawable.adp_resourceprovider_schoolbig_icon;
                break; }
            case POIIconType_SERVICE: {
                icon = R.drawable.adp_resourceprovider_servicebig_icon;
                break; }
            case POIIconType_SHOP: {
                icon = R.drawable.adp_resourceprovider_shopbig_icon;
                break; }
            case POIIconType_SHOPPING_CENTER: {
                icon = R.drawable.adp_resourceprovider_shopping_centerbig_icon;
                break; }
            case POIIconType_SPORTS: {
                icon = R.drawable.adp_resourceprovider_sportsbig_icon;
                break; }
            case POIIconType_SPORTS_CENTER: {
                icon = R.drawable.adp_resourceprovider_sports_centerbig_icon;
                break; }
            case POIIconType_STADIUM: {
                icon = R.drawable.adp_resourceprovider_stadiumbig_icon;
                break; }
            case POIIconType_SWIMMING_POOL: {
                icon = R.drawable.adp_resourceprovider_swimming_poolbig_icon;
                break; }
            case POIIconType_TOLL_STATION: {
                icon = R.drawable.adp_resourceprovider_toll_stationbig_icon;
                break; }
            case POIIconType_TOURIST: {
                icon = R.drawable.adp_resourceprovider_touristbig_icon;
                break; }
            case POIIconType_TRAIN_STATION: {
                icon = R.drawable.adp_resourceprovider_trainbig_icon;
                break; }
            case POIIconType_TRANSPORT: {
                icon = R.drawable.adp_resourceprovider_transportbig_icon;
                break; }
            case POIIconType_VET: {
                icon = R.drawable.adp_resourceprovider_vetbig_icon;
                break; }
            case POIIconType_WELFARE: {
                icon = R.drawable.adp_resourceprovider_welfarebig_icon;
                break; }
            case POIIconType_WIFI: {
                icon = R.drawable.adp_resourceprovider_wifibig_icon;
                break; }
            case POIIconType_WINERY: {
                icon = R.drawable.adp_resourceprovider_winerybig_icon;
                break; }
            case POIIconType_ZOO: {
                icon = R.drawable.adp_resourceprovider_zoobig_icon;
                break; }
            // Unlisted categories get the big default, so the result is never -1.
            default: {
                icon = R.drawable.adp_resourceprovider_defaultbig_icon;
                break;}
            }
        }

        // Returns a drawable ID on every path.
        return icon;
    }   

    /**
     * The reserved type ID that marks a best-parking result. All three POI icon lookups test for
     * it with List.contains before consulting POITypeManager, so it must not collide with an ID
     * the manager assigns to a real category.
     */
    private static final int POI_TYPE_ID_BEST_PARKING = -10020;
    
    /**
     * Arrival variant of getIcon: the same result-type split, but it returns arrival drawables and
     * inlines the POI lookup instead of using a helper. An address-type result ignores the list,
     * and a POI-type result uses the same best-parking-then-manager order as the other tables.
     */
    @Override
    public int getArrivalIcon(final List<Integer> poiTypeIDs, final SearchResultType searchResultType) {
        // The arrival default stays for result types without a case and for POI categories the
        // inner switch does not list.
        int icon = R.drawable.adp_resourceprovider_arrivaldefault_icon;

        // As in getIcon, a null result type throws NullPointerException from the enum switch.
        switch (searchResultType) {
        case SEARCH_RESULT_AREA: {
            icon = R.drawable.adp_resourceprovider_arrivalcity_icon;
            break; }
        case SEARCH_RESULT_STREET: {
            icon = R.drawable.adp_resourceprovider_arrivalstreet_icon;
            break; }
        case SEARCH_RESULT_HOUSE_NUMBER: {
            icon = R.drawable.adp_resourceprovider_arrivalhousenumber_icon;
            break; }
        case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT: {
            icon = R.drawable.adp_resourceprovider_arrivalhousenumbernonexact_icon;
            break; }
        case SEARCH_RESULT_INTERSECTION: {
            icon = R.drawable.adp_resourceprovider_arrivalintersection_icon;
            break; }
        // Both POI result types share the block below. For example, SEARCH_RESULT_POI with a list
        // whose category is ZOO ends with the arrival zoo drawable.
        case SEARCH_RESULT_POI:
        case SEARCH_RESULT_POI_CATEGORY: {
            
            // Best parking is checked before the manager's category, matching getPOIIcon and
            // getSquareIcon.
            if (poiTypeIDs.contains(POI_TYPE_ID_BEST_PARKING)) {
                icon = R.drawable.adp_resourceprovider_arrivalbestparking_icon;
            } else {
                // This inner switch has no default arm, so an unlisted category leaves icon at the
                // arrival default set before the outer switch.
                switch (mPOITypeManager.getPOIIconType(poiTypeIDs)) {
                // Arm order matches the small and big tables; the names use an "arrival" prefix
                // instead of a size suffix.
                case POIIconType_AIRPORT: {
                    icon = R.drawable.adp_resourceprovider_arrivalairport_icon;
                    break; }
                case POIIconType_AMUSEMENT_PARK: {
                    icon = R.drawable.adp_resourceprovider_arrivalamusement_park_icon;
                    break; }
                case POIIconType_ATM: {
                    icon = R.drawable.adp_resourceprovider_arrivalatm_icon;
                    break; }
                case POIIconType_AUTOMOTIVE: {
                    icon = R.drawable.adp_resourceprovider_arrivalautomotive_icon;
                    break; }
                case POIIconType_BANK: {
                    icon = R.drawable.adp_resourceprovider_arrivalbank_icon;
                    break; }
                case POIIconType_BEACH: {
                    icon = R.drawable.adp_resourceprovider_arrivalbeach_icon;
                    break; }
                case POIIconType_BUSINESS: {
                    icon = R.drawable.adp_resourceprovider_arrivalbusiness_icon;
                    break; }
                case POIIconType_CAMPING_GROUND: {
                    icon = R.drawable.adp_resourceprovider_arrivalcamping_ground_icon;
                    break; }
                case POIIconType_CAR_DEALER: {
                    icon = R.drawable.adp_resourceprovider_arrivalcar_dealer_icon;
                    break; }
                case POIIconType_CAR_RENTAL: {
                    icon = R.drawable.adp_resourceprovider_arrivalcar_rental_icon;
                    break; }
                case POIIconType_CASINO: {
                    icon = R.drawable.adp_resourceprovider_arrivalcasino_icon;
                    break; }
                case POIIconType_CINEMA: {
                    icon = R.drawable.adp_resourceprovider_arrivalcinema_icon;
                    break; }
                case POIIconType_CITY_CENTER: {
                    icon = R.drawable.adp_resourceprovider_arrivalcity_center_icon;
                    break; }
                case POIIconType_COFFEE_SHOP: {
                    icon = R.drawable.adp_resourceprovider_arrivalcoffee_shop_icon;
                    break; }
                case POIIconType_COURT: {
                    icon = R.drawable.adp_resourceprovider_arrivalcourt_icon;
                    break; }
                case POIIconType_CULTURAL_CENTER: {
                    icon = R.drawable.adp_resourceprovider_arrivalcultural_center_icon;
                    break; }
                case POIIconType_DOCTOR: {
                    icon = R.drawable.adp_resourceprovider_arrivaldoctor_icon;
                    break; }
                case POIIconType_EDUCATION: {
                    icon = R.drawable.adp_resourceprovider_arrivaleducation_icon;
                    break; }
                case POIIconType_EMBASSY: {
                    icon = R.drawable.adp_resourceprovider_arrivalembassy_icon;
                    break; }
                case POIIconType_ENTERTAINMENT: {
                    icon = R.drawable.adp_resourceprovider_arrivalentertainment_icon;
                    break; }
                case POIIconType_FERRY: {
                    icon = R.drawable.adp_resourceprovider_arrivalferry_icon;
                    break; }
                case POIIconType_GOLF_COURSE: {
                    icon = R.drawable.adp_resourceprovider_arrivalgolf_course_icon;
                    break; }
                case POIIconType_GOVERNMENT: {
                    icon = R.drawable.adp_resourceprovider_arrivalgovernment_icon;
                    break; }
                case POIIconType_GROCERY_STORE: {
                    icon = R.drawable.adp_resourceprovider_arrivalgrocery_store_icon;
                    break; }
                // Same mapping as the other arms; only the spacing before the brace differs.
                case POIIconType_HOME_IMPROVEMENT:{
                    icon = R.drawable.adp_resourceprovider_arrivalhome_improvement_icon;
                    break; }
                case POIIconType_HOSPITAL: {
                    icon = R.drawable.adp_resourceprovider_arrivalhospital_icon;
                    break; }
                case POIIconType_HOTEL: {
                    icon = R.drawable.adp_resourceprovider_arrivalhotel_icon;
                    break; }
                case POIIconType_LEISURE_CENTER: {
                    icon = R.drawable.adp_resourceprovider_arrivalleisure_center_icon;
                    break; }
                case POIIconType_LIBRARY: {
                    icon = R.drawable.adp_resourceprovider_arrivallibrary_icon;
                    break; }
                case POIIconType_MARINE: {
                    icon = R.drawable.adp_resourceprovider_arrivalmarine_icon;
                    break; }
                case POIIconType_MEDICAL: {
                    icon = R.drawable.adp_resourceprovider_arrivalmedical_icon;
                    break; }
                case POIIconType_MONUMENT: {
                    icon = R.drawable.adp_resourceprovider_arrivalmonument_icon;
                    break; }
                case POIIconType_MUSEUM: {
                    icon = R.drawable.adp_resourceprovider_arrivalmuseum_icon;
                    break; }
                case POIIconType_NIGHTLIFE: {
                    icon = R.drawable.adp_resourceprovider_arrivalnightlife_icon;
                    break; }
                case POIIconType_PARK: {
                    icon = R.drawable.adp_resourceprovider_arrivalpark_icon;
                    break; }
                case POIIconType_PARKING: {
                    icon = R.drawable.adp_resourceprovider_arrivalparking_icon;
                    break; }
                case POIIconType_PETROL_STATION: {
                    icon = R.drawable.adp_resourceprovider_arrivalpetrol_station_icon;
                    break; }
                case POIIconType_PHARMACY: {
                    icon = R.drawable.adp_resourceprovider_arrivalpharmacy_icon;
                    break; }
                case POIIconType_POLICE: {
                    icon = R.drawable.adp_resourceprovider_arrivalpolice_icon;
                    break; }
                case POIIconType_POLICE_AND_FIRE: {
                    icon = R.drawable.adp_resourceprovider_arrivalpolice_and_fire_icon;
                    break; }
                case POIIconType_POST: {
                    icon = R.drawable.adp_resourceprovider_arrivalpost_icon;
                    break; }
                case POIIconType_PUBLIC_BUILDING: {
                    icon = R.drawable.adp_resourceprovider_arrivalpublic_building_icon;
                    break; }
                case POIIconType_REGISTRATION: {
                    icon = R.drawable.adp_resourceprovider_arrivalregistration_icon;
                    break; }
                case POIIconType_RELIGION: {
                    icon = R.drawable.adp_resourceprovider_arrivalreligion_icon;
                    break; }
                case POIIconType_REST_AREA: {
                    icon = R.drawable.adp_resourceprovider_arrivalrest_area_icon;
                    break; }
                case POIIconType_RESTAURANT: {
                    icon = R.drawable.adp_resourceprovider_arrivalrestaurant_icon;
                    break; }
                case POIIconType_SALON: {
                    icon = R.drawable.adp_resourceprovider_arrivalsalon_icon;
                    break; }
                case POIIconType_SCHOOL: {
                    icon = R.drawable.adp_resourceprovider_arrivalschool_icon;
                    break; }
                case POIIconType_SERVICE: {
                    icon = R.drawable.adp_resourceprovider_arrivalservice_icon;
                    break; }
                case POIIconType_SHOP: {
                    icon = R.drawable.adp_resourceprovider_arrivalshop_icon;
                    break; }
                case POIIconType_SHOPPING_CENTER: {
                    icon = R.drawable.adp_resourceprovider_arrivalshopping_center_icon;
                    break; }
                case POIIconType_SPORTS: {
                    icon = R.drawable.adp_resourceprovider_arrivalsports_icon;
                    break; }
                case POIIconType_SPORTS_CENTER: {
                    icon = R.drawable.adp_resourceprovider_arrivalsports_center_icon;
                    break; }
                case POIIconType_STADIUM: {
                    icon = R.drawable.adp_resourceprovider_arrivalstadium_icon;
                    break; }
                case POIIconType_SWIMMING_POOL: {
                    icon = R.drawable.adp_resourceprovider_arrivalswimming_pool_icon;
                    break; }
                case POIIconType_TOLL_STATION: {
                    icon = R.drawable.adp_resourceprovider_arrivaltoll_station_icon;
                    break; }
                case POIIconType_TOURIST: {
                    icon = R.drawable.adp_resourceprovider_arrivaltourist_icon;
                    break; }
                case POIIconType_TRAIN_STATION: {
                    icon = R.drawable.adp_resourceprovider_arrivaltrain_icon;
                    break; }
                case POIIconType_TRANSPORT: {
                    icon = R.drawable.adp_resourceprovider_arrivaltransport_icon;
                    break; }
                case POIIconType_VET: {
                    icon = R.drawable.adp_resourceprovider_arrivalvet_icon;
                    break; }
                case POIIconType_WELFARE: {
                    icon = R.drawable.adp_resourceprovider_arrivalwelfare_icon;
                    break; }
                case POIIconType_WIFI: {
                    icon = R.drawable.adp_resourceprovider_arrivalwifi_icon;
                    break; }
                case POIIconType_WINERY: {
                    icon = R.drawable.adp_resourceprovider_arrivalwinery_icon;
                    break; }
                case POIIconType_ZOO: {
                    icon = R.drawable.adp_resourceprovider_arrivalzoo_icon;
                    break; }
                }
            }
            // Ends the outer POI case once the inner lookup has finished.
            break; }
        // Other result types keep the arrival default.
        default:
            // Use default
            break;
        }

        // Always a drawable ID; this method has no -1 path.
        return icon;
    }
    
    /**
     * Returns a fixed label. It is static, so it can be called without the registered instance.
     */
    public static String defaultGasType() {
        return "Regular";        
    };
    
    /**
     * Pulls the brand from the data point and uses the string overload, so search results and
     * plain brand strings share one lookup and one fallback. A null brand name would throw from
     * isEmpty in that overload.
     */
    @Override
    public int getGasLogoDrawableIconId(final SearchDataPoint dataPoint) {
        // The data point itself must be non-null, since its getter is called directly.
        final String brandName = dataPoint.getBrandName();
        return getGasLogoDrawableIconId(brandName);        
    }
    
    /**
     * A fixed currency symbol exposed as a public constant; nothing in this class reads it.
     */
    public static final String DEFAULT_PRICE_UNIT = "$";
    
    /**
     * Static and package-visible, so every instance and other classes in the package see the same
     * map. Keys must be lowercase because lookups lowercase the input before calling get.
     */
    static final HashMap<String, Integer> mGasIconLookup = new HashMap<String, Integer>();
    
    static {
        // Runs once when the class is initialised, before any instance exists, so the map is
        // filled by the time the constructor can be called. Each key is a brand name in lowercase,
        // for example "arco" or "shell".
        mGasIconLookup.put("76", R.drawable.adp_localdatapointresources_gas76_icon);
        mGasIconLookup.put("arco", R.drawable.adp_localdatapointresources_gasarco_icon);
        mGasIconLookup.put("bp", R.drawable.adp_localdatapointresources_gasbp_icon);
        mGasIconLookup.put("cenex", R.drawable.adp_localdatapointresources_gascenex_icon);
        mGasIconLookup.put("chevron", R.drawable.adp_localdatapointresources_gaschevron_icon);
        mGasIconLookup.put("conoco", R.drawable.adp_localdatapointresources_gasconoco_icon);
        mGasIconLookup.put("exxon", R.drawable.adp_localdatapointresources_gasexxon_icon);
        mGasIconLookup.put("mobil", R.drawable.adp_localdatapointresources_gasmobil_icon);
        mGasIconLookup.put("shell", R.drawable.adp_localdatapointresources_gasshell_icon);
        mGasIconLookup.put("sinclair", R.drawable.adp_localdatapointresources_gassinclair_icon);
        mGasIconLookup.put("texaco", R.drawable.adp_localdatapointresources_gastexaco_icon);
        // This key contains a space, so only a brand string that lowercases to exactly "phillips
        // 66" matches; "Phillips66" or "Phillips-66" gets the generic icon.
        mGasIconLookup.put("phillips 66", R.drawable.adp_localdatapointresources_gasphillips66_icon);        
    };
    
    /**
     * Matches the brand by case-insensitive exact string equality against the static map and falls
     * back to the generic gas icon. No trimming or partial matching is done: "Shell" matches, but
     * " Shell" and "Shell Oil" do not.
     */
    @Override
    public int getGasLogoDrawableIconId(final String gasBrand) {
        // An empty brand goes straight to the generic icon. A null brand throws here, because
        // isEmpty is called without a null check.
        if (!gasBrand.isEmpty()) {
            // String.toLowerCase uses the default locale, and the result must equal a stored key
            // exactly; for example "BP" becomes "bp", which is present.
            final Integer result = mGasIconLookup.get(gasBrand.toLowerCase());
            // HashMap.get returns null for an absent key, which is why the result is held as an
            // Integer and checked before unboxing; unboxing null directly would throw.
            if (result != null) {
                return result.intValue();
            }
        }

        // Reached for an empty brand and for any brand not in the map.
        return R.drawable.adp_localdatapointresources_gasgeneric_icon;
    }
    
    /**
     * Chooses one icon per alert. A traffic event takes priority over a safety alert, so a data
     * point holding both shows the traffic icon. A data point with neither, or an unmatched type,
     * returns -1, and callers must check for that before treating the value as a drawable ID.
     */
    @Override
    public int getAlertDrawableIconId(final AlertDataPoint dataPoint) {
        // -1 is the "no icon" sentinel. It is not a valid resource ID, so it stays distinguishable
        // from any real drawable.
        int icon = -1;

        // The traffic event is fetched twice, once for the null check and again for its type; both
        // calls must return the same object for this branch to make sense.
        if (dataPoint.getTrafficEvent() != null) {
            switch (dataPoint.getTrafficEvent().getEventType()) {
                case EVENT_TYPE_ACCIDENT:
                    icon = R.drawable.adp_localdatapointresources_trafficaccident_icon;
                    break;
                case EVENT_TYPE_CLOSED:
                    icon = R.drawable.adp_localdatapointresources_trafficreadclosed_icon;
                    break;
                case EVENT_TYPE_DANGER:
                    icon = R.drawable.adp_localdatapointresources_trafficdanger_icon;
                    break;
                case EVENT_TYPE_EQUIPMENT:
                    icon = R.drawable.adp_localdatapointresources_trafficequipment_icon;
                    break;
                case EVENT_TYPE_LANE_RESTRICTION:
                    icon = R.drawable.adp_localdatapointresources_trafficlanerestriction_icon;
                    break;
                case EVENT_TYPE_ROAD_WORK:
                    icon = R.drawable.adp_localdatapointresources_trafficroadwork_icon;
                    break;
                // Stationary and slow traffic share one icon, although getTrafficEventStringID
                // gives them different text.
                case EVENT_TYPE_STATIONARY:
                case EVENT_TYPE_SLOW:
                    icon = R.drawable.adp_localdatapointresources_trafficslow_icon;
                    break;
                case EVENT_TYPE_VEHICLE:
                    icon = R.drawable.adp_localdatapointresources_trafficvehiclerestriction_icon;
                    break;
                case EVENT_TYPE_WEATHER:
                    icon = R.drawable.adp_localdatapointresources_trafficsevereweather_icon;
                    break;
                // An event type without an arm leaves -1; it does not fall through to the safety
                // alert.
                default:
                    break;
            }
        } else if (dataPoint.getSafetyAlert() != null) {
            // The alert type is read from the public mType field, not through a getter.
            switch (dataPoint.getSafetyAlert().mType) {
                case TYPE_RED_LIGHT:
                    icon = R.drawable.adp_localdatapointresources_alertredlightcam_icon;
                    break;
                case TYPE_RED_LIGHT_AND_SPEED:
                    icon = R.drawable.adp_localdatapointresources_alertredlightspeedcam_icon;
                    break;
                case TYPE_SPEED_FIXED:
                    icon = R.drawable.adp_localdatapointresources_alertspeedcam_icon;
                    break;
                // Mobile and known-mobile speed cameras share one icon.
                case TYPE_SPEED_MOBILE:
                case TYPE_SPEED_KNOWN_MOBILE:
                    icon = R.drawable.adp_localdatapointresources_alertspeedcammobile_icon;
                    break;
                // Six enforcement-style types (live police, known enforcement, police car, police
                // motorcycle, school-zone trap, construction trap) all map to the speed trap icon.
                case TYPE_SPEED_LIVE_POLICE:
                case TYPE_SPEED_KNOWN_ENFORCEMENT:
                case TYPE_SPEED_COP_CAR:
                case TYPE_SPEED_COP_MOTORCYCLE:
                case TYPE_SPEED_TRAP_SCHOOL_ZONE:
                case TYPE_SPEED_TRAP_CONSTRUCTION:
                    icon = R.drawable.adp_localdatapointresources_alertspeedtrap_icon;
                    break;
                case TYPE_SPEED_AVERAGE:
                    icon = R.drawable.adp_localdatapointresources_alertaveragespeedcamera_icon;
                    break;
                case TYPE_SPEED_CHECK:
                    icon = R.drawable.adp_localdatapointresources_alertspeedcheck_icon;
                    break;
                case TYPE_DUI:
                    icon = R.drawable.adp_localdatapointresources_alertduicheck_icon;
                    break;
                case TYPE_RAILROAD_CROSSING:
                    icon = R.drawable.adp_localdatapointresources_alertrailroad_icon;
                    break;
                case TYPE_ACCIDENT_BLACKSPOT:
                    icon = R.drawable.adp_localdatapointresources_alertdangerousintersection_icon;
                    break;
                case TYPE_DANGEROUS_CURVE:
                    icon = R.drawable.adp_localdatapointresources_alertdangerouscurve_icon;
                    break;
                // A school zone and a school zone point use the same drawable, so the two cases
                // are distinct only in code.
                case TYPE_SCHOOL_ZONE:
                    icon = R.drawable.adp_localdatapointresources_alertschool_icon;
                    break;
                case TYPE_SCHOOL_ZONE_POINT:
                    icon = R.drawable.adp_localdatapointresources_alertschool_icon;
                    break;
                case TYPE_SPEED_BUMP:
                    icon = R.drawable.adp_localdatapointresources_alertspeedbumps_icon;
                    break;
                case TYPE_EV_CHARGING:
                    icon = R.drawable.adp_localdatapointresources_alertevcharging_icon;
                    break;
                case TYPE_ROAD_HAZARD:
                    icon = R.drawable.adp_localdatapointresources_alertroadhazard_icon;
                    break;
                case TYPE_CHILDREN_PLAYING:
                    icon = R.drawable.adp_localdatapointresources_alertchildrenplaying_icon;
                    break;
                case TYPE_ACCIDENT:
                    icon = R.drawable.adp_localdatapointresources_alertaccident_icon;
                    break;
                case TYPE_TRAFFIC_JAM:
                    icon = R.drawable.adp_localdatapointresources_alerttrafficjam_icon;
                    break;
                case TYPE_CONSTRUCTION_ZONE:
                    icon = R.drawable.adp_localdatapointresources_alertconstructionzone_icon;
                    break;
                case TYPE_BUSH_FIRE:
                    icon = R.drawable.adp_localdatapointresources_alertbushfire_icon;
                    break;
                case TYPE_FLOODED_ROAD:
                    icon = R.drawable.adp_localdatapointresources_alertfloodedroad_icon;
                    break;
                case TYPE_ICE_HAZARD:
                    icon = R.drawable.adp_localdatapointresources_alerticehazard_icon;
                    break;
                case TYPE_NARROW_BRIDGE:
                    icon = R.drawable.adp_localdatapointresources_alertnarrowbridge_icon;
                    break;
                case TYPE_ROAD_CLOSED:
                    icon = R.drawable.adp_localdatapointresources_alertroadclosed_icon;
                    break;
                case TYPE_ROAD_KILL:
                    icon = R.drawable.adp_localdatapointresources_alertroadkill_icon;
                    break;
                case TYPE_TOLL_BOOTH:
                    icon = R.drawable.adp_localdatapointresources_alerttoolbooth_icon;
                    break;
                // Unlisted safety alert types return -1.
                default:
                    break;
            }
        }

        // Either a drawable ID or -1; see the sentinel note above.
        return icon;
    }

    /**
     * Gives the string resource ID describing a traffic event type, or -1 for a type with no arm.
     * A null argument throws NullPointerException from the enum switch.
     */
    @Override
    public int getTrafficEventStringID(final TrafficEvent.EventType trafficEventType) {
        // Same -1 "no resource" sentinel as getAlertDrawableIconId.
        int ret = -1;
        switch (trafficEventType) {
            case EVENT_TYPE_ACCIDENT:
                ret = R.string.ID_TRAFFIC_TEXT_ACCIDENT;
                break;
            case EVENT_TYPE_CLOSED:
                ret = R.string.ID_TRAFFIC_TEXT_ROAD_CLOSURE;
                break;
            case EVENT_TYPE_DANGER:
                ret = R.string.ID_TRAFFIC_TEXT_DANGER;
                break;
            case EVENT_TYPE_EQUIPMENT:
                ret = R.string.ID_TRAFFIC_TEXT_EQUIPMENT;
                break;
            case EVENT_TYPE_LANE_RESTRICTION:
                ret = R.string.ID_TRAFFIC_TEXT_LANE_RESTRICTION;
                break;
            case EVENT_TYPE_ROAD_WORK:
                ret = R.string.ID_TRAFFIC_TEXT_ROAD_WORK;
                break;
            // Unlike the icon lookup, stationary and slow traffic get separate strings, so the two
            // cases cannot be merged here.
            case EVENT_TYPE_STATIONARY:
                ret = R.string.ID_TRAFFIC_TEXT_STATIONARY;
                break;
            case EVENT_TYPE_SLOW:
                ret = R.string.ID_TRAFFIC_TEXT_CONGESTION;
                break;
            case EVENT_TYPE_VEHICLE:
                ret = R.string.ID_TRAFFIC_TEXT_VEHICLE_RESTRICTION;
                break;
            case EVENT_TYPE_WEATHER:
                ret = R.string.ID_TRAFFIC_TEXT_SEVERE_WEATHER;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Destinations and waypoints are named from their location through TurnPictorial. Every other
     * instruction type uses the text the instruction already carries.
     */
    @Override
    public String getTurnInstructionString(final GuidanceInstruction instruction) {
        // Declared final without a value; each switch arm assigns it exactly once, which the
        // compiler checks before the return.
        final String str;
        final GuidanceInstruction.Type type = instruction.getType();

        // A null type from getType would throw here, as with any enum switch.
        switch (type) {
        // Waypoints and destinations share the location-based naming path.
        case TYPE_DESTINATION:
        case TYPE_WAYPOINT:
            // The location obtained here must be released by this method, which the finally block
            // does.
            final Location loc = instruction.getDestination();
            try{
                // The name is built while the location is still live; it must come before release,
                // since the location cannot be read once freed.
                str = TurnPictorial.getDestinationName(loc, mContext.getResources());
            } finally {
                // Runs even if getDestinationName throws, so the location is released on both the
                // normal and the exceptional path before control leaves the case.
                loc.release();
            }
            break;

        default:
            // Any other type, such as a turn, uses the instruction's own string without touching
            // the context.
            str = instruction.getInstructionString();
            break;

        }
        // For a destination or waypoint this is the derived name; otherwise it is the
        // instruction's string unchanged.
        return str;
    }

    /**
     * Takes no decisions itself: it passes the instruction's type and direction to GuidanceUtility
     * and always asks for the LARGE icon group, so every caller through this interface gets the
     * large turn icons.
     */
    @Override
    public int getTurnIconIdForInstruction(final GuidanceInstruction instruction) {
        return GuidanceUtility.getInstructionTurnIcon(instruction.getType(),
                instruction.getDirection(), GuidanceUtility.TurnIconGroup.LARGE
        );

    }

    /**
     * Returns a fixed English literal rather than a localised resource, so the text does not
     * change with the device language.
     */
    @Override
    public String getNoMapDataForCurrentLocationString() {
        return "no map data";
    }

    /**
     * A fixed literal like the other status strings; nothing is looked up through mContext.
     */
    @Override
    public String getCurrentLocationOffRoadString() {
        return "off road";
    }

    /**
     * A fixed literal, returned without reading any location or GPS state.
     */
    @Override
    public String getNoGPSForCurrentLocationString() {
        return "no gps signal";
    }

    /**
     * Unlike the status strings, the key is read from the string resources through the stored
     * context, so it must match whatever key the preferences screen writes under.
     */
    @Override
    public String getUnitsSettingKey() {
        return mContext.getString(R.string.PREF_KEY_UNITS);
    }

    /**
     * A fixed literal, with no route state consulted.
     */
    @Override
    public String getPausedRouteString() {
        return "paused";
    }
}
