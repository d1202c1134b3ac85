/*
 * Shows the list of POI categories and a keyword field, and starts a search from either one.
 * onCreate builds the views and shows a loading overlay. onEngineReady opens a POI search
 * connection, creates the sorted category adapter (wrapped with a My Places row when the intent
 * asks for it) and subscribes, so that arriving category results fill the list and hide the
 * overlay. Picking a category or entering a keyword goes through startSearch, which records a
 * search event and opens the results screen. A RESULT_OK from that screen is passed back to this
 * activity's caller, and onDestroy detaches the adapter, unsubscribes and closes the connection.
 */
package com.melvera.SmartGPS.Search;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.POITypeManager;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Search.SearchHub.IPOISearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchHub;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.SearchWidget;
import com.melvera.SmartGPS.Widget.TwoColourListView;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.SmartData.SmartDataAttributeTypes;
import com.quanotra.EML.SmartData.SmartDataSearchEventBuilder;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivityWithEngine
{
	/**
	 * Bundle key under which the typed search text survives recreation.
	 */
	private static final String SEARCH_STRING = "SearchString";
	static final String TAG = "SearchActivity";
	public static final String SHOW_MY_PLACES = "ShowMyPlaces";
	/**
	 * Request code for the results screen; onActivityResult handles this code itself.
	 */
	protected static final int REQUEST_CODE_LOCATION = 0;
	/**
	 * Defines search connection via POI connection, which allows both category and POI searches.
	 */
	private SearchConnection mSearchConnection;
	/**
	 * POI part of mSearchConnection; both stay null until onEngineReady succeeds.
	 */
	private IPOISearchConnection mPoiCategoriesConnection;
	private SearchResultAdapter mSearchResultAdapter;
	/**
	 * Adapter actually set on the ListView: either mSearchResultAdapter or an
	 * ExtraViewsAdapterWrapper around it. Click positions are resolved through this adapter, so
	 * they include the extra row.
	 */
	private ListAdapter mListAdapter;
	private ListView mListView;
	private SearchWidget mSearchCommandWidget;
	private InputMethodManager mInputMethodManager;
	private ModalProgressView mProgressView;

	/**
	 * Each delivery replaces the whole category list and dismisses the loading overlay shown in
	 * onCreate.
	 */
	private final SearchConnection.ISearchResultListener mCategorySearchListener = new SearchConnection.ISearchResultListener() {
		@Override
		public void onResultsReady(SearchProgress searchProgress, float distance, SearchResultList searchResults)
		{
			mSearchResultAdapter.changeSearchResultList(searchResults);
			mProgressView.setVisibility(false);
		}
	};

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView aAbsListView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount)
		{
			// Not used.
		}

		@Override
		public void onScrollStateChanged(AbsListView aAbsListView, int aScrollState)
		{
			// If scrolling is started, hide the keyboard.
			if (aScrollState != SCROLL_STATE_IDLE)
			{
				// The keyboard is hidden as soon as the user starts scrolling, so it does not
				// cover the list.
				mInputMethodManager.hideSoftInputFromWindow(mSearchCommandWidget.getWindowToken(), 0);
			}
		}
	};

	// Define callback (or "listener") for when the user presses a list item.
	private AdapterView.OnItemClickListener mListViewListener = new AdapterView.OnItemClickListener()
	{
		// Callback interface.
		@Override
		public void onItemClick(AdapterView<?> aAdapterView, View aViewClicked, int aListPosition, long aRowID)
		{
			// Which list item did the user choose?
			SearchResult searchResult = (SearchResult)mListAdapter.getItem(aListPosition);
			// The My Places extra row yields a null item from ExtraViewsAdapterWrapper, and that
			// is what sends a click to the else branch.
			if (searchResult != null)
			{
				try
				{
					// Set up the corresponding keyword search, using the search parameters of the list item.
					startSearch(searchResult);
				}
				finally
				{
					// Search result list instance is not needed anymore here, therefore the resource is released.
					searchResult.release();
				}
			}
			else
			{
				// Starts the destination flow from My Places to PlaceInfo, with RESULT_OK as the
				// expected outcome.
				FlowHandler.startDestinationFlow(SearchActivity.this, new Intent(SearchActivity.this, MyPlacesActivity.class), new Intent(SearchActivity.this, PlaceInfoActivity.class), PlaceInfoActivity.class.getName(), RESULT_OK);
			}
		}
	};

	// Define callback for when the user presses Search, which launches the new Activity:
	private View.OnClickListener mStartSearchButtonListener = new View.OnClickListener()
	{
		public void onClick(View theViewClicked)
		{
			// Keyword-only search, with no category.
			startSearch(null);
		}
	};

	/**
	 * Reads the current keyword, records a search event (adding the category's POI type ids when a
	 * category was picked), then opens SearchResultsActivity with the keyword and, for a category,
	 * a handle to the stored result.
	 */
	public void startSearch(SearchResult searchResult)
	{
		Intent nextActivity = new Intent(SearchActivity.this, SearchResultsActivity.class);
		String keywordToSearchFor = mSearchCommandWidget.getSearchText();
		// The builder is released in the finally block even if recording throws.
		SmartDataSearchEventBuilder eventBuilder = new SmartDataSearchEventBuilder(EngineManager.getEngineManager().getEngine());
		try
		{
			// The search is always recorded as a search near the user's position.
			eventBuilder.setSearchLocationReference(SmartDataAttributeTypes.SearchLocationReferences.SEARCH_LOC_REF_NEARBY);
			eventBuilder.setSearchKeyword(keywordToSearchFor);
			if (searchResult != null)
			{
				eventBuilder.setSearchCategory(searchResult.getPOITypeIDs());
			}
			eventBuilder.recordEvent();
		}
		finally
		{
			eventBuilder.release();
		}
		nextActivity.putExtra("SearchResultsActivity.keywordToSearchFor", keywordToSearchFor);
		if (searchResult != null)
			nextActivity.putExtra("SearchResultsActivity.categoryToSearchFor", getMainApp().getReferenceCountableDrop().store(searchResult));
		// The fixed request code lets onActivityResult recognise the answer from the results
		// screen.
		FlowHandler.startNextActivity(this, nextActivity, REQUEST_CODE_LOCATION);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// Set activity layout previously designed. This bridges between Java code here and UI layout file.

		RelativeLayout progressSpinnerContainer = (RelativeLayout) findViewById(R.id.progressSpinnerContainer);
		// The overlay stays visible until the first category results arrive through
		// mCategorySearchListener.
		mProgressView = new ModalProgressView(progressSpinnerContainer, getLayoutInflater());
		mProgressView.setText(R.string.ID_SEARCH_POI_CATEGORY_LOADING);
		mProgressView.setVisibility(true);

		mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		mListView = (TwoColourListView)findViewById(R.id.searchOptionsListView);
		mListView.setOnItemClickListener(mListViewListener);
		mListView.setOnScrollListener(mOnScrollListener);

		ControlBar startSearchBar = (ControlBar)findViewById(R.id.startSearchBar);
		startSearchBar.addAction(getString(R.string.ID_SEARCH_START_BUTTON), ControlBar.Alignment.RIGHT, mStartSearchButtonListener);

		ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
		topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

		mSearchCommandWidget = (SearchWidget)topControlBar.addView(R.layout.view_searchbar, ControlBar.Alignment.LEFT);
		mSearchCommandWidget.setOnActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				boolean actionHandled = false;
				// The keyboard's search action behaves like the Start button.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					startSearch(null);
					actionHandled = true;
				}
				return actionHandled;
			}
		});

		// Saved text is restored only when it is non-empty.
		if (savedInstanceState != null && !savedInstanceState.getString(SEARCH_STRING).isEmpty())
		{
			mSearchCommandWidget.setSearchText(savedInstanceState.getString(SEARCH_STRING));
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mSearchResultAdapter != null)
		{
			// Passing null clears the adapter's current result list before the connection is
			// closed.
			mSearchResultAdapter.changeSearchResultList(null);
		}
		if (mSearchConnection != null)
		{
			// mSearchConnection is non-null only when onEngineReady also obtained
			// mPoiCategoriesConnection, so unsubscribing here is guarded by that check.
			mPoiCategoriesConnection.unsubscribeFromCategoryResults(mCategorySearchListener);
			mSearchConnection.closeConnection();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is killed and restarted.
		savedInstanceState.putString(SEARCH_STRING, mSearchCommandWidget.getSearchText());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onEngineReady()
	{
		super.onEngineReady();
		// create / attach to the search connection with the shared engine
		mSearchConnection = SearchHub.getSharedInstance().createPOIConnection(EngineManager.getEngineManager().getEngine());
		mSearchConnection.openConnection();
		mPoiCategoriesConnection = mSearchConnection.getPOISearchConnection();
		if (mPoiCategoriesConnection == null)
		{
			// Without a POI connection the activity closes. Setting mSearchConnection to null
			// keeps onDestroy from touching the absent POI connection.
			mSearchConnection.closeConnection();
			mSearchConnection = null;
			finish();
		}
		else
		{
			mPoiCategoriesConnection.subscribeToCategoryResults(mCategorySearchListener);
			// Maps the adapter's title and icon fields to the view ids in the list item layout.
			Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldMap = new HashMap<BaseNameAndAddressAdapter.FieldName, Integer>();
			fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
			fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON, R.id.icon);
			final MainApplication mainApp = (MainApplication)getApplication();
			final POITypeManager typeManager = mainApp.getPoiTypeManager();
			mSearchResultAdapter = new SearchResultWithProviderIconAdapter(SearchActivity.this, typeManager, mainApp.getResourceProvider(), R.layout.view_search_list_item, fieldMap);
			mSearchResultAdapter.setSorter(new SearchResultAdapter.SearchResultSort() {
				@Override
				public int compare(ISearchResult lhs, ISearchResult rhs)
				{
					List<Integer> lhsPOITypeIDs = lhs.getPOITypeIDs();
					List<Integer> rhsPOITypeIDs = rhs.getPOITypeIDs();
					int difference;
					// Categories are ordered by sort key first. For keys 2 and 5 the result is -3,
					// so the left-hand category comes first. Equal keys fall back to a
					// locale-aware comparison of the category names.
					int lhsSortKey = typeManager.getSortKey(lhsPOITypeIDs);
					int rhsSortKey = typeManager.getSortKey(rhsPOITypeIDs);
					if (lhsSortKey != rhsSortKey)
					{
						difference = lhsSortKey - rhsSortKey;
					}
					else
					{
						String lhsName = typeManager.getName(lhsPOITypeIDs);
						String rhsName = typeManager.getName(rhsPOITypeIDs);
						difference = Collator.getInstance().compare(lhsName, rhsName);
					}
					return difference;
				}
			});

			// With SHOW_MY_PLACES set, a My Places row is placed above the categories.
			if (getIntent().getBooleanExtra(SHOW_MY_PLACES, false))
			{
				List<View> listOfExtraViews = new ArrayList<View>();
				listOfExtraViews.add(getNewEntryForMyPlaces());
				mListAdapter = new ExtraViewsAdapterWrapper(mSearchResultAdapter, listOfExtraViews);
			}
			else
			{
				mListAdapter = mSearchResultAdapter;
			}
			mListView.setAdapter(mListAdapter);

			// Only category searches are used here, so item searches are disabled
			mPoiCategoriesConnection.setCategorySearchesEnabled(true);
			mPoiCategoriesConnection.setItemSearchesEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		// Only a RESULT_OK from the results screen is forwarded to the caller, and it finishes
		// this activity. Any other result code leaves the user on the category list.
		if (requestCode == REQUEST_CODE_LOCATION)
		{
			if (resultCode == RESULT_OK)
			{
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, resultIntent);
		}
	}

	/**
	 * Builds the My Places row from the same layout as the category items, so it looks like one of
	 * them.
	 */
	private View getNewEntryForMyPlaces()
	{
		LayoutInflater layoutInflater = getLayoutInflater();
		View entry = layoutInflater.inflate(R.layout.view_search_list_item, null);
		TextView title = (TextView)entry.findViewById(R.id.title);
		title.setText(R.string.ID_SEARCH_MYPLACES_BUTTON);
		ImageView icon = (ImageView)entry.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.adp_searchactivity_entrytomyplacesactivity_bton);
		return entry;
	}
}
