/*
 * Shows a detail screen for one Location and lets the user call it, save it, check in or start a
 * route to it. The Location comes either from a reference-countable drop handle in the launching
 * intent or from parsing the intent itself. It is retained when determined and released in
 * onDestroy. Once the engine is ready, the screen fills in the name, any fuel price, deal, reviews
 * and rating, then the distance, address, control bars and a map icon. In portrait, a one-shot
 * pre-draw pass splits the screen between the map and the information panel. The nested
 * ObservableScrollView reads the activity's heights and image view to fade the photo and to handle
 * taps on the visible strip of map.
 */
package com.melvera.SmartGPS.PlaceInfo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.SmartGPS.ActionMenuFragment;
import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MapFragment;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.FavourRatingBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.UI.RemoteImageView;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.MapIconUtil;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.List;

public final class PlaceInfoActivity extends BaseActivityWithEngine implements ActionMenuFragment.ActionMenuListener {
    
    // Intent extra data types
    public static final String INTENT_EXTRA_LOCATION = "com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity";
    
    private static final String LOG_TAG = "PlaceInfoActivity";
    /**
     * Upper end of the alpha range applied to the place photo while scrolling; 0 hides it.
     */
    private static final int MAX_IMAGE_ALPHA = 255;
    
    /**
     * Retained in onObjectDetermined and released in onDestroy, so any use in between can rely on
     * the reference being held.
     */
    private Location mLocation;
    private MapFragment mMapFragment;
    private GeographicCoord mGeographicPosition;
    /**
     * Full height of the map fragment, measured once in setMapWindowHeight after the first layout.
     */
    private int mTotalMapHeight;
    /**
     * Height of map left visible above the information panel in portrait; ObservableScrollView
     * uses it for touch routing and photo fading, and it stays 0 in landscape because only the
     * portrait branch assigns it.
     */
    private int mInitialMapHeight;
    /**
     * Fraction of the map height kept visible when the panel is tall; three times this ratio
     * (0.75) is also the panel height below which the map gets all the spare room.
     */
    public static final double MIN_MAP_VISIBILITY_RATIO = 0.25;
    /**
     * Place photo; its height and alpha are driven by setMapWindowHeight and by
     * ObservableScrollView.onScrollChanged.
     */
    private RemoteImageView mImageView;
    
    /**
     * Read on every call, so the answer follows the current configuration rather than the one at
     * creation.
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    
    /**
     * Registers how mLocation is obtained, inflates the layout and schedules the map sizing for
     * the first pre-draw; filling the content waits for onEngineReady.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The ObjectSaver is added before the parent's onCreate is called.
        addObjectSaver("mLocation", new ObjectSaver.Client<Location>() {
            @Override public Location provideFallbackObject() {
                // getLongExtra returns the default 0 when the extra is missing, so 0 doubles as
                // "no handle passed".
                final long drop = getIntent().getLongExtra(INTENT_EXTRA_LOCATION, 0);
                if (drop != 0) {
                    // Location was passed within the extras
                    return (Location)getMainApp().getReferenceCountableDrop().retrieve(drop);
                } else {
                    // Last resort – if the location wasn't explicitly passed, look for it in the intent,
                    // and, possibly, construct a new Location object.
                    return isEngineReady() ? GoogleNavigationIntentParser.parse(getIntent(),
                                EngineManager.getEngineManager().getEngine().getLocationResolver(),
                                EngineManager.getEngineManager().getEngine().getOffboardSearchFactory()) : null;
                }
            }
            @Override public void onObjectDetermined(final Location object) {
                // Retained here to balance the release in onDestroy; the drop or parser may drop
                // its own reference afterwards.
                mLocation = object;
                // released in onDestroy
                mLocation.retain();
            }
        });
        super.onCreate(savedInstanceState);
        
        // getExternalFilesDir returns null when shared storage is not available; the activity
        // stops before inflating any layout.
        if (getExternalFilesDir(null) == null) {
            // State of external directory is not OK, so display error message and finish
            Logger.w(LOG_TAG, "external storage unavailable, finishing");
            Toast.makeText(this, R.string.ID_STARTUP_MISSING_STORAGE, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        setContentView(R.layout.activity_placeinfo);
        
        mMapFragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.placeInfoMapFragment);
        
        // The scroll view needs the activity to reach mInitialMapHeight, mImageView and isPortrait
        // while scrolling.
        ObservableScrollView scrollView = (ObservableScrollView)findViewById(R.id.placeInfoScrollView);
        scrollView.setParentActivity(this);
        final ViewTreeObserver observer = findViewById(R.id.rootLayout).getViewTreeObserver();
        // Heights are zero before layout, so the map split is computed in the first pre-draw
        // callback, when sizes are final.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                setMapWindowHeight();
                // Removing the listener keeps the padding and margin, which are added on top of
                // current values, from piling up on every frame.
                findViewById(R.id.rootLayout).getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning true lets this first frame draw with the new sizes instead of
                // cancelling it.
                return true;
            }
        });
        mImageView = (RemoteImageView)findViewById(R.id.placeInfoPhoto);
    }
    
    /** Sets the initial map window height and position. */
    private void setMapWindowHeight() {
        // Portrait example with a 1000 px map: a 600 px panel is under 750, so 400 px of map stays
        // visible and the panel gets 400 px of extra bottom padding; a 900 px panel keeps 250 px
        // of map and gets 100 px of padding because 900 is under 1000. The padding appears to let
        // the panel scroll far enough to cover the whole map.
        mTotalMapHeight = findViewById(R.id.placeInfoMapFragment).getHeight();
        final View placeInformationView = findViewById(R.id.placeInfoRoot);
        if (isPortrait()) {
            final int placeInformationHeight = placeInformationView.getHeight();
            // 0.25 * 3 * total is the threshold: panels shorter than three quarters of the map
            // height leave room for more than a quarter of the map.
            if (placeInformationHeight < MIN_MAP_VISIBILITY_RATIO * 3 * mTotalMapHeight) {
                // if the controls fit into screen with expanded
                // size of the map. Expand map to fill the screen, and add padding to the map
                mInitialMapHeight = mTotalMapHeight - placeInformationHeight;
                // Bottom padding equal to the visible map height gives the panel that much extra
                // scroll range.
                placeInformationView.setPadding(placeInformationView.getPaddingLeft(),
                            placeInformationView.getPaddingTop(), placeInformationView.getPaddingRight(),
                            placeInformationView.getPaddingBottom() + mInitialMapHeight);
            } else {
                // if the controls do not fit into expanded screen, then set
                // the map to be 1/4 of the screen. The rest will be occupied
                // by the controls
                mInitialMapHeight = (int)(MIN_MAP_VISIBILITY_RATIO * mTotalMapHeight);
                // A panel at least as tall as the whole map needs no extra padding to scroll.
                if (placeInformationHeight < mTotalMapHeight) {
                    // The height of controls is less than expanded map height, so add padding.
                    placeInformationView.setPadding(placeInformationView.getPaddingLeft(),
                                placeInformationView.getPaddingTop(), placeInformationView.getPaddingRight(),
                                placeInformationView.getPaddingBottom() + mTotalMapHeight - placeInformationHeight);
                }
            }
            // Add the initial map height as top margin, to reveal the map under the place information.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)placeInformationView.getLayoutParams();
            // Adds to the existing top margin; this is why the method must only run once.
            params.topMargin += mInitialMapHeight;
            placeInformationView.setLayoutParams(params);
        }
        // The bottom map padding equals the part of the map covered by the panel (1000 - 400 = 600
        // in the first example), so map content centres within the visible strip; landscape uses
        // no padding.
        mMapFragment.setMapPaddings(0, 0, 0, isPortrait() ? mTotalMapHeight - mInitialMapHeight : 0);
        
        // In landscape mInitialMapHeight stays 0 and the photo is never loaded, which also keeps
        // the alpha division in onScrollChanged from running there.
        if (isPortrait() && mLocation.doesKeyExist("image")) {
            // Only show image in PlaceInfo if device is portrait.
            // Image should fill background, so set same height as map
            final RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)mImageView.getLayoutParams();
            // Photo height matches the covered part of the map, the same value used for the map's
            // bottom padding.
            imageParams.height = mTotalMapHeight - mInitialMapHeight;
            mImageView.setLayoutParams(imageParams);
            mImageView.setUrl(mLocation.valueForKeyAtIndex("image", 0));
        }
        
        // The panel is made visible only after its padding and margin are set.
        findViewById(R.id.placeInfoRoot).setVisibility(View.VISIBLE);
    }
    
    /**
     * Content needs engine services such as the location provider, search result type and map, so
     * it is filled here rather than in onCreate.
     */
    @Override
    protected void onEngineReady() {
        super.onEngineReady();
        // mLocation is determined by the ObjectSaver; without it there is nothing to show.
        if (mLocation == null) {
            Toast.makeText(this, R.string.ID_PLACEINFO_LOCATION_NOT_DETERMINED_ERROR_MESSAGE,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // populatePlaceInformation returns true on every path, so the remaining steps always
            // run once mLocation is set.
            if (populatePlaceInformation()) {
                populateDistance();
                populateAddress();
                populateControls();
                populateMapFragment();
            }            
        }
    }
    
    /** Method that populates information, if exist 
     * @return true if the place information is populated
     */
    private boolean populatePlaceInformation() {
        // Fills the name line, fuel price, deal, reviews and rating from the Location's type and
        // its provider-specific keys, and reveals each view only when it has content.
        final TextView placeNameTextView = (TextView)findViewById(R.id.placeInfoName);
        
        // Non-POI types get a fixed caption instead of the place's own name; result types not
        // listed leave the name view as inflated.
        final SearchResultType resultType = DataStore.getDefaultSearchResultType(mLocation);
        switch (resultType) {
            case SEARCH_RESULT_AREA:
                placeNameTextView.setText(R.string.ID_PLACEINFO_CITY_CENTER);
                break;
            case SEARCH_RESULT_STREET:
                placeNameTextView.setText(R.string.ID_PLACEINFO_STREET);
                break;
            case SEARCH_RESULT_INTERSECTION:
                placeNameTextView.setText(R.string.ID_PLACEINFO_INTERSECTION);
                break;
            case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT: // Fall-through
            case SEARCH_RESULT_HOUSE_NUMBER:
                placeNameTextView.setText(R.string.ID_PLACEINFO_ADDRESS);
                break;
            case SEARCH_RESULT_POI_CATEGORY: // Fall-through
            case SEARCH_RESULT_POI: {
                // The provider key selects which extra fields are read: fuel data for gas price
                // providers, deals, reviews and rating for the listed review providers.
                final String provider = mLocation.valueForKeyAtIndex("provider", 0);
                // If the mLocation is POI
                placeNameTextView.setText(mLocation.getName());
                if (provider != null && (provider.equals("Gas prices") || provider.equals("MotorMouth"))) {
                    // the place's provider is a gas price provider
                    final String price = mLocation.valueForKeyAtIndex("fuel_price", 0);
                    // Price text that is present but not numeric is logged and nothing is shown.
                    if (price != null && !price.isEmpty()) {
                        try {
                            final String priceWithUnits = UnitFormat.stringForGasPrice(Float.parseFloat(price),
                                                mLocation.valueForKeyAtIndex("fuel_price_unit", 0));
                            String fuelType = mLocation.valueForKeyAtIndex("fuel_type", 0);
                            // getting the localized fuel type string. If there is no fuel type, do not show its price.
                            if (fuelType != null) {
                                // Unknown fuel types fall back to the unleaded caption inside
                                // stringForGasType.
                                fuelType = getString(stringForGasType(fuelType));
                                final TextView gasPriceTextView = (TextView)findViewById(R.id.placeInfoFuelPrice);
                                gasPriceTextView.setText(fuelType + ": " + priceWithUnits);
                                gasPriceTextView.setVisibility(View.VISIBLE);
                            }
                        } catch (final NumberFormatException fe) {
                            Logger.e(LOG_TAG, "bad price value: " + price);
                        }
                    }
                } else if (provider != null && (provider.equals("Yelp") || provider.equals("Foursquare") || provider.equals("MenuMania"))) {
                    // Deals are only shown; their count is not used further here.
                    final List<PlaceInfoDeal> deals = PlaceInfoDeal.parseLocationInfo(mLocation);
                    if (deals != null && deals.size() > 0) {
                        // populate deals
                        populateDeals(deals);
                    }
                    // populate ratings.
                    final List<PlaceInfoReview> reviews = PlaceInfoReview.parseLocationInfo(mLocation);
                    // -1 means no usable review count, so reviews are skipped when the key is
                    // missing, empty, not a number, or 0.
                    int totalReviewCount = -1;
                    final String totalReviewCountString = mLocation.valueForKeyAtIndex("total_reviews", 0);
                    if (totalReviewCountString != null && totalReviewCountString.length() != 0) {
                        try {
                            totalReviewCount = Integer.parseInt(totalReviewCountString);
                        } catch (final NumberFormatException e) {
                            Logger.e(LOG_TAG, "bad review count key value: " + totalReviewCountString);
                        }
                    }
                    int validReviewsCount = 0;
                    // Reviews are only listed when the provider reports a positive total_reviews.
                    if (totalReviewCount > 0) {
                        validReviewsCount = populateReviews(reviews);
                    }
                    float rating = -1;
                    final String ratingString = mLocation.valueForKeyAtIndex("rating", 0);
                    if (ratingString != null && ratingString.length() != 0) {
                        try {
                            rating = Float.parseFloat(ratingString);
                            // Values above 5 are clamped, so "6.5" becomes 5; an unparsable value
                            // keeps -1 and hides the rating.
                            if (rating > 5) {
                                // clamp to the maximum rating
                                rating = 5;
                            }
                        } catch (final NumberFormatException e) {
                            Logger.e(LOG_TAG, "bad rating key value: " + ratingString);
                        }
                    }
                    // provider is known to be non-null here from the enclosing else-if.
                    if (provider.equals("Yelp") && rating >= 0 && validReviewsCount > 0) { // show only Yelp ratings
                        final FavourRatingBar placeRating = (FavourRatingBar)findViewById(R.id.placeInfoRating);
                        placeRating.setStep(rating);
                        placeRating.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Populates reviews, if exist. <br>
     * If there is no reviews found, will do nothing; invalid reviews are skipped.
     * @param placeInfoReviewsList
     * @return number of reviews in the list
     */
    private int populateReviews(final List<PlaceInfoReview> placeInfoReviewsList) {
        // Inflates one review row per entry with non-empty text, shows author and rating only when
        // present, and appends an ellipsis when the text does not end a sentence.
        int added = 0;
        if (placeInfoReviewsList != null && !placeInfoReviewsList.isEmpty()) {
            final LinearLayout placeInformationView = (LinearLayout)findViewById(R.id.placeInfoLayout);
            for (final PlaceInfoReview placeInfoReview : placeInfoReviewsList) {
                // Entries that are null or have no text are skipped without a row.
                if (placeInfoReview != null && placeInfoReview.mText != null && !placeInfoReview.mText.isEmpty()) {
                    final View singleReviewHolder = getLayoutInflater().inflate(R.layout.view_placeinfo_review_text, null);
                    if (placeInfoReview.mUserName != null && !placeInfoReview.mUserName.isEmpty()) {
                        final TextView reviewAuthor = (TextView)singleReviewHolder.findViewById(R.id.placeInfoReviewAuthor);
                        final String reviewAuthorText = String.format(
                                    getString(R.string.ID_PLACEINFO_REVIEW_AUTHOR_CAPTION), placeInfoReview.mUserName);
                        reviewAuthor.setText(reviewAuthorText);
                        if (placeInfoReview.mRating >= 0) { // a negative rating means no rating
                            final FavourRatingBar reviewRating = (FavourRatingBar)singleReviewHolder.findViewById(R.id.placeInfoReviewRating);
                            reviewRating.setStep(placeInfoReview.mRating);
                            reviewRating.setVisibility(View.VISIBLE);
                        }
                        singleReviewHolder.findViewById(R.id.placeInfoReviewAuthorAndRating).setVisibility(View.VISIBLE);
                    }
                    final TextView reviewText = (TextView)singleReviewHolder.findViewById(R.id.placeInfoReviewText);
                    // Example: "Great food" gets the ellipsis appended, "Great food." does not.
                    if (isReviewOrDealTruncated(placeInfoReview.mText)) {
                        reviewText.setText(placeInfoReview.mText + getResources().getString(R.string.ID_COMMON_ELLIPSIS));
                    } else {
                        reviewText.setText(placeInfoReview.mText);
                    }
                    placeInformationView.addView(singleReviewHolder);
                }
            }
            // The reviews caption is shown whenever the list is non-empty, even if every entry was
            // skipped.
            final View checkInUrlButtonHolder = placeInformationView.findViewById(R.id.placeInfoReviewsCaption);
            checkInUrlButtonHolder.setVisibility(View.VISIBLE);
            // The result is the size of the list passed in, counting entries skipped above; the
            // rating check in populatePlaceInformation depends on this being positive.
            added = placeInfoReviewsList.size();
        }
        return added;
    }
    
    /**
     * Populates deals. In fact, only first deal is populated.
     * @param placeInfoDeals
     * @return amount of deals in the list
     */
    private int populateDeals(final List<PlaceInfoDeal> placeInfoDeals) {
        // Only the first deal is read; the deals section is revealed when that deal has a
        // non-empty name or description.
        int added = 0;
        if (placeInfoDeals != null && !placeInfoDeals.isEmpty()) {
            // showing only first deal
            final PlaceInfoDeal placeInfoDeal = placeInfoDeals.get(0);
            if (placeInfoDeal != null) { // check if the first deal exists
                boolean displayDeals = false;
                if (placeInfoDeal.mName != null && !placeInfoDeal.mName.isEmpty()) {
                    // if exists, setting the deals name
                    final TextView dealName = (TextView)findViewById(R.id.placeInfoDealName);
                    dealName.setText(placeInfoDeal.mName);
                    dealName.setVisibility(View.VISIBLE);
                    displayDeals = true;
                }
                if (placeInfoDeal.mDescription != null && !placeInfoDeal.mDescription.isEmpty()) {
                    // if exists, setting the deals description
                    final TextView dealDescription = (TextView)findViewById(R.id.placeInfoDealDescription);
                    if (!isReviewOrDealTruncated(placeInfoDeal.mDescription)) {
                        dealDescription.setText(placeInfoDeal.mDescription);
                    } else {
                        dealDescription.setText(placeInfoDeal.mDescription + getResources().getString(R.string.ID_COMMON_ELLIPSIS));
                    }
                    dealDescription.setVisibility(View.VISIBLE);
                    displayDeals = true;
                }
                if (displayDeals) {
                    findViewById(R.id.placeInfoDeals).setVisibility(View.VISIBLE);
                }
            }
            // Returns the full list size, not the number of deals displayed (at most one).
            added = placeInfoDeals.size();
        }
        return added;
    }
    
    /**
     * Checks if the review or the deal string is truncated
     * by checking whether it ends with a sentence terminator.
     * @param text string that contains deal/review
     * @return true if truncated
     */
    private static boolean isReviewOrDealTruncated(final String text) {
        // Returns false as soon as the text ends with ".", "?" or "!", and true if none of the
        // three matches; an empty string counts as truncated.
        boolean isReviewDealTruncated = false;
        for (final String possibleEndChar : new String[] { ".", "?", "!" }) {
            isReviewDealTruncated = !text.endsWith(possibleEndChar);
            if (!isReviewDealTruncated) {
                isReviewDealTruncated = false;
                break;
            }
        }
        return isReviewDealTruncated;
    }
    
    /**
     * Returns fuel description as a stringID in accordance with provided fuel type.
     * @param gasType - the internal value of gas type
     * @return stringID for gas type.
     */
    private int stringForGasType(final String gasType) {
        // Matching ignores case and runs top to bottom, so the first equal entry wins; any
        // unrecognised type keeps the unleaded caption.
        int resId = R.string.ID_GAS_TYPE_UNLEADED;
        if (gasType.equalsIgnoreCase("Regular")) {
            resId = R.string.ID_GAS_GRADE_REGULAR;
        } else if (gasType.equalsIgnoreCase("Midgrade")) {
            resId = R.string.ID_GAS_GRADE_PLUS;
        } else if (gasType.equalsIgnoreCase("Premium")) {
            resId = R.string.ID_GAS_GRADE_PREMIUM;
        } else if (gasType.equalsIgnoreCase("Diesel")) {
            resId = R.string.ID_GAS_GRADE_DIESEL;
        } else if (gasType.equalsIgnoreCase("Unleaded")) {
            resId = R.string.ID_GAS_TYPE_UNLEADED;
        } else if (gasType.equalsIgnoreCase("Bio diesel")) {
            resId = R.string.ID_GAS_GRADE_AUSNZ_BIODIESEL;
        } else if (gasType.equalsIgnoreCase("Diesel")) {
            resId = R.string.ID_GAS_GRADE_AUSNZ_DIESEL;
        } else if (gasType.equalsIgnoreCase("E10")) {
            resId = R.string.ID_GAS_GRADE_AUSNZ_E10;
        } else if (gasType.equalsIgnoreCase("LPG")) {
            resId = R.string.ID_GAS_GRADE_AUSNZ_LPG;
        } else if (gasType.equalsIgnoreCase("Premium diesel")) {
            resId = R.string.ID_GAS_GRADE_AUSNZ_PREMIUMDIESEL;
        } else if (gasType.equalsIgnoreCase("Premium unleaded 95")) {
            resId = R.string.ID_GAS_GRADE_AUSNZ_PREMIUMUNLEADED95;
        } else if (gasType.equalsIgnoreCase("Premium unleaded 98")) {
            resId = R.string.ID_GAS_GRADE_AUSNZ_PREMIUMUNLEADED98;
        }
        return resId;
    }
    
    /**
     * Method that populates distance.
     */
    private void populateDistance() {
        // Measures from the engine's current GPS location; an empty formatted distance leaves the
        // view as inflated.
        final TextView distanceTextView = (TextView)findViewById(R.id.placeInfoDistance);
        final GPSLocation location = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
        try {
            // The finally block releases the GPS location even if distanceTo or formatting throws.
            final long distance = mLocation.distanceTo(location);
            final String distanceAsString = UnitFormat.stringForDistance(distance); // gets the distance as a formated string
            if (!distanceAsString.isEmpty()) {
                final String distanceText = String.format(getString(R.string.ID_PLACEINFO_DISTANCE_FORMAT), distanceAsString);
                distanceTextView.setText(distanceText);
            }
        } finally {
            location.release();
        }
    }
    
    /**
     * Method that populates the address.
     */
    private void populateAddress() {
        final TextView addressTextView = (TextView)findViewById(R.id.placeInfoAddress);
        // getFormattedAddress hands out a reference that is released in the finally block once the
        // text is built.
        final FormattedAddress formattedAddress = mLocation.getFormattedAddress(false);
        try {
            // Only plain POI results show just the detail fields; every other type, POI categories
            // included, shows the full joined address.
            if (DataStore.getDefaultSearchResultType(mLocation) == SearchResultType.SEARCH_RESULT_POI) {
                // if mLocation type is POI, show only detail fields
                addressTextView.setText(formattedAddress.joinDetailFields());
            } else {
                addressTextView.setText(formattedAddress.joinAllFields());
            }
        } finally {
            formattedAddress.release();
        }
    }
    
    /**
     * Method that populates the controls. With this method, all the buttons are populated.
     */
    private void populateControls() {
        final ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
        // The close button takes its listener from FlowHandler.
        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT,
                FlowHandler.getCloseButtonListener(this)); // adding a 'close' button
        topControlBar.setTitle(getString(R.string.ID_PLACEINFO_TITLE));
        
        final ControlBar bottomControlBarMenuClosed = (ControlBar)findViewById(R.id.bottomControlBar);
        // The centre menu button opens the action menu over the root layout; onCreateActionMenu
        // then fills it.
        bottomControlBarMenuClosed.addAction(R.drawable.adp_placeinfoactivity_menu_bton, ControlBar.Alignment.CENTRE, // adding menu button
            new View.OnClickListener() {
            @Override public void onClick(final View v) {
                ActionMenuFragment.show(getSupportFragmentManager(), R.id.rootLayout, null, false);
            }
        });
        // addAction returns an id that is used right below to let this button's label wrap.
        final int createRouteId = bottomControlBarMenuClosed.addAction(getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON),
                    R.drawable.adp_global_createroute_bton, R.color.theme_orange_dark, ControlBar.Alignment.RIGHT, new View.OnClickListener() {
            @Override public void onClick(final View v) {
                goToCreateRoute();
            }
        });
        // Allow the label of the create route button to span multiple lines
        bottomControlBarMenuClosed.setButtonSingleLine(createRouteId, false);
    }
    
    /** Goes to create route, putting our mLocation as intent extra */
    private void goToCreateRoute() {
        // GoActivity receives the place through a drop handle, not the object itself.
        final Intent intent = new Intent(PlaceInfoActivity.this, GoActivity.class);
        // store returns a long handle that the receiving activity can use to fetch the Location
        // again.
        final long drop = getMainApp().getReferenceCountableDrop().store(mLocation);
        intent.putExtra("com.melvera.SmartGPS.PlaceInfo.GoActivity", drop);
        startActivity(intent);
    }
    
    /**
     * Method that populates the mapFragment.
     */
    private void populateMapFragment() {
        // The map must receive the engine and location listener before its controller is used
        // below.
        mMapFragment.onEngineReady(getMainApp().getEngine(), EngineManager.getEngineManager().getLocationListener());
        // adding an icon to the Place position
        if (mLocation.isValid()) {
            // Kept in a field; only this method uses it.
            mGeographicPosition = mLocation.getPosition();
            // The icon will change depending on the type of the mLocation (POI, Street, etc.)
            final MapIconTypeInfo iconType = MapIconUtil.getMapIconType(
                    DataStore.getDefaultSearchResultType(mLocation), mLocation.getPOITypeIDs(), getMainApp().getPoiTypeManager());
            final MapIcon icon = new MapIcon(mGeographicPosition, iconType);
            final MapController mapController = mMapFragment.getMapController();
            // The icon type is picked from the search result type and POI type ids, so streets,
            // areas and POIs get different markers.
            mapController.addIcon(icon);
            // Centres the camera on the place; the bottom padding set in setMapWindowHeight places
            // it within the visible strip.
            mapController.getCamera().showPoint(mGeographicPosition);
        } else {
            // An invalid location still gets an engine-backed map, just with no marker or camera
            // move.
            Logger.e(LOG_TAG, "Trying to visualise a place without a location");
        }
    }
    
    /**
     * Balances the retain in onObjectDetermined; the null check covers runs where no Location was
     * ever determined.
     */
    @Override protected void onDestroy() {
        if (mLocation != null) {
            mLocation.release();
            mLocation = null;
        }
        super.onDestroy();
    }
    
    /**
     * Fills the open action menu: the close button, then call only for a non-empty phone number,
     * then save, then check-in only when the URL type is "checkin" and a URL exists.
     */
    @Override
    public void onCreateActionMenu(final ActionMenuFragment menu) {
        final ControlBar bottomControlBarMenuOpened = menu.getControlBar();
        bottomControlBarMenuOpened.addAction(R.drawable.adp_placeinfoactivity_menu_bton, ControlBar.Alignment.CENTRE,
                    new View.OnClickListener() {
            @Override public void onClick(final View v) {
                menu.dismiss();
            }
        });
        // Read when the menu is built, so the call item appears only if the number is known at
        // that moment.
        final String phoneNumber = mLocation.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            menu.addItem(R.drawable.adp_placeinfoactivity_call_bton, R.string.ID_PLACEINFO_CALL_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // ACTION_DIAL opens the dialer with the number filled in; the user still
                    // places the call.
                    final String uri = "tel:" + phoneNumber.trim();
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }
        menu.addItem(R.drawable.adp_placeinfoactivity_save_bton, R.string.ID_PLACEINFO_SAVE_BUTTON, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When the Location has no name, the title field of its formatted address is used
                // for the saved message; that address reference is released right after.
                String nameToUse = mLocation.getName();
                if (nameToUse == null) {
                    // no such name, let's use the the name from FormattedAddress
                    final FormattedAddress formattedAddress = mLocation.getFormattedAddress(false);
                    try {
                        nameToUse = formattedAddress.getTitleField();
                    } finally {
                        formattedAddress.release();
                    }
                }
                final String toastMessageOnSaved = String.format(getString(R.string.ID_PLACEINFO_SAVED_TO_MESSAGE), nameToUse,
                            getString(R.string.ID_PLACEINFO_SAVE_TO_WISHLIST));
                // The place is saved under the list name "Temporary" together with its result type
                // and provider; the formatted toast text is handed along.
                getMainApp().savePlace("Temporary", mLocation, DataStore.getDefaultSearchResultType(mLocation),
                            mLocation.valueForKeyAtIndex("provider", 0), toastMessageOnSaved);
            }
        });
        final String checkInUrl = mLocation.valueForKeyAtIndex("url", 0);
        final String checkInUrlType = mLocation.valueForKeyAtIndex("urltype", 0);
        // Both values are captured here for the click listener, so later changes to mLocation do
        // not affect it.
        if (checkInUrlType != null && checkInUrlType.equals("checkin") && checkInUrl != null && !checkInUrl.isEmpty()) {
            menu.addItem(R.drawable.adp_placeinfoactivity_checkin_bton, R.string.ID_PLACEINFO_CHECK_IN_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkInUrl));
                    // Opens the check-in URL in whichever app handles ACTION_VIEW, started as a
                    // new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
    }
    
    /**
     * ScrollView over the map that treats touches on the visible map strip specially and fades the
     * place photo as the panel scrolls up; setParentActivity must be called before any touch or
     * scroll event reaches it.
     */
    public static class ObservableScrollView extends ScrollView {
        private PlaceInfoActivity mActivity;
        /**
         * Last vertical scroll offset, updated on every scroll change and used to locate the map
         * strip on screen.
         */
        private int mLastY;
        
        public ObservableScrollView(final Context context) {
            super(context);
        }
        
        public ObservableScrollView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }
        
        public ObservableScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }
        
        public void setParentActivity(final PlaceInfoActivity activity) {
            mActivity = activity;
        }
        
        /**
         * The visible map strip ends at mInitialMapHeight - mLastY in view coordinates; with 400
         * and 150 that is 250.
         */
        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            boolean res = false;
            // A touch above that line lands on the map strip rather than on the panel.
            if (event.getY() < mActivity.mInitialMapHeight - mLastY) {
                // If the panel is scrolled, a tap on the strip scrolls it back to the top and is
                // consumed; when not scrolled the method returns false and leaves the touch
                // unconsumed.
                if (mLastY > 0) {
                    smoothScrollTo(0, 0);
                    res = true;
                }
            } else {
                // Touches on the panel get normal scrolling.
                res = super.onTouchEvent(event);
            }
            return res;
        }
        
        @Override
        protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            
            if (mActivity.isPortrait()) {
                // getting image alpha corresponding to the current scaling
                final int imageAlpha = (mActivity.mInitialMapHeight - t) * MAX_IMAGE_ALPHA / mActivity.mInitialMapHeight;
                // At or past the full map height the result is 0 or negative, so the photo is
                // hidden instead of given a negative alpha.
                if (imageAlpha <= 0) {
                    mActivity.mImageView.setVisibility(View.INVISIBLE);
                } else {
                    mActivity.mImageView.setVisibility(View.VISIBLE);
                    mActivity.mImageView.setAlpha(imageAlpha);
                }
            }
            // Stored after the fade so onTouchEvent sees the current offset.
            mLastY = t;
        }
    }
}
