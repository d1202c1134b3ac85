package com.melvera.SmartGPS.Search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.SmartGPS.ActionMenuFragment;
import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Search.SearchHub.IKeywordSearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchHub;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.TwoColourListView;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists keyword search results. Sorting is chosen from the action menu and filtering from the
 * bottom bar radio buttons. Sort, filter and a completed result list survive recreation through
 * the saved bundle.
 */
public class SearchResultsActivity extends BaseActivityWithEngine implements ActionMenuFragment.ActionMenuListener {
	/** Tag for logging. */
	private static final String TAG = "SearchResultsActivity";

	// Bundle keys
	private static final String BUNDLE_RESULTS = "SearchResultsActivity.ResultList";
	/**
	 * Sort and filter are saved as enum ordinals. Reordering SortMode or FilterMode would make an
	 * earlier bundle restore a different mode.
	 */
	private static final String BUNDLE_SORTER = "SearchResultsActivity.Sorter";
	private static final String BUNDLE_FILTER = "SearchResultsActivity.Filter";
	private static final String BUNDLE_PRESERVE_RESULTS = "SearchResultsActivity.PreserveResults";

	// Intent keys
	public static final String INTENT_EXTRA_SEARCH_KEYWORD = "SearchResultsActivity.keywordToSearchFor";
	public static final String INTENT_EXTRA_SEARCH_CATEGORY = "SearchResultsActivity.categoryToSearchFor";

	// Request codes
	protected static final int REQUEST_CODE_LOCATION = 0;

	/** Adapter for displaying each result in the list. */
	private SearchResultWithProviderIconAdapter mSearchResultAdapter;

	/** Adapter for wrapping around {@link #mSearchResultAdapter} to support a progress bar. */
	private ProgressAdapterWrapper mProgressAdapterWrapper;

	/** List view for the lookup results. */
	private TwoColourListView mResultsListView;

	/** The connection to SearchHub's core functionality. */
	private SearchConnection mSearchConnection;

	/** The connection to SearchHub's POI/keyword lookup functionality. */
	private IKeywordSearchConnection mKeywordSearchConnection;

	/** The category we're currently searching for, or null to search for all POIs. */
	private SearchResult mCategory;

	/** The keyword to search for. */
	private String mCurrentKeyword;

	/** The handle of the results stored by the last save, or 0 when none is left in the drop. */
	private long mSavedResultsHandle;

	/** Available sorting modes. */
	private static enum SortMode {
		/** No sorting. */
		UNSORTED,
		/** Sort by rank. */
		RANK,
		/** Sort by distance from search origin. */
		DISTANCE,
		/** Sort by rating. */
		RATING
	}

	/** Available filtering modes. */
	private static enum FilterMode {
		/**
		 * ALL must stay at ordinal 0: a bundle with no filter key reads back as 0, and restore
		 * then leaves the filter unset.
		 */
		ALL, ADDRESSES, PLACES
	}

	// Filter/sorter definitions
	private static class Sorter implements SearchResultAdapter.SearchResultSort {
		/**
		 * The base sorter treats every pair as equal and reports UNSORTED. onSaveInstanceState
		 * casts the adapter's sorter to Sorter, so only Sorter instances may be set on it.
		 */
		@Override
		public int compare(ISearchResult lhs, ISearchResult rhs) {
			return 0;
		}

		public SortMode getMode() {
			return SortMode.UNSORTED;
		}
	}

	private static final Sorter mSorterByRank = new Sorter() {
		@Override
		public int compare(ISearchResult lhs, ISearchResult rhs) {
			// Sort by keyword match rank
			return (int) (lhs.getKeywordMatchRank() - rhs.getKeywordMatchRank());
		}

		@Override
		public SortMode getMode() {
			return SortMode.RANK;
		}
	};

	private static final Sorter mSorterByDistance = new Sorter() {
		@Override
		public int compare(ISearchResult lhs, ISearchResult rhs) {
			// Sort by distance
			return lhs.getDistanceFromOrigin() - rhs.getDistanceFromOrigin();
		}

		@Override
		public SortMode getMode() {
			return SortMode.DISTANCE;
		}
	};

	private static final Sorter mSorterByRating = new Sorter() {
		private float getRating(ISearchResult item) {
			try {
				// A missing or unparsable rating becomes -1, so such results sort after every
				// non-negative rating.
				return Float.parseFloat(item.valueForKeyAtIndex("rating", 0));
			} catch (Exception e) {
				// Exception is most likely a key/parse error - ignore it and return the error rating instead
				return -1;
			}
		}

		@Override
		public int compare(ISearchResult lhs, ISearchResult rhs) {
			// Extract rating and sort by that
			float lhsRating = getRating(lhs);
			float rhsRating = getRating(rhs);

			// Return a comparison result
			if (lhsRating < rhsRating) {
				return 1; // Higher rating comes first.
			} else if (lhsRating > rhsRating) {
				return -1;
			} else {
				return 0;
			}
		}

		@Override
		public SortMode getMode() {
			return SortMode.RATING;
		}
	};

	private static class Filter implements SearchResultAdapter.SearchResultFilter {
		/**
		 * The base filter keeps every item and reports ALL. Like Sorter, only Filter instances may
		 * be set on the adapter, because onSaveInstanceState casts its filter. The "all" button
		 * sets null instead.
		 */
		@Override
		public boolean include(ISearchResult item) {
			return true;
		}

		public FilterMode getMode() {
			return FilterMode.ALL;
		}
	}

	private static final Filter mFilterAddresses = new Filter() {
		@Override
		public boolean include(ISearchResult item) {
			// Exclude all POIs
			final SearchResultType type = item.getType();
			// POI categories count as places, so this filter and mFilterPlaces keep exactly
			// opposite sets of results.
			return type != SearchResultType.SEARCH_RESULT_POI && type != SearchResultType.SEARCH_RESULT_POI_CATEGORY;
		}

		@Override
		public FilterMode getMode() {
			return FilterMode.ADDRESSES;
		}
	};

	private static final Filter mFilterPlaces = new Filter() {
		@Override
		public boolean include(ISearchResult item) {
			// Only include POIs
			final SearchResultType type = item.getType();

			return type == SearchResultType.SEARCH_RESULT_POI || type == SearchResultType.SEARCH_RESULT_POI_CATEGORY;
		}

		@Override
		public FilterMode getMode() {
			return FilterMode.PLACES;
		}
	};

	// IDs of filtering button controls, so that we know which ones are checked
	private int mFilterAllButtonId;
	private int mFilterAddressButtonId;
	private int mFilterPlacesButtonId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set up object savers before we get contents
		addObjectSaver("mCategory", new ObjectSaver.Client<SearchResult>() {
			@Override
			public SearchResult provideFallbackObject() {
				// With nothing saved, the category comes from the handle in the intent extra.
				// Without that extra it is null, and the search covers all POIs.
				return (getIntent().hasExtra(INTENT_EXTRA_SEARCH_CATEGORY)) ? (SearchResult) getMainApp().getReferenceCountableDrop().retrieve(getIntent().getLongExtra(INTENT_EXTRA_SEARCH_CATEGORY, 0)) : null;
			}

			@Override
			public void onObjectDetermined(SearchResult object) {
				// The activity keeps its own reference to the category and gives it up in
				// onDestroy.
				mCategory = object;
				mCategory.retain();
			}
		});

		// mCategory has to be settled before populateControls below, because the filter buttons
		// are only added when it is null.
		super.onCreate(savedInstanceState);

		// Display search results
		setContentView(R.layout.activity_search_results);

		// Map the list item fields to their views
		final Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldMaps = new HashMap<BaseNameAndAddressAdapter.FieldName, Integer>();
		fieldMaps.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
		fieldMaps.put(BaseNameAndAddressAdapter.FieldName.FIELD_DISTANCE, R.id.distance);
		fieldMaps.put(BaseNameAndAddressAdapter.FieldName.FIELD_ADDRESS, R.id.details);
		fieldMaps.put(BaseNameAndAddressAdapter.FieldName.FIELD_YELP_PROVIDER_ICON, R.id.searchresultitem_yelpIcon);
		fieldMaps.put(BaseNameAndAddressAdapter.FieldName.FIELD_SQUARES_PROVIDER_ICON, R.id.searchresultitem_foursquareIcon);
		fieldMaps.put(BaseNameAndAddressAdapter.FieldName.FIELD_MENUMANIA_PROVIDER_ICON, R.id.searchresultitem_menumaniaIcon);
		fieldMaps.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON, R.id.icon);
		mSearchResultAdapter = new SearchResultWithProviderIconAdapter(this, getMainApp().getPoiTypeManager(), getMainApp().getResourceProvider(), R.layout.view_search_list_item, fieldMaps);
		mProgressAdapterWrapper = new ProgressAdapterWrapper(this, mSearchResultAdapter, R.layout.view_search_list_item, R.id.title);
		mResultsListView = (TwoColourListView) findViewById(R.id.resultsListView);
		// The list is bound to the wrapper, not to the result adapter, so click positions are
		// resolved through the wrapper's getItem.
		mResultsListView.setAdapter(mProgressAdapterWrapper);
		mResultsListView.setOnItemClickListener(mListViewListener);

		// Set up the empty search view
		final View empty = findViewById(R.id.emptySearchResultsList);
		empty.setVisibility(View.VISIBLE);
		mResultsListView.setEmptyView(empty);

		// Populate control bars
		populateControls();

		// Get keyword to search for
		final Bundle extraData = getIntent().getExtras();
		if (extraData != null) {
			mCurrentKeyword = extraData.getString(INTENT_EXTRA_SEARCH_KEYWORD);
		}

		if (mCurrentKeyword == null) {
			// No keyword to search for, so fall back to an empty one
			Logger.e(TAG, "No keyword search received when creating the activity. Finishing the activity.");
			// An empty keyword replaces null because startSearch passes it straight to
			// enqueueSearch.
			mCurrentKeyword = new String("");
		}

		// If the bundle is not null, restore the saved state
		if (savedInstanceState != null) {
			ControlBar controlBar = (ControlBar)findViewById(R.id.bottomControlBar);
			// Retrieve the sorter
			final int sortMode = savedInstanceState.getInt(BUNDLE_SORTER);
			if (sortMode == SortMode.RANK.ordinal()) {
				mSearchResultAdapter.setSorter((Sorter)mSorterByRank);
			} else if (sortMode == SortMode.DISTANCE.ordinal()) {
				mSearchResultAdapter.setSorter((Sorter)mSorterByDistance);
			} else if (sortMode == SortMode.RATING.ordinal()) {
				mSearchResultAdapter.setSorter((Sorter)mSorterByRating);
			}

			// Right alignment for the filter controls, to offset the sort control on the left; centred in landscape
			ControlBar.Alignment alignment = ControlBar.Alignment.RIGHT;
			// This must match the alignment populateControls used for the radio buttons, or the
			// checked button is looked up with a different alignment.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				alignment = ControlBar.Alignment.CENTRE;
			}

			// Retrive the custom filter
			final int filterMode = savedInstanceState.getInt(BUNDLE_FILTER);
			// A saved ADDRESSES or PLACES filter can only have come from the radio buttons, which
			// exist only without a category. So the button ids are assigned by now.
			if (filterMode == FilterMode.ADDRESSES.ordinal()) {
				controlBar.setCheckedRadioAction(mFilterAddressButtonId, alignment);
				mSearchResultAdapter.setFilter((Filter)mFilterAddresses);
			} else if (filterMode == FilterMode.PLACES.ordinal()) {
				controlBar.setCheckedRadioAction(mFilterPlacesButtonId, alignment);
				mSearchResultAdapter.setFilter((Filter)mFilterPlaces);
			}

			// Results are restored only if the earlier search had completed. Marking progress as
			// completed also makes startSearch skip a new search.
			if (savedInstanceState.getBoolean(BUNDLE_PRESERVE_RESULTS)) {
				final long searchResultHandle = savedInstanceState.getLong(BUNDLE_RESULTS);
				// A zero handle means no list was stored, because onSaveInstanceState sets the
				// flag even when the adapter had no list.
				if (searchResultHandle != 0) {
					final ISearchResultList results = (ISearchResultList) getMainApp().getReferenceCountableDrop().retrieve(searchResultHandle);
					try {
						// Just copy the previous array into the adapter
						mSearchResultAdapter.changeSearchResultList(results);
						// Mark the progress bar as completed
						mProgressAdapterWrapper.setProgress(SearchProgress.SearchProgressCompleted);
					} finally {
						// The adapter has been handed the list before this reference from the drop
						// is released.
						if (results != null) 
							results.release();
					}
				}
			}
		}
	}

	/** Prepares the control bar contents. */
	private void populateControls() {
		// Set up the top control bar
		final ControlBar topBar = (ControlBar) findViewById(R.id.topControlBar);
		topBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
		topBar.setTitle(getString(R.string.ID_SEARCH_RESULTS_TITLE));

		// Set up the bottom control bar
		final ControlBar bottomBar = (ControlBar) findViewById(R.id.bottomControlBar);
		bottomBar.addAction(getString(R.string.ID_SEARCH_SORT_BUTTON), ControlBar.Alignment.LEFT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionMenuFragment.show(getSupportFragmentManager(), R.id.rootLayout, null, false);
			}
		});

		// Adjust size divider for landscape mode
		final boolean isLandscapeMode = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if (isLandscapeMode) {
			bottomBar.setRadioActionSizeDivisor(6);
		} else {
			bottomBar.setRadioActionSizeDivisor(4);
		}

		// Filtering controls are only offered when not searching within a POI category
		if (mCategory == null) {
			// Determine the alignment to use for the radio buttons.
			final ControlBar.Alignment alignment = isLandscapeMode ? ControlBar.Alignment.CENTRE : ControlBar.Alignment.RIGHT;

			// Add primary filtering controls
			mFilterAllButtonId = bottomBar.addRadioAction(getString(R.string.ID_SEARCH_ALL_BUTTON), alignment, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSearchResultAdapter.setFilter(null);
				}
			});
			mFilterAddressButtonId = bottomBar.addRadioAction(getString(R.string.ID_SEARCH_ADDRESS_BUTTON), alignment, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSearchResultAdapter.setFilter(mFilterAddresses);
				}
			});
			mFilterPlacesButtonId = bottomBar.addRadioAction(getString(R.string.ID_SEARCH_PLACES_BUTTON), alignment, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSearchResultAdapter.setFilter(mFilterPlaces);
				}
			});

			// Check the "all" filter by default
			bottomBar.setCheckedRadioAction(mFilterAllButtonId, alignment);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Returning without recreation: no new instance takes back the results stored in the
		// last save, so they are forgotten here.
		if (mSavedResultsHandle != 0) {
			getMainApp().getReferenceCountableDrop().forget(mSavedResultsHandle);
			mSavedResultsHandle = 0;
		}
	}

	/** Set to release the category and hook the results adapter to a null search list so it (and its contents) get a chance to release. */
	@Override
	protected void onDestroy() {
		// Releases the reference taken when the category was determined.
		if (mCategory != null) {
			mCategory.release();
			mCategory = null;
		}
		// Handing the adapter null gives it a chance to release the list it holds.
		mSearchResultAdapter.changeSearchResultList(null);
		// mKeywordSearchConnection is non-null whenever mSearchConnection is, because startSearch
		// clears the connection when no keyword connection is available. The listener is removed
		// before the connection closes.
		if (mSearchConnection != null) {
			// Unsubscribe all listeners
			mKeywordSearchConnection.unsubscribeFromResults(mSearchResultListener);
			// Close the search connection
			mSearchConnection.closeConnection();
		}
		super.onDestroy();
	}

	/** Starts the search once QuareRex has been initialised. */
	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		// Launch the search once QuareRex is initialised
		EngineManager.getEngineManager().registerQuareRexInitListener(new EngineManager.QuareRexInitialisationListener() {
			@Override
			public void onQuareRexValidationStarted() {
			}

			@Override
			public void onQuareRexInitialisationComplete() {
				// The search is started on the UI thread, whichever thread delivers the
				// initialisation callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startSearch();
					}
				});
			}
		}, true);
	}

	/** Method that is called upon coming back from another activity. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check if this is a location request result
		if (requestCode == REQUEST_CODE_LOCATION) {
			// A chosen destination is passed on to this activity's caller and the results screen
			// closes. A cancelled pick leaves the list open.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Handles saving the state across screen rotations and other adjustments. */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the sort mode
		Sorter sorter = (Sorter)mSearchResultAdapter.getSorter();
		if (sorter != null) {
			outState.putInt(BUNDLE_SORTER, sorter.getMode().ordinal());
		}

		// Save the filter mode
		Filter filter = (Filter)mSearchResultAdapter.getFilter();
		if (filter != null) {
			outState.putInt(BUNDLE_FILTER, filter.getMode().ordinal());
		}

		// Save the search result if the search is completed
		if (mProgressAdapterWrapper.getProgress() == SearchProgress.SearchProgressCompleted) {
			final ISearchResultList searchResults = mSearchResultAdapter.getSearchResultList();
			if (searchResults != null) 
				try { mSavedResultsHandle = getMainApp().getReferenceCountableDrop().store(searchResults); outState.putLong(BUNDLE_RESULTS, mSavedResultsHandle); } finally { searchResults.release(); }

			// Mark that the results should be defined as finished
			outState.putBoolean(BUNDLE_PRESERVE_RESULTS, true);
		}
	}

	/** Starts searching for {@link #mCurrentKeyword} query. */
	private void startSearch() {
		// First check if we have already alluded to the progress being completed by restoring a state
		if (mProgressAdapterWrapper.getProgress() != SearchProgress.SearchProgressCompleted) {
			// Initialise the search connection
			mSearchConnection = SearchHub.getSharedInstance().createKeywordConnection(EngineManager.getEngineManager().getEngine());
			mSearchConnection.openConnection();
			mKeywordSearchConnection = mSearchConnection.getKeywordSearchConnection();

			// Without a keyword connection the activity finishes. mSearchConnection is cleared so
			// onDestroy neither unsubscribes nor closes it again.
			if (mKeywordSearchConnection == null) {
				mSearchConnection.closeConnection();
				mSearchConnection = null;
				finish();
			} else {
				// Register new search result listener
				mKeywordSearchConnection.subscribeToResults(mSearchResultListener);

				// Enqueue a search request
				final boolean restrictResultsToOriginCountry = getApplicationContext().getResources().getBoolean(R.bool.KEYWORD_SEARCH_RESTRICT_RESULTS_TO_ORIGIN_COUNTRY);
				final GPSLocation gpsLocation = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
				// The location is released whether or not enqueueing throws.
				try {
					mKeywordSearchConnection.enqueueSearch(mCurrentKeyword, gpsLocation.getPosition(), mCategory, restrictResultsToOriginCountry);
				} finally {
					gpsLocation.release();
				}
			}
		}
	}

	/** Listener for search results. */
	private final SearchConnection.ISearchResultListener mSearchResultListener = new SearchConnection.ISearchResultListener() {
		@Override
		public void onResultsReady(SearchProgress searchProgress, float distance, SearchResultList searchResultList) {
			// Each update replaces the adapter's whole list, along with the progress and distance
			// shown by the wrapper.
			mProgressAdapterWrapper.setProgress(searchProgress);
			mProgressAdapterWrapper.setDistance(distance);
			mSearchResultAdapter.changeSearchResultList(searchResultList);
		}
	};

	/** Listener for interaction with list view items. */
	private AdapterView.OnItemClickListener mListViewListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Retrieve the selected item
			final ISearchResult selectedItem = ((ISearchResult) mProgressAdapterWrapper.getItem(position));
			try {
				// Get the destination and open up the destination activity
				final Location destination = selectedItem.getLocation();
				try {
					FlowHandler.startDestinationActivity(SearchResultsActivity.this, destination, REQUEST_CODE_LOCATION);
				} finally {
					destination.release();
				}
			} finally {
				selectedItem.release();
			}
		}
	};

	// Action menu listener implementation
	@Override
	public void onCreateActionMenu(final ActionMenuFragment menu) {
		// In the menu, the sort button only closes the menu. The items below set the sorter.
		menu.getControlBar().addAction(getString(R.string.ID_SEARCH_SORT_BUTTON), ControlBar.Alignment.LEFT, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.dismiss();
			}
		});

		menu.addItem(R.string.ID_SEARCH_SORT_MATCH, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSearchResultAdapter.setSorter(mSorterByRank);
			}
		});

		menu.addItem(R.string.ID_SEARCH_SORT_DISTANCE, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSearchResultAdapter.setSorter(mSorterByDistance);
			}
		});

		// Rating sort is not offered when only addresses are shown
		if (mSearchResultAdapter.getFilter() != mFilterAddresses) {
			menu.addItem(R.string.ID_SEARCH_SORT_RATING, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mSearchResultAdapter.setSorter(mSorterByRating);
				}
			});
		}
	}
}
